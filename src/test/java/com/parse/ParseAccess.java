package com.parse;

import java.util.HashMap;
import java.util.Map;

/**
 * What the tests need of the Parse SDK's package-private parts.
 */
public final class ParseAccess {
    private ParseAccess() {
    }

    /**
     * Marks a user as linked to Facebook, as a Facebook login would; the sign-in service can't be
     * reached here.
     */
    public static void linkFacebook(ParseUser user) {
        Map<String, String> authData = new HashMap<>();
        // Fixed values are used, since no sign-in service checks them here.
        authData.put("id", "1234");
        authData.put("access_token", "token");
        // putAuthData is not public, which is why this class sits in the com.parse package.
        user.putAuthData("facebook", authData);
    }

    /** Failed requests are tried again after this delay, doubled each time (1 s by default). */
    public static void setRetryDelay(long millis) {
        ParseRequest.setDefaultInitialRetryDelay(millis);
    }
}
