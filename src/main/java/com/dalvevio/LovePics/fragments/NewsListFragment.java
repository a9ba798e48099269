/*
 * Shows a three-column grid of posts for one category, with the source chosen by the integer type
 * given to create(). Types 1, 2, 3 and 6 read the list from the local database, and type 5 fills
 * it later from an asynchronous Parse query. The current list is kept in AppState's shared news
 * slot so it survives recreation and can be handed to the full-screen viewer. Tapping a post
 * publishes the list and starts the viewer with request 99, and a RESULT_OK return rebinds the
 * grid from that slot. onViewCreated must run before onActivityCreated, because building the
 * adapter calls loadNews, which uses progressBar and titleView.
 */
package com.dalvevio.LovePics.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvevio.LovePics.FullscreeanImage;
import com.dalvevio.LovePics.PagerAdapter.PostGridAdapter;
import com.dalvevio.LovePics.PagerAdapter.PostGridAdapter.AdHolder;
import com.dalvevio.LovePics.PagerAdapter.PostGridAdapter.PhotoHolder;
import com.dalvevio.LovePics.PagerAdapter.PostListNews;
import com.dalvevio.LovePics.R;
import com.dalvevio.LovePics.database2.AppState;
import com.dalvevio.LovePics.database.DatabaseUtils;
import com.dalvevio.LovePics.utils.AppConstants;
import com.dalvevio.LovePics.utils.ParseErrors;
import com.dalvevio.LovePics.utils.SpacingItemDecoration;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class NewsListFragment extends Fragment {
    private String categoryId,title;
    private  RecyclerView recyclerView;
    private PostGridAdapter adapter;
    private int type;
    private TextView titleView;
    /**
     * Blocks a second viewer launch from repeated taps until onResume resets it to false.
     */
    private boolean itemClicked;
    private ProgressBar progressBar;
    private GridLayoutManager layoutManager;
    /**
     * Holds the delayed ad-resume task posted in onResume, and onPause clears it.
     */
    private final Handler handler = new Handler();

    /**
     * The argument keys match the ones onSaveInstanceState writes, so onCreate and
     * onActivityCreated read both sources with the same names.
     */
    public static NewsListFragment create(int type,String catId, String title) {
        NewsListFragment fragment = new NewsListFragment();
        Bundle args = new Bundle();
        args.putString("ARG_position", catId);
        args.putString("ARG_Title", title);
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When state is restored, these fields are filled from the saved bundle in
        // onActivityCreated instead.
        if (savedInstanceState==null) {
            categoryId = getArguments().getString("ARG_position");
            title=getArguments().getString("ARG_Title");
            type=getArguments().getInt("type");
        }

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       return inflater.inflate(R.layout.fr_sms_mseges, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView=(TextView)view.findViewById(R.id.textViewCat);
        recyclerView = (RecyclerView) view.findViewById(R.id.SmsMseges);
        recyclerView.setHasFixedSize(true);
        recyclerView.setScrollbarFadingEnabled(true);
        layoutManager=new GridLayoutManager(getActivity(),3);
        recyclerView.setLayoutManager(layoutManager);
        progressBar=(ProgressBar) view.findViewById(R.id.progressBar2);
        // Converts 10 dp to pixels with the system density; for example, a density of 2.0 gives 20
        // px of spacing.
        int spacing=(int)(10* Resources.getSystem().getDisplayMetrics().density);
        recyclerView.addItemDecoration(new SpacingItemDecoration(spacing,true));
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState!=null){
            categoryId = savedInstanceState.getString("ARG_position");
            title=savedInstanceState.getString("ARG_Title");
            type=savedInstanceState.getInt("type");
        }
        boolean isadmin=false;
        // On recreation, the list in shared state, left there by onSaveInstanceState or before
        // opening the full-screen view, is reused instead of loading again.
        ArrayList<PostListNews> existingList= savedInstanceState!=null? AppState.getInstance().getRssNewsLists():null;
        ParseUser user=ParseUser.getCurrentUser();
        if(user!=null) {
            // The admin flag is true only when the user's "Admin" field is true and the type is 5,
            // and it stays false when nobody is logged in.
            isadmin = user.getBoolean("Admin") && type==5;
        }
        if(existingList!=null){
            // A reused list skips loadNews, so the title is set here; type 4 shows the search
            // title string instead of the stored title.
            setTitleText(type!=4);
            adapter=new PostGridAdapter(getActivity(),existingList,type==1? categoryId:"load",isadmin);
        }
        else {
            // loadNews returns an empty list for type 5, which is filled later by its query, and
            // for any type its switch does not list.
            adapter = new PostGridAdapter(getActivity(), loadNews(title, type),type==1? categoryId:"load",isadmin);
        }
        // Rows whose view type is 1 span the whole row (3 cells), and every other row takes one
        // cell.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.getItemViewType(position)==1?layoutManager.getSpanCount() :1;
            }
        });
        adapter.SetOnItemClickListener(new PostGridAdapter.OnPhotoClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if(!itemClicked){
                    itemClicked=true;
                    // Interstitial ads are switched off before leaving for the viewer.
                    AppState.getInstance().getAdmobesviews().setShouldshowAdInterstitials(false);
                    // The viewer receives only the position, type and category through the intent,
                    // so the list itself must be in AppState before the activity starts.
                    AppState.getInstance().setRssNewsLists(adapter.getList());
                    Intent intent = new Intent(getActivity(), FullscreeanImage.class);
                    intent.putExtra("location", position);
                    intent.putExtra("type",type);
                    intent.putExtra("catId",categoryId);
                    // Pairs views inside the tapped cell with transition names; for the progress
                    // bar, its parent view is the shared element.
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                                getActivity(),
                                Pair.create(view.findViewById(R.id.LovePic), getString(R.string.transition_album_cover)),
                                Pair.create((View)view.findViewById(R.id.progressBarRecycleView).getParent(), getString(R.string.transition_progressBar)));
                    // Request code 99 is the one onActivityResult checks.
                    ActivityCompat.startActivityForResult(getActivity(), intent, 99, options.toBundle());

                }
            }
        });
        recyclerView.setAdapter(adapter);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The viewer may have changed the shared list, so the grid is rebound from it rather than
        // from the adapter's old list.
        if (requestCode == 99 && resultCode == Activity.RESULT_OK) {
             ArrayList<PostListNews> currentList= AppState.getInstance().getRssNewsLists();
            if (currentList!=null) {
                adapter.setList(currentList,type == 1 ? categoryId : "load");
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // Keeps the visible positions inside currentList. When nothing is visible both
                // positions are -1, and the i >= 0 check skips them.
                if (lastVisibleItem < currentList.size()) {
                    int firstVisible = layoutManager.findFirstVisibleItemPosition();
                    // hide the badge of the visible items whose status is not 1
                    for (int i = firstVisible; i <= lastVisibleItem; i++) {
                        // Ad rows (view type 1) are skipped because they are not PhotoHolders and
                        // the cast below would fail.
                        if (i >= 0 && adapter.getItemViewType(i) != 1 && currentList.get(i).isNew != 1) {
                            PostGridAdapter.PhotoHolder holder = (PostGridAdapter.PhotoHolder) recyclerView.findViewHolderForAdapterPosition(i);
                            if (null != holder) {
                                holder.badge.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
            }
        }
    }

    private ArrayList<PostListNews> loadNews(String title, int type) {
        // Clears the shared list so that a later recreation cannot reuse the list from the
        // previous load.
        AppState.getInstance().setRssNewsLists(null);
        progressBar.setVisibility(View.GONE);
        // Stores type and title because MainActiviytupdateFragments passes new values through
        // here.
        this.type = type;
        this.title=title;
        ArrayList<PostListNews> list = new ArrayList<>();
        // A type not listed, such as 4, leaves the list empty and the title unchanged.
        switch (type) {
            case 5:
                setTitleText(true);
                loadAdminMessages();
                break;
            case 2:
                setTitleText(true);
                // Each database branch opens the database for one DatabaseUtils call and closes it
                // right after.
                list = DatabaseUtils.Faverate(AppState.getInstance().openDatabase());
                AppState.getInstance().closeDatabase();
                break;
            case 1: //  misgs
                setTitleText(true);
                list = DatabaseUtils.SmsMseges(AppState.getInstance().openDatabase(), categoryId, "saldkfjlsddfggcg");
                AppState.getInstance().closeDatabase();
                break;
            case 3: // nik name
                setTitleText(true);
                list = DatabaseUtils.NikName(AppState.getInstance().openDatabase(), title);
                AppState.getInstance().closeDatabase();
                break;
            case 6:
                setTitleText(true);
                list=DatabaseUtils.getMessageById(AppState.getInstance().openDatabase(),categoryId);
                AppState.getInstance().closeDatabase();
                break;
        }
        return list;
    }


    private void loadAdminMessages() {
        progressBar.setVisibility(View.VISIBLE);
        // Locks orientation while the query runs, so a rotation cannot recreate the fragment
        // mid-load; the callback restores it to unspecified.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        ParseQuery<ParseObject> smsQuery = ParseQuery.getQuery("MSGES");
        smsQuery.whereEqualTo("Accepted",false);
        ArrayList<ParseObject> selectedCatogries=DatabaseUtils.SmsCatParseObjectArray(AppState.getInstance().openDatabase());
        AppState.getInstance().closeDatabase();
        // A null category list means the query is not filtered by category.
        if (selectedCatogries!=null) {
            smsQuery.whereContainedIn("CATOGREY", selectedCatogries);
        }
        // Returns at most 100 records, newest first, excluding deleted ones, with the category and
        // sharer objects fetched in the same query.
        smsQuery.setLimit(100);
        smsQuery.selectKeys(AppConstants.tagList);
        smsQuery.orderByDescending("createdAt");
        smsQuery.whereNotEqualTo("deleted",true);
        smsQuery.include("CATOGREY");
        smsQuery.include("userShare");
        smsQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                // The callback can arrive after the fragment is detached, when getActivity is
                // null, so the UI steps are skipped then.
                Activity context=getActivity();
                if (context!=null) {
                    if (progressBar!=null)progressBar.setVisibility(View.GONE);
                    context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
                if (e==null) {
                    // Binds only into an empty adapter, so a list already restored or loaded in
                    // the meantime is not overwritten.
                    if (adapter!=null && adapter.getItemCount()==0) {
                        bindParseObjects(list);
                    }
                } else {
                    ParseErrors.handleParseError(e);
                    if (context!=null)Toast.makeText(context, R.string.net_is_not_availble, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void bindParseObjects(List<ParseObject> list) {
        ArrayList<PostListNews> adminMessages = new ArrayList<>();
        for (ParseObject parseObject : list) {
            PostListNews mseges = new PostListNews(Parcel.obtain());
            int messageStars = (parseObject.has("stares")) ? parseObject.getInt("stares") : 0;
            int messageUser = (parseObject.has("users")) ? parseObject.getInt("users") : 0;
            ParseObject userShare=parseObject.has("userShare")?parseObject.getParseObject("userShare"):null;
            // The nickname comes from userShare's "nikName" when userShare is present, otherwise
            // from the record's own "Nikname"; the category id is taken from the included CATOGREY
            // object.
            mseges.setListe(0,0, messageStars, messageUser, parseObject.getObjectId(),userShare!=null?userShare.getString("nikName"):parseObject.getString("Nikname"),parseObject.getParseObject("CATOGREY").getObjectId());
            adminMessages.add(mseges);
        }
        adapter.setList(adminMessages,"load");
    }

    /**
     * Posting defers the scroll until after any pending layout pass of the list.
     */
    public void setSelection() {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(0);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("ARG_position", categoryId);
        outState.putString("ARG_Title",title);
        outState.putInt("type",type);
        if(adapter!=null) {
            // This is the list onActivityCreated reuses when the fragment is recreated.
            AppState.getInstance().setRssNewsLists(adapter.getList());
        }
        super.onSaveInstanceState(outState);
    }

    private void setTitleText(boolean enableTitle){
        if(enableTitle) {
            titleView.setText(title);
        }
        else {
            titleView.setText(getActivity().getText(R.string.title_activity_searchable));
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        itemClicked=false;
        adapter.setResuemed(true);
        int lastVisibleItem=layoutManager.findLastVisibleItemPosition();
        // Re-binds the visible cells after returning: ad holders get their ad view attached if
        // needed, and photo holders reload their image.
        if(adapter.getItemCount()>0 && lastVisibleItem<adapter.getItemCount()) {
            int firstVisible =layoutManager.findFirstVisibleItemPosition();
            for(int i=firstVisible;i<=lastVisibleItem;i++){
                if(i>=0){
                    // get Ad Holder;
                    if(adapter.getItemViewType(i)==1){
                        AdHolder adHolder=(AdHolder ) recyclerView.findViewHolderForAdapterPosition(i);
                        if (adHolder!=null){
                            adHolder.AdVieIfnotAdded();
                        }
                    }

                    else{
                        PhotoHolder holder = (PhotoHolder) recyclerView.findViewHolderForAdapterPosition(i);
                        if(null!=holder)  {

                            adapter.displayImage(holder,i);
                        }
                    }
                }
            }
        }
        if(!AppState.getInstance().getAdmobesviews().isPremium()){
            // For non-premium users, resumes the large ad one second later, unless onPause removes
            // the task first.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppState.getInstance().getAdmobesviews().onReuseumeLarge();
                }
            },1000);
           }
    }
    @Override
    public void onPause() {
        super.onPause();
        // A null token removes every pending callback and message, including the delayed ad
        // resume.
        handler.removeCallbacksAndMessages(null);
        if(!AppState.getInstance().getAdmobesviews().isPremium()){
            AppState.getInstance().getAdmobesviews().onpauseLarge();}
        adapter.setResuemed(false);
    }
    public void MainActiviytupdateFragments( String Title, int type) {
        // Reloads with the new title and type; categoryId keeps its current value.
        adapter.setList(loadNews(Title, type),type==1? categoryId:"load");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The new cell size is a quarter of the screen width; for example, 1080 px gives 270 px.
        int widthPixels=Resources.getSystem().getDisplayMetrics().widthPixels;
        int newWidth=widthPixels/4;
        adapter.setWidth(newWidth);
        // The range is widened by 12 positions on each side so nearby bound holders are resized
        // too; the bounds check inside the loop clamps it to the adapter.
        int lastVisibleItem=layoutManager.findLastVisibleItemPosition() + 12;
        int firstVisible =layoutManager.findFirstVisibleItemPosition() - 12;
        for(int i=firstVisible;i<=lastVisibleItem;i++){
            if(i>=0 && i<adapter.getItemCount()){
                if(adapter.getItemViewType(i)!=1){
                    PhotoHolder holder = (PhotoHolder) recyclerView.findViewHolderForAdapterPosition(i);
                    if (null != holder) {
                        holder.picture.getLayoutParams().height=newWidth;
                    }
                }
                }
            }

    }
    public void allIsReaded(){
        // Delegates to the adapter.
        adapter.allIsReaded();
    }
}
