/*
 * Static accessors over two private SharedPreferences files: "snapask" holds login state,
 * identity, location, role and server port, and "snapask.fbsp" holds profile fields. getRealEmail
 * derives the user identity from the saved login method and caches it in a static field. logout
 * clears both files and that cache together, so after it every getter returns its default.
 */
package co.drasalix.snapask.http;

import android.content.Context;
import android.content.SharedPreferences;

import co.drasalix.snapask.L;

import org.apache.commons.lang3.StringUtils;

public class PrefManager {
    // Shared Preferences
    public static final String PREF_NAME = "AndroidHive";
    private static final String PREF_NAME_SNAPASK = "snapask";
    private static final String PREF_NAME_PROFILE = "snapask.fbsp";
    private static final String TAG = PrefManager.class.getSimpleName();

    /**
     * user info
     */
    public static final String KEY_EMAIL = "email";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_AUTH_TOKEN = "authToken";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_PHONE = "phone";
    public static final String KEY_SCHOOL = "school";
    /**
     * ParseUtils reads this key directly from the app preferences to choose the role push channel.
     */
    public static final String KEY_ROLE = "role";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_STATUS = "status";
    public static final String KEY_TOKEN_TOTAL = "token_total";
    public static final String KEY_NEED_REFRESH = "refresh";
    public static final String KEY_RATING = "rating";
    public static final String KEY_ID = "id";
    public static final String KEY_COUNTRY_CODE = "countryCode";
    /**
     * Cache for getRealEmail shared by every caller in the process; only logout resets it, so a
     * later change of login method or email is not seen until then.
     */
    private static String sEmail;
    public static final String KEY_USER_FB_ID = "userFbId";
    public static final String KEY_VERIFYING_EMAIL = "verifyingEmail";

    public static final String KEY_USER_FB_EMAIL = "userFbEmail";
    public static final String KEY_USER_FB_NAME = "userFbname";

    /**
     * user profile info
     */
    public static final String KEY_PROFILE_EMAIL = "fbsp_email";
    public static final String KEY_PROFILE_CURRICULUM = "fbsp_curriculum";
    public static final String KEY_PROFILE_SCHOOL = "fbsp_school";
    public static final String KEY_PROFILE_PHONE = "fbsp_phone";

    // all Shared Preferences Keys
    public static final String IS_LOGIN = "IsLoggedIn";

    /**
     * isLoggedIn compares the value stored under KEY_STATUS with this string.
     */
    public static final String STATUS_LOGIN = "login";

    private static final String KEY_SERV_PORT = "servPort";

    private static final String KEY_LOG_IN_METHOD = "loginMethod";

    /**
     * Codes stored under KEY_LOG_IN_METHOD; LOG_IN_UNDEFINED is also the default when nothing is
     * saved, and it makes isLoggedIn false.
     */
    public static final int LOG_IN_UNDEFINED = 0;
    public static final int LOG_IN_EMAIL = 1;
    public static final int LOG_IN_FACEBOOK = 2;
    public static final int LOG_IN_PHONE = 3;

    /**
     * Every accessor reopens the preferences by name instead of holding a reference, so callers
     * only need a Context.
     */
    public static SharedPreferences getAppPreference(Context context) {
        return context.getSharedPreferences(PREF_NAME_SNAPASK, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getProfilePreference(Context context) {
        return context.getSharedPreferences(PREF_NAME_PROFILE, Context.MODE_PRIVATE);
    }

    /* * FB ID */
    public static String getFbId(Context context) {
        return getAppPreference(context).getString(KEY_USER_FB_ID, null);
    }

    /* * Email */
    public static String getProfileEmail(Context context) {
        return getProfilePreference(context).getString(KEY_PROFILE_EMAIL, null);
    }

    /* * Curriculum */
    public static String getProfileCurriculum(Context context) {
        return getProfilePreference(context).getString(KEY_PROFILE_CURRICULUM, null);
    }

    /* * School */
    public static String getProfileSchool(Context context) {
        return getProfilePreference(context).getString(KEY_PROFILE_SCHOOL, null);
    }

    /* * Phone */
    public static String getProfilePhone(Context context) {
        return getProfilePreference(context).getString(KEY_PROFILE_PHONE, null);
    }

    /**
     * get user info
     */
    public static String getEmail(Context context) {
        return getAppPreference(context).getString(KEY_EMAIL, null);
    }

    public static String getPassword(Context context) {
        return getAppPreference(context).getString(KEY_PASSWORD, null);
    }

    public static String getPhone(Context context) {
        return getAppPreference(context).getString(KEY_PHONE, null);
    }


    /**
     * apply writes to disk asynchronously, but the in-memory values are cleared at once; because
     * location and role are cleared too, a later resubscribeChannels adds neither a location
     * channel nor a role channel.
     */
    public static void logout(Context context) {
        getAppPreference(context).edit().clear().apply();
        getProfilePreference(context).edit().clear().apply();
        sEmail = null;
        L.D(TAG, "logout() called");
    }

    /**
     * Email and phone logins both return the stored email. A Facebook id "12345" becomes 23 zeros
     * followed by "12345", 28 characters in all; a null id gives null. An undefined method, or a
     * null result, leaves the cache empty, so the next call computes it again.
     */
    public static String getRealEmail(Context context) {
        if (sEmail == null) {
            final int logInMethod = PrefManager.getLogInMethod(context);
            switch (logInMethod) {
                case PrefManager.LOG_IN_EMAIL:
                case PrefManager.LOG_IN_PHONE:
                    sEmail = PrefManager.getEmail(context);
                    break;
                case PrefManager.LOG_IN_FACEBOOK:
                    // Facebook users are identified by their FB id, left-padded with '0' to 28 characters
                    sEmail = StringUtils.leftPad(PrefManager.getFbId(context), 28, '0');
                    break;
            }
        }

        return sEmail;
    }

    public static boolean isLoggedIn(Context context) {
        String loggedIn = getAppPreference(context).getString(KEY_STATUS, null);
        int logInMethod = getLogInMethod(context);
        L.D(TAG, String.format("loggedIn[%s] logInMethod[%d]", loggedIn, logInMethod));
        // Both the "login" status and a defined login method are required; a saved status with
        // LOG_IN_UNDEFINED still counts as logged out.
        return loggedIn != null && loggedIn.equals(STATUS_LOGIN) && logInMethod != LOG_IN_UNDEFINED;
    }

    /**
     * @return defaults to {@link #LOG_IN_UNDEFINED} if not set
     */
    public static int getLogInMethod(Context context) {
        return getAppPreference(context).getInt(KEY_LOG_IN_METHOD, LOG_IN_UNDEFINED);
    }

    public static void saveLogInMethod(Context context, int method) {
        getAppPreference(context).edit().putInt(KEY_LOG_IN_METHOD, method).apply();
        L.D(TAG, "save log in method=" + method);
    }

    /**
     * @return servPort, defaults to -1
     */
    public static int getServPort(Context context) {
        return getAppPreference(context).getInt(KEY_SERV_PORT, -1);
    }

    public static void saveServPort(Context context, int servPort) {
        getAppPreference(context).edit().putInt(KEY_SERV_PORT, servPort).apply();
    }

    public static int getLocation(Context context) {
        // -1 means no location was ever saved; ParsePushApplication and ParseUtils treat it as
        // matching none of the location constants.
        return getAppPreference(context).getInt(KEY_LOCATION, -1);
    }

    public static void saveLocation(Context context, int location) {
        getAppPreference(context).edit().putInt(KEY_LOCATION, location).apply();
        L.D(TAG, "save location =" + location);
    }

    public static int getId(Context context) {
        // -1 is returned when no id has been saved.
        return getAppPreference(context).getInt(KEY_ID, -1);
    }

}
