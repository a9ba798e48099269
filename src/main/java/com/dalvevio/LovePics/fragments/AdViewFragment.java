/*
 * Shows a text with tappable links and a large ad inside a layout taken from the fragment's view,
 * unless AppState reports a premium state. The ad is added in onStart and then resumed and paused
 * along with the fragment, all through the object returned by
 * AppState.getInstance().getAdmobesviews(). onCreateView must run before onStart so that adLayout
 * is set.
 */
package com.dalvevio.LovePics.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvevio.LovePics.R;
import com.dalvevio.LovePics.database2.AppState;

public class AdViewFragment extends Fragment {
    private LinearLayout adLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.adview_fragments,container,false);
        // Kept so that onStart can hand this layout to the ad object.
        adLayout = (LinearLayout) view.findViewById(R.id.AdViewFragments1);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tv = (TextView) view.findViewById(R.id.adds);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onStart() {
        super.onStart();
        if(!AppState.getInstance().getAdmobesviews().isPremium()){
            AppState.getInstance().getAdmobesviews().AddAdViewLarge(adLayout);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!AppState.getInstance().getAdmobesviews().isPremium()){
            AppState.getInstance().getAdmobesviews().onReuseumeLarge();
        }
    }

    @Override
    public void onPause() {
        if(!AppState.getInstance().getAdmobesviews().isPremium()){
            // The ad is paused before super.onPause, the reverse of onResume, where super runs
            // first.
            AppState.getInstance().getAdmobesviews().onpauseLarge();
        }
        super.onPause();
    }
}
