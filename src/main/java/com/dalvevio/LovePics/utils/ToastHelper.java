package com.dalvevio.LovePics.utils;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.dalvevio.LovePics.R;

public class ToastHelper {

    /**
     * Shows a Snackbar anchored to the anchor view. The CLOSE action does nothing itself, but
     * tapping it dismisses the bar.
     */
    public static void showToast(int msg, final Activity activity, int duration, View anchor) {

        Snackbar.make(anchor, msg, duration)
                .setAction("CLOSE", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                })
                .setActionTextColor(ContextCompat.getColor(activity, R.color.accent_pink_dark))
                .show();
    }
}
