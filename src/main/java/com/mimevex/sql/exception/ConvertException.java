package com.mimevex.sql.exception;

/**
 * Thrown by SwisSQLAPI.convert when a parsed query cannot be written for the target. The driver
 * then sends the original text.
 */
public class ConvertException extends Exception{
    
    public ConvertException(String message){
        super(message);
    }
}
