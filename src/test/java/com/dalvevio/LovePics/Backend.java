package com.dalvevio.LovePics;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.dalvevio.LovePics.database2.DatabaseSetupTask;

import org.json.JSONObject;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: waiting on the main looper (Bolts calls back there) and the local Parse
 * Server's REST API with the master key, for data that the app can't make itself.
 */
public final class Backend {
    static final String IMAGE_HOST = "http://localhost:1338/imagefile/";
    static final String[] CATEGORY_IDS = {"CatLove01", "CatFlower1", "CatNature1", "CatFunny01"};

    private Backend() {
    }

    /** Runs the main looper until done answers true; fails after 20 s. */
    static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    static JSONObject rest(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:1337/parse/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "lovepics");
        connection.setRequestProperty("X-Parse-Master-Key", "lovepics-master");
        connection.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
        }
    }

    /** Copies assets/Messag.db into place as the app's first start does. */
    static void copyDatabase() throws Exception {
        final boolean[] done = {false};
        DatabaseSetupTask setup = new DatabaseSetupTask(RuntimeEnvironment.getApplication());
        setup.getState();
        setup.setListener((ok, e) -> done[0] = ok);
        await(() -> done[0]);
    }

    /** Adds count live, unread posts of category catId to MESSAGES, objectIds prefix0, prefix1, ... */
    static void addPosts(SQLiteDatabase db, String catId, String prefix, int count) {
        for (int i = 0; i < count; i++) {
            db.execSQL("INSERT INTO MESSAGES (AUTHER, deleted, MSG_CAT, objectId, Stares, UsersRate) VALUES ('U', 0, ?, ?, 0, 0)",
                    new Object[]{catId, prefix + i});
        }
    }

    /** The CAT rows of catogreisIds; a row that is there already stays. */
    static void createCategories() throws Exception {
        for (String id : CATEGORY_IDS) {
            rest("POST", "classes/CAT", new JSONObject().put("objectId", id).put("NAME", id));
        }
    }
}
