// Stand-in for Firebase Crash Reporting's FirebaseCrash: for running the app and tests without the service.
// Only writes to the Android log.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    private FirebaseCrash() {
    }

    public static void log(String message) {
        Log.i("FirebaseCrash", String.valueOf(message));
    }
}
