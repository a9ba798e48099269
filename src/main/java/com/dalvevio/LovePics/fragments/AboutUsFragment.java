/*
 * Shows the about screen from the fr_aboutus layout and, once its view exists, makes the links in
 * the osama text view respond to taps.
 */
package com.dalvevio.LovePics.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvevio.LovePics.R;

/**
 * The about us fragment, makes the links in its text clickable.
 */
public class AboutUsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_aboutus, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tv = (TextView) view.findViewById(R.id.osama);
        // LinkMovementMethod is what makes taps on link spans in the text open them; the null
        // check skips this when the layout has no such view.
        if (tv != null) {
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
