/*
 * Builds pager pages from a shared list of posts, creating an AdViewFragment for each "Adview"
 * item and a MessageViewFragment for every other item. Message fragments are kept in a map by
 * position while they exist, so showToolbar can flip the toolbar on every live page with the
 * shared animations and getFragment can return the page at a given position. isreaded clears an
 * item's new flag once and writes that to the database. firstItem marks which position is created
 * with the first-page flag set.
 */
package com.dalvevio.LovePics.PagerAdapter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dalvevio.LovePics.R;
import com.dalvevio.LovePics.database2.AppState;
import com.dalvevio.LovePics.database.DatabaseUtils;
import com.dalvevio.LovePics.fragments.AdViewFragment;
import com.dalvevio.LovePics.fragments.MessageViewFragment;
import com.dalvevio.LovePics.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PostPagerAdapter extends FragmentStatePagerAdapter {
    private final ArrayList<PostListNews> items;
    /**
     * Live message fragments by position; entries are added in getItem and dropped in destroyItem,
     * and ad pages are never stored.
     */
    private final Map<Integer, MessageViewFragment> fragments = new HashMap<>();
    private final Animation showAnimation;
    private final Animation hideAnimation;
    /**
     * Position whose fragment is created with the first-page flag set; it takes effect only for
     * fragments created after setFirestItem.
     */
    private int firstItem;
    /**
     * Toolbar state handed to each newly created fragment, so a new page matches the pages already
     * shown.
     */
    private boolean toolbarVisible = true;
    private String logTag = "MsegsAdapterMesgatey";


    public PostPagerAdapter(FragmentManager fm, ArrayList<PostListNews> items, Context context) {
        super(fm);
        this.items = items;


        showAnimation = AnimationUtils.loadAnimation(context, R.anim.blow_show);
        // fillAfter keeps the view in the animation's end state after it finishes.
        showAnimation.setFillAfter(true);

        hideAnimation = AnimationUtils.loadAnimation(context, R.anim.blow_hide);
        hideAnimation.setFillAfter(true);

    }

    /**
     * Returns null when the list is null; otherwise the item's type decides which fragment is
     * built.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        if (items != null) {
            if ("Adview".equals(items.get(position).type)) {
                fragment = new AdViewFragment();
            } else {

                fragment = MessageViewFragment.create(items.get(position), toolbarVisible, firstItem == position);
                fragments.put(position, (MessageViewFragment) fragment);
            }
        }


        return fragment;
    }

    /**
     * Locks on the list, the same lock addItemes holds while appending.
     */
    @Override
    public int getCount() {
        Logger.e(logTag, "cout is " + items.size());
        synchronized (items) {
            return this.items.size();
        }
    }

    /**
     * Besides the base class's handling, removes a message fragment through its own
     * FragmentManager, allowing state loss, and drops it from the map so showToolbar no longer
     * reaches it.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);

        if (position <= getCount() && !(object instanceof AdViewFragment)) {
            FragmentManager manager = ((Fragment) object).getFragmentManager();
            FragmentTransaction trans = manager.beginTransaction();
            trans.remove((Fragment) object);
            trans.commitAllowingStateLoss();
            fragments.remove(position);
        }
    }


    public String getItemId(int position) {
        return items.get(position).objectId;
    }

    /**
     * Acts only on the first call for an item; once isNew is 0, later calls skip the database.
     */
    public void isreaded(int possion) {
        if (items.get(possion).isNew != 0) {
            items.get(possion).isNew = 0;
            SQLiteDatabase db = AppState.getInstance().openDatabase();
            DatabaseUtils.IsNew(db, items.get(possion).objectId);
            AppState.getInstance().closeDatabase();
        }
    }

    /**
     * Appends under the list's lock and tells the pager the page count changed.
     */
    public void addItemes(ArrayList<PostListNews> items) {
        synchronized (this.items) {
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }

    /**
     * Flips the stored state, applies it to every live message page and returns the new value,
     * e.g. true becomes false and each page is told to hide.
     */
    public boolean showToolbar() {
        toolbarVisible = !toolbarVisible;
        for (Map.Entry<Integer, MessageViewFragment> entry : fragments.entrySet()) {
            entry.getValue().show(toolbarVisible, showAnimation, hideAnimation);
        }
        return toolbarVisible;
    }

    public ArrayList<PostListNews> getList() {
        return items;
    }


    public void setFirestItem(int possion) {
        this.firstItem = possion;
    }

    /**
     * Returns null for an ad page or a position whose fragment does not exist or was destroyed.
     */
    public MessageViewFragment getFragment(int currentItem) {
        return fragments.get(currentItem);
    }
}
