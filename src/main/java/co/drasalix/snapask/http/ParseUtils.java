/*
 * Wraps the Parse SDK for push: registerParse turns on crash reporting, initialises Parse, saves
 * the device installation and then subscribes channels. resubscribeChannels adds a location code
 * to ParseConfig, subscribes every valid name ParseConfig's instance lists, and then subscribes a
 * "Student" or "Tutor" channel from the stored role. subscribeWithSubjects and subscribeWithEmail
 * extend the installation later. Every subscribe and save runs in the background, and failures are
 * only logged.
 */
package co.drasalix.snapask.http;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import co.drasalix.snapask.L;
import co.drasalix.snapask.activity.ActivateActivity.ActivationModel;

import com.parse.Parse;
import com.parse.ParseCrashReporting;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SaveCallback;

import java.util.List;

public class ParseUtils {
    private static String TAG = ParseUtils.class.getSimpleName();

    public static void verifyParseConfiguration(Context context) {
        if (TextUtils.isEmpty("YOUR_PARSE_APPLICATION_ID") || TextUtils.isEmpty("YOUR_PARSE_CLIENT_KEY")) {
            Toast.makeText(context, "Please configure your Parse Application ID and Client Key in ParseConfig.java", Toast.LENGTH_LONG).show();
            ((Activity) context).finish();
        }
    }

    public static void registerParse(Context context) {
        // ParseCrashReporting.enable has to run before Parse.initialize, and the installation and
        // push calls below need Parse already initialised, so this order must be kept.
        ParseCrashReporting.enable(context);
        Parse.initialize(context,
                "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
        // The save is asynchronous and its callback only logs; a failure prints the stack trace
        // and nothing retries it.
        ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {

            @Override
            public void done(ParseException e) {
                L.D(TAG, "ParseInstallation done.");
                if (e != null) {
                    e.printStackTrace();
                }
            }
        });

        resubscribeChannels(context);
    }

    /* Subscribe to the channel */
    public static void resubscribeChannels(final Context context) {
        // An unset location (-1) or any unrecognised value adds no location channel, but the
        // channels ParseConfig already lists are still subscribed below.
        int location = PrefManager.getLocation(context);
        if (location == ActivationModel.LOCATION_HK) {
            ParseConfig.addChannel("HK");
        } else if (location == ActivationModel.LOCATION_SG) {
            ParseConfig.addChannel("SG");
        } else if (location == ActivationModel.LOCATION_TW) {
            ParseConfig.addChannel("TW");
        } else if (location == ActivationModel.LOCATION_CN) {
            ParseConfig.addChannel("CN");
        }

        // Names that fail isValidChannelName are logged and skipped; the rest each start their own
        // background subscription.
        for (String ch : ParseConfig.getInstance().getChannels()) {

            if (isValidChannelName(ch)) {
                final String finalCh = ch;
                Log.e(TAG, "resubscribeChannels() Subscribing to " + ch);
                ParsePush.subscribeInBackground(ch, new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        Log.e(TAG, "done subscribed parse channel " + finalCh);
                        if (e != null) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                L.D(TAG, "invalid channel name:" + ch);
            }
        }

        String roleChannelName = null;
        // Read straight from the app preferences; only the student and tutor values yield a
        // channel, and ROLE_UNDEFINED or any other value leaves the name null.
        int role = PrefManager.getAppPreference(context).getInt(PrefManager.KEY_ROLE, ActivationModel.ROLE_UNDEFINED);
        switch (role) {
            case ActivationModel.ROLE_STUDENT:
                roleChannelName = "Student";
                break;
            case ActivationModel.ROLE_TUTOR:
                roleChannelName = "Tutor";
                break;
        }

        if (roleChannelName != null) {
            Log.e(TAG, "Subscribing to " + roleChannelName);
            final String finalRoleChannelName = roleChannelName;
            // Both fixed names start with a letter, so this check passes for either of them.
            if (isValidChannelName(roleChannelName)) {
                ParsePush.subscribeInBackground(roleChannelName, new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        Log.e(TAG, "done subscribed parse channel " + finalRoleChannelName);
                        if (e != null) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                L.D(TAG, "invalid channel name:" + roleChannelName);
            }
        } else {
            L.D(TAG, "no role stored, can't subscribe to role channel");
        }
    }

    public static void subscribeWithEmail(String email) {
        final ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();
        // The same value is stored under both "email" and "userId"; the save below has no
        // callback, so a failed save leaves no trace.
        currentInstallation.put("email", email);
        currentInstallation.put("userId", email);

        currentInstallation.saveInBackground();

        L.D(TAG, String.format("subscribeWithEmail email[%s]", email));

    }

    public static void subscribeWithSubjects(List<String> subjectChannelNameList) {
        // A null list or an empty list subscribes nothing.
        if (subjectChannelNameList != null) {
            for (String ch : subjectChannelNameList) {
                // channel names must start with an alphanumeric character

                if (isValidChannelName(ch)) {
                    final String finalCh = ch;
                    Log.e(TAG, "subscribeWithSubjects() Subscribing to " + ch);
                    ParsePush.subscribeInBackground(ch, new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e != null) {
                                e.printStackTrace();
                            }
                            Log.e(TAG, "done subscribed parse channel " + finalCh);
                        }
                    });
                } else {
                    L.D(TAG, "invalid channel name:" + ch);
                }
            }
        }
    }

    /**
     * Only the first character is checked and it must be an ASCII letter or digit: "Math" and "9A"
     * pass, while "_math", an empty string, null, or a name starting with a non-ASCII letter fail.
     */
    private static boolean isValidChannelName(String ch) {
        return ch != null && ch.length() != 0
                && ((ch.charAt(0) >= 'a' && ch.charAt(0) <= 'z') || (ch.charAt(0) >= 'A' && ch.charAt(0) <= 'Z')
                || (ch.charAt(0) >= '0' && ch.charAt(0) <= '9'));
    }
}
