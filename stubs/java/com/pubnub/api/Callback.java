/*
 * Stand-in for the PubNub real-time messaging client (com.pubnub.api): the listener of a
 * subscription or publish. Each method does nothing unless overridden.
 */
package com.pubnub.api;

public abstract class Callback {

    /** A message on a subscribed channel, or the answer to a publish. */
    public void successCallback(String channel, Object message) {
    }

    public void errorCallback(String channel, PubnubError error) {
    }

    public void connectCallback(String channel, Object message) {
    }

    public void disconnectCallback(String channel, Object message) {
    }

    /** Never called here: a failed request to the relay goes to errorCallback (a listening one is made again). */
    public void reconnectCallback(String channel, Object message) {
    }
}
