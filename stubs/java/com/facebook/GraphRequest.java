/*
 * Stand-in for the Facebook sign-in service's client: the Graph "me" request. It answers from the
 * signed-in local test identity (see LoginManager) with the asked "fields" that identity has (id,
 * name, email; default id,name). A token that is no longer the current
 * one (logged out meanwhile) gets an error. The answer comes later on the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken current = AccessToken.getCurrentAccessToken();
                Profile profile = Profile.getCurrentProfile();
                if (mAccessToken == null || current == null || profile == null
                        || !mAccessToken.getToken().equals(current.getToken())) {
                    mCallback.onCompleted(null, new GraphResponse(new FacebookException("Error validating access token")));
                    return;
                }
                JSONObject me = new JSONObject();
                try {
                    for (String field : mParameters.getString("fields", "id,name").split(",")) {
                        switch (field.trim()) {
                            case "id":
                                me.put("id", current.getUserId());
                                break;
                            case "name":
                                me.put("name", profile.getName());
                                break;
                            case "email":
                                me.put("email", LoginManager.TEST_USER_EMAIL);
                                break;
                        }
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                mCallback.onCompleted(me, new GraphResponse(null));
            }
        });
    }
}
