package com.mimevex.sql;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Converted SQL by key, one map for the whole JVM and shared by every connection.
 */
public class SQLCache{
    static Map<String,String> convertedSQL = new ConcurrentHashMap<String,String>();
    
    public static String getConvertedSQL(String key){
        return convertedSQL.get(key);
    }
    
    public static void putConvertedSQL(String key, String convertedSQL){
        SQLCache.convertedSQL.put(key, convertedSQL);
    }
}
