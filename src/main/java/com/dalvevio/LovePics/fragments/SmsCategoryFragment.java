/*
 * Lists post categories read from the local database in a RecyclerView. On a tap it replaces this
 * screen in content_frame with a NewsListFragment for the chosen category and adds that change to
 * the back stack. The host activity captured in onAttach is used later from a delayed runnable, so
 * it is checked again before the transaction runs.
 */
package com.dalvevio.LovePics.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvevio.LovePics.PagerAdapter.PostListAdapter;
import com.dalvevio.LovePics.R;
import com.dalvevio.LovePics.database2.AppState;
import com.dalvevio.LovePics.database.DatabaseUtils;
import com.dalvevio.LovePics.utils.SpacingItemDecoration;

public class SmsCategoryFragment extends Fragment {
    private AppCompatActivity activity;
    private PostListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_sms_cat, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // Any Activity host is cast to AppCompatActivity, because its support fragment manager
            // is needed when a category is opened.
            activity = (AppCompatActivity) context;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recycler = (RecyclerView) view.findViewById(R.id.SmsCat);
        recycler.setHasFixedSize(true);
        recycler.setScrollbarFadingEnabled(true);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        // A spacing of 10 dp is turned into pixels with the system density; at density 2.5 that is
        // 25 px.
        RecyclerView.ItemDecoration itemDecoration = new SpacingItemDecoration((int) (10 * Resources.getSystem()
                .getDisplayMetrics().density), false);
        recycler.addItemDecoration(itemDecoration);
        // The category rows are built once, while the database is open, together with the
        // catogreis string array; the database is closed right after.
        adapter = new PostListAdapter(DatabaseUtils.SmsCatogrey(AppState.getInstance()
                .openDatabase(), getResources().getStringArray(R.array.catogreis), getActivity()));
        AppState.getInstance().closeDatabase();
        recycler.setAdapter(adapter);
        adapter.SetOnItemClickListener(new PostListAdapter.OnTextItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                // Clears the news lists held by AppState before the new category list is opened.
                AppState.getInstance().setRssNewsLists(null);
                final String title =  ((TextView ) view.findViewById(R.id.text1)).getText().toString();
                // Opens the category's post list after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // position and title are final copies, so the delayed runnable opens the
                        // row that was tapped, using the id from adapter.getItemObjId.
                        NewsListFragment fragment = NewsListFragment.create(1,
                                adapter.getItemObjId(position),title);
                        // The runnable runs 300 ms later, so the activity may be gone or finishing
                        // by then. commitAllowingStateLoss avoids an exception if its state has
                        // already been saved.
                        if (activity != null && activity.getSupportFragmentManager() != null && !activity.isFinishing()) {
                            activity.getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.content_frame, fragment, fragment.getClass().getName())
                                    .addToBackStack(fragment.getClass().getName())
                                    .commitAllowingStateLoss();
                       }
                    }
                }, 300);
            }
        });
    }

    public void allIsReaded() {
        // Passes the call to the adapter only after onViewCreated has built it.
        if (adapter != null) {
            adapter.allIsReaded();
        }
    }

}
