package com.dalvevio.LovePics;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.dalvevio.LovePics.database2.AppState;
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
    /**
     * Image base the tests store in the "url" preference; the image of a post is cached under this
     * plus its objectId.
     */
    static final String IMAGE_HOST = "http://localhost:1338/imagefile/";
    /**
     * The CAT rows createCategories makes on the server.
     */
    static final String[] CATEGORY_IDS = {"CatLove01", "CatFlower1", "CatNature1", "CatFunny01"};

    private Backend() {
    }

    /** Runs the main looper until done answers true; fails after 20 s. */
    static void await(Callable<Boolean> done) throws Exception {
        // The deadline is 20000 ms from the first call.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            // Checked only after done answered false, so a condition that already holds never
            // times out.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor runs posted and delayed main-thread work; the sleep gives background network
            // threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Waits until home shows the four categories, and returns their list. */
    static RecyclerView categories(HomeActivity home) throws Exception {
        // Four rows are the four categories of the bundled database.
        await(() -> home.findViewById(R.id.SmsCat) != null
                && ((RecyclerView) home.findViewById(R.id.SmsCat)).getChildCount() == 4);
        return (RecyclerView) home.findViewById(R.id.SmsCat);
    }

    static JSONObject rest(String method, String path, JSONObject body) throws Exception {
        return rest(method, path, body, true);
    }

    /** Signs up a new user as the app would (with the client key), which gives a session token. */
    static JSONObject signUp(JSONObject user) throws Exception {
        // nanoTime makes every username new, so repeated runs against the same server don't clash.
        return rest("POST", "users", user.put("username", "user" + System.nanoTime()).put("password", "pw"), false);
    }

    private static JSONObject rest(String method, String path, JSONObject body, boolean master) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:1337/parse/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "lovepics");
        // The master key writes fields and classes a client can't; sign-up uses the client key as
        // the app does.
        connection.setRequestProperty(master ? "X-Parse-Master-Key" : "X-Parse-Client-Key", master ? "lovepics-master" : "lovepics-client");
        connection.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
        }
        // getInputStream throws on an error status, so the error stream is read and the server's
        // JSON error comes back instead.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        // The "\\A" delimiter reads the whole body as one token; an empty body becomes {}.
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
        }
    }

    /** Copies assets/Messag.db into place as the app's first start does. */
    static void copyDatabase() throws Exception {
        // An array, so the listener lambda can set it.
        final boolean[] done = {false};
        DatabaseSetupTask setup = new DatabaseSetupTask(RuntimeEnvironment.getApplication());
        setup.getState();
        setup.setListener((ok, e) -> done[0] = ok);
        // If setup reports false, done stays false and await times out.
        await(() -> done[0]);
    }

    /** The first column of the first row that sql gives on the app's database. */
    static int count(String sql) {
        // sql must give at least one row, or getInt fails; each openDatabase is matched by
        // closeDatabase.
        Cursor cursor = AppState.getInstance().openDatabase().rawQuery(sql, null);
        cursor.moveToFirst();
        int value = cursor.getInt(0);
        cursor.close();
        AppState.getInstance().closeDatabase();
        return value;
    }

    /** Adds count live, unread posts of category catId to MESSAGES, objectIds prefix0, prefix1, ... */
    static void addPosts(SQLiteDatabase db, String catId, String prefix, int count) {
        for (int i = 0; i < count; i++) {
            // IS_NEW is left to the column default; the tests read new posts as unread (1).
            db.execSQL("INSERT INTO MESSAGES (AUTHER, deleted, MSG_CAT, objectId, Stares, UsersRate) VALUES ('U', 0, ?, ?, 0, 0)",
                    new Object[]{catId, prefix + i});
        }
    }

    static JSONObject pointer(String className, String objectId) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId);
    }

    /** Removes every object of the classes, so a test sees only its own. */
    static void purge(String... classNames) throws Exception {
        for (String className : classNames) {
            // The purge endpoint is called with the master key.
            rest("DELETE", "purge/" + className, null);
        }
    }

    /** The objects of a class that match where (a JSON constraint), as the REST API gives them. */
    static org.json.JSONArray find(String className, JSONObject where) throws Exception {
        // where goes into the query string URL-encoded.
        return rest("GET", "classes/" + className + "?where=" + java.net.URLEncoder.encode(where.toString(), "UTF-8"), null)
                .getJSONArray("results");
    }

    /** The CAT rows of catogreisIds; a row that is there already stays. */
    static void createCategories() throws Exception {
        for (String id : CATEGORY_IDS) {
            // Posting an id that is there already gets an error body, which is ignored.
            rest("POST", "classes/CAT", new JSONObject().put("objectId", id).put("NAME", id));
        }
    }
}
