/*
 * Stand-in for the Facebook sign-in service's client: told of every change of the current Profile
 * (sign-in, log-out) while tracking.
 */
package com.facebook;

public abstract class ProfileTracker {

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        synchronized (Profile.class) {
            Profile.sTrackers.add(this);
        }
    }

    public void stopTracking() {
        synchronized (Profile.class) {
            Profile.sTrackers.remove(this);
        }
    }
}
