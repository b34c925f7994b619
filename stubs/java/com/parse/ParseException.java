/*
 * Stand-in for the Parse push service's client: the error a save reports.
 */
package com.parse;

public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }
}
