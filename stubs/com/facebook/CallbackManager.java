/*
 * Stand-in for CallbackManager of the Facebook Android SDK (not served here). No Facebook activity
 * is started here, so no activity result is ever Facebook's: onActivityResult reports false, and the
 * stand-in LoginManager hands its results to the registered callback itself.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
