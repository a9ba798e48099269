/*
 * Shows posts in a RecyclerView where each row is either an ad slot (type "Adview") or a photo
 * loaded from baseUrl plus the post's objectId, with a badge for a new or selected state. A long
 * press starts a contextual action mode; selected positions map to ParseObject stubs that are
 * marked accepted or deleted and saved in the background when a menu item is picked, and ending
 * the mode clears the selection. getItemViewType also triggers paging: reaching the row 15 from
 * the end makes loadMore read the next page from the local database after the last objectId and
 * append it. With categorized set, photo rows also get a category spinner whose choice updates the
 * item and any pending stub.
 */
package com.dalvevio.LovePics.PagerAdapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.dalvevio.LovePics.R;
import com.dalvevio.LovePics.database2.AppState;
import com.dalvevio.LovePics.database.DatabaseUtils;
import com.dalvevio.LovePics.utils.Logger;
import com.dalvevio.LovePics.utils.MessageActions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PostGridAdapter extends RecyclerView.Adapter<PostGridAdapter.BaseHolder> {
    private final Context context;
    /**
     * One listener instance serves every image load of this adapter.
     */
    private final ImageLoadingListener imageListener = new ImageListener();
    private final DisplayImageOptions imageOptions;
    private final String baseUrl;
    /**
     * Selected adapter positions mapped to ParseObject stubs carrying the post id and its category
     * pointer; the positions are those current when each item was picked.
     */
    private final HashMap<Integer, ParseObject> checkedItems = new HashMap<>();
    /**
     * Drives the contextual action bar opened by a long press; actionMode holds it while it is
     * open.
     */
    private final ActionMode.Callback actionCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.accept_or_delete, menu);

            return true;
        }

        // Returning false tells the framework the menu needs no update after creation.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {


            boolean handled = true;
            switch (item.getItemId()) {
                case R.id.deletItem:
                    acceptOrDelete(false);
                    mode.finish();// Action picked, so close the CAB
                    break;
                case R.id.AcceptItem:
                    acceptOrDelete(true);
                    mode.finish();
                    break;
                default:
                    handled = false;
                    break;
            }
            return handled;

        }

        // Builds one ParseObject per checked item, marked accepted or deleted through
        // MessageActions, and hands them all to a single background save that is not awaited.
        private void acceptOrDelete(boolean isAccept) {
            List<ParseObject> resultList = new ArrayList<>();
            for (Map.Entry<Integer, ParseObject> entry : checkedItems.entrySet()) {
                if (isAccept) {
                    // The CATOGREY pointer read here is the stub put by selectItem or replaced by
                    // onItemSelected.
                    Logger.i("PagerAdapter.RecycleViewAdapter", "catId added to checked itemes =" + entry.getValue().getParseObject("CATOGREY").getObjectId());
                    resultList.add(MessageActions.setAccept(entry.getValue(), null));
                } else {
                    resultList.add(MessageActions.setdelete(entry.getValue()));
                }
            }

            ParseObject.saveAllInBackground(resultList);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Each checked row is rebound so its tick gives way to the new label or nothing. The
            // rebind runs after clear() below, so displayImage no longer finds the position
            // checked.
            for (Map.Entry<Integer, ParseObject> entry : checkedItems.entrySet()) {
                notifyItemChanged(entry.getKey());
            }
            checkedItems.clear();
            // Null means no mode is open, which onLongClick and toggleItem test before starting a
            // new one.
            actionMode = null;

        }


    };
    /**
     * Rows shown by the adapter, shared by reference with whoever passed them or called getList.
     */
    private ArrayList<PostListNews> items;
    private OnPhotoClickListener itemClickListener;
    /**
     * True while a page request is pending or after a short page signalled the end; while true,
     * getItemViewType starts no further load, until setList resets it.
     */
    private boolean loadingMore;
    /**
     * Used as each picture's height; a quarter of the screen width unless setWidth overrides it.
     */
    private int columnWidth;
    private ActionMode actionMode;
    /**
     * Looked up by an item's categoryId; its values, in insertion order, are the spinner entries.
     */
    private LinkedHashMap<String, String> categories;
    private ArrayAdapter<String> categoryAdapter;
    /**
     * Passed to the database query for the next page; the value "load" turns paging off.
     */
    private String loadType;
    /**
     * resumed gates the database read in loadMore; categorized decides whether photo rows get a
     * category spinner and long-press selection.
     */
    private boolean resumed, categorized;

    public PostGridAdapter(Context context, ArrayList<PostListNews> items, String loadType, boolean categorized) {
        this.categorized = categorized;
        // Categories are read once here, so later database changes show only in a new adapter.
        if (categorized) {
            SQLiteDatabase db = AppState.getInstance().openDatabase();
            categories = DatabaseUtils.SmsCatHashObjectId(db);
            AppState.getInstance().closeDatabase();
            // LinkedHashMap keeps insertion order, so the spinner lists names in the order the
            // database returned them.
            String[] values = categories.values().toArray(new String[categories.size()]);

            categoryAdapter = new ArrayAdapter<>(context, R.layout.simple_spinner_dropdown_item_wating_liste, values);
        }

        this.context = context;
        this.items = items;
        this.loadType = loadType;
        // For example a 1080 px wide screen gives 270 px; Resources.getSystem() gives the whole
        // screen's metrics, not the window's.
        columnWidth = Resources.getSystem().getDisplayMetrics().widthPixels / 4;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 3;
        options.inScaled = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.oops_logo)
                .showImageForEmptyUri(R.drawable.oops_logo)
                .showImageOnLoading(R.drawable.transbarent_drwable)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .decodingOptions(options)
                .postProcessor(new BitmapProcessor() {
                    // Each bitmap is forced to 100x100 before display.
                    @Override
                    public Bitmap process(Bitmap bitmap) {
                        return Bitmap.createScaledBitmap(bitmap, 100, 100, true);
                    }
                })
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED);

        // Below Lollipop the loader draws corners rounded with an 8 px radius; from Lollipop on
        // the default displayer is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            builder.displayer(new RoundedBitmapDisplayer(8));


        imageOptions = builder.build();
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Read once from the default preferences key "url", with a built-in fallback; each photo
        // URL is this prefix followed by the post's objectId.
        baseUrl = preferences.getString("url", "http://images.example/imagefile/");

    }


    /**
     * Cleared when a photo is opened; while false, loadMore reads no page.
     */
    public void setResuemed(boolean resuemed) {
        this.resumed = resuemed;
    }

    public void setWidth(int width) {
        columnWidth = width;
    }

    /**
     * Type 1 gets an empty LinearLayout 260 dp tall for an ad, e.g. 780 px at density 3.0. Type 0
     * inflates a photo row as a SpinnerHolder, which adds spinner and long-press wiring only when
     * categorized is set.
     */
    @Override
    public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseHolder holder = null;
        switch (viewType) {
            case 1:
                LinearLayout container = new LinearLayout(context);
                container.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (260 * Resources.getSystem().getDisplayMetrics().density)));
                container.setGravity(Gravity.CENTER);
                holder = new AdHolder(container);
                break;
            case 0:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_list_item_2, parent, false);
                holder = new SpinnerHolder(view);
                break;

        }
        return holder;
    }

    /**
     * The tick shows for a checked position; otherwise the yellow label shows only when isNew is
     * 1. INVISIBLE, unlike GONE, keeps the badge's space in the layout.
     */
    public void displayImage(PhotoHolder holder, int position) {
        if (checkedItems.containsKey(position)) {

            holder.badge.setImageResource(R.drawable.ic_done_red_24dp);
            holder.badge.setVisibility(View.VISIBLE);
        } else {

            holder.badge.setImageResource(R.drawable.label_new_yellow);
            if (items.get(position).isNew != 1) {

                holder.badge.setVisibility(View.INVISIBLE);
            } else {


                holder.badge.setVisibility(View.VISIBLE);
            }
        }


    }

    /**
     * Binds a photo row by loading its image, sizing it and setting its badge; an ad row only gets
     * an ad view if it has none yet.
     */
    @Override
    public void onBindViewHolder(final BaseHolder holder, final int possion) {
        if (getItemViewType(possion) != 1) {
            String url = baseUrl + items.get(possion).objectId;
            ImageLoader.getInstance().displayImage(url, ((PhotoHolder) holder).picture, imageOptions, imageListener);
            ((PhotoHolder) holder).picture.getLayoutParams().height = columnWidth;
            displayImage(((PhotoHolder) holder), possion);
            if (categorized)
                prepareWaitingSpinner(((SpinnerHolder) holder));

        } else {
            ((AdHolder) holder).AdVieIfnotAdded();
        }

    }

    private void prepareWaitingSpinner(SpinnerHolder spinnerHolder) {
        spinnerHolder.setUpShouldShowWatingViews();
    }

    public void SetOnItemClickListener(PostGridAdapter.OnPhotoClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The paging test fires only when the type of the row 15 from the end is asked for, e.g.
     * position 35 in a 50-item list; a list of 15 items or fewer never reaches it.
     */
    @Override
    public int getItemViewType(int position) {
        // Start loading the next page when nearing the end of the list
        if (position == items.size() - 15 && !("load".equals(loadType)) && !loadingMore) {
            // Set before posting, so repeated type queries for the same position do not queue a
            // second load.
            loadingMore = true;
            loadMore();
        }
        // Rows typed "Adview" get type 1 (ad), all others type 0 (photo).
        return "Adview".equals(items.get(position).type) ? 1 : 0;
    }


    /**
     * Posting to a Handler of the current thread's looper delays the database read and insertion
     * until the current getItemViewType call and its layout work have returned.
     */
    private synchronized void loadMore() {

        new Handler()
                .post(new Runnable() {
                    @Override
                    public void run() {
                        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                        if (items == null)
                            return;

                        // When not resumed nothing is read and loadingMore stays true, so paging
                        // stays off until setList resets it.
                        if (resumed) {
                            SQLiteDatabase db = AppState.getInstance().openDatabase();
                            // The next page is asked for after the last item's objectId, and
                            // appendItems' result becomes the new loadingMore.
                            loadingMore = appendItems(DatabaseUtils.SmsMseges(db, loadType, items.get(items.size() - 1).objectId));
                            AppState.getInstance().closeDatabase();
                        }
                    }
                });
    }

    /**
     * The inserted range starts at the old size, e.g. 40 items plus 30 new ones notifies positions
     * 40 to 69. Fewer than 30 new items returns true and stops paging, while a full page of 30
     * returns false and allows the next trigger.
     */
    private synchronized boolean appendItems(ArrayList<PostListNews> moreItems) {

        if (moreItems.size() > 0) {
            items.addAll(moreItems);
            notifyItemRangeInserted(getItemCount() - moreItems.size(), moreItems.size());
        }
        return moreItems.size() < 30;

    }


    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<PostListNews> getList() {
        return items;
    }

    /**
     * Replacing the list re-enables loading; the view is only refreshed when the new list does
     * not hold the same entries in the same order.
     */
    public void setList(ArrayList<PostListNews> items, String type) {
        // List.equals compares element by element, so this rests on how PostListNews defines
        // equals.
        boolean sameEntries = items.equals(this.items);
        this.items = items;
        loadType = type;
        // Allows paging again for the new list.
        loadingMore = false;
        if (!sameEntries)
            notifyDataSetChanged();
    }

    /**
     * Clears every new flag in memory and rebinds each changed row; indexOf finds the row again by
     * equality.
     */
    public void allIsReaded() {
        for (PostListNews item : items) {
            if (item.isNew == 1) {
                item.isNew = 0;
                notifyItemChanged(items.indexOf(item));
            }
        }
    }

    /**
     * Gives an image a fade-in and toggles the row's progress bar only the first time its URI
     * finishes loading; later loads of the same URI skip both.
     */
    private static class ImageListener extends SimpleImageLoadingListener {

        /**
         * Static, so shared by every adapter instance in the process.
         */
        static final List<String> shownUris = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
            if (bitmap != null) {

                if (isNotYetShown(imageUri)) {


                    // 700 ms fade of the image view that just received the bitmap.
                    FadeInBitmapDisplayer.animate((ImageView) view, 700);

                    shownUris.add(imageUri);
                    setProgressVisible(true, view);
                }
            }
        }

        private boolean isNotYetShown(String imageUri) {
            return !shownUris.contains(imageUri);
        }

        /**
         * true sets the progress bar GONE and false makes it VISIBLE; the bar is looked up in the
         * image view's parent.
         */
        private void setProgressVisible(boolean visible, View view) {

            if (view != null) {
                ViewGroup vg = ((ViewGroup) view.getParent());
                if (vg != null)
                    vg.findViewById(R.id.progressBarRecycleView).setVisibility(visible ? View.GONE
                            : View.VISIBLE);
            }
        }

        /**
         * The progress bar appears only for a URI not yet shown, so a repeat load of a shown image
         * shows none.
         */
        @Override
        public void onLoadingStarted(String imageUri, View view) {
            super.onLoadingStarted(imageUri, view);
            if (isNotYetShown(imageUri))
                setProgressVisible(false, view);
        }


        /**
         * Hides the progress bar when a first load fails; the loader's fail image takes its place.
         */
        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            super.onLoadingFailed(imageUri, view, failReason);
            if (isNotYetShown(imageUri))
                setProgressVisible(true, view);

        }
    }

    public interface OnPhotoClickListener {
        void onItemClick(View view, final int possion);

    }

    /**
     * Common type so one adapter can hold both ad and photo rows.
     */
    public static class BaseHolder extends RecyclerView.ViewHolder {

        public BaseHolder(View itemView) {
            super(itemView);
        }
    }

    public static class AdHolder extends BaseHolder {
        public final LinearLayout container;

        public AdHolder(View itemView) {
            super(itemView);
            container = (LinearLayout) itemView;
        }

        public void AdVieIfnotAdded() {
            // An ad view is added only for non-premium users and an empty container, so a recycled
            // ad row keeps the ad view it already has.
            if (!AppState.getInstance().getAdmobesviews().isPremium() && container.getChildCount() == 0) {
                AppState.getInstance().getAdmobesviews().AddAdViewLarge(container);
                AppState.getInstance().getAdmobesviews().onReuseumeLarge();
                container.getLayoutParams().height = (int) (260 * Resources.getSystem().getDisplayMetrics().density);
            }
        }

    }

    /**
     * Sets only the click listener; the long-click listener is attached by SpinnerHolder when
     * categorized is set.
     */
    public class PhotoHolder extends BaseHolder implements View.OnClickListener, View.OnLongClickListener {
        public final ImageView badge, picture;

        public PhotoHolder(View itemView) {
            super(itemView);
            badge = (ImageView) itemView.findViewById(R.id.imageNew);
            picture = (ImageView) itemView.findViewById(R.id.LovePic);
            itemView.setOnClickListener(this);

        }

        /**
         * With a mode open a long press toggles the row; otherwise it opens the mode and selects
         * the row. The cast requires the context to be an AppCompatActivity.
         */
        @Override
        public boolean onLongClick(View view) {
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                if (actionMode != null) {
                    toggleItem(getAdapterPosition());

                } else {
                    actionMode = ((AppCompatActivity) context).startSupportActionMode(actionCallback);
                    selectItem(getAdapterPosition());

                }
            }
            return true;
        }


        /**
         * Draws the tick directly and stores a "MSGES" stub with the post's objectId and a "CAT"
         * pointer built from the item's current categoryId.
         */
        private void selectItem(int possion) {

            badge.setVisibility(View.VISIBLE);
            badge.setImageResource(R.drawable.ic_done_red_24dp);
            ParseObject parseObject = ParseObject.createWithoutData("MSGES", items.get(possion).objectId);
            parseObject.put("CATOGREY", ParseObject.createWithoutData("CAT", items.get(possion).categoryId));
            checkedItems.put(possion, parseObject);
        }

        /**
         * With nothing checked, a tap opens the item through itemClickListener, which must be set
         * by then, and clears resumed so paging pauses; during a selection a tap toggles the row
         * instead.
         */
        @Override
        public void onClick(View view) {
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                if (checkedItems.size() == 0) {
                    setResuemed(false);
                    itemClickListener.onItemClick(view, getAdapterPosition());

                } else if (actionMode != null)
                    toggleItem(getAdapterPosition());
            }
        }

        /**
         * For example, with positions 2 and 5 checked, toggling 5 unchecks it and restores its
         * badge; toggling 2 then empties the map and finishes the mode, which runs
         * onDestroyActionMode.
         */
        private void toggleItem(int possion) {
            if (checkedItems.containsKey(possion)) {
                checkedItems.remove(possion);
                displayImage(this, possion);
            } else {
                selectItem(possion);
            }
            if (checkedItems.size() == 0) {
                actionMode.finish();
            } else if (actionMode == null) {
                actionMode = ((AppCompatActivity) context).startSupportActionMode(actionCallback);
            }

        }
    }

    /**
     * Only when categorized is set does the row find its spinner and answer long presses.
     */
    public class SpinnerHolder extends PhotoHolder implements AdapterView.OnItemSelectedListener {
        public Spinner spinner;

        public SpinnerHolder(View itemView) {
            super(itemView);
            if (categorized) {
                spinner = (Spinner) itemView.findViewById(R.id.spinner);
                itemView.setOnLongClickListener(this);
            }
        }


        /**
         * The item's categoryId is turned into its name through categories, and getPosition finds
         * that name among the spinner entries.
         */
        public void setUpShouldShowWatingViews() {

            spinner.setVisibility(View.VISIBLE);
            spinner.setAdapter(categoryAdapter);
            spinner.setSelection(categoryAdapter.getPosition(categories.get(items.get(getAdapterPosition()).categoryId)), false);
            spinner.setOnItemSelectedListener(this);


        }

        /**
         * Maps the chosen name back to a category id through the database, stores it on the item
         * and, if the row is checked, on its pending stub so an accept saves the new category.
         */
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                Logger.i("PagerAdapter.RecycleViewAdapter", "user Change position to =" + position);
                SQLiteDatabase db = AppState.getInstance().openDatabase();
                String catId = DatabaseUtils.CatogreyId(db, categoryAdapter.getItem(position));
                AppState.getInstance().closeDatabase();
                Logger.i("PagerAdapter.RecycleViewAdapter", "New catId name is =" + categoryAdapter.getItem(position) + "// CatogreyId is=" + catId);
                items.get(getAdapterPosition()).categoryId = catId;
                if (checkedItems.containsKey(getAdapterPosition())) {
                    checkedItems.get(getAdapterPosition()).put("CATOGREY", ParseObject.createWithoutData("CAT", catId));
                }
            }
        }

        /**
         * No category choice leaves the item unchanged.
         */
        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }
}
