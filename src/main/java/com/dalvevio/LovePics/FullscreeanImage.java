package com.dalvevio.LovePics;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.dalvevio.LovePics.PagerAdapter.PostListNews;
import com.dalvevio.LovePics.PagerAdapter.PostPagerAdapter;
import com.dalvevio.LovePics.database.DatabaseUtils;
import com.dalvevio.LovePics.database2.AppState;
import com.dalvevio.LovePics.fragments.MessageViewFragment;

import java.util.ArrayList;

/**
 * Full-screen pager over the list that the grid left in AppState, opened at the tapped post.
 */
public class FullscreeanImage extends AppCompatActivity implements ViewPager.OnPageChangeListener {
    private ViewPager pager;
    private PostPagerAdapter adapter;
    private int location;
    private int type;
    private String catId;
    private boolean swiped;
    private boolean endReached;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreen);
        supportPostponeEnterTransition();
        // The grid takes the list back from AppState whenever this screen closes.
        setResult(RESULT_OK);
        ArrayList<PostListNews> list = AppState.getInstance().getRssNewsLists();
        location = getIntent().getIntExtra("location", 0);
        type = getIntent().getIntExtra("type", 1);
        catId = getIntent().getStringExtra("catId");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        pager = (ViewPager) findViewById(R.id.pagerMsage);
        adapter = new PostPagerAdapter(getSupportFragmentManager(), list, this);
        adapter.setFirestItem(location);
        pager.setAdapter(adapter);
        pager.setCurrentItem(location);
        pager.addOnPageChangeListener(this);
        onPageSelected(location);
    }

    @Override
    public void onPageSelected(int position) {
        // Only a page other than the opened one counts as swiped to.
        swiped |= position != location;
        adapter.isreaded(position);
        // A category list gets its next page when the last pages come near.
        if (type == 1 && !endReached && position >= adapter.getCount() - 3) {
            ArrayList<PostListNews> more = DatabaseUtils.SmsMseges(AppState.getInstance().openDatabase(),
                    catId, adapter.getItemId(adapter.getCount() - 1));
            AppState.getInstance().closeDatabase();
            endReached = more.isEmpty();
            if (!endReached) {
                adapter.addItemes(more);
            }
        }
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * A tap on the picture hides or shows the action bar with the bottom buttons.
     */
    public void onTouchImageViewClick() {
        if (adapter.showToolbar()) {
            getSupportActionBar().show();
        } else {
            getSupportActionBar().hide();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.fullscreen, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        PostListNews post = adapter.getList().get(pager.getCurrentItem());
        menu.findItem(R.id.important).setIcon(post.important == 1
                ? R.drawable.ic_star_black_24dp : R.drawable.ic_star_border_black_24dp);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // Ad pages have no post to act on.
        MessageViewFragment post = adapter.getFragment(pager.getCurrentItem());
        if (post == null) {
            return super.onOptionsItemSelected(item);
        }
        switch (item.getItemId()) {
            case R.id.share:
                post.shareImage();
                post.MessageShared();
                return true;
            case R.id.save:
                post.saveImage(true);
                return true;
            case R.id.important:
                post.ImportantSet(item);
                return true;
            case R.id.facebook:
                post.FacebookShare();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        AppState.getInstance().setRssNewsLists(adapter.getList());
        if (swiped) {
            AppState.getInstance().getAdmobesviews().setShouldshowAdInterstitials(true);
            AppState.getInstance().getAdmobesviews().showAdInterstitials();
        }
        super.finish();
    }
}
