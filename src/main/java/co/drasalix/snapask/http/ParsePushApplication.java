/*
 * Application subclass that records its own instance for static access, then sets the app's locale
 * on startup before bringing up the Facebook and Parse SDKs and the external-storage folders.
 * onCreate picks the locale from the stored location, falling back to the build flavour and then
 * to the current configuration. The locale is applied before any other setup. getLaunchingActivity
 * separately maps the build flavour to the first screen.
 */
package co.drasalix.snapask.http;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;

import co.drasalix.snapask.BuildConfig;
import co.drasalix.snapask.L;
import co.drasalix.snapask.R;
import co.drasalix.snapask.activity.ActivateActivity;
import co.drasalix.snapask.activity.ChinaLoginActivity;

import com.facebook.FacebookSdk;

import java.io.File;
import java.util.Locale;

public class ParsePushApplication extends MultiDexApplication {
    /**
     * Each constructor call, including the one in this initializer, overwrites the field with the
     * new object, so once the system builds the application the field points at that object;
     * onCreate assigns it once more.
     */
    private static ParsePushApplication mInstance = new ParsePushApplication();
    private static final String TAG = ParsePushApplication.class.getSimpleName();

    public ParsePushApplication() {
        super();
        mInstance = this;
    }

    /**
     * Returns the same object as getInstance, typed as Context; onCreate uses it to read stored
     * preferences.
     */
    public static Context getContext() {
        return mInstance;
    }

    public static synchronized ParsePushApplication getInstance() {
        return mInstance;
    }

    /**
     * The switch value is fixed per build flavour. With the "cn" flavour the result is always
     * ChinaLoginActivity.
     */
    public static Class<?> getLaunchingActivity() {
        Class<?> launchingActivity;
        // build flavour location
        switch (BuildConfig.FLAVOR) {
            // Both the "cn" and "cnuat" flavours fall through to ChinaLoginActivity; any other
            // flavour string reaches the default branch and gets ActivateActivity.
            case "cn":
            case "cnuat":
                launchingActivity = ChinaLoginActivity.class;
                break;
            default:
                launchingActivity = ActivateActivity.class;
                break;
        }
        return launchingActivity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

        final Locale desiredLocale;
        // getLocation returns -1 when nothing has been saved, so a first launch always takes the
        // default branch; for a non-China flavour that keeps the device's current locale, which
        // changeSystemLocale then applies unchanged.
        int storedLocation = PrefManager.getLocation(getContext());
        switch (storedLocation) {
            case ActivateActivity.ActivationModel.LOCATION_HK:
                desiredLocale = Locale.ENGLISH;
                break;
            case ActivateActivity.ActivationModel.LOCATION_SG:
                desiredLocale = Locale.ENGLISH;
                break;
            case ActivateActivity.ActivationModel.LOCATION_TW:
                desiredLocale = Locale.TRADITIONAL_CHINESE;
                break;
            case ActivateActivity.ActivationModel.LOCATION_CN:
                desiredLocale = Locale.SIMPLIFIED_CHINESE;
                break;
            default:
                // build flavour location
                if (BuildConfig.FLAVOR.equals("cn") || BuildConfig.FLAVOR.equals("cnuat")) {
                    desiredLocale = Locale.SIMPLIFIED_CHINESE;
                } else {
                    desiredLocale = getResources().getConfiguration().locale;
                }
                break;
        }
        // Applied before the rest of startup, so the app_id string read just below and any later
        // resource lookups resolve under the chosen locale.
        changeSystemLocale(this, desiredLocale);

        L.D(TAG, "using facebook app id:" + getResources().getString(R.string.app_id));
        FacebookSdk.sdkInitialize(this);
        // registerParse reads the stored location and role to choose push channels, so what it
        // subscribes depends on preferences saved before this launch.
        ParseUtils.registerParse(this);
        initAppDir();

    }

    private void initAppDir() {
        File appDir = new File(Environment.getExternalStorageDirectory(), "SnapAsk");
        // The subfolders are created only in the pass that creates SnapAsk itself; if SnapAsk
        // already exists as a directory, none of them is checked or created.
        if (!appDir.exists() || !appDir.isDirectory()) {
            appDir.mkdirs();
            File appImgDir = new File(Environment.getExternalStorageDirectory(), "SnapAsk/image");
            appImgDir.mkdirs();

            File appAmrDir = new File(Environment.getExternalStorageDirectory(), "SnapAsk/recordings");
            appAmrDir.mkdirs();

            File appTempDir = new File(Environment.getExternalStorageDirectory(), "SnapAsk/temp");
            appTempDir.mkdirs();

            File appTutorDir = new File(Environment.getExternalStorageDirectory(), "SnapAsk/TutorConversationActivity");
            appTutorDir.mkdirs();
        }
    }

    /**
     * Mutates the Configuration object held by the context's Resources and pushes it back with
     * updateConfiguration, so the change affects that Resources instance rather than the device
     * setting.
     */
    public void changeSystemLocale(Context context, Locale desiredLocale) {
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = resources.getConfiguration();
        conf.locale = desiredLocale;
        resources.updateConfiguration(conf, dm);
        L.D(TAG, String.format("changeSystemLocale to %s", desiredLocale));
    }
}
