/*
 * Sends analytics events to Mixpanel with properties built up step by step. Callers chain Builder
 * setters to fill one JSONObject, then call a Builder registerEvent overload. That overload
 * resolves a string resource into the event name and hands the name and properties to a fresh
 * MixpanelModel. That instance fetches the shared MixpanelAPI for the context and token, and
 * tracks the event only when the API, name and properties are all non-null.
 */
package co.drasalix.snapask.model;

import android.content.Context;
import android.support.annotation.StringRes;
import android.util.Log;

import co.drasalix.snapask.L;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelModel
{
    private static final String TAG = MixpanelModel.class.getSimpleName();


    MixpanelAPI mixpanel = null;
    private String projectToken = "YOUR_MIXPANEL_PROJECT_TOKEN";
    //this is the token given to us by mixpanel.
    //This is the API object,
    // which is a bit of a Singleton. You can get references with MixpanelAPI.getInstance
    public void registerEvent(Context context, JSONObject props, String mesg) {
        L.D(TAG, mesg);
        // The API object is fetched on every call and kept in the field; a null result, name or
        // property object skips tracking and only logs.
        mixpanel = MixpanelAPI.getInstance(context, projectToken);
        if (mixpanel != null && mesg!=null && props!= null){
            mixpanel.track(mesg, props);
        }
        else{
            Log.d("Mixpanel","One of the requirements is null");
        }
    }

    /**
     * One JSONObject is passed to every event sent from the same Builder, so setter calls made
     * between events change what later events carry.
     */
    public static class Builder {
        private String mSubject;
        private JSONObject mProps = new JSONObject();

        public Builder setSubject(String subject) {
            mSubject = subject;
            // A null subject leaves any earlier "Subject" property in place instead of clearing
            // it.
            if (subject != null) {
                try {
                    mProps.put("Subject", subject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return this;
        }


        public Builder setRole(String role) {
            if (role != null) {
                try {
                    mProps.put("Role", role);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return this;
        }

        public Builder setLoggedIn(boolean loggedin){
            try {
                mProps.put("Logged in", loggedin);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public Builder setUserId(int user_id){
            try {
                mProps.put("user_id", user_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public MixpanelModel registerEvent(Context context,
                                           @StringRes int message) {
            // Passing null params selects the unformatted getString path, so the resource text is
            // used as is.
            return registerEvent(context, message, null);
        }

        public MixpanelModel registerEvent(Context context,
                                           @StringRes int message,
                                           Object... params){
            // Each call sends through a new MixpanelModel and returns it, with the resource text
            // formatted by params when they are given.
            MixpanelModel mixpanelModel = new MixpanelModel();
            mixpanelModel.registerEvent(
                    context,
                    mProps,
                    params == null ? context.getResources().getString(message)
                            : context.getResources().getString(message, params));
            return mixpanelModel;
        }


    }


}
