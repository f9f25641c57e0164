/*
 * Connects through the driver and runs every argument after the third as its own statement. It
 * prints a tab-separated header and rows for each result set, or an update count for any other
 * statement.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Loads the driver, connects with a settings file and runs each SQL argument through it.
 * Arguments: settings file, user, password, then the statements.
 */
public class Example{
    public static void main(String[] args)throws Exception{
        // Loads the driver class by name before DriverManager is asked for a connection, since
        // args[0] is a settings file path rather than a usual JDBC URL.
        Class.forName("com.mimevex.jdbc.MimevexDriver");
        Connection con = DriverManager.getConnection(args[0], args[1], args[2]);
        for(int i = 3; i < args.length; i++){
            Statement st = con.createStatement();
            // execute returns true only when the first result is a ResultSet.
            if(st.execute(args[i])){
                ResultSet rs = st.getResultSet();
                int columns = rs.getMetaData().getColumnCount();
                StringBuilder line = new StringBuilder();
                // Columns are numbered from 1, and a tab goes before every label but the first,
                // for example "id\tname".
                for(int c = 1; c <= columns; c++)
                    line.append(c > 1 ? "\t" : "").append(rs.getMetaData().getColumnLabel(c));
                System.out.println(line);
                while(rs.next()){
                    line = new StringBuilder();
                    for(int c = 1; c <= columns; c++)
                        line.append(c > 1 ? "\t" : "").append(rs.getString(c));
                    System.out.println(line);
                }
            }else{
                // getUpdateCount gives -1 when the statement produced no update count.
                System.out.println("updated "+st.getUpdateCount());
            }
        }
        con.close();
    }
}
