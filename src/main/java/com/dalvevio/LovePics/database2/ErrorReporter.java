package com.dalvevio.LovePics.database2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dalvevio.LovePics.utils.ParseErrors;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;

/**
 * Builds Parse objects that carry the app version, the current user and device details.
 */
class ErrorReporter {
    private final Context context;

    public ErrorReporter(Context context) {
        this.context = context;

    }

    /**
     * Save the given exception to Parse and add all the error info .
     */
    public void sendErorrtoParse(Exception exception, String ID) {
        ParseObject errorObject = createErrorObject(ID);
        errorObject.put("erorr_megess", Log.getStackTraceString(exception));
        errorObject.saveEventually(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    ParseErrors.handleParseError(e);
                }
            }
        });
    }

    /**
     * Save the given list of exceptions and error messages to Parse and add all the error info .
     */
    public void sendErorr(ArrayList<ParseObject> ErrorObject, ArrayList<String> Place) {
        // Both lists are stored as they are in one object, always under the place
        // "Myresicer.AddNewmesage".
        ParseObject errorObject = createErrorObject("Myresicer.AddNewmesage");
        errorObject.put("ArrayErorrObject", ErrorObject);
        errorObject.put("ArrayErorrMseges", Place);
        errorObject.saveEventually(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    ParseErrors.handleParseError(e);
                }
            }
        });
    }

    /**
     * Create new ParseObject with class Erorr and set erorr_place and all erorr info into it.
     */
    private ParseObject createErrorObject(String place) {
        ParseObject errorObject = new ParseObject("Erorr");
        errorObject.put("Erorr_place", place);
        return getdata(errorObject);
    }

    /**
     * Set the error place, the stack trace and all the error info into the given ParseObject.
     */
    public ParseObject getobjectWithError(String place, ParseObject ErrorObject, Exception exception) {
        // Overwrites any place or message already set on the object, then returns that same
        // object.
        ErrorObject.put("Erorr_place", place);
        ErrorObject.put("erorr_megess", Log.getStackTraceString(exception));
        return getdata(ErrorObject);
    }

    /**
     * Set all the error info into ParseObject and return the same object.
     */
    public ParseObject getdata(ParseObject ErrorObject) {
        // Stays "Context Is null" when there is no context or the package lookup throws.
        String version = "Context Is null";
        try {
            if (context != null) {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                version = pInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        ParseUser userid = ParseUser.getCurrentUser();
        // The user pointer is added only when someone is logged in.
        if (userid != null) {
            ErrorObject.put("User", userid);
        }
        ErrorObject.put("App_verstion", version);
        // Device identity from android.os.Build. The OS release is stored last as
        // android_verstion.
        ErrorObject.put("BRAND", Build.BRAND);
        ErrorObject.put("DEVICE", Build.DEVICE);
        ErrorObject.put("DISPLAY", Build.DISPLAY);
        ErrorObject.put("FINGERPRINT", Build.FINGERPRINT);
        ErrorObject.put("HARDWARE", Build.HARDWARE);
        ErrorObject.put("HOST", Build.HOST);
        ErrorObject.put("ID", Build.ID);
        ErrorObject.put("MANUFACTURER", Build.MANUFACTURER);
        ErrorObject.put("MODEL", Build.MODEL);
        ErrorObject.put("PRODUCT", Build.PRODUCT);
        ErrorObject.put("TYPE", Build.TYPE);
        ErrorObject.put("USER", Build.USER);
        ErrorObject.put("android_verstion", Build.VERSION.RELEASE);
        return ErrorObject;
    }
}
