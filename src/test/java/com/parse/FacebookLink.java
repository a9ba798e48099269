package com.parse;

import java.util.HashMap;
import java.util.Map;

/**
 * Marks a user as linked to Facebook, as a Facebook login would: the sign-in service can't be
 * reached here, and ParseUser.putAuthData is package-private.
 */
public final class FacebookLink {
    private FacebookLink() {
    }

    public static void link(ParseUser user) {
        Map<String, String> authData = new HashMap<>();
        authData.put("id", "1234");
        authData.put("access_token", "token");
        user.putAuthData("facebook", authData);
    }
}
