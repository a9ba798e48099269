/*
 * Holds app-wide static values and one helper that wraps text in a red font tag and parses it as
 * HTML. The helper uses the flagged overload on Android N and later and the older single-argument
 * overload below that.
 */
package com.dalvevio.LovePics.utils;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import java.util.Arrays;
import java.util.List;

public class AppConstants {
    public static long buildTimestamp = 1468532328193L;

    public static String telegramUrl = "https://telegram.me/example_channel";

    public static List<String> tagList = Arrays.asList("userShare", "stares",
            "users", "MSG_CAT", "CATOGREY,deleted", "Nikname");

    public static Spanned getSpanned(String text) {

        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml("<font color='red'>" + text + "</font>", Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml("<font color='red'>" + text + "</font>");
        }
        return result;
    }
}
