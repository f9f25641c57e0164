/*
 * Connects a caller to a vendor database through a settings file whose path is the JDBC URL
 * itself. connect reads the DriverName, ConnectionURL, DataBaseUsed and Debug entries line by
 * line, loads the named driver class, then asks DriverManager for the vendor connection. A
 * per-thread flag set around that nested lookup makes this driver decline when DriverManager
 * offers it the vendor URL. getDataBaseType and getDataBaseName map dialect names to codes 1 to 7
 * and back, and MimevexConnection and MimevexStatement use the latter for debug output.
 */
package com.mimevex.jdbc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Registered driver that reads a settings file named by the URL. It loads the vendor driver named
 * there, connects through it and wraps the result in a MimevexConnection.
 */
public class MimevexDriver implements Driver{
    final static int MAJOR_VERSION = 0;
    final static int MINOR_VERSION = 1;
    
    static {
        // Loading this class creates and registers one instance with DriverManager; a registration
        // failure is only printed, so the class still loads.
        Driver vembudriver = new MimevexDriver();
        try{
            DriverManager.registerDriver(vembudriver);
        }catch(SQLException sql){
            sql.printStackTrace();
        }
    }
    
    /**
     * Returns null only when acceptsURL refuses, that is for a null URL, or when a missing
     * settings file is met during this thread's own vendor lookup.
     */
    public Connection connect(String url, Properties info)throws SQLException{
        if(!acceptsURL(url))
            return null;
        String vendorURL = null;
        String vendorDriver = null;
        Connection vendorCon = null;
        String dataBaseName = null;
        // Each connect starts from no target and no debug output, whatever an earlier settings
        // file held.
        int dialect = -1;
        boolean debug = false;
        // Credentials come from the caller's properties, default to empty strings and reach the
        // vendor unchanged.
        String user = info.getProperty("user","");
        String password = info.getProperty("password","");
        File filepath = null;
        try{
            // The URL names a settings file with one [Key=value] entry per line
            filepath = new File(url);
            BufferedReader strRdr= new BufferedReader(new InputStreamReader(new FileInputStream(filepath)));
            
            String data = null;
            
            // Markers are tested in the order DriverName, ConnectionURL, DataBaseUsed, Debug, so a
            // line holding two uses only the first; a later line for the same key overrides an
            // earlier one.
            while((data = strRdr.readLine()) != null){
                int driverStart = data.indexOf("[DriverName=");
                int conStart = data.indexOf("[ConnectionURL=");
                int dataBaseStart = data.indexOf("[DataBaseUsed=");
                int debugStart = data.indexOf("[Debug=");
                
                if(driverStart != -1){
                    int equals = data.indexOf("=");
                    int end = data.indexOf(']', driverStart);
                    if(end != -1){
                        vendorDriver = data.substring(equals+1, end);
                    }else{
                        System.out.println("The Register Name should end with symbol ']'");
                    }
                }else if(conStart != -1){
                    int equals = data.indexOf("=");
                    int end = data.indexOf(']', conStart);
                    if(end != -1){
                        vendorURL = data.substring(equals+1, end);
                    }else{
                        System.out.println("The Connection Name should end with symbol ']'");
                    }
                }else if(dataBaseStart != -1){
                    int equals = data.indexOf("=");
                    int end = data.indexOf(']', conStart);
                    if(end != -1){
                        dataBaseName = data.substring(equals+1, end);
                        dialect = MimevexDriver.getDataBaseType(dataBaseName);
                    }else{
                        System.out.println("The Connection Name should end with symbol ']'");
                    }
                }else if(debugStart != -1){
                    int equals = data.indexOf("=");
                    int end = data.indexOf(']', conStart);
                    if(end != -1){
                        // Boolean.valueOf gives true only for "true" in any case; other text such
                        // as "yes" turns debug off.
                        debug = Boolean.valueOf(data.substring(equals+1, end));
                    }else{
                        System.out.println("The Connection Name should end with symbol ']'");
                    }
                }else{
                    // Lines with no marker, blank ones included, only print this hint and are
                    // otherwise skipped.
                    System.out.println("Invalid Register or Connection Specification:");
                    System.out.println("The Register Driver should  start with '[RegisterDriver=' and end with ']', and");
                    System.out.println("The Connection Driver should  start with '[ConnectingDriver=' and end with '].");
                    System.out.println("Both should be in Separate Lines and no other line should be specified...!");
                }
            }
            strRdr.close();
            
            try{
                System.out.println(vendorDriver+" Loading the driver");
                // Loading the vendor driver class lets it register itself with DriverManager. A
                // missing class or DriverName line is only printed, and the later getConnection
                // fails if no driver accepts the URL.
                Class.forName(vendorDriver);
                System.out.println("loading successful");
            }catch(ClassNotFoundException | NullPointerException ce){
                ce.printStackTrace();
            }
            
        }catch(FileNotFoundException e){
            // Inside this thread's vendor lookup DriverManager offers the vendor URL here;
            // returning null lets it try the next driver. Outside it, a missing file becomes an
            // SQLException with the file error's message.
            if(connectingToVendorDriver.get())
                return null;
            throw new SQLException(e.getMessage());
        }catch(IOException ex){
            // Other read errors are printed and connect carries on with whatever entries were read
            // before the error, which may leave vendorURL null.
            System.out.println("IO Exception caught at "+ex);
        }
        
        // DriverManager also offers the vendor URL to this driver; the flag makes that call decline it.
        // It is kept per thread and cleared even when the vendor refuses, so other connects see none.
        connectingToVendorDriver.set(true);
        try{
            vendorCon = DriverManager.getConnection(vendorURL, user, password);
        }finally{
            connectingToVendorDriver.set(false);
        }
        // The wrapper gets the vendor URL and the caller's original properties.
        return new MimevexConnection(vendorURL, info, vendorCon, dialect, debug);
    }
    /**
     * Every non-null URL is claimed, so DriverManager may offer this driver any URL and connect
     * then treats it as a file path.
     */
    public boolean acceptsURL(String URL)throws SQLException{
        if(URL == null)
            return false;
        return true;
    }
    
    public DriverPropertyInfo[] getPropertyInfo(String URL, Properties info)throws SQLException{
        return new DriverPropertyInfo[0];
    }
    
    public int getMajorVersion(){
        return MAJOR_VERSION;
    }
    
    public int getMinorVersion(){
        return MINOR_VERSION;
    }
    
    public boolean jdbcCompliant(){
        return false;
    }
    /**
     * Instance field with one value per thread; it is true only between the two set calls around
     * DriverManager.getConnection in connect.
     */
    private final ThreadLocal<Boolean> connectingToVendorDriver = ThreadLocal.withInitial(() -> false);
    /**
     * Names match ignoring case, so "MySQL" gives 5 and any other name gives 0; a null name throws
     * NullPointerException.
     */
    private static int dataBaseType(String dataBaseName){
        if(dataBaseName.equalsIgnoreCase("oracle")) return 1;
        else if(dataBaseName.equalsIgnoreCase("mssqlserver")) return 2;
        else if(dataBaseName.equalsIgnoreCase("db2")) return 3;
        else if(dataBaseName.equalsIgnoreCase("postgres")) return 4;
        else if(dataBaseName.equalsIgnoreCase("mysql")) return 5;
        else if(dataBaseName.equalsIgnoreCase("informix")) return 6;
        else if(dataBaseName.equalsIgnoreCase("sybase")) return 7;
        return 0;
    }
    
    /**
     * Inverse of dataBaseType for 1 to 7; 0, -1 and any other code give null.
     */
    private static String dataBaseName(int dataBaseType){
        if(dataBaseType == 1) return "oracle";
        else if(dataBaseType == 2) return "mssqlserver";
        else if(dataBaseType == 3) return "db2";
        else if(dataBaseType == 4) return "postgres";
        else if(dataBaseType == 5) return "mysql";
        else if(dataBaseType == 6) return "informix";
        else if(dataBaseType == 7) return "sybase";
        return null;
    }
    
    public static int getDataBaseType(String dataBaseName){
        return dataBaseType(dataBaseName);
    }
    
    public static String getDataBaseName(int dataBaseType){
        return dataBaseName(dataBaseType);
    }
    
    public Logger getParentLogger()throws SQLFeatureNotSupportedException{
        // Always throws; this driver writes its messages to System.out and System.err rather than
        // to a java.util.logging Logger.
        throw new SQLFeatureNotSupportedException("MimevexDriver logs through System.out");
    }
}
