/*
 * Reacts to Parse errors by their code: an invalid session token starts a background logout, and
 * every other code is ignored.
 */
package com.dalvevio.LovePics.utils;

import com.parse.ParseException;
import com.parse.ParseUser;

public class ParseErrors {
    public static void handleParseError(ParseException e) {
        switch (e.getCode()) {
            // Invalid parse session
            case ParseException.INVALID_SESSION_TOKEN:
                logOut();
                break;
        }
    }

    private static void logOut() {
        ParseUser.logOutInBackground();
    }
}
