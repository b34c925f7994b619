/*
 * Stand-in for the Facebook sign-in service's client: receives the activity results a Facebook
 * login screen would send back. The stand-in has no login screen (LoginManager answers its
 * callback directly), so no result is Facebook's and each is reported as not handled.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
