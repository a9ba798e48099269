package com.dalvevio.LovePics.utils;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;

import com.dalvevio.LovePics.database.DatabaseUtils;
import com.dalvevio.LovePics.database2.AppState;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Uploads the chosen pictures as new waiting MSGES posts of one category, each picture once.
 */
public class ImageUploader {
    private final AppCompatActivity activity;
    private final ArrayList<Uri> uris;
    private final String catId;

    public ImageUploader(AppCompatActivity activity, ArrayList<Uri> uris, String catId) {
        this.activity = activity;
        this.uris = new ArrayList<>(uris);
        this.catId = catId;
    }

    public void UploadImage() {
        SQLiteDatabase db = AppState.getInstance().openDatabase();
        for (Uri uri : uris) {
            if (!DatabaseUtils.fileUploaded(db, uri)) {
                try {
                    upload(uri, readBytes(uri));
                } catch (Exception e) {
                    AppState.getInstance().sendErorrtoParse(e, "ImageUploader.UploadImage");
                }
            }
        }
        AppState.getInstance().closeDatabase();
    }

    private byte[] readBytes(Uri uri) throws Exception {
        InputStream in = activity.getContentResolver().openInputStream(uri);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }

    private void upload(final Uri uri, byte[] bytes) {
        final ParseFile file = new ParseFile("image.png", bytes);
        file.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    ParseErrors.handleParseError(e);
                    return;
                }
                ParseObject sms = new ParseObject("MSGES");
                sms.put("image", file);
                sms.put("CATOGREY", ParseObject.createWithoutData("CAT", catId));
                sms.put("Accepted", false);
                ParseUser user = ParseUser.getCurrentUser();
                if (user != null) {
                    sms.put("userShare", user);
                }
                sms.put("Nikname", UserAuthHelper.getNikname());
                sms.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            // Recorded only once saved, so a failed picture is sent again next time.
                            DatabaseUtils.ImageUploaded(AppState.getInstance().openDatabase(), uri);
                            AppState.getInstance().closeDatabase();
                        } else {
                            ParseErrors.handleParseError(e);
                        }
                    }
                });
            }
        });
    }
}
