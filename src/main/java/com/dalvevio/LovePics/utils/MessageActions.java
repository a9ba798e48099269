package com.dalvevio.LovePics.utils;

import android.app.Activity;
import android.support.design.widget.Snackbar;

import com.dalvevio.LovePics.R;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

/**
 * Admin actions on a waiting message: accept it into a category, or mark it deleted.
 */
public class MessageActions {

    /**
     * Marks the message accepted and, when catId is not null, moves it to that category.
     */
    public static ParseObject setAccept(ParseObject sms, String catId) {
        sms.put("Accepted", true);
        if (catId != null) {
            sms.put("CATOGREY", ParseObject.createWithoutData("CAT", catId));
        }
        return sms;
    }

    public static ParseObject setdelete(ParseObject sms) {
        sms.put("deleted", true);
        return sms;
    }

    public static void Accept(ParseObject sms, String catId, Activity activity, int viewId) {
        save(setAccept(sms, catId), activity, viewId);
    }

    public static void delete(ParseObject sms, Activity activity, int viewId) {
        save(setdelete(sms), activity, viewId);
    }

    /**
     * Saves in the background and tells the result on the view viewId of the activity.
     */
    private static void save(ParseObject sms, final Activity activity, final int viewId) {
        sms.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    ParseErrors.handleParseError(e);
                }
                if (!activity.isFinishing()) {
                    ToastHelper.showToast(e == null ? R.string.done : R.string.ErrorOcuer, activity,
                            Snackbar.LENGTH_LONG, activity.findViewById(viewId));
                }
            }
        });
    }
}
