/*
 * Stand-in for the Facebook sign-in service's client: an error of a login or Graph request.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
