/*
 * Pulls accepted messages from the Parse "MSGES" class into the local SQLite MESSAGES table when a
 * "Sync" broadcast arrives, and passes connectivity broadcasts to SyncAlarmScheduler instead. A
 * sync runs only when the app is not paused, the database setup task reports success and the
 * "sync_time" preference is in the past. Each query fetches up to 20 records updated after the
 * stored "time" watermark, writes them in one transaction, flags their categories as new, and asks
 * for the next page while pages stay nearly full. When paging stops, notifyNewMessages posts the
 * count, sets the next due time, and then checkAppVersion uploads pinned ratings and copies
 * app-version settings into preferences.
 */
package com.dalvevio.LovePics;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalvevio.LovePics.database2.AppState;
import com.dalvevio.LovePics.database2.AppFlags;
import com.dalvevio.LovePics.database2.DatabaseSetupTask;
import com.dalvevio.LovePics.database.DatabaseUtils;
import com.dalvevio.LovePics.utils.AppConstants;
import com.dalvevio.LovePics.utils.ParseErrors;
import com.dalvevio.LovePics.utils.SyncAlarmScheduler;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class MyReceiver extends BroadcastReceiver {

    /**
     * Static, so it is shared by every receiver instance in the process. It is set before the
     * query starts and cleared in both callback branches, so a sync requested while a query is in
     * flight is skipped rather than queued.
     */
    private static boolean syncing = false;
    private Context context;
    private SharedPreferences prefs;
    /**
     * Accumulates across the recursive page fetches made by one instance, so the notification
     * reports the total over all pages. Only newly inserted rows that are not flagged deleted add
     * to it.
     */
    private int newMessageCount = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept in fields because the Parse callbacks use the context and preferences after
        // onReceive has returned.
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals (intent.getAction ())) {
            // Connectivity broadcasts only reach the scheduler; no sync starts on this path.
            new SyncAlarmScheduler (context).networkChange (120000L);
        } else if ("Sync".equals (intent.getAction ())) {
            syncMessagesIfDue ();
        }
    }

    /**
     * If setup is already READY the sync starts at once, and the listener can start it again on
     * completion; the syncing flag and the sync_time check keep that second call from launching a
     * parallel query.
     */
    private synchronized void syncMessagesIfDue() {

        if (!AppFlags.paused) {

            // "time" holds the updatedAt, in epoch milliseconds, of the last stored message;
            // before the first sync the build timestamp is the lower bound.
            final long lastSync = prefs.getLong ("time", AppConstants.buildTimestamp);

            DatabaseSetupTask setupTask = new DatabaseSetupTask (context);
            if (setupTask.getState () == DatabaseSetupTask.SetupState.READY) {
                syncIfDue (lastSync);
            }

            setupTask.setListener (new DatabaseSetupTask.CompletionListener () {
                @Override
                public void complete(boolean success, Exception e) {
                    if (success) {
                        syncIfDue (lastSync);
                    } else {
                        // On a failed setup the error is reported and no sync is attempted, so
                        // sync_time and the watermark stay unchanged.
                        AppState.getInstance ().sendErorrtoParse (e, "MyReceiver.oncompleate");
                    }
                }
            });

        }
    }

    /**
     * sync_time is the epoch millisecond at which the next sync is due, and the default of 0 makes
     * the first call due at once. Example: after a run with new messages it is now + 82800000 (23
     * hours), so Sync broadcasts within that window do nothing.
     */
    private void syncIfDue(long lastSync) {
        final long syncTime = prefs.getLong ("sync_time", 0);
        if (syncTime < System.currentTimeMillis()) {
            syncMessages (lastSync);
        }
    }

    /**
     * Fetches one page newer than updateFrom and, if the page was nearly full, calls itself with
     * the last record's updatedAt to fetch the next page.
     */
    private void syncMessages(final long updateFrom) {

        if (!syncing) {

            syncing = true;

            ParseQuery<ParseObject> query = ParseQuery.getQuery ("MSGES");
            query.whereEqualTo ("Accepted", true);
            Date from = new Date ();
            from.setTime (updateFrom);
            query.selectKeys (AppConstants.tagList);
            // The strict greater-than, ascending order and limit of 20 together make the last
            // record of a page the lower bound for the next page.
            query.whereGreaterThan ("updatedAt", from);
            query.setLimit (20);
            query.orderByAscending ("updatedAt");
            // Includes the user and category objects, so bindMessage can read the nickname and
            // category id from the results without further fetches.
            query.include ("userShare");
            query.include ("CATOGREY");

            // Categories come from the local database, and a null result means no category filter.
            // The database is closed again straight after this read.
            ArrayList<ParseObject> categoryFilter = DatabaseUtils.SmsCatParseObjectArray (AppState.getInstance ().openDatabase ());
            AppState.getInstance ().closeDatabase ();
            if (categoryFilter != null) {
                query.whereContainedIn ("CATOGREY", categoryFilter);
            }

            query.findInBackground (new FindCallback<ParseObject> () {
                @Override
                public void done(List<ParseObject> messages, ParseException e) {

                    if (e == null) {

                        int numberOfMessages = messages.size ();
                        // Starts at the old watermark and moves forward only as each row is
                        // processed without an exception.
                        long syncTime = updateFrom;
                        ArrayList<ParseObject> mesgWithExp = new ArrayList<> ();

                        if (numberOfMessages > 0) {

                            SQLiteDatabase db = AppState.getInstance ().openDatabase ();
                            // All row writes share one transaction. endTransaction in the finally
                            // block commits only if setTransactionSuccessful was reached, and
                            // rolls everything back otherwise.
                            db.beginTransactionNonExclusive ();
                            try {

                                // updating with parameters
                                SQLiteStatement updatestmt = db.compileStatement (" UPDATE " +
                                        "MESSAGES SET AUTHER=? , Stares=?,UsersRate=?,MSG_CAT=? , deleted=? WHERE objectId=?;");
                                // inserting with parameters
                                SQLiteStatement insertstmt = db.compileStatement ("INSERT OR IGNORE INTO " +
                                        "MESSAGES ( AUTHER,Stares,UsersRate,MSG_CAT,deleted,objectId ) values (?,?,?,?,?,?);");

                                HashSet<String> catIds = new HashSet<> ();
                                ArrayList<String> stackTrace = new ArrayList<> ();

                                for (ParseObject parseObject : messages) {

                                    try {
                                        // The same six bindings serve both statements, so the
                                        // INSERT is tried first.
                                        bindMessage (parseObject, insertstmt);

                                        long id = insertstmt.executeInsert();

                                        // executeInsert returns -1 when OR IGNORE skipped the row,
                                        // and the same values are then written through the UPDATE
                                        // statement. Counting and category flagging happen only on
                                        // the insert branch, so edits to known messages trigger no
                                        // notification.
                                        if (id == -1) {
                                            bindMessage (parseObject, updatestmt);
                                            updatestmt.executeInsert();
                                            updatestmt.clearBindings();
                                        } else {
                                            // A new row counts when its deleted field is absent or
                                            // false. Its category id is kept so that category can
                                            // be flagged as new below.
                                            if (!parseObject.has ("deleted")) {
                                                catIds.add (parseObject.getParseObject ("CATOGREY").getObjectId ());
                                                newMessageCount++;
                                            } else if (!parseObject.getBoolean ("deleted")) {
                                                catIds.add (parseObject.getParseObject ("CATOGREY").getObjectId ());
                                                newMessageCount++;
                                            }
                                        }

                                        // The update statement is cleared in its own branch. The
                                        // insert statement is cleared here so that it is reset on
                                        // both branches.
                                        insertstmt.clearBindings ();
                                        // Records arrive in ascending order, so this ends as the
                                        // updatedAt of the last row written without an exception.
                                        syncTime = parseObject.getUpdatedAt ().getTime ();

                                    } catch (Exception exception) {
                                        exception.printStackTrace ();
                                        // A failing row is logged as a pointer object together
                                        // with its stack trace, and the loop goes on. The
                                        // remaining rows still commit.
                                        mesgWithExp.add (ParseObject.createWithoutData ("MSGES", parseObject.getObjectId ()));
                                        stackTrace.add (Log.getStackTraceString (exception));
                                    }
                                }

                                updatestmt.close();
                                insertstmt.close();

                                // Both lists grow together in the catch block, so index i of the
                                // failed objects matches index i of the traces.
                                if (mesgWithExp.size()>0)
                                    AppState.getInstance().sendErorr(mesgWithExp,stackTrace);

                                //update category table and set it flag to new
                                SQLiteStatement catInsertstmt = db.compileStatement("UPDATE MSG_CAT SET " +
                                        "IS_NEW=1 WHERE ParseId=? ;");
                                try {
                                    // catIds is a set, so each category gets one UPDATE however
                                    // many of its messages arrived.
                                    for (String id : catIds) {
                                        catInsertstmt.bindString(1, id);
                                        catInsertstmt.executeInsert();
                                        catInsertstmt.clearBindings();
                                    }

                                    catInsertstmt.close();

                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                    AppState.getInstance().sendErorrtoParse(e1, "Myresicer.setCatogrey");
                                }

                                db.setTransactionSuccessful();
                            } finally {
                                db.endTransaction();
                            }
                            AppState.getInstance().closeDatabase();
                            // The watermark is saved only when the page was non-empty, after the
                            // transaction has ended.
                            prefs.edit().putLong("time", syncTime).apply();
                        }

                        // Cleared before the recursive call, which would otherwise return at its
                        // own guard. Example: 20 results with 1 failure fetch the next page from
                        // the last result's updatedAt; 17 results, or 3 failures, stop paging and
                        // notify.
                        syncing = false;
                        if (numberOfMessages >= 18 && mesgWithExp.size() < 3) {
                            syncMessages(messages.get(numberOfMessages - 1).getUpdatedAt().getTime());
                        } else {
                            notifyNewMessages(newMessageCount);
                        }

                    } else {
                        // On a query error the messages counted so far are still notified, and the
                        // next sync time is still set.
                        ParseErrors.handleParseError(e);
                        syncing = false;
                        e.printStackTrace();
                        notifyNewMessages(newMessageCount);
                    }
                }
            });

        }
    }

    /**
     * Binds positions in the order AUTHER, Stares, UsersRate, MSG_CAT, deleted, objectId, which
     * matches both the INSERT column list and the UPDATE, where objectId is the WHERE parameter.
     * Missing fields become "U" or 0, and deleted is stored as 1 or 0.
     */
    private void bindMessage(ParseObject parseObject,SQLiteStatement stmt){
        String Auther = parseObject.has("userShare") ?
                parseObject.getParseObject("userShare").getString("nikName") : "U";
        stmt.bindString(1, Auther);
        long Stares = parseObject.has("stares") ? parseObject.getInt("stares") : 0;
        stmt.bindLong(2, Stares);
        long UsersRate = parseObject.has("users") ? parseObject.getInt("users") : 0;
        stmt.bindLong(3, UsersRate);
        // No has() check is made for the category. An exception thrown here is caught by the
        // caller's per-row handler and reported with that row.
        stmt.bindString(4, parseObject.getParseObject("CATOGREY").getObjectId());
        long isdeleted = parseObject.has("deleted") ?parseObject.getBoolean("deleted")?1:0 : 0;
        stmt.bindLong(5, isdeleted );
        stmt.bindString(6, parseObject.getObjectId());
    }

    // shows a notification for new messages and schedules the next sync
    private void notifyNewMessages(int newMessageCount) {

        // The next sync is due in 23 hours (82800000 ms) after new messages and in 5 hours
        // (18000000 ms) otherwise. Both are set whatever the notification preference is.
        if (newMessageCount > 0) {

            if (prefs.getBoolean("pref_key_nofication",true)) {

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,"channel_01")
                    .setSmallIcon(R.drawable.ic_stat_ic_launcher);

            notificationBuilder.setContentTitle (context.getString (R.string.app_name));
            notificationBuilder.setContentText (newMessageCount + " : " + context.getString (R.string.newSMS));

            Intent intent = new Intent (context, HomeActivity.class);
            intent.setAction ("nofication");
            // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
            // its extras for each notification.
            PendingIntent contentIntent = PendingIntent.getActivity (context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            if (prefs.getBoolean ("pref_key_nofication_ring", true)) {
                // The saved ringtone is used if set, and the system default notification sound
                // otherwise.
                notificationBuilder.setSound (Uri.parse (prefs.getString ("ringtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString ())));
            }

            notificationBuilder.setContentIntent (contentIntent);
            notificationBuilder.setAutoCancel (true);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService (Context.NOTIFICATION_SERVICE);

            // The fixed id makes each new notification replace the previous one instead of
            // stacking.
            notificationManager.notify(67654568,notificationBuilder.build());

            }
            prefs.edit().putLong ("sync_time", System.currentTimeMillis () + 82800000L).apply();
        } else {
            prefs.edit().putLong ("sync_time", System.currentTimeMillis () + 18000000L).apply ();
        }
        checkAppVersion ();
    }

    private void checkAppVersion() {

        // Rating upload runs on every finished sync chain, ahead of the version query.
        uploadRatings ();
        ParseQuery<ParseObject> verstionQuery = ParseQuery.getQuery ("APP_vertion");
        verstionQuery.findInBackground (new FindCallback<ParseObject> () {
            @Override
            public void done(List<ParseObject> parseObject, ParseException e) {
                if (e == null) {
                    // Only the first APP_vertion row is read. Its values are copied into
                    // preferences for other code to read, and a query error leaves the old values.
                    prefs.edit ().putInt ("newVerstion", parseObject.get (0).getInt ("versionCode")).apply();
                    prefs.edit ().putString ("play_store", parseObject.get (0).getString ("play_store")).apply();
                    prefs.edit ().putBoolean ("updateAppDailogCancelable", parseObject.get (0).getBoolean ("updateAppDailogCancelable")).apply();
                    prefs.edit ().putBoolean ("NativeAdd",parseObject.get(0).getBoolean("NativeAdd")).apply();
                    prefs.edit ().putBoolean ("isRondomeAdd",parseObject.get(0).getBoolean("isRondomeAdd")).apply();
                    prefs.edit ().putBoolean ("LoadInterstitialsAdd",parseObject.get(0).getBoolean("LoadInterstitialsAdd")).apply();
                }
            }
        });

    }

    /**
     * Ratings wait in the local datastore under the pin "Rating" until they can be tied to a user.
     * With no current user an anonymous login is made first; if that fails they stay pinned for a
     * later run.
     */
    private void uploadRatings() {

        ParseQuery<ParseObject> query = ParseQuery.getQuery ("RATEING");
        query.fromLocalDatastore();
        query.fromPin("Rating");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> ratings, ParseException e) {

                if (e == null && ratings.size()>0){

                    ParseUser currentUser = ParseUser.getCurrentUser();


                    if (currentUser == null){

                        ParseAnonymousUtils.logIn(new LogInCallback() {
                            @Override
                            public void done(ParseUser user, ParseException e) {

                                if(user!=null){

                                    attachUserToRatings(user,ratings);
                                }

                            }
                        });
                    } else {
                        attachUserToRatings(currentUser,ratings);
                    }
                }

            }
        });

    }

    /**
     * Each rating is unpinned only after its save succeeds, so a failed save leaves it pinned and
     * it is retried on a later sync.
     */
    private void attachUserToRatings(ParseUser user,List<ParseObject> ratings){

        for (final ParseObject rating:ratings) {

            rating.put("user",user);
            rating.saveEventually(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if(e==null){
                        rating.unpinInBackground("Rating");
                    }
                }
            });
        }
    }

}
