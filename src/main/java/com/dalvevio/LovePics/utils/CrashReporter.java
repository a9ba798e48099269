/*
 * Sends a caught exception to Firebase Crash, logging the caller's note first.
 */
package com.dalvevio.LovePics.utils;

import com.google.firebase.crash.FirebaseCrash;

public class CrashReporter {

    public static void sendCrachCatch(Exception ex, String Catch) {
        FirebaseCrash.log(Catch);
        FirebaseCrash.report(ex);
    }
}
