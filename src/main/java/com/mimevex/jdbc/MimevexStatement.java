/*
 * Wraps a vendor Statement so that SQL passed to execute, executeQuery, executeUpdate and addBatch
 * is rewritten for one dialect before the vendor runs it. MimevexConnection.createStatement builds
 * it with itself, the vendor statement, the dialect code and the debug flag. preProcess checks
 * SQLCache, converts through SwisSQLAPI on a miss and falls back to the original text on failure.
 * Result, warning, fetch and lifecycle calls forward unchanged, and every ResultSet and count
 * comes straight from the vendor.
 */
package com.mimevex.jdbc;

import com.mimevex.sql.SQLCache;
import com.mimevex.sql.SwisSQLAPI;
import com.mimevex.sql.exception.ConvertException;
import com.mimevex.sql.parser.ParseException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

public class MimevexStatement implements Statement{
    /**
     * Vendor statement every call forwards to; close shuts it.
     */
    Statement vendorStatement;
    /**
     * The wrapping connection, returned by getConnection so callers who reach the connection from
     * a statement stay on the converting path.
     */
    Connection mimevexConnection;
    /**
     * Copied from the connection when the statement is made; a later change to the connection's
     * field is not seen here.
     */
    int dialect = -1;
    boolean debug = false;
    
    MimevexStatement(Connection conn, Statement vendorStatement,int dialect, boolean isDebugMode){
        this.mimevexConnection = conn;
        this.vendorStatement = vendorStatement;
        this.dialect = dialect;
        this.debug = isDebugMode;
    }
    
    public ResultSet executeQuery(String query)throws SQLException{
        return vendorStatement.executeQuery(preProcess(query));
    }
    
    public int executeUpdate(String query)throws SQLException{
        return vendorStatement.executeUpdate(preProcess(query));
    }
    
    public void close()throws SQLException{
        vendorStatement.close();
    }
    
    public int getMaxFieldSize()throws SQLException{
        return vendorStatement.getMaxFieldSize();
    }
    
    public void setMaxFieldSize(int max)throws SQLException{
        vendorStatement.setMaxFieldSize(max);
    }
    
    public int getMaxRows()throws SQLException{
        return vendorStatement.getMaxRows();
    }
    
    public void setMaxRows(int max)throws SQLException{
        vendorStatement.setMaxRows(max);
    }
    
    public void setEscapeProcessing(boolean enable)throws SQLException{
        vendorStatement.setEscapeProcessing(enable);
    }
    
    public int getQueryTimeout()throws SQLException{
        return vendorStatement.getQueryTimeout();
    }
    
    public void setQueryTimeout(int seconds)throws SQLException{
        vendorStatement.setQueryTimeout(seconds);
    }
    
    public void cancel()throws SQLException{
        vendorStatement.cancel();
    }
    
    public SQLWarning getWarnings()throws SQLException{
        return vendorStatement.getWarnings();
    }
    
    public void clearWarnings()throws SQLException{
        vendorStatement.clearWarnings();
    }
    
    public void setCursorName(String name)throws SQLException{
        vendorStatement.setCursorName(name);
    }
    
    public boolean execute(String sql)throws SQLException{
        // Only the SQL text is converted; the boolean, and any result set or update count read
        // afterwards, come from the vendor unchanged.
        return vendorStatement.execute(preProcess(sql));
    }
    
    public ResultSet getResultSet()throws SQLException{
        return vendorStatement.getResultSet();
    }
    
    public int getUpdateCount()throws SQLException{
        return vendorStatement.getUpdateCount();
    }
    
    public boolean getMoreResults()throws SQLException{
        return vendorStatement.getMoreResults();
    }
    
    public void setFetchDirection(int direction)throws SQLException{
        vendorStatement.setFetchDirection(direction);
    }
    
    public int getFetchDirection()throws SQLException{
        return vendorStatement.getFetchDirection();
    }
    
    public void setFetchSize(int rows)throws SQLException{
        vendorStatement.setFetchSize(rows);
    }
    
    public int getFetchSize()throws SQLException{
        return vendorStatement.getFetchSize();
    }
    
    public int getResultSetConcurrency()throws SQLException{
        return vendorStatement.getResultSetConcurrency();
    }
    
    public int getResultSetType()throws SQLException{
        return vendorStatement.getResultSetType();
    }
    
    public void addBatch( String sql )throws SQLException{
        // Each batch entry is converted as it is added, so executeBatch sends already-processed
        // text and does no conversion itself.
        vendorStatement.addBatch(preProcess(sql));
    }
    
    public void clearBatch()throws SQLException{
        vendorStatement.clearBatch();
    }
    
    public int[] executeBatch()throws SQLException{
        return vendorStatement.executeBatch();
    }
    
    public Connection getConnection()throws SQLException{
        return mimevexConnection;
    }
    
    /**
     * Instance fields with the same values as the java.sql.Statement constants of these names,
     * which they hide inside this class.
     */
    int CLOSE_CURRENT_RESULT = 1;
    int KEEP_CURRENT_RESULT = 2;
    int CLOSE_ALL_RESULTS = 3;
    int SUCCESS_NO_INFO = -2;
    int EXECUTE_FAILED = -3;
    int RETURN_GENERATED_KEYS = 1;
    int NO_GENERATED_KEYS = 2;

    
    public boolean getMoreResults(int current)throws SQLException{
        return vendorStatement.getMoreResults(current);
    }
    
    public ResultSet getGeneratedKeys()throws SQLException{
        return vendorStatement.getGeneratedKeys();
    }
    
    public int executeUpdate(String sql, int autoGeneratedKeys)throws SQLException{
        return vendorStatement.executeUpdate(preProcess(sql), autoGeneratedKeys);
    }
    
    public int executeUpdate(String sql, int[] columnIndexes)throws SQLException{
        return vendorStatement.executeUpdate(preProcess(sql), columnIndexes);
    }
    
    public int executeUpdate(String sql, String[] columnNames)throws SQLException{
        return vendorStatement.executeUpdate(preProcess(sql), columnNames);
    }
    
    public boolean execute(String sql, int autoGeneratedKeys)throws SQLException{
        return vendorStatement.execute(preProcess(sql), autoGeneratedKeys);
    }
    
    public boolean execute(String sql, int[] columnIndexes)throws SQLException{
        return vendorStatement.execute(preProcess(sql), columnIndexes);
    }
    
    public boolean execute(String sql, String[] columnNames)throws SQLException{
        return vendorStatement.execute(preProcess(sql), columnNames);
    }
    
    public int getResultSetHoldability()throws SQLException{
        return vendorStatement.getResultSetHoldability();
    }
    
    /**
     * Same steps as MimevexConnection.preProcess: keyword check, cache lookup, conversion,
     * fallback to the original text; keep the two in step when changing either.
     */
    private String preProcess(String query) throws SQLException{
        if(query != null){
            // The check uses a lower-cased, trimmed copy; for example "\n DELETE FROM t" passes,
            // while "call p()" is returned unchanged with no cache entry.
            String checkQuery = query.toLowerCase().trim();
            if(!(checkQuery.startsWith("select") || checkQuery.startsWith("update") || checkQuery.startsWith("insert") || checkQuery.startsWith("delete") || checkQuery.startsWith("create") || checkQuery.startsWith("drop") || checkQuery.startsWith("alter"))){
                if(debug)
                    System.out.println("MimevexDriver: Not valid SQL Query, Pass through without conversion. "+query);
                return query;
            }
        }
        try{
            // The key is the target's code and the trimmed text, case kept, so "update t set a='X'"
            // and "update t set a='x'" are cached apart. Lookup failures are swallowed and lead to
            // a fresh conversion.
            String convertedQuery = SQLCache.getConvertedSQL(dialect+":"+query.trim());
            if(convertedQuery != null){
                if(debug){
                    System.out.println("Original Query : "+query);
                    // getDataBaseName returns null for dialect 0 or -1, so debug lines then name
                    // the target "null".
                    System.out.println("Converted Query From Cache : "+MimevexDriver.getDataBaseName(dialect)+" : "+convertedQuery);
                }
                return convertedQuery;
            }
        }catch(Exception ex){
            //NOOP
        }
        
        // Kept as the fallback so a failed conversion still sends the caller's text.
        String sqlquery = query;
        try{
            SwisSQLAPI sql = new SwisSQLAPI(query);
            sqlquery = sql.convert(dialect);
            if(debug){
                System.out.println("Original Query : "+query);
                System.out.println("Converted Query : "+MimevexDriver.getDataBaseName(dialect)+" : "+sqlquery);
            }
            // Stored only after convert returns; failures leave no entry and are retried on every
            // later call.
            SQLCache.putConvertedSQL(dialect+":"+query.trim(), sqlquery);
        }catch(ParseException ex1){
            // A parse or conversion failure returns the original text and prints the stack trace
            // even when debug is off.
            sqlquery = query;
            if(debug){
                System.out.println("Original Query : "+query);
                System.out.println("Converted Query : "+MimevexDriver.getDataBaseName(dialect)+" : "+"ParseException in SwisSQL. Query Not Converted");
            }
            ex1.printStackTrace();
        }catch(ConvertException ex2){
            sqlquery = query;
            if(debug){
                System.out.println("Original Query : "+query);
                System.out.println("Converted Query : "+MimevexDriver.getDataBaseName(dialect)+" : "+"ConvertException in SwisSQL. Query Not Converted");
            }
            ex2.printStackTrace();
        }
        // Exceptions other than ParseException and ConvertException from the converter or the
        // cache store are not caught here and reach the execute caller as thrown.
        return sqlquery;
    }
    
    public boolean isClosed()throws SQLException{
        return vendorStatement.isClosed();
    }
    
    public void setPoolable(boolean poolable)throws SQLException{
        vendorStatement.setPoolable(poolable);
    }
    
    public boolean isPoolable()throws SQLException{
        return vendorStatement.isPoolable();
    }
    
    public void closeOnCompletion()throws SQLException{
        vendorStatement.closeOnCompletion();
    }
    
    public boolean isCloseOnCompletion()throws SQLException{
        return vendorStatement.isCloseOnCompletion();
    }
    
    public <T> T unwrap(Class<T> iface)throws SQLException{
        // unwrap and isWrapperFor consult only the vendor statement, not this wrapper's own type.
        return vendorStatement.unwrap(iface);
    }
    
    public boolean isWrapperFor(Class<?> iface)throws SQLException{
        return vendorStatement.isWrapperFor(iface);
    }
}
