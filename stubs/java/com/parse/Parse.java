/*
 * Stand-in for the Parse push service's client (com.parse), with only the members the app calls.
 * No Parse server is reached: the current installation's values and subscribed channels are kept
 * in this process, and every save reports success once Parse has been initialized.
 */
package com.parse;

import android.content.Context;

public class Parse {
    static String sApplicationId;

    public static synchronized void initialize(Context context, String applicationId, String clientKey) {
        sApplicationId = applicationId;
    }

    static synchronized boolean isInitialized() {
        return sApplicationId != null;
    }
}
