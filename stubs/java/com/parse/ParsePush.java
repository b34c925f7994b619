/*
 * Stand-in for the Parse push service's client: channel subscriptions. A subscription adds the
 * channel to the current installation's "channels" list and saves it.
 */
package com.parse;

public class ParsePush {

    public static void subscribeInBackground(String channel, SaveCallback callback) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.addUnique("channels", channel);
        installation.saveInBackground(callback);
    }
}
