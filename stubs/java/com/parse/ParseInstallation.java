/*
 * Stand-in for the Parse push service's client: this device's installation. Its values (put) and
 * subscribed channels (ParsePush, under "channels") live in this process and can be read back with
 * get / getList. A save answers its callback on the main thread: success once Parse is
 * initialized, else a ParseException.
 */
package com.parse;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParseInstallation {
    private static final ParseInstallation sCurrent = new ParseInstallation();

    private final Map<String, Object> mValues = new HashMap<>();

    public static ParseInstallation getCurrentInstallation() {
        return sCurrent;
    }

    public synchronized void put(String key, Object value) {
        mValues.put(key, value);
    }

    public synchronized Object get(String key) {
        return mValues.get(key);
    }

    /** A copy of the list under key, or null if there is none. */
    @SuppressWarnings("unchecked")
    public synchronized <T> List<T> getList(String key) {
        Object list = mValues.get(key);
        return list instanceof List ? new ArrayList<>((List<T>) list) : null;
    }

    @SuppressWarnings("unchecked")
    synchronized void addUnique(String key, Object value) {
        List<Object> list = (List<Object>) mValues.get(key);
        if (list == null) {
            list = new ArrayList<>();
            mValues.put(key, list);
        }
        if (!list.contains(value)) {
            list.add(value);
        }
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    public void saveInBackground(final SaveCallback callback) {
        final ParseException error = Parse.isInitialized() ? null
                : new ParseException("Parse.initialize was not called");
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.done(error);
                }
            });
        }
    }
}
