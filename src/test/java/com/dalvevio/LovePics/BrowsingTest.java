/*
 * Walks one user session end to end: the test copies the bundled database, adds 130 unread Flowers
 * posts, opens the category grid, pages it, opens a post in FullscreeanImage, swipes the pager,
 * comes back and marks everything read. The activities are driven by hand. The home controller is
 * paused and stopped while the full-screen activity runs, the result is handed back with
 * receiveResult, and home is then restarted and resumed. Read state is checked both on the grid
 * badges and directly in MESSAGES and MSG_CAT. A second test recreates HomeActivity right after a
 * category tap and checks which fragment remains.
 */
package com.dalvevio.LovePics;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.dalvevio.LovePics.PagerAdapter.PostGridAdapter;
import com.dalvevio.LovePics.PagerAdapter.PostListNews;
import com.dalvevio.LovePics.database.DatabaseUtils;
import com.dalvevio.LovePics.database2.AppState;
import com.dalvevio.LovePics.fragments.SmsCategoryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A user opens the app, a category, a post full screen, swipes, goes back and marks all read.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {

    @Test
    public void browseACategoryAndReadItsPosts() throws Exception {
        // Inserts flower0 to flower129, leaving IS_NEW at its column default; the badge checks
        // below read that default as unread.
        Backend.copyDatabase();
        SQLiteDatabase db = AppState.getInstance().openDatabase();
        Backend.addPosts(db, "CatFlower1", "flower", 130);
        // IS_NEW on MSG_CAT drives the category badge, and only CatFlower1 gets it.
        db.execSQL("UPDATE MSG_CAT SET IS_NEW=1 WHERE ParseId='CatFlower1'");
        AppState.getInstance().closeDatabase();

        ActivityController<HomeActivity> homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        final HomeActivity home = homeController.get();
        RecyclerView categories = Backend.categories(home);
        // Only Flowers has unread posts.
        assertEquals(View.INVISIBLE, categories.getChildAt(0).findViewById(R.id.imageNew).getVisibility());
        assertEquals(View.VISIBLE, categories.getChildAt(1).findViewById(R.id.imageNew).getVisibility());

        categories.getChildAt(1).performClick();
        Backend.await(() -> home.findViewById(R.id.SmsMseges) != null
                && ((RecyclerView) home.findViewById(R.id.SmsMseges)).getChildCount() > 0);
        final RecyclerView grid = (RecyclerView) home.findViewById(R.id.SmsMseges);
        assertEquals("Flowers", ((TextView) home.findViewById(R.id.textViewCat)).getText().toString());
        // The grid has three columns.
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // The newest 60 posts, with ads after the 12th and 43rd entries.
        assertEquals(62, grid.getAdapter().getItemCount());
        // Item 12 is the first ad, which uses view type 1; flower129, the last post inserted,
        // comes first.
        assertEquals(1, grid.getAdapter().getItemViewType(12));
        assertEquals("flower129", ((PostGridAdapter) grid.getAdapter()).getList().get(0).objectId);
        // Scrolling near the end appends the next 60 posts.
        grid.scrollToPosition(61);
        // 124 rows are two pages of 62, because the second 60 posts also get two ads.
        Backend.await(() -> grid.getAdapter().getItemCount() == 124);
        grid.scrollToPosition(0);
        // Scrolling back binds position 0 again, so its holder is non-null before the click.
        Backend.await(() -> grid.findViewHolderForAdapterPosition(0) != null);

        // The click starts FullscreeanImage for a result with request code 99. Robolectric only
        // records the intent, so the test builds that activity itself after stopping home.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        homeController.pause().stop();
        assertEquals(99, started.requestCode);
        final FullscreeanImage full = Robolectric.buildActivity(FullscreeanImage.class, started.intent).setup().get();
        assertTrue(full.getSupportActionBar().isShowing());
        // Tapping the picture hides the action bar and starts the bottom bars' slide-out.
        full.findViewById(R.id.LovePic).performClick();
        assertFalse(full.getSupportActionBar().isShowing());
        // Every live page's bottom bar slides out; the end of that animation sets a bar gone.
        ViewPager pager = (ViewPager) full.findViewById(R.id.pagerMsage);
        // The shared animation is stepped by hand to a time one second on, past its end, so its
        // end callback runs.
        Animation out = full.findViewById(R.id.btombutnes).getAnimation();
        long now = AnimationUtils.currentAnimationTimeMillis();
        out.getTransformation(now, new Transformation());
        out.getTransformation(now + 1000, new Transformation());
        // Each page either still holds the shared animation or is already GONE; the count must
        // come to exactly 1.
        int gone = 0;
        for (int i = 0; i < pager.getChildCount(); i++) {
            assertTrue(pager.getChildAt(i).findViewById(R.id.btombutnes).getAnimation() == out
                    || pager.getChildAt(i).findViewById(R.id.btombutnes).getVisibility() == View.GONE);
            gone += pager.getChildAt(i).findViewById(R.id.btombutnes).getVisibility() == View.GONE ? 1 : 0;
        }
        assertEquals(1, gone);

        // Page 0 is flower129 and page 1 is flower128, so both are marked read, while flower127
        // has not been shown and stays new.
        pager.setCurrentItem(1);
        assertEquals(0, Backend.count("SELECT IS_NEW FROM MESSAGES WHERE objectId='flower129'"));
        assertEquals(0, Backend.count("SELECT IS_NEW FROM MESSAGES WHERE objectId='flower128'"));
        assertEquals(1, Backend.count("SELECT IS_NEW FROM MESSAGES WHERE objectId='flower127'"));
        // Near the end the pager appends the last 10 posts and a trailing ad.
        pager.setCurrentItem(122);
        // 135 rows: 62 + 62 from the grid's two pages, plus the last 10 posts and their trailing
        // ad.
        assertEquals(135, pager.getAdapter().getCount());
        pager.setCurrentItem(0);

        // Finishing full sets its result. The test delivers that result to home and then restarts
        // home.
        full.finish();
        shadowOf(home).receiveResult(started.intent, shadowOf(full).getResultCode(), shadowOf(full).getResultIntent());
        homeController.restart().resume();
        assertEquals(Activity.RESULT_OK, shadowOf(full).getResultCode());
        Backend.await(() -> grid.findViewHolderForAdapterPosition(2) != null);
        // The two posts viewed lose their badges, and the third keeps its badge.
        assertEquals(View.INVISIBLE, badge(grid, 0));
        assertEquals(View.INVISIBLE, badge(grid, 1));
        assertEquals(View.VISIBLE, badge(grid, 2));

        NavigationView drawer = (NavigationView) home.findViewById(R.id.nav_view);
        // nav_mark_read clears IS_NEW on posts and categories: the grid hides badge 2, and the
        // query below sums both tables to 0.
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_mark_read));
        Backend.await(() -> badge(grid, 2) == View.INVISIBLE);
        db = AppState.getInstance().openDatabase();
        // Counts unread posts and unread categories in one query, so a single value has to be 0.
        Cursor unread = db.rawQuery("SELECT (SELECT COUNT(*) FROM MESSAGES WHERE IS_NEW=1) + (SELECT COUNT(*) FROM MSG_CAT WHERE IS_NEW=1)", null);
        unread.moveToFirst();
        assertEquals(0, unread.getInt(0));
        unread.close();

        // Other posts, unread and as many as shown, come back from the full-screen view: the grid shows them.
        db.execSQL("UPDATE MESSAGES SET IS_NEW=1");
        // Builds three pages. After flower70 gives flower69 to flower10 plus two ads. An unknown
        // id starts again at the newest page. After flower10 gives the last ten posts plus a
        // trailing ad.
        ArrayList<PostListNews> other = DatabaseUtils.SmsMseges(db, "CatFlower1", "flower70");
        other.addAll(DatabaseUtils.SmsMseges(db, "CatFlower1", "unknown"));
        other.addAll(DatabaseUtils.SmsMseges(db, "CatFlower1", "flower10"));
        AppState.getInstance().closeDatabase();
        // The new list is as long as the grid's current one, so only the content changes in the
        // next step.
        assertEquals(grid.getAdapter().getItemCount(), other.size());
        AppState.getInstance().setRssNewsLists(other);
        // A RESULT_OK without data makes home show AppState's list; row 0 is now flower69, unread,
        // so its badge is visible.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, null);
        Backend.await(() -> grid.findViewHolderForAdapterPosition(0) != null && badge(grid, 0) == View.VISIBLE);
        // A shorter list that ends at the last row shown.
        int last = ((GridLayoutManager) grid.getLayoutManager()).findLastVisibleItemPosition();
        // Keeps rows 0 to last-1, so the grid's count must drop to last.
        AppState.getInstance().setRssNewsLists(new ArrayList<>(other.subList(0, last)));
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(last, grid.getAdapter().getItemCount());
    }

    @Test
    public void aCategoryTappedJustBeforeTheScreenTurnsLeavesTheCategoriesShown() throws Exception {
        // recreate() acts as a rotation right after the tap. Idling 300 ms runs whatever the tap
        // posted, and the content frame must still hold SmsCategoryFragment.
        ActivityController<HomeActivity> homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        Backend.categories(homeController.get()).getChildAt(0).performClick();
        HomeActivity turned = homeController.recreate().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(turned.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SmsCategoryFragment);
    }

    /**
     * Badge visibility of the PhotoHolder at a position. The holder must already be bound, which
     * is why each use comes after an await.
     */
    private static int badge(RecyclerView grid, int position) {
        return ((PostGridAdapter.PhotoHolder) grid.findViewHolderForAdapterPosition(position)).badge.getVisibility();
    }
}
