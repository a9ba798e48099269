/*
 * Drives the admin's handling of waiting posts through the real activities against a local Parse
 * Server, and reads the results back as MSGES objects over REST and as rows in the app's SQLite
 * tables. setUp clears MSGES, signs up an admin, signs the SDK in as that admin with
 * ParseUser.become, and seeds four posts. The first test expects two of them, w2 and w1, in the
 * waiting grid. The rating-dialog test feeds FullscreeanImage a list built from local rows
 * instead. The last test deletes the admin's session so that the waiting query fails.
 */
package com.dalvevio.LovePics;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvevio.LovePics.PagerAdapter.PostGridAdapter;
import com.dalvevio.LovePics.PagerAdapter.PostListNews;
import com.dalvevio.LovePics.database.DatabaseUtils;
import com.dalvevio.LovePics.database2.AppState;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An admin accepts and deletes waiting posts, from the waiting list and the full-screen view.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminTest {
    /**
     * Session of the admin signed up in setUp; the failure test looks up the matching _Session
     * object by this token and deletes it.
     */
    private String sessionToken;

    @Before
    public void setUp() throws Exception {
        // Purging MSGES first keeps posts left by earlier tests out of the waiting grid, whose
        // size the first test awaits as exactly 2.
        Backend.purge("MSGES");
        // The CAT rows are created before any waiting post points at one of them through CATOGREY.
        Backend.createCategories();
        // Puts the bundled database in place, and waits for it, before HomeActivity or AppState
        // touches it.
        Backend.copyDatabase();
        // signUp uses the client key so that a session token comes back; the Admin flag is then
        // set by a master-key PUT on the same user.
        JSONObject admin = Backend.signUp(new JSONObject().put("nikName", "Boss"));
        Backend.rest("PUT", "users/" + admin.getString("objectId"), new JSONObject().put("Admin", true));
        sessionToken = admin.getString("sessionToken");
        // Activities built later run with this admin signed in, and the first test expects the
        // drawer's nav_waiting item to be visible.
        ParseUser.become(sessionToken);
        // w1 is linked to the admin through a userShare pointer and the grid shows its author as
        // Boss, while w2 carries its author name in Nikname.
        waiting("w1", "CatLove01", new JSONObject().put("userShare", Backend.pointer("_User", admin.getString("objectId"))));
        waiting("w2", "CatFlower1", new JSONObject().put("Nikname", "Guest"));
        // w3 is deleted and w4 is already accepted; with those two left out, only w1 and w2 reach
        // the waiting grid.
        waiting("w3", "CatNature1", new JSONObject().put("deleted", true));
        waiting("w4", "CatNature1", new JSONObject().put("Accepted", true));
    }

    /**
     * Posts a MSGES object with a fixed objectId and a CATOGREY pointer to catId. Accepted becomes
     * false only when the caller did not set it, so w4 keeps true. The puts change the caller's
     * JSONObject in place.
     */
    private static void waiting(String id, String catId, JSONObject post) throws Exception {
        if (!post.has("Accepted")) {
            post.put("Accepted", false);
        }
        Backend.rest("POST", "classes/MSGES", post.put("objectId", id).put("CATOGREY", Backend.pointer("CAT", catId)));
    }

    @Test
    public void waitingPostsAreAcceptedIntoTheChosenCategoryOrDeleted() throws Exception {
        // setup() runs create, start and resume, so the drawer and its menu exist before they are
        // looked up.
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        NavigationView drawer = (NavigationView) home.findViewById(R.id.nav_view);
        assertTrue(drawer.getMenu().findItem(R.id.nav_waiting).isVisible());
        // Selecting nav_waiting starts the query; await drives the main looper until the grid
        // exists and holds both waiting posts.
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_waiting));
        Backend.await(() -> home.findViewById(R.id.SmsMseges) != null
                && ((RecyclerView) home.findViewById(R.id.SmsMseges)).getChildCount() == 2);
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.SmsMseges);
        // Once loading ends, the progress bar is gone and the requested orientation is
        // unspecified.
        assertEquals(View.GONE, home.findViewById(R.id.progressBar2).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, home.getRequestedOrientation());
        // Newest first, each on its own category.
        ArrayList<PostListNews> posts = ((PostGridAdapter) grid.getAdapter()).getList();
        // setUp posted w2 after w1, so w2 sits at position 0.
        assertEquals("w2", posts.get(0).objectId);
        assertEquals("Guest", posts.get(0).author);
        assertEquals("Boss", posts.get(1).author);
        // Each row's spinner starts on the post's current category, shown by name: CatFlower1 as
        // Flowers and CatLove01 as Love.
        assertEquals("Flowers", spinner(grid, 0).getSelectedItem());
        assertEquals("Love", spinner(grid, 1).getSelectedItem());

        // A long click on w1's row opens the accept and delete actions. Spinner entry 3 maps to
        // CatFunny01, and idling the looper lets the selection reach the post before Accept is
        // tapped.
        grid.getChildAt(1).performLongClick();
        spinner(grid, 1).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CatFunny01", posts.get(1).categoryId);
        // AcceptItem is found through the window's decor view rather than home's content. The
        // server save is asynchronous, so the test awaits Accepted on w1.
        home.getWindow().getDecorView().findViewById(R.id.AcceptItem).performClick();
        Backend.await(() -> Backend.rest("GET", "classes/MSGES/w1", null).optBoolean("Accepted"));
        assertEquals("CatFunny01", Backend.rest("GET", "classes/MSGES/w1", null).getJSONObject("CATOGREY").getString("objectId"));
        shadowOf(Looper.getMainLooper()).idle();
        // After acceptance, the row's new-badge is hidden.
        assertEquals(View.INVISIBLE, grid.getChildAt(1).findViewById(R.id.imageNew).getVisibility());

        // w2 is deleted rather than accepted: the server object gets deleted=true while Accepted
        // stays false.
        grid.getChildAt(0).performLongClick();
        home.getWindow().getDecorView().findViewById(R.id.deletItem).performClick();
        Backend.await(() -> Backend.rest("GET", "classes/MSGES/w2", null).optBoolean("deleted"));
        assertFalse(Backend.rest("GET", "classes/MSGES/w2", null).getBoolean("Accepted"));

        // The accepted post reaches the app's sync in its new category.
        new MyReceiver().onReceive(home, new Intent(home, MyReceiver.class).setAction("Sync"));
        // MyReceiver's Sync action pulls accepted posts into the local MESSAGES table; the await
        // polls until w1 arrives with MSG_CAT set to the category picked in the grid, CatFunny01.
        Backend.await(() -> Backend.count("SELECT COUNT(*) FROM MESSAGES WHERE objectId='w1' AND MSG_CAT='CatFunny01'") == 1);
    }

    @Test
    public void adminAcceptsFromTheRatingDialog() throws Exception {
        // The local rows are w0, w1 and w2. Asking for the posts after w2 gives w1, w0 and a
        // trailing ad, so the first page FullscreeanImage shows is w1, the post the server's w1
        // must be accepted as.
        SQLiteDatabase db = AppState.getInstance().openDatabase();
        Backend.addPosts(db, "CatNature1", "w", 3);
        ArrayList<PostListNews> posts = DatabaseUtils.SmsMseges(db, "CatNature1", "w2");
        AppState.getInstance().closeDatabase();
        // FullscreeanImage takes its posts from AppState, so the list is placed there and the
        // database closed before the activity is built.
        AppState.getInstance().setRssNewsLists(posts);
        FullscreeanImage full = Robolectric.buildActivity(FullscreeanImage.class,
                new Intent(RuntimeEnvironment.getApplication(), FullscreeanImage.class)).setup().get();
        // As admin, tapping the rating area opens an AlertDialog whose neutral button is Delete
        // and whose negative button accepts. Accepting moves the server's w1 from CatLove01 to the
        // local post's CatNature1.
        full.findViewById(R.id.rateinLayou).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Backend.await(() -> Backend.rest("GET", "classes/MSGES/w1", null).optBoolean("Accepted"));
        assertEquals("CatNature1", Backend.rest("GET", "classes/MSGES/w1", null).getJSONObject("CATOGREY").getString("objectId"));
        // The Snackbar text view exists only after the save has answered, so its presence is
        // awaited before its text is read.
        Backend.await(() -> full.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals("Done", ((TextView) full.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void failedWaitingQueryTellsTheNetworkIsNotAvailable() throws Exception {
        // Deletes the admin's _Session on the server, so the SDK still holds a token that no
        // longer matches a session and the waiting query fails.
        Backend.rest("DELETE", "sessions/" + Backend.find("_Session", new JSONObject().put("sessionToken", sessionToken))
                .getJSONObject(0).getString("objectId"), null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_waiting));
        // The failure surfaces as a toast, and the requested orientation still ends up
        // unspecified.
        Backend.await(() -> "No network is available".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, home.getRequestedOrientation());
    }

    /**
     * Spinner of the row at an adapter position. findViewHolderForAdapterPosition gives null for a
     * row that is not laid out, so callers use only rows already shown.
     */
    private static Spinner spinner(RecyclerView grid, int position) {
        return (Spinner) grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.spinner);
    }
}
