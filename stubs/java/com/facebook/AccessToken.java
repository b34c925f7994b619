/*
 * Stand-in for the Facebook sign-in service's client: the access token of the signed-in user.
 * The current token is kept in the process and saved through FacebookSdk's store once the SDK is
 * initialized; null means signed out.
 */
package com.facebook;

import android.content.SharedPreferences;

public class AccessToken {
    private static AccessToken sCurrent;

    private final String mToken;
    private final String mUserId;

    public AccessToken(String token, String userId) {
        mToken = token;
        mUserId = userId;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static synchronized void setCurrentAccessToken(AccessToken token) {
        sCurrent = token;
        if (FacebookSdk.sStore != null) {
            FacebookSdk.sStore.edit()
                    .putString("token", token == null ? null : token.mToken)
                    .putString("user_id", token == null ? null : token.mUserId)
                    .apply();
        }
    }

    static synchronized void load(SharedPreferences store) {
        String token = store.getString("token", null);
        sCurrent = token == null ? null : new AccessToken(token, store.getString("user_id", null));
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }
}
