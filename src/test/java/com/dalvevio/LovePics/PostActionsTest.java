/*
 * Exercises what a user does with a single post in the full-screen view and with a shared post
 * link. The picture comes from the local Parse Server and the list from the bundled database.
 * setUp uploads a small PNG, stores an accepted MSGES object pic01 that refers to it, sets the
 * image host preference, and adds four local posts whose ids and authors the tests rely on. The
 * first test moves between HomeActivity and FullscreeanImage by hand, pausing home, handing
 * results back with receiveResult and restarting it. It checks favourites, saving, sharing, the
 * author filter and going back. The second test opens home from a view link and checks a post
 * whose author is unknown.
 */
package com.dalvevio.LovePics;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvevio.LovePics.PagerAdapter.PostGridAdapter;
import com.dalvevio.LovePics.PagerAdapter.PostListNews;
import com.dalvevio.LovePics.PagerAdapter.PostPagerAdapter;
import com.dalvevio.LovePics.database.DatabaseUtils;
import com.dalvevio.LovePics.database2.AppState;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a user does with a post in the full-screen view, and a shared post link.
 */
@RunWith(RobolectricTestRunner.class)
public class PostActionsTest {
    /** A 1x1 PNG. */
    static final byte[] PNG = android.util.Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", 0);
    /**
     * Used for the setUp inserts and for edits in the tests; after each use it is closed through
     * AppState before activities read the database.
     */
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        // Purging ShardMessages keeps the single-share check below exact.
        Backend.purge("MSGES", "ShardMessages");
        Backend.createCategories();
        // The name in the upload's answer is what the post's image field refers to.
        JSONObject file = uploadFile(PNG);
        Backend.rest("POST", "classes/MSGES", new JSONObject().put("objectId", "pic01").put("Accepted", true)
                .put("CATOGREY", Backend.pointer("CAT", "CatLove01"))
                .put("image", new JSONObject().put("__type", "File").put("name", file.getString("name"))));
        // Stored before any activity starts. The cache key removed later is IMAGE_HOST followed by
        // the objectId.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("url", Backend.IMAGE_HOST).apply();
        Backend.copyDatabase();
        db = AppState.getInstance().openDatabase();
        // One post by another author, so the category's grid has one row more than the author's list.
        Backend.addPosts(db, "CatLove01", "other", 1);
        Backend.addPosts(db, "CatLove01", "nopic", 1);
        Backend.addPosts(db, "CatLove01", "pic", 2);
        // Two spaces between the names, so the author filter later has to match "Sam Lee" loosely.
        db.execSQL("UPDATE MESSAGES SET AUTHER='Sam  Lee' WHERE objectId IN ('pic1', 'nopic0')");
        // pic0 becomes pic01, the id of the server post that holds the uploaded picture.
        db.execSQL("UPDATE MESSAGES SET AUTHER='Sam Lee', objectId='pic01' WHERE objectId='pic0'");
        AppState.getInstance().closeDatabase();
    }

    @Test
    public void fullScreenPostActions() throws Exception {
        ActivityController<HomeActivity> homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeController.get();
        // Row 0 is the Love category, CatLove01.
        Backend.categories(home).getChildAt(0).performClick();
        // Newest first: pic1, pic01, nopic0, other0, then an ad.
        Backend.await(() -> home.findViewById(R.id.SmsMseges) != null
                && ((RecyclerView) home.findViewById(R.id.SmsMseges)).findViewHolderForAdapterPosition(1) != null);
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.SmsMseges);
        Fragment list = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Position 1 is pic01, and it opens as pager page 1.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
        homeController.pause().stop();
        FullscreeanImage full = Robolectric.buildActivity(FullscreeanImage.class, open).setup().get();
        final ViewPager pager = (ViewPager) full.findViewById(R.id.pagerMsage);
        // Waiting for the progress bar to go and a drawable to appear makes sure the download
        // finished.
        final View page = ((PostPagerAdapter) pager.getAdapter()).getFragment(1).getView();
        Backend.await(() -> page.findViewById(R.id.progressBarMsageView).getVisibility() == View.GONE
                && ((ImageView) page.findViewById(R.id.LovePic)).getDrawable() != null);
        assertTrue(((ImageView) page.findViewById(R.id.LovePic)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);

        // A PopupMenu only supplies a Menu to inflate into, so the options callbacks can be called
        // directly.
        Menu menu = new android.widget.PopupMenu(full, pager).getMenu();
        full.onCreateOptionsMenu(menu);
        full.onPrepareOptionsMenu(menu);
        // The star is an outline before and filled after marking important, and FAV in MESSAGES
        // becomes 1.
        assertEquals(R.drawable.ic_star_border_black_24dp, shadowOf(menu.findItem(R.id.important).getIcon()).getCreatedFromResId());
        full.onOptionsItemSelected(menu.findItem(R.id.important));
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_star_black_24dp, shadowOf(menu.findItem(R.id.important).getIcon()).getCreatedFromResId());
        assertEquals(1, Backend.count("SELECT FAV FROM MESSAGES WHERE objectId='pic01'"));

        // Saving needs mounted external storage, with the public Pictures folder placed inside it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As on a device, the public Pictures folder lies inside the external storage.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        full.onOptionsItemSelected(menu.findItem(R.id.save));
        // The file is saved as Pictures/LovePic/ followed by the objectId and .png.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "LovePic/pic01.png");
        assertTrue(saved.length() > 0);
        assertEquals("The picture is saved in Pictures/LovePic", ShadowToast.getTextOfLatestToast());

        // Share sends the image as a content URI under the app's provider authority and records
        // one ShardMessages object pointing at pic01.
        full.onOptionsItemSelected(menu.findItem(R.id.share));
        Intent share = shadowOf(full).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.dalvevio.LovePics.provider", stream.getAuthority());
        Backend.await(() -> Backend.find("ShardMessages", new JSONObject().put("Message", Backend.pointer("MSGES", "pic01"))).length() == 1);
        // The facebook item starts ParseFacebookHelper with share set and the post's ObjectId.
        full.onOptionsItemSelected(menu.findItem(R.id.facebook));
        Intent facebook = shadowOf(full).getNextStartedActivity();
        assertEquals(ParseFacebookHelper.class.getName(), facebook.getComponent().getClassName());
        assertTrue(facebook.getBooleanExtra("share", false));
        assertEquals("pic01", facebook.getStringExtra("ObjectId"));
        // With the download gone from the cache, saving again keeps the copy saved before.
        ImageLoader.getInstance().getDiskCache().remove(Backend.IMAGE_HOST + "pic01");
        // The copy saved earlier must still have content.
        full.onOptionsItemSelected(menu.findItem(R.id.save));
        assertTrue(saved.length() > 0);

        // The post without a picture shows oops_logo, and has nothing to save.
        pager.setCurrentItem(2);
        // Page 2 is nopic0, which has no server picture, so its load ends on oops_logo and saving
        // it fails.
        final View missing = ((PostPagerAdapter) pager.getAdapter()).getFragment(2).getView();
        Backend.await(() -> missing.findViewById(R.id.progressBarMsageView).getVisibility() == View.GONE);
        assertEquals(R.drawable.oops_logo, shadowOf(((ImageView) missing.findViewById(R.id.LovePic)).getDrawable()).getCreatedFromResId());
        full.onOptionsItemSelected(menu.findItem(R.id.save));
        assertEquals("The picture could not be saved", ShadowToast.getTextOfLatestToast());

        // A tap on the author lists that author's posts; spaces match anything.
        page.findViewById(R.id.authere).performClick();
        // The author click finishes full. Home keeps the same list fragment, titles it Sam Lee and
        // shows three posts: pic1, pic01 and nopic0, which match despite the double space.
        assertTrue(full.isFinishing());
        shadowOf(home).receiveResult(open, shadowOf(full).getResultCode(), shadowOf(full).getResultIntent());
        homeController.restart().resume();
        assertTrue(list == home.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        assertEquals("Sam Lee", ((TextView) home.findViewById(R.id.textViewCat)).getText().toString());
        assertEquals(3, shownPosts(home).size());

        NavigationView drawer = (NavigationView) home.findViewById(R.id.nav_view);
        db = AppState.getInstance().openDatabase();
        // pic1 becomes a favourite but is deleted, so only pic01 (FAV set earlier) is listed.
        db.execSQL("UPDATE MESSAGES SET FAV=1, deleted=1 WHERE objectId='pic1'");
        AppState.getInstance().closeDatabase();
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_favourites));
        assertEquals(java.util.Collections.singletonList("pic01"), shownPosts(home));

        // A favourite opened full screen and closed, then back: the author's list shows its own posts.
        ((RecyclerView) home.findViewById(R.id.SmsMseges)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Opening a favourite and closing it at once, then pressing back, must return to the
        // author's list, which no longer holds the deleted pic1.
        Intent openFavourite = shadowOf(home).getNextStartedActivityForResult().intent;
        homeController.pause().stop();
        FullscreeanImage favourite = Robolectric.buildActivity(FullscreeanImage.class, openFavourite).setup().get();
        favourite.finish();
        shadowOf(home).receiveResult(openFavourite, shadowOf(favourite).getResultCode(), shadowOf(favourite).getResultIntent());
        homeController.restart().resume();
        home.onBackPressed();
        assertEquals(java.util.Arrays.asList("nopic0", "pic01"), shownPosts(home));
    }

    @Test
    public void unknownAuthorIsNotClickableAndAPostLinkOpensThePost() throws Exception {
        // A view intent whose last path segment is nopic0 opens home on just that post.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://media.example/posts/nopic0"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, link).setup().get();
        assertEquals(java.util.Collections.singletonList("nopic0"), shownPosts(home));
        db = AppState.getInstance().openDatabase();
        // With every author set to U, the full-screen view shows Unknown User and sets no click
        // listener.
        db.execSQL("UPDATE MESSAGES SET AUTHER='U'");
        // An empty last id is not in the table, so the first page comes back.
        ArrayList<PostListNews> posts = DatabaseUtils.SmsMseges(db, "CatLove01", "");
        AppState.getInstance().closeDatabase();
        AppState.getInstance().setRssNewsLists(posts);
        FullscreeanImage full = Robolectric.buildActivity(FullscreeanImage.class, new Intent(home, FullscreeanImage.class)).setup().get();
        TextView author = (TextView) full.findViewById(R.id.authere);
        assertEquals("Unknown User", author.getText().toString());
        assertFalse(author.hasOnClickListeners());
    }

    /** The posts of the shown list, ads left out. */
    private static List<String> shownPosts(HomeActivity home) throws Exception {
        // Idling first lets pending list updates reach the adapter.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.SmsMseges);
        List<String> ids = new ArrayList<>();
        for (PostListNews post : ((PostGridAdapter) grid.getAdapter()).getList()) {
            if (!"Adview".equals(post.type)) {
                ids.add(post.objectId);
            }
        }
        return ids;
    }

    /**
     * Uploads bytes as a PNG with the master key and returns the server's JSON answer. Unlike
     * Backend.rest, an error status throws from getInputStream instead of being read from the
     * error stream.
     */
    static JSONObject uploadFile(byte[] bytes) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:1337/parse/files/pic.png").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("X-Parse-Application-Id", "lovepics");
        connection.setRequestProperty("X-Parse-Master-Key", "lovepics-master");
        connection.setRequestProperty("Content-Type", "image/png");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(bytes);
        }
        return new JSONObject(new java.util.Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }
}
