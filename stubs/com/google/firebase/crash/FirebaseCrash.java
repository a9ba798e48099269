package com.google.firebase.crash;

import android.util.Log;

/**
 * Stand-in for Firebase Crash Reporting, which no registry serves: it writes the label and the
 * exception to the device log instead of sending them.
 */
public class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    /**
     * Firebase keeps these lines for the next crash report; this stub only logs them.
     */
    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void report(Throwable throwable) {
        Log.e(TAG, "report", throwable);
    }
}
