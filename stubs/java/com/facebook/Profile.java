/*
 * Stand-in for the Facebook sign-in service's client: the public profile of the signed-in user.
 * Setting the current profile saves it through FacebookSdk's store and tells every tracking
 * ProfileTracker.
 */
package com.facebook;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class Profile {
    private static Profile sCurrent;
    static final Set<ProfileTracker> sTrackers = new LinkedHashSet<>();

    private final String mId;
    private final String mFirstName;
    private final String mLastName;

    public Profile(String id, String firstName, String lastName) {
        mId = id;
        mFirstName = firstName;
        mLastName = lastName;
    }

    public static synchronized Profile getCurrentProfile() {
        return sCurrent;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old;
        ArrayList<ProfileTracker> trackers;
        synchronized (Profile.class) {
            old = sCurrent;
            sCurrent = profile;
            if (FacebookSdk.sStore != null) {
                FacebookSdk.sStore.edit()
                        .putString("profile_id", profile == null ? null : profile.mId)
                        .putString("first_name", profile == null ? null : profile.mFirstName)
                        .putString("last_name", profile == null ? null : profile.mLastName)
                        .apply();
            }
            trackers = new ArrayList<>(sTrackers);
        }
        for (ProfileTracker tracker : trackers) {
            // Called at once on the caller's thread, unlike the real SDK, which tells trackers by
            // local broadcast.
            tracker.onCurrentProfileChanged(old, profile);
        }
    }

    static synchronized void load(SharedPreferences store) {
        String id = store.getString("profile_id", null);
        sCurrent = id == null ? null
                : new Profile(id, store.getString("first_name", null), store.getString("last_name", null));
    }

    public String getId() {
        return mId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    /** "First Last", the Graph "name" of this profile. */
    public String getName() {
        // A null part shows as "null"; the real Profile returns the name it was given.
        return mFirstName + " " + mLastName;
    }
}
