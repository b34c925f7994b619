/*
 * Stand-in for the PubNub real-time messaging client: an error reported to a Callback.
 */
package com.pubnub.api;

public class PubnubError {
    private final String mMessage;

    PubnubError(String message) {
        mMessage = message;
    }

    @Override
    public String toString() {
        return "PubnubError: " + mMessage;
    }
}
