/*
 * Runs MyReceiver's sync by calling onReceive directly. Each test checks the effects on MESSAGES
 * and MSG_CAT, the shared preferences, the notification, the pinned ratings and the alarm. setUp
 * clears the server classes, adds categories and an APP_vertion row with versionCode 7, copies the
 * database and resets the static paused flag. sync_time holds when the next sync may run; tests
 * remove it to force a run. After a good run, time equals the newest post's updatedAt. Tests wait
 * on newVerstion or sync_time to know a run has ended.
 */
package com.dalvevio.LovePics;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.dalvevio.LovePics.database2.AppFlags;
import com.dalvevio.LovePics.database2.AppState;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MyReceiver against the local Parse Server: the alarm, paging, inserts and updates, the
 * notification, the version prompt and the pinned ratings.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Backend.purge("MSGES", "RATEING", "Erorr", "APP_vertion");
        Backend.createCategories();
        Backend.rest("POST", "classes/APP_vertion", new JSONObject().put("versionCode", 7)
                .put("play_store", "market://details?id=com.dalvevio.LovePics").put("updateAppDailogCancelable", false));
        Backend.copyDatabase();
        // paused is static, so a value left by an earlier test would carry over.
        AppFlags.paused = false;
    }

    @Test
    public void syncStoresNewPostsPageByPageAndNotifies() throws Exception {
        // The alarm that HomeActivity schedules at start is the receiver's "Sync".
        Robolectric.buildActivity(HomeActivity.class).setup();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(android.app.AlarmManager.class));
        // The alarm's PendingIntent holds the Sync intent the test then passes to onReceive
        // itself.
        Intent sync = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("Sync", sync.getAction());
        assertEquals(MyReceiver.class.getName(), sync.getComponent().getClassName());

        String user = Backend.signUp(new JSONObject().put("nikName", "Sam")).getString("objectId");
        // Makes 25 accepted posts, sync00 to sync24, each with 8 stars from 2 users: even ones in
        // CatLove01 and odd ones in CatNature1. The exceptions are sync00 in CatFunny01, sync01
        // deleted in CatFlower1, and sync02 with an author who has no nickname.
        for (int i = 0; i < 25; i++) {
            JSONObject post = new JSONObject().put("objectId", String.format("sync%02d", i)).put("Accepted", true)
                    .put("CATOGREY", Backend.pointer("CAT", i % 2 == 0 ? "CatLove01" : "CatNature1"))
                    .put("userShare", Backend.pointer("_User", user)).put("stares", 8).put("users", 2);
            if (i == 0) {
                post.put("CATOGREY", Backend.pointer("CAT", "CatFunny01"));
            } else if (i == 1) {
                post.put("deleted", true).put("CATOGREY", Backend.pointer("CAT", "CatFlower1"));
            } else if (i == 2) {
                // An author without a nickname can't be stored.
                post.put("userShare", Backend.pointer("_User", Backend.signUp(new JSONObject()).getString("objectId")));
            }
            Backend.rest("POST", "classes/MSGES", post);
        }
        // Not accepted, so the sync must skip it.
        Backend.rest("POST", "classes/MSGES", new JSONObject().put("objectId", "waiting01").put("Accepted", false)
                .put("CATOGREY", Backend.pointer("CAT", "CatLove01")));
        SQLiteDatabase db = AppState.getInstance().openDatabase();
        // sync00 already exists with author Old and no stars, so the sync must update it in place.
        db.execSQL("INSERT INTO MESSAGES (AUTHER, deleted, MSG_CAT, objectId, Stares, UsersRate) VALUES ('Old', 0, 'CatFunny01', 'sync00', 0, 0)");
        AppState.getInstance().closeDatabase();
        ParseObject rating = new ParseObject("RATEING");
        rating.put("rate", 4);
        rating.put("SMS", ParseObject.createWithoutData("MSGES", "sync05"));
        // Pinned like a rating that could not reach the server, for the sync to upload.
        rating.pin("Rating");

        // Not while the app is paused, nor before sync_time.
        AppFlags.paused = true;
        new MyReceiver().onReceive(app, sync);
        AppFlags.paused = false;
        prefs.edit().putLong("sync_time", System.currentTimeMillis() + 60000).apply();
        // sync_time is one minute ahead, so this run is skipped too, and MESSAGES still holds only
        // the sync00 row.
        new MyReceiver().onReceive(app, sync);
        assertEquals(1, Backend.count("SELECT COUNT(*) FROM MESSAGES"));
        prefs.edit().remove("sync_time").apply();

        new MyReceiver().onReceive(app, sync);
        // Waits for newVerstion 7 from APP_vertion, which this test treats as the end of the run.
        Backend.await(() -> prefs.getInt("newVerstion", 0) == 7);
        // 24 stored (one failed), the known row updated, the deleted one kept as deleted.
        assertEquals(24, Backend.count("SELECT COUNT(*) FROM MESSAGES"));
        // Of the 24 rows, sync00 is the old row now carrying Sam, 8 and 2, so 23 are inserts,
        // including the deleted sync01.
        assertEquals(1, Backend.count("SELECT COUNT(*) FROM MESSAGES WHERE objectId='sync00' AND AUTHER='Sam' AND Stares=8 AND UsersRate=2"));
        // The query selects the deleted column, so 1 here is sync01's flag.
        assertEquals(1, Backend.count("SELECT deleted FROM MESSAGES WHERE objectId='sync01'"));
        assertEquals(0, Backend.count("SELECT COUNT(*) FROM MESSAGES WHERE objectId IN ('sync02', 'waiting01')"));
        // Only categories that got new non-deleted posts are flagged; CatFunny01 got just an
        // update and CatFlower1 just a deleted post.
        assertEquals(2, Backend.count("SELECT COUNT(*) FROM MSG_CAT WHERE IS_NEW=1 AND ParseId IN ('CatLove01', 'CatNature1')"));
        assertEquals(0, Backend.count("SELECT COUNT(*) FROM MSG_CAT WHERE IS_NEW=1 AND ParseId IN ('CatFunny01', 'CatFlower1')"));
        assertEquals(updatedAt("sync24"), prefs.getLong("time", 0));
        long syncTime = prefs.getLong("sync_time", 0) - System.currentTimeMillis();
        // Next sync is about 23 hours ahead: 82,800,000 ms is 23 h, and the lower bound leaves
        // about 13 minutes for the test's own run time.
        assertTrue(syncTime > 82000000L && syncTime <= 82800000L);

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(67654568);
        // 22 counts the 23 inserts less the deleted sync01; the updated sync00 is not counted.
        assertEquals("22 : new pictures", shadowOf(notification).getContentText().toString());
        assertEquals(HomeActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI, notification.sound);

        // The failed post is reported, and the pinned rating goes up with an anonymous user.
        Backend.await(() -> Backend.find("Erorr", new JSONObject().put("Erorr_place", "Myresicer.AddNewmesage")).length() == 1);
        // The pin is cleared once the rating is saved on the server.
        Backend.await(() -> Backend.find("RATEING", new JSONObject().put("SMS", Backend.pointer("MSGES", "sync05"))).length() == 1
                && ParseQuery.getQuery("RATEING").fromPin("Rating").count() == 0);
        assertTrue(Backend.find("RATEING", new JSONObject()).getJSONObject(0).has("user"));

        // The next start asks for the update, not cancelable as APP_vertion says.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
    }

    @Test
    public void notificationFollowsTheSettings() throws Exception {
        // Built directly rather than taken from the alarm, with the same action.
        Intent sync = new Intent(app, MyReceiver.class).setAction("Sync");
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (String post : new String[]{"quiet01", "off01"}) {
            Backend.rest("POST", "classes/MSGES", new JSONObject().put("objectId", post).put("Accepted", true)
                    .put("CATOGREY", Backend.pointer("CAT", "CatLove01")));
            // Ring is off for both runs and notifications are on for quiet01 only; removing
            // sync_time keeps each run from being skipped.
            prefs.edit().remove("sync_time").putBoolean("pref_key_nofication_ring", false)
                    .putBoolean("pref_key_nofication", post.equals("quiet01")).apply();
            new MyReceiver().onReceive(app, sync);
            Backend.await(() -> prefs.contains("sync_time"));
        }
        // The first sync notified without a sound; the second, with notifications off, not at all.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        // The only notification comes from the quiet01 run, silent and counting one post; the
        // off01 run still stored its post, making 2 rows.
        assertNull(shadowOf(manager).getAllNotifications().get(0).sound);
        assertEquals("1 : new pictures", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText().toString());
        assertEquals(2, Backend.count("SELECT COUNT(*) FROM MESSAGES"));
    }

    @Test
    public void connectivityChangeReschedulesTheSyncInTwoMinutes() {
        new MyReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(android.app.AlarmManager.class));
        // Robolectric's clock stays still between scheduling and this read, so the delay is
        // exactly 120,000 ms.
        long delay = alarms.getNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime();
        assertEquals(120000L, delay);
    }

    @Test
    public void failedQuerySchedulesTheNextTryAndDropsAnInvalidSession() throws Exception {
        JSONObject signUp = Backend.signUp(new JSONObject());
        ParseUser.become(signUp.getString("sessionToken"));
        // Finds the session by its token, then deletes it so the current user's token is no longer
        // valid.
        JSONObject session = Backend.rest("GET", "sessions?where=" + java.net.URLEncoder.encode(
                new JSONObject().put("sessionToken", signUp.getString("sessionToken")).toString(), "UTF-8"), null);
        Backend.rest("DELETE", "sessions/" + session.getJSONArray("results").getJSONObject(0).getString("objectId"), null);

        Intent sync = new Intent(app, MyReceiver.class).setAction("Sync");
        new MyReceiver().onReceive(app, sync);
        Backend.await(() -> prefs.contains("sync_time") && ParseUser.getCurrentUser() == null);
        long syncTime = prefs.getLong("sync_time", 0) - System.currentTimeMillis();
        // The retry is about 5 hours ahead: 18,000,000 ms is 5 h, and the lower bound leaves about
        // 17 minutes.
        assertTrue(syncTime > 17000000L && syncTime <= 18000000L);
        // A failed query stores no time and shows no notification.
        assertFalse(prefs.contains("time"));
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(67654568));
    }

    private static long updatedAt(String objectId) throws Exception {
        // Parses the server's UTC updatedAt text, with milliseconds, into epoch milliseconds for
        // comparison with the time preference.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return iso.parse(Backend.rest("GET", "classes/MSGES/" + objectId, null).getString("updatedAt")).getTime();
    }
}
