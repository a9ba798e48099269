/*
 * Sorts the current Parse user into one of four AuthState values and derives a display nickname
 * from that state.
 */
package com.dalvevio.LovePics.utils;

import com.parse.ParseAnonymousUtils;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;

public class UserAuthHelper {

    /**
     * No user gives isnotuser and an anonymously linked user gives Anonymous. Otherwise a true
     * "emailVerified" flag or a Facebook link gives useremailverified; anything else gives
     * useremailnotverified.
     */
    public static AuthState curentUsersAuthraise() {
        AuthState state = null;
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null) {
            state = AuthState.isnotuser;
        } else {
            // Starts a background refresh without waiting for it, so the checks below read the
            // values already cached on the user.
            user.fetchInBackground();

            boolean isAnonymousUser = ParseAnonymousUtils.isLinked
                    (user);
            if (isAnonymousUser) {
                state = AuthState.Anonymous;
            } else {
                if (user.getBoolean("emailVerified") || ParseFacebookUtils.isLinked(user)) {
                    state = AuthState.useremailverified;
                } else {
                    state = AuthState.useremailnotverified;
                }
            }
        }

        return state;
    }

    public static String getNikname() {
        String Nikname = "";
        // Only non-anonymous accounts get their stored "nikName"; all other states get "Unknown".
        switch (UserAuthHelper.curentUsersAuthraise()) {
            case useremailverified:
                Nikname = ParseUser.getCurrentUser().getString("nikName");
                break;
            case useremailnotverified:
                Nikname = ParseUser.getCurrentUser().getString("nikName");
                break;
            case Anonymous:
                Nikname = "Unknown";
                break;
            case isnotuser:
                Nikname = "Unknown";
                break;
            default:
                Nikname = "Unknown";
        }
        return Nikname;
    }

    public enum AuthState {
        isnotuser, Anonymous, useremailverified, useremailnotverified
    }
}
