/*
 * Stand-in for the Parse push service's client: crash reporting. With no Parse server to send
 * reports to, an enabled app's uncaught exceptions are written to the Android log under
 * "ParseCrashReporting" before the handler that was in place handles them.
 */
package com.parse;

import android.content.Context;
import android.util.Log;

public class ParseCrashReporting {
    private static boolean sEnabled;

    public static synchronized void enable(Context context) {
        if (sEnabled) {
            return;
        }
        sEnabled = true;
        final Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                Log.e("ParseCrashReporting", "crash in thread " + thread.getName(), e);
                if (next != null) {
                    next.uncaughtException(thread, e);
                } else {
                    e.printStackTrace();
                }
            }
        });
    }
}
