/*
 * Stand-in for the Facebook sign-in service's client: the outcome of a Graph request; the error is
 * null when the request was answered.
 */
package com.facebook;

public class GraphResponse {
    private final FacebookException mError;

    GraphResponse(FacebookException error) {
        mError = error;
    }

    public FacebookException getError() {
        return mError;
    }

    @Override
    public String toString() {
        return "{GraphResponse error: " + (mError == null ? "none" : mError.getMessage()) + "}";
    }
}
