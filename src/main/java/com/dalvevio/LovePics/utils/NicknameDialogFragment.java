/*
 * Lets the user edit a nickname in a dialog prefilled from UserAuthHelper, saves it to the current
 * Parse user and notifies the host activity. The OK button's listener is replaced after show(), so
 * input shorter than three trimmed characters keeps the dialog open and shows an error. Valid
 * input goes through saveNickname, which queues the save and calls the listener at once. The host
 * must implement NicknameChangeListener.
 */
package com.dalvevio.LovePics.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dalvevio.LovePics.R;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

/**
 * A {@link DialogFragment} that lets the current user change the nickname.
 */

public class NicknameDialogFragment extends DialogFragment
        implements DialogInterface.OnClickListener {

    private NicknameChangeListener nicknameListener;

    private EditText nicknameInput;

    public NicknameDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        ViewGroup nullParent = new LinearLayout(getActivity());
        View view = inflater.inflate(R.layout.niknamechange, nullParent, false);
        nicknameInput = (EditText) view.findViewById(R.id.changeNikNam);
        // For anonymous or logged-out users getNikname returns "Unknown", which then becomes the
        // starting text.
        nicknameInput.setText(UserAuthHelper.getNikname());
        builder.setView(view)
                .setNegativeButton(android.R.string.cancel, this)
                .setPositiveButton(android.R.string.ok, null);
        // Create the AlertDialog object and return it
        final AlertDialog alertDialog = builder.create();
        // getButton returns null until the dialog has been shown, so show() must come first.
        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The length check uses the trimmed text but the untrimmed text is saved,
                        // so "  ab " is rejected and " abc " is saved with its spaces.
                        if (nicknameInput.getText().toString().trim().length() < 3) {
                            nicknameInput.setError(AppConstants.getSpanned(getString(R.string.shortTextproblem)));
                        } else {
                            saveNickname(nicknameInput.getText().toString());
                            alertDialog.dismiss();
                        }
                    }
                });
        return alertDialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }

    private void saveNickname(String nickname) {
        ParseUser parseUser = ParseUser.getCurrentUser();
        parseUser.put("nikName", nickname);
        // saveEventually queues the save until a connection is available; an invalid session token
        // error logs the user out through ParseErrors.
        parseUser.saveEventually(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    ParseErrors.handleParseError(e);
                }
            }
        });
        // The listener runs before the save completes, so the host shows the new nickname even if
        // the save later fails.
        nicknameListener.change(nickname);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            nicknameListener = (NicknameChangeListener) context;
        }
    }

    public interface NicknameChangeListener {
        void change(String newNickName);
    }
}
