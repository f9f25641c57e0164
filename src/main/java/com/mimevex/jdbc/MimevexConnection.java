/*
 * Wraps a vendor JDBC connection so that SQL text handed to it is rewritten for one target dialect
 * before the vendor sees it. MimevexDriver builds it with the open vendor connection, the dialect
 * code and a debug flag. The no-argument createStatement wraps the vendor statement in a
 * MimevexStatement that shares those two settings. The prepare and nativeSQL methods pass their
 * text through preProcess and return the vendor's own objects. preProcess looks in SQLCache first,
 * calls SwisSQLAPI only on a miss and stores successful results; every other method forwards
 * unchanged to the vendor connection.
 */
package com.mimevex.jdbc;

import com.mimevex.sql.SQLCache;
import com.mimevex.sql.SwisSQLAPI;
import com.mimevex.sql.exception.ConvertException;
import com.mimevex.sql.parser.ParseException;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public class MimevexConnection implements Connection{
    /**
     * Vendor connection that every method forwards to; close and isClosed act on it directly, so
     * closing this wrapper closes it.
     */
    Connection vendorConnection;
    /**
     * Holds only the statement made by the latest no-argument createStatement; each call replaces
     * it, and the other createStatement overloads never set it.
     */
    MimevexStatement mimevexStatement;
    /**
     * The properties given to MimevexDriver.connect, stored as passed; nothing in this class reads
     * them after the constructor.
     */
    Properties vendorInfo;
    /**
     * Vendor URL read from the settings file, not the settings-file URL the caller gave
     * DriverManager.
     */
    String vendorURL;
    /**
     * Dialect code from MimevexDriver.getDataBaseType. It is 1 to 7 for a recognised name, 0 for an
     * unrecognised one, and -1 when the settings file named none.
     */
    int dialect = -1;
    /**
     * When true, preProcess prints each original and converted query to System.out; it comes from
     * the settings file's Debug entry.
     */
    boolean debug = false;
    
    /**
     * MimevexDriver.connect calls this package-private constructor once the vendor connection is
     * open; the body only stores its arguments, with no checks.
     */
    MimevexConnection(String url,Properties info, Connection conn,int dialect, boolean isDebugMode)throws SQLException{
        this.vendorConnection = conn;
        this.vendorInfo = info;
        this.vendorURL = url;
        this.dialect = dialect;
        this.debug = isDebugMode;
    }
    
    public Statement createStatement()throws SQLException{
        Statement vendorStatement = vendorConnection.createStatement();
        // The statement is given this wrapper, not the vendor connection, so
        // MimevexStatement.getConnection hands callers the converting connection.
        this.mimevexStatement = new MimevexStatement(this, vendorStatement, dialect, debug);
        return mimevexStatement;
    }
    
    public PreparedStatement prepareStatement(String sql)throws SQLException{
        // The SQL is converted once here, at prepare time; the returned PreparedStatement is the
        // vendor's, so its getConnection gives the vendor connection, not this wrapper.
        return vendorConnection.prepareStatement(preProcess(sql));
    }
    
    public CallableStatement prepareCall(String sql)throws SQLException{
        return vendorConnection.prepareCall(preProcess(sql));
    }
    
    public String nativeSQL(String sql)throws SQLException{
        // Conversion runs before the vendor's own nativeSQL translation, so the caller sees the
        // dialect-rewritten text.
        return vendorConnection.nativeSQL(preProcess(sql));
    }
    
    public void setAutoCommit(boolean autoCommit)throws SQLException{
        vendorConnection.setAutoCommit(autoCommit);
    }
    
    public boolean getAutoCommit()throws SQLException{
        return vendorConnection.getAutoCommit();
    }
    
    public void commit()throws SQLException{
        vendorConnection.commit();
    }
    
    public void rollback()throws SQLException{
        vendorConnection.rollback();
    }
    
    public void close()throws SQLException{
        vendorConnection.close();
    }
    
    public boolean isClosed()throws SQLException{
        return vendorConnection.isClosed();
    }
    
    public DatabaseMetaData getMetaData()throws SQLException{
        return vendorConnection.getMetaData();
    }
    
    public void 	setReadOnly(boolean readOnly)throws SQLException{
        vendorConnection.setReadOnly(readOnly);
    }
    
    public boolean isReadOnly()throws SQLException{
        return vendorConnection.isReadOnly();
    }
    
    public void 	setCatalog(String catalog)throws SQLException{
        vendorConnection.setCatalog(catalog);
    }
    
    public String 	getCatalog()throws SQLException{
        return vendorConnection.getCatalog();
    }
    
    /**
     * These instance fields hold the same values as the java.sql.Connection constants of the same
     * names and hide them inside this class; setTransactionIsolation forwards whatever level it
     * gets.
     */
    int TRANSACTION_NONE = 0;
    int TRANSACTION_READ_UNCOMMITTED = 1;
    int TRANSACTION_READ_COMMITTED = 2;
    int TRANSACTION_REPEATABLE_READ = 4;
    int TRANSACTION_SERIALIZABLE = 8;
    
    public void 	setTransactionIsolation(int level)throws SQLException{
        vendorConnection.setTransactionIsolation(level);
    }
    
    public int 	getTransactionIsolation()throws SQLException{
        return vendorConnection.getTransactionIsolation();
    }
    
    public SQLWarning 	getWarnings()throws SQLException{
        return vendorConnection.getWarnings();
    }
    
    public void 	clearWarnings()throws SQLException{
        vendorConnection.clearWarnings();
    }
    
    public Statement 	createStatement(int resultSetType, int resultSetConcurrency)throws SQLException{
        // Unlike the no-argument form, this and the three-argument overload return the vendor
        // statement itself, so SQL executed through it is never passed to preProcess.
        return vendorConnection.createStatement(resultSetType, resultSetConcurrency);
    }
    
    public PreparedStatement 	prepareStatement(String sql, int resultSetType, int resultSetConcurrency)throws SQLException{
        return vendorConnection.prepareStatement(preProcess(sql), resultSetType, resultSetConcurrency);
    }
    
    public CallableStatement 	prepareCall(String sql, int resultSetType,int resultSetConcurrency)throws SQLException{
        return vendorConnection.prepareCall(preProcess(sql), resultSetType, resultSetConcurrency);
    }
    
    public Map 	getTypeMap()throws SQLException{
        return vendorConnection.getTypeMap();
    }
    
    public void 	setTypeMap(Map<String,Class<?>> map)throws SQLException{
        vendorConnection.setTypeMap(map);
    }
    
    public void 	setHoldability(int holdability)throws SQLException{
        vendorConnection.setHoldability(holdability);
    }
    
    public int 	getHoldability()throws SQLException{
        return vendorConnection.getHoldability();
    }
    
    public Savepoint 	setSavepoint()throws SQLException{
        return vendorConnection.setSavepoint();
    }
    
    public Savepoint 	setSavepoint(String name)throws SQLException{
        return vendorConnection.setSavepoint(name);
    }
    
    public void 	rollback(Savepoint savepoint)throws SQLException{
        vendorConnection.rollback(savepoint);
    }
    
    public void 	releaseSavepoint(Savepoint savepoint)throws SQLException{
        vendorConnection.releaseSavepoint(savepoint);
    }
    
    public Statement 	createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)throws SQLException{
        return vendorConnection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }
    
    public PreparedStatement 	prepareStatement(String sql, int resultSetType,int resultSetConcurrency, int resultSetHoldability)throws SQLException{
        return vendorConnection.prepareStatement(preProcess(sql), resultSetType, resultSetConcurrency, resultSetHoldability);
    }
    
    public CallableStatement 	prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)throws SQLException{
        return vendorConnection.prepareCall(preProcess(sql), resultSetType, resultSetConcurrency, resultSetHoldability);
    }
    
    public PreparedStatement 	prepareStatement(String sql, int autoGeneratedKeys)throws SQLException{
        return vendorConnection.prepareStatement(preProcess(sql), autoGeneratedKeys);
    }
    
    public PreparedStatement 	prepareStatement(String sql, int[] columnIndexes)throws SQLException{
        return vendorConnection.prepareStatement(preProcess(sql), columnIndexes);
    }
    
    public PreparedStatement 	prepareStatement(String sql, String[] columnNames)throws SQLException{
        return vendorConnection.prepareStatement(preProcess(sql), columnNames);
    }
    
    /**
     * Returns the SQL to hand the vendor: the text unchanged when it does not start with a known
     * statement keyword, otherwise a cached or fresh SwisSQLAPI conversion for dialect, or the
     * original text when conversion fails. MimevexStatement.preProcess holds the same steps, so
     * both must change together to stay consistent.
     */
    private String preProcess(String query) throws SQLException{
        if(query != null){
            // Lower-casing and trimming only feed the check; the returned or converted text keeps
            // its own case and spacing. For example "  Select 1" passes on, while "with x as (...)
            // select" or "exec p" comes back untouched.
            String checkQuery = query.toLowerCase().trim();
            if(!(checkQuery.startsWith("select") || checkQuery.startsWith("update") || checkQuery.startsWith("insert") || checkQuery.startsWith("delete") || checkQuery.startsWith("create") || checkQuery.startsWith("drop") || checkQuery.startsWith("alter"))){
                // Pass-through text is never cached; the message appears only in debug mode.
                if(debug)
                    System.out.println("MimevexDriver: Not valid SQL Query, Pass through without conversion. "+query);
                return query;
            }
        }
        try{
            // The cache key is the target's code and the trimmed text, case kept, so a literal's
            // case and another target each get their own entry. Any failure in the lookup is
            // ignored and falls through to a fresh conversion.
            String convertedQuery = SQLCache.getConvertedSQL(dialect+":"+query.trim());
            // A hit returns at once and skips the parser; null means a miss and falls through to
            // conversion.
            if(convertedQuery != null){
                if(debug){
                    System.out.println("Original Query : "+query);
                    // getDataBaseName gives null for dialect 0 or -1, so these debug lines then
                    // print "null" as the target.
                    System.out.println("Converted Query From Cache : "+MimevexDriver.getDataBaseName(dialect)+" : "+convertedQuery);
                }
                return convertedQuery;
            }
        }catch(Exception ex){
            //NOOP
        }
        // Starts as the original so that a failed conversion still returns usable text.
        String sqlquery = query;
        // Only ParseException and ConvertException are caught below; any other exception from
        // SwisSQLAPI or SQLCache.putConvertedSQL reaches the caller of the prepare or nativeSQL
        // method.
        try{
            SwisSQLAPI sql = new SwisSQLAPI(query);
            // dialect is passed as is, including 0 for an unrecognised name or -1 when the
            // settings named none.
            sqlquery = sql.convert(dialect);
            if(debug){
                System.out.println("Original Query : "+query);
                System.out.println("Converted Query : "+MimevexDriver.getDataBaseName(dialect)+" : "+sqlquery);
            }
            // Stored only after convert returns, under the same key as the lookup; for example
            // dialect 5 and " select 1 " give the key "5:select 1".
            SQLCache.putConvertedSQL(dialect+":"+query.trim(), sqlquery);
        }catch(ParseException ex1){
            // The original text goes to the vendor and nothing is cached, so the same query is
            // parsed again on every call; the stack trace prints even outside debug mode.
            sqlquery = query;
            if(debug){
                System.out.println("Original Query : "+query);
                System.out.println("Converted Query : "+MimevexDriver.getDataBaseName(dialect)+" : "+"ParseException in SwisSQL. Query Not Converted");
            }
            ex1.printStackTrace();
        }catch(ConvertException ex2){
            // Handled like a parse failure: original text returned, no cache entry, trace printed.
            sqlquery = query;
            if(debug){
                System.out.println("Original Query : "+query);
                System.out.println("Converted Query : "+MimevexDriver.getDataBaseName(dialect)+" : "+"ConvertException in SwisSQL. Query Not Converted");
            }
            ex2.printStackTrace();
        }
        return sqlquery;
    }
    
    public Clob createClob()throws SQLException{
        // The create, client-info, schema, timeout and wrapper methods from here on forward
        // unchanged; none of them carry SQL text.
        return vendorConnection.createClob();
    }
    
    public Blob createBlob()throws SQLException{
        return vendorConnection.createBlob();
    }
    
    public NClob createNClob()throws SQLException{
        return vendorConnection.createNClob();
    }
    
    public SQLXML createSQLXML()throws SQLException{
        return vendorConnection.createSQLXML();
    }
    
    public boolean isValid(int timeout)throws SQLException{
        return vendorConnection.isValid(timeout);
    }
    
    public void setClientInfo(String name, String value)throws SQLClientInfoException{
        vendorConnection.setClientInfo(name, value);
    }
    
    public void setClientInfo(Properties properties)throws SQLClientInfoException{
        vendorConnection.setClientInfo(properties);
    }
    
    public String getClientInfo(String name)throws SQLException{
        return vendorConnection.getClientInfo(name);
    }
    
    public Properties getClientInfo()throws SQLException{
        return vendorConnection.getClientInfo();
    }
    
    public Array createArrayOf(String typeName, Object[] elements)throws SQLException{
        return vendorConnection.createArrayOf(typeName, elements);
    }
    
    public Struct createStruct(String typeName, Object[] attributes)throws SQLException{
        return vendorConnection.createStruct(typeName, attributes);
    }
    
    public void setSchema(String schema)throws SQLException{
        vendorConnection.setSchema(schema);
    }
    
    public String getSchema()throws SQLException{
        return vendorConnection.getSchema();
    }
    
    public void abort(Executor executor)throws SQLException{
        vendorConnection.abort(executor);
    }
    
    public void setNetworkTimeout(Executor executor, int milliseconds)throws SQLException{
        vendorConnection.setNetworkTimeout(executor, milliseconds);
    }
    
    public int getNetworkTimeout()throws SQLException{
        return vendorConnection.getNetworkTimeout();
    }
    
    public <T> T unwrap(Class<T> iface)throws SQLException{
        // unwrap and isWrapperFor answer from the vendor connection alone, not from this wrapper's
        // own type.
        return vendorConnection.unwrap(iface);
    }
    
    public boolean isWrapperFor(Class<?> iface)throws SQLException{
        return vendorConnection.isWrapperFor(iface);
    }
}
