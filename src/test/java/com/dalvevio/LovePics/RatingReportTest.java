/*
 * Drives the rating and report dialogs of FullscreeanImage, and the app report from the home
 * drawer, then checks the local MESSAGES and RATE tables and the rows that reach the Parse Server
 * through Backend. setUp clears the server classes involved and seeds one accepted post, rate01.
 * It also adds a matching local row holding 8 stars from 2 users, then starts HomeActivity.
 * openPost loads that post into AppState before opening the full-screen view, so it must run after
 * setUp and again to see changes after a reopen. The report helper presses a report button, types
 * the text and confirms.
 */
package com.dalvevio.LovePics;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvevio.LovePics.PagerAdapter.PostListNews;
import com.dalvevio.LovePics.database.DatabaseUtils;
import com.dalvevio.LovePics.database2.AppState;
import com.parse.Parse;
import com.parse.ParseAccess;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rating and reporting a post, and reporting the app, against the local Parse Server.
 */
@RunWith(RobolectricTestRunner.class)
public class RatingReportTest {
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        // Clears posts, ratings, post reports and app reports so counts such as exactly one
        // RATEING row are not thrown off by earlier tests.
        Backend.purge("MSGES", "RATEING", "Reporte", "APPReporte");
        Backend.createCategories();
        // The server post and the local row share objectId rate01, so the SMS and MSG_CAT pointers
        // the dialogs save can be checked against this id and category.
        Backend.rest("POST", "classes/MSGES", new JSONObject().put("objectId", "rate01").put("Accepted", true)
                .put("CATOGREY", Backend.pointer("CAT", "CatNature1")));
        Backend.copyDatabase();
        SQLiteDatabase db = AppState.getInstance().openDatabase();
        // Starting totals are 8 stars from 2 users; a rating of 4 should make them 12 and 3, shown
        // as 4.0.
        db.execSQL("INSERT INTO MESSAGES (AUTHER, deleted, MSG_CAT, objectId, Stares, UsersRate) VALUES ('U', 0, 'CatNature1', 'rate01', 8, 2)");
        AppState.getInstance().closeDatabase();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private FullscreeanImage openPost() {
        // Reads the CatNature1 posts, which include rate01, and closes the database right after
        // the read.
        ArrayList<PostListNews> posts = DatabaseUtils.SmsMseges(AppState.getInstance().openDatabase(), "CatNature1", "");
        AppState.getInstance().closeDatabase();
        // The Intent carries no extras, so the post list must be in AppState before the activity
        // is built.
        AppState.getInstance().setRssNewsLists(posts);
        return Robolectric.buildActivity(FullscreeanImage.class, new Intent(home, FullscreeanImage.class)).setup().get();
    }

    @Test
    public void ratingIsSavedAndCountedOnce() throws Exception {
        FullscreeanImage full = openPost();
        full.findViewById(R.id.rateinLayou).performClick();
        // The dialog is posted to the main looper; idling it lets getLatestDialog return the
        // rating dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, ((Spinner) dialog.findViewById(R.id.spinnerrate)).getSelectedItemPosition());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        RatingBar stars = (RatingBar) dialog.findViewById(R.id.ratingBar);
        // Confirming with no stars is refused: the dialog stays open and the RatingBar gets an
        // animation instead of a save.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertNotNull(stars.getAnimation());

        stars.setRating(4);
        ((EditText) dialog.findViewById(R.id.details)).setText("nice");
        // With 4 stars and a detail text, one confirm closes the dialog and updates the screen and
        // both local tables.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("4.0", ((TextView) full.findViewById(R.id.rates)).getText().toString());
        assertEquals("3", ((TextView) full.findViewById(R.id.ratedusers)).getText().toString());
        // The single RATE row is what later blocks a second rating; MESSAGES now holds 8 + 4 = 12
        // stars from 2 + 1 = 3 users.
        assertEquals(1, Backend.count("SELECT COUNT(*) FROM RATE WHERE ObjectId='rate01'"));
        assertEquals(1, Backend.count("SELECT COUNT(*) FROM MESSAGES WHERE objectId='rate01' AND Stares=12 AND UsersRate=3"));

        // Saved with an anonymous user, as the app has none.
        Backend.await(() -> Backend.find("RATEING", new JSONObject()).length() == 1);
        JSONObject rating = Backend.find("RATEING", new JSONObject()).getJSONObject(0);
        assertEquals(4, rating.getInt("rate"));
        // The detail text is stored with a period appended, "nice" becoming "nice.".
        assertEquals("nice.", rating.getString("Description"));
        assertEquals("CatNature1", rating.getJSONObject("MSG_CAT").getString("objectId"));
        assertEquals("rate01", rating.getJSONObject("SMS").getString("objectId"));
        assertEquals(ParseUser.getCurrentUser().getObjectId(), rating.getJSONObject("user").getString("objectId"));

        // A rated post shows its rating and, for a non-admin, can't be rated again.
        full.finish();
        // Reopening reads the updated local row: the 4.0 still shows, the rating view is visible
        // and the rate area has no click listener.
        FullscreeanImage again = openPost();
        assertEquals("4.0", ((TextView) again.findViewById(R.id.rates)).getText().toString());
        assertEquals(View.VISIBLE, again.findViewById(R.id.rating).getVisibility());
        assertFalse(again.findViewById(R.id.rateinLayou).hasOnClickListeners());
    }

    @Test
    public void ratingIsPinnedWhenNoUserCanLogIn() throws Exception {
        // Parse again, at a server that isn't there.
        TestLovePicsApplication.destroyParse();
        // Nothing listens on localhost port 9, so every save and login fails; pinning needs the
        // local datastore enabled.
        Parse.initialize(new Parse.Configuration.Builder(home).applicationId("lovepics")
                .server("http://localhost:9/parse/").enableLocalDataStore().build());
        // Shortens the SDK retry wait so the failed save gives up within the await.
        ParseAccess.setRetryDelay(1);
        FullscreeanImage full = openPost();
        full.findViewById(R.id.rateinLayou).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With the server unreachable, the rating is pinned under the label "Rating"; SyncTest
        // checks that MyReceiver later uploads such pins.
        Backend.await(() -> ParseQuery.getQuery("RATEING").fromPin("Rating").count() == 1);
        ParseObject pinned = ParseQuery.getQuery("RATEING").fromPin("Rating").getFirst();
        assertEquals(2, pinned.getInt("rate"));
        assertEquals("rate01", pinned.getParseObject("SMS").getObjectId());
        // The local totals change without the server: 8 + 2 = 10 stars from 3 users.
        assertEquals(1, Backend.count("SELECT COUNT(*) FROM MESSAGES WHERE objectId='rate01' AND Stares=10 AND UsersRate=3"));
        ParseAccess.setRetryDelay(1000);
    }

    @Test
    public void postIsReportedOncePerUserAndTheAppWithDeviceData() throws Exception {
        FullscreeanImage full = openPost();
        // " abc  " is refused: the field gets an error and the dialog stays open.
        report(full.findViewById(R.id.reporting), " abc  ");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(((EditText) dialog.findViewById(R.id.reporte)).getError());

        ((EditText) dialog.findViewById(R.id.reporte)).setText("spam picture");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the post's Reporte counter to reach 1 makes sure the first report has landed
        // before the second try.
        Backend.await(() -> Backend.rest("GET", "classes/MSGES/rate01", null).optInt("Reporte") == 1);
        // A second report by the same user closes its dialog but must add no row and must not
        // raise the counter.
        report(full.findViewById(R.id.reporting), "spam again");
        Backend.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Two seconds of looper time plus two of real time let any background save finish, so the
        // single row below shows the second report was never sent.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        JSONArray reports = Backend.find("Reporte", new JSONObject());
        assertEquals(1, reports.length());
        // Post reports get two periods appended, unlike ratings, which get one.
        assertEquals("spam picture..", reports.getJSONObject(0).getString("Description"));
        assertEquals(1, Backend.rest("GET", "classes/MSGES/rate01", null).getInt("Reporte"));

        NavigationView drawer = (NavigationView) home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_report));
        shadowOf(Looper.getMainLooper()).idle();
        EditText text = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.reporte);
        assertEquals("Tell us what is wrong with the app", text.getHint().toString());
        text.setText("it is slow");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.await(() -> Backend.find("APPReporte", new JSONObject()).length() == 1);
        JSONObject appReport = Backend.find("APPReporte", new JSONObject()).getJSONObject(0);
        // The app report stores the typed text with two periods, plus the device model and the app
        // version name.
        assertEquals("it is slow..", appReport.getString("UserMsege"));
        assertEquals(android.os.Build.MODEL, appReport.getString("MODEL"));
        assertEquals("1.0", appReport.getString("App_verstion"));
    }

    @Test
    public void invalidSessionIsLoggedOutOnAReport() throws Exception {
        // Makes a fresh user current, then deletes its session on the server, so the next request
        // with that token fails as an invalid session.
        JSONObject signUp = Backend.signUp(new JSONObject());
        ParseUser.become(signUp.getString("sessionToken"));
        Backend.rest("DELETE", "sessions/" + Backend.find("_Session", new JSONObject()
                .put("sessionToken", signUp.getString("sessionToken"))).getJSONObject(0).getString("objectId"), null);
        report(openPost().findViewById(R.id.reporting), "spam picture");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The failed report logs the user out, and nothing reaches the Reporte class.
        Backend.await(() -> ParseUser.getCurrentUser() == null);
        assertEquals(0, Backend.find("Reporte", new JSONObject()).length());
    }

    /** Opens the report dialog with the button and types the text. */
    private static void report(View button, String text) {
        button.performClick();
        // Idling shows the dialog so getLatestDialog returns it and not an older one.
        shadowOf(Looper.getMainLooper()).idle();
        // Also presses the positive button, so callers only inspect the outcome: a field error, a
        // closed dialog or a server row.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.reporte)).setText(text);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
