package co.drasalix.snapask;

import android.util.Log;

/**
 * Debug logging used across the app: the tag is a String, or else the caller's class name.
 */
public class L {
    public static void D(Object tagOrCaller, String msg) {
        String tag = tagOrCaller instanceof String ? (String) tagOrCaller
                : tagOrCaller == null ? "L" : tagOrCaller.getClass().getSimpleName();
        Log.d(tag, String.valueOf(msg));
    }
}
