/*
 * Stand-in for the Facebook sign-in service's client: the login. There is no Facebook server or
 * login screen here; a login signs in the one local test identity below with a fresh token,
 * makes it the current AccessToken and Profile, and then, on the main thread, answers the
 * callback registered last with a LoginResult. Whether the server already knows this Facebook
 * user is the server's business. logOut clears the current token and profile.
 */
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    public static final String TEST_USER_ID = "100000000000001";
    public static final String TEST_USER_FIRST_NAME = "Test";
    public static final String TEST_USER_LAST_NAME = "User";
    public static final String TEST_USER_EMAIL = "test.user@example.com";

    private static LoginManager sInstance;

    private FacebookCallback<LoginResult> mCallback;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    /** The test identity grants whatever permissions are asked for. */
    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        final AccessToken token = new AccessToken(UUID.randomUUID().toString().replace("-", ""), TEST_USER_ID);
        AccessToken.setCurrentAccessToken(token);
        Profile.setCurrentProfile(new Profile(TEST_USER_ID, TEST_USER_FIRST_NAME, TEST_USER_LAST_NAME));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FacebookCallback<LoginResult> callback;
                synchronized (LoginManager.this) {
                    callback = mCallback;
                }
                if (callback != null) {
                    callback.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    /** The result reaches the callback directly, as no login screen sends one to the manager. */
    public synchronized void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
