/*
 * Stand-in for the PubNub real-time messaging client: a subscription that cannot be made.
 */
package com.pubnub.api;

public class PubnubException extends Exception {

    PubnubException(String message) {
        super(message);
    }
}
