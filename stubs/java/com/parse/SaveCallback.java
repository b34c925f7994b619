/*
 * Stand-in for the Parse push service's client: the outcome of a save, e is null on success.
 */
package com.parse;

public interface SaveCallback {
    void done(ParseException e);
}
