/*
 * Drives HomeActivity under Robolectric, either with a share intent or through the navigation
 * menu, and clicks the upload button under different conditions. After each click the main looper
 * is idled and the snackbar text is read back from the view tree. The first test then polls the
 * backend until two posts exist and checks their fields and their stored image bytes. Finally it
 * retries an upload the local database already records.
 */
package com.dalvevio.LovePics;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvevio.LovePics.database.DatabaseUtils;
import com.dalvevio.LovePics.database2.AppState;
import com.dalvevio.LovePics.utils.ImageUploader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sharing pictures to the app: choosing them, the checks before the upload, and the upload.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    @Before
    public void setUp() throws Exception {
        // Clearing MSGES before each test is what makes the later counts of exactly two posts
        // hold.
        Backend.purge("MSGES");
        Backend.createCategories();
        Backend.copyDatabase();
    }

    /** A picture outside the app's folders, whose path doesn't name the app. */
    private static Uri picture(String name) throws Exception {
        // Each call rewrites the same file for a given name, so repeated runs reuse it.
        File file = new File("/tmp", "upload-test-" + name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(PostActionsTest.PNG);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void sharedPicturesAreUploadedAsWaitingPosts() throws Exception {
        // The list is kept because shared.get(0) is used again at the end to check the
        // uploaded-file record.
        ArrayList<Uri> shared = new ArrayList<>(Arrays.asList(picture("a.png"), picture("b.png")));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, send).setup();
        HomeActivity home = controller.get();
        // Idling runs the work HomeActivity posted while handling the intent before the list is
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) home.findViewById(R.id.SharelistView);
        assertEquals(2, list.getAdapter().getCount());
        // The delete button carries its position as its id.
        list.getAdapter().getView(1, null, list).findViewById(1).performClick();
        // Removing position 1 drops b.png, so 2 becomes 1.
        assertEquals(1, list.getAdapter().getCount());

        // More from the picker; the app's own saved pictures are left out.
        home.findViewById(R.id.fab).performClick();
        // The shadow records the picker intent with its request code, and receiveResult delivers
        // the reply to onActivityResult with that code.
        ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        Intent picked = new Intent();
        ClipData clip = ClipData.newRawUri("", picture("c.png"));
        clip.addItem(new ClipData.Item(Uri.fromFile(new File("/tmp/lovepics/d.png"))));
        picked.setClipData(clip);
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        // The one kept picture plus c.png gives 2; d.png is not added.
        assertEquals(2, ((ListView) home.findViewById(R.id.SharelistView)).getAdapter().getCount());

        // The list stays through a recreation.
        controller.recreate();
        // recreate builds a new activity instance, so the old reference would point at the
        // destroyed one.
        home = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((ListView) home.findViewById(R.id.SharelistView)).getAdapter().getCount());

        ConnectivityManager connectivity = home.getSystemService(ConnectivityManager.class);
        // The current network is saved so it can be restored once the offline check is done.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        home.findViewById(R.id.button1).performClick();
        assertEquals("No network is available", lastSnackbar(home));
        // The network is restored before the next click, otherwise every later click would stop at
        // the network check.
        shadowOf(connectivity).setActiveNetworkInfo(network);

        Spinner categories = (Spinner) home.findViewById(R.id.spinner2);
        home.findViewById(R.id.button1).performClick();
        assertEquals("Choose a category", lastSnackbar(home));
        // The error is set on the text view of the spinner's selected item, not on the spinner
        // itself.
        assertNotNull(((TextView) categories.getSelectedView().findViewById(R.id.text1)).getError());

        // The post checks below expect position 2 to be the category with id CatFlower1.
        categories.setSelection(2);
        home.findViewById(R.id.button1).performClick();
        assertEquals("Thank you! Your pictures are sent for review", lastSnackbar(home));
        shadowOf(Looper.getMainLooper()).idle();
        // A null lookup shows the share list is no longer on screen after a successful upload.
        assertNull(home.findViewById(R.id.SharelistView));

        // The upload finishes off the main thread, so the rows are polled rather than read once.
        Backend.await(() -> Backend.find("MSGES", new JSONObject()).length() == 2);
        JSONArray posts = Backend.find("MSGES", new JSONObject());
        for (int i = 0; i < 2; i++) {
            JSONObject post = posts.getJSONObject(i);
            assertEquals(false, post.getBoolean("Accepted"));
            assertEquals("CatFlower1", post.getJSONObject("CATOGREY").getString("objectId"));
            assertEquals("Unknown", post.getString("Nikname"));
            try (InputStream image = new URL(Backend.IMAGE_HOST + post.getString("objectId")).openStream()) {
                // Scanner with the \A delimiter returns the whole stream as one token. ISO-8859-1
                // maps every byte to exactly one char and back, so the bytes compare exactly.
                assertArrayEquals(PostActionsTest.PNG, new java.util.Scanner(image, "ISO-8859-1").useDelimiter("\\A").next().getBytes("ISO-8859-1"));
            }
        }

        // A picture already uploaded is not sent again.
        final HomeActivity host = home;
        // This waits until the local database marks a.png as uploaded; the database is then closed
        // to balance openDatabase.
        Backend.await(() -> DatabaseUtils.fileUploaded(AppState.getInstance().openDatabase(), shared.get(0)));
        AppState.getInstance().closeDatabase();
        new ImageUploader(host, new ArrayList<>(Arrays.asList(shared.get(0))), "CatLove01").UploadImage();
        // The sleep gives a background upload time to happen, and idling flushes its callbacks, so
        // an unchanged count of 2 means nothing was sent.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Backend.find("MSGES", new JSONObject()).length());
    }

    @Test
    public void uploadWithoutPicturesAsksForThem() {
        // No intent is given, so no pictures are shared and the list starts empty.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_share));
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.button1).performClick();
        assertEquals("Choose at least one picture", lastSnackbar(home));
    }

    /** The text of the snackbar shown last. */
    private static String lastSnackbar(Activity activity) {
        // Idling lets the snackbar shown after the click be attached before the tree is walked.
        shadowOf(Looper.getMainLooper()).idle();
        return lastSnackbar(activity.getWindow().getDecorView(), null);
    }

    /**
     * Walks depth-first, visiting children in order, and every matching view overwrites text. The
     * result is the last match in traversal order, or null when no snackbar is present.
     */
    private static String lastSnackbar(View view, String text) {
        if (view.getId() == android.support.design.R.id.snackbar_text) {
            text = ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text = lastSnackbar(((ViewGroup) view).getChildAt(i), text);
            }
        }
        return text;
    }
}
