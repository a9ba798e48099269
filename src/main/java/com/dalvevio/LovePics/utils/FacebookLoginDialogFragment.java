/*
 * Shows a sign-in dialog that the user cannot dismiss, with one custom button that passes a tap to
 * the host activity and then closes the dialog. The host must implement FacebookLoginListener.
 * onAttach stores the host as the listener, onCreateDialog wires the button, and onClick routes
 * the tap through handleFacebookClick. The Cancel button only closes the dialog.
 */
package com.dalvevio.LovePics.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.dalvevio.LovePics.R;

public class FacebookLoginDialogFragment extends DialogFragment
        implements View.OnClickListener {

    private FacebookLoginListener loginListener;

    public static FacebookLoginDialogFragment create() {
        FacebookLoginDialogFragment fragment = new FacebookLoginDialogFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The temporary parent lets the root layout params resolve; because attachToRoot is false,
        // the view is not added to it.
        ViewGroup nullParent = new LinearLayout(getActivity());
        View view = inflater.inflate(R.layout.sing_in, nullParent, false);

        // Below API level 15 the button gets no listener, so tapping it does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            view.findViewById(R.id.face_login_button).setOnClickListener(this);
        }
        builder.setView(view);

        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });

        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Back presses and outside touches no longer close the dialog; only Cancel or the login
        // button do.
        setCancelable(false);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.face_login_button:
                handleFacebookClick();
                break;
        }
    }

    private void handleFacebookClick() {
        // The listener is set only when the fragment attaches to an Activity.
        loginListener.onFacebookCliked();
        dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // Throws ClassCastException if the host activity does not implement
            // FacebookLoginListener.
            loginListener = (FacebookLoginListener) context;
        }
    }

    public interface FacebookLoginListener {
        void onFacebookCliked();
    }
}
