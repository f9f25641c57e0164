package com.mimevex.sql.parser;

/**
 * Thrown by SwisSQLAPI.convert when the query cannot be parsed. The driver then sends the
 * original text.
 */
public class ParseException extends Exception{
    
    public ParseException(String message){
        super(message);
    }
}
