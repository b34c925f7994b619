/*
 * Stand-in for the Facebook sign-in service's client (com.facebook), with only the members the app
 * calls. No Facebook server is reached: LoginManager signs in one local test identity. This class
 * keeps the signed-in token and profile in the app's preferences, as the real SDK caches them, so
 * that a sign-in outlives a restart of the app until logOut.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public final class FacebookSdk {
    static SharedPreferences sStore;

    /** Loads the token and profile saved by an earlier sign-in (none if signed out). */
    public static synchronized void sdkInitialize(Context context) {
        sStore = context.getApplicationContext().getSharedPreferences("com.facebook.stand_in", Context.MODE_PRIVATE);
        AccessToken.load(sStore);
        Profile.load(sStore);
    }
}
