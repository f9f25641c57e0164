/*
 * Tests the driver end to end against an in-memory H2 database. connect writes a settings file
 * into a fresh temporary folder and hands its path to DriverManager. The tests check that
 * statements, batches, prepared statements and nativeSQL use text converted for the DataBaseUsed
 * target, and that unconvertible text or an unknown target passes unchanged. They also cover the
 * Debug tag's printed cache hits, transactions, dialect code mapping, and that no setting carries
 * over to a later connection.
 */
package com.mimevex.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test connects as a program does: the driver loaded by name, then DriverManager with a
 * settings file, on an in-memory H2 database as the vendor.
 */
public class MimevexDriverTest{
    /**
     * JUnit injects a new folder for each test, so settings files written by different tests never
     * meet.
     */
    @TempDir
    Path folder;
    
    // Writes a settings file with the H2 vendor and the given extra tags, and connects through it
    Connection connect(String database, String... tags)throws Exception{
        Class.forName("com.mimevex.jdbc.MimevexDriver");
        // The database string, including any MODE suffix, is also the file name, for example
        // "connect;MODE=PostgreSQL.settings".
        Path settings = folder.resolve(database+".settings");
        // With no tags, String.join gives "", so the file ends in an empty line after the
        // ConnectionURL line.
        String text = "[DriverName=org.h2.Driver]\n[ConnectionURL=jdbc:h2:mem:"+database+"]\n"+String.join("\n", tags)+"\n";
        Files.writeString(settings, text);
        return DriverManager.getConnection(settings.toString(), "sa", "");
    }
    
    // Runs the statements and returns what they printed on System.out
    String output(Connection con, String... sql)throws SQLException{
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes every println reach the buffer before it is read.
        System.setOut(new PrintStream(printed, true));
        try{
            for(String query : sql)
                con.createStatement().execute(query);
        }finally{
            // Restored in finally so a failing statement leaves System.out as it was for later
            // tests.
            System.setOut(out);
        }
        return printed.toString();
    }
    
    /**
     * Counts rows by stepping through the result set; the caller only needs the number.
     */
    int count(Connection con, String sql)throws SQLException{
        ResultSet rs = con.createStatement().executeQuery(sql);
        int rows = 0;
        while(rs.next())
            rows++;
        return rows;
    }
    
    @Test
    public void connectReachesTheVendorDatabaseOfTheSettingsFile()throws Exception{
        Connection con = connect("connect;MODE=PostgreSQL", "[DataBaseUsed=postgres]", "[Debug=false]");
        con.createStatement().execute("create table reached (id int)");
        // H2 takes the part before the semicolon as the database name, so this plain URL opens the
        // same in-memory database, still kept alive by con, and sees the table created through the
        // driver.
        Connection vendor = DriverManager.getConnection("jdbc:h2:mem:connect", "sa", "");
        assertEquals(0, count(vendor, "select * from reached"));
        // Without a DriverName line the vendor driver already registered still connects
        Path unnamed = folder.resolve("unnamed.settings");
        Files.writeString(unnamed, "[ConnectionURL=jdbc:h2:mem:connect]\n");
        assertEquals(0, count(DriverManager.getConnection(unnamed.toString(), "sa", ""), "select * from reached"));
        // A settings path that does not exist must fail with SQLException.
        assertThrows(SQLException.class, () -> DriverManager.getConnection(folder.resolve("missing.settings").toString(), "sa", ""));
    }
    
    @Test
    public void statementsRunConvertedSQL()throws Exception{
        // H2 in Oracle mode rejects LIMIT, so only the converted text runs
        Connection con = connect("statements;MODE=Oracle", "[DataBaseUsed=oracle]");
        Statement st = con.createStatement();
        assertFalse(st.execute("create table stmt_emp (id int, name varchar(20))"));
        // One insert with three value rows reports an update count of 3.
        assertEquals(3, st.executeUpdate("insert into stmt_emp values (1, 'Ann'), (2, 'Bob'), (3, 'Cy')"));
        // Three rows exist, so exactly 2 back shows the LIMIT was rewritten for the target and
        // obeyed.
        assertEquals(2, count(con, "select * from stmt_emp order by id limit 2"));
        // getConnection must return the driver's own connection object, not the vendor's.
        assertSame(con, st.getConnection());
    }
    
    @Test
    public void batchStoresEveryRow()throws Exception{
        Connection con = connect("batch;MODE=MySQL", "[DataBaseUsed=mysql]");
        Statement st = con.createStatement();
        st.execute("create table batch_emp (id int)");
        st.addBatch("insert into batch_emp values (1)");
        st.addBatch("insert into batch_emp values (2)");
        st.addBatch("insert into batch_emp values (3)");
        // Each insert affects one row, giving {1, 1, 1}.
        assertArrayEquals(new int[]{1, 1, 1}, st.executeBatch());
        assertEquals(3, count(con, "select * from batch_emp"));
    }
    
    @Test
    public void preparedStatementsAndNativeSQLAreConverted()throws Exception{
        Connection con = connect("prepared;MODE=Oracle", "[DataBaseUsed=oracle]");
        con.createStatement().execute("create table prep_emp (id int, name varchar(20))");
        con.createStatement().execute("insert into prep_emp values (1, 'Ann'), (2, 'Bob'), (3, 'Cy')");
        // The ? marker must survive conversion. With id > 1 ordered by id the rows are Bob then
        // Cy, and the limit keeps only Bob.
        PreparedStatement ps = con.prepareStatement("select name from prep_emp where id > ? order by id limit 1");
        ps.setInt(1, 1);
        ResultSet rs = ps.executeQuery();
        assertTrue(rs.next());
        assertEquals("Bob", rs.getString(1));
        assertFalse(rs.next());
        // native_emp is never created, so nativeSQL converts the text without running it.
        Connection mysql = connect("native", "[DataBaseUsed=mysql]");
        assertTrue(mysql.nativeSQL("select * from native_emp fetch first 3 rows only").endsWith("LIMIT 3"));
    }
    
    @Test
    public void unconvertibleSQLPassesAsWritten()throws Exception{
        Connection con = connect("passing;MODE=MySQL", "[DataBaseUsed=mysql]");
        String with = "with pass_x as (select 1 as a) select a from pass_x";
        assertEquals(with, con.nativeSQL(with));
        // Column constraints are beyond the parser, so the text goes to the vendor unchanged
        con.createStatement().execute("create table pass_emp (id int primary key)");
        assertEquals(0, count(con, "select * from pass_emp"));
        // "sqlite" maps to code 0, which has no target, so the text comes back unchanged.
        Connection unknown = connect("unknown", "[DataBaseUsed=sqlite]");
        assertEquals("select * from pass_emp limit 2", unknown.nativeSQL("select * from pass_emp limit 2"));
    }
    
    @Test
    public void cacheKeepsTheCaseAndTheTarget()throws Exception{
        Connection con = connect("cache;MODE=MySQL", "[DataBaseUsed=mysql]", "[Debug=true]");
        con.createStatement().execute("create table cache_emp (id int, name varchar(20))");
        // The second insert differs from the first only in letter case; the third repeats the
        // first exactly.
        String printed = output(con, "insert into cache_emp values (6, 'Zed')", "insert into cache_emp values (6, 'ZED')", "insert into cache_emp values (6, 'Zed')");
        assertTrue(printed.contains("Converted Query From Cache : mysql : INSERT INTO cache_emp"));
        // If the second insert had reused the cached 'Zed' text, no row would hold 'ZED' and this
        // would count 0.
        assertEquals(1, count(con, "select * from cache_emp where name = 'ZED'"));
        String sql = "select * from cache_emp fetch first 2 rows only";
        assertTrue(con.nativeSQL(sql).endsWith("LIMIT 2"));
        // The same text must convert differently for another target, so the cached result cannot
        // be shared across targets.
        Connection oracle = connect("cacheoracle", "[DataBaseUsed=oracle]");
        assertTrue(oracle.nativeSQL(sql).endsWith("FETCH NEXT 2 ROWS ONLY"));
    }
    
    @Test
    public void settingsDoNotCarryToTheNextConnection()throws Exception{
        connect("carried", "[DataBaseUsed=mysql]", "[Debug=true]");
        // This settings file has no DataBaseUsed or Debug tag, so nothing may be inherited from
        // the connection before it.
        Connection con = connect("plain");
        String sql = "select * from plain_emp fetch first 4 rows only";
        assertEquals(sql, con.nativeSQL(sql));
        assertFalse(output(con, "create table plain_emp (id int)").contains("Original Query"));
    }
    
    @Test
    public void transactionsPassToTheVendor()throws Exception{
        Connection con = connect("transaction;MODE=PostgreSQL", "[DataBaseUsed=postgres]");
        con.createStatement().execute("create table tx_emp (id int)");
        // The driver must forward autocommit, rollback and commit to the vendor: the rolled-back
        // row is gone and the committed one stays.
        con.setAutoCommit(false);
        con.createStatement().executeUpdate("insert into tx_emp values (1)");
        con.rollback();
        assertEquals(0, count(con, "select * from tx_emp"));
        con.createStatement().executeUpdate("insert into tx_emp values (2)");
        con.commit();
        assertEquals(1, count(con, "select * from tx_emp"));
    }
    
    @Test
    public void dialectNamesMapBothWays(){
        // Position in this array plus one gives each name's code, 1 to 7.
        String[] names = {"oracle", "mssqlserver", "db2", "postgres", "mysql", "informix", "sybase"};
        for(int i = 0; i < names.length; i++){
            // Upper-case names must still map, so the lookup ignores case.
            assertEquals(i+1, MimevexDriver.getDataBaseType(names[i].toUpperCase()));
            assertEquals(names[i], MimevexDriver.getDataBaseName(i+1));
        }
        // An unknown name gives 0, and a code past 7 gives no name.
        assertEquals(0, MimevexDriver.getDataBaseType("sqlite"));
        assertNull(MimevexDriver.getDataBaseName(8));
    }
}
