/*
 * Shows a dialog for rating one message, picking its category and adding details, with extra
 * accept and delete buttons for admin users. The message id, category id and author come in as
 * arguments through create. They are read in onCreate, or restored from saved state in
 * onActivityCreated, and then feed performAction. performAction builds a pointer to the MSGES
 * object and either hands it to MessageActions or submits a rating. A rating is saved under the
 * current user or a new anonymous one, pinned locally if that login fails, and added to the local
 * database count.
 */
package com.dalvevio.LovePics.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;

import com.dalvevio.LovePics.R;
import com.dalvevio.LovePics.database2.AppState;
import com.dalvevio.LovePics.database.DatabaseUtils;
import com.parse.LogInCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Arrays;
import java.util.List;

public class RatingDialogFragment extends DialogFragment
        implements DialogInterface.OnClickListener {

    private String objectId;
    private RatingBar ratingBar;
    private Spinner categorySpinner;
    private String categoryId;
    private EditText detailsInput;
    /**
     * Category ids run parallel to the spinner's display names, so one spinner position indexes
     * both arrays.
     */
    private List<String> categoryIds;
    private String Author;
    /**
     * Set only through setOnRateListener; submitRating calls userRated on it, so it must be set
     * before a rating is sent.
     */
    private RateListener rateListener;

    /**
     * The keys "object", "catID" and "Auther" match the ones onSaveInstanceState writes, so fresh
     * starts and restores read the same keys.
     */
    public static RatingDialogFragment create(String objectId, String CatgreyID, String Athuer) {

        RatingDialogFragment ratingDialogFragment = new RatingDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("object", objectId);
        bundle.putString("catID", CatgreyID);
        bundle.putString("Auther", Athuer);
        ratingDialogFragment.setArguments(bundle);
        return ratingDialogFragment;
    }

    public void setOnRateListener(RateListener l) {
        rateListener = l;
    }

    /**
     * Saves the three ids so onActivityCreated can restore them on recreation, because onCreate
     * reads arguments only on a fresh start.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("object", objectId);
        outState.putString("catID", categoryId);
        outState.putString("Auther", Author);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        if (savedInstanceState != null) {
            objectId = savedInstanceState.getString("object");
            categoryId = savedInstanceState.getString("catID");
            Author = savedInstanceState.getString("Auther");
        }

        // Runs after onCreateDialog, which has already found categorySpinner.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.catogreis));
        categorySpinner.setAdapter(adapter);

        categoryIds = Arrays.asList(getResources().getStringArray(R.array.catogreisIds));
        // If the category id is not in the ids array, indexOf returns -1 and the spinner keeps its
        // first item.
        int categoryIndex = categoryIds.indexOf(categoryId);
        if (categoryIndex >= 0) {
            categorySpinner.setSelection(categoryIndex);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation these fields stay unset here; onActivityCreated fills them from saved
        // state.
        if (savedInstanceState == null) {
            objectId = getArguments().getString("object");
            categoryId = getArguments().getString("catID");
            Author = getArguments().getString("Auther");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // A temporary parent so the layout params resolve; the view is not attached to it.
        ViewGroup nullParent = new LinearLayout(getActivity());
        View view = inflater.inflate(R.layout.rating_dialog, nullParent, false);

        ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
        detailsInput = (EditText) view.findViewById(R.id.details);
        categorySpinner = (Spinner) view.findViewById(R.id.spinnerrate);

        builder.setView(view);

        // The View listener set after show() takes over clicks on this button, so the dialog stays
        // open while the rating is zero.
        builder.setPositiveButton(R.string.send, this);

        // Set up the buttons
        ParseUser currentUser = ParseUser.getCurrentUser();
        // Every button here reports to this fragment's onClick; for non-admins the negative button
        // only closes the dialog.
        if (currentUser != null) {
            if (currentUser.getBoolean("Admin")) {
                // Current user is admin, give him accept and delete buttons
                builder.setNegativeButton(R.string.acceptSMS, this)
                        .setNeutralButton(R.string.delete, this);
            } else {
                // Regular user who can't delete
                builder.setNegativeButton(android.R.string.cancel, this);
            }
        } else {
            // Not logged in
            builder.setNegativeButton(android.R.string.cancel, this);
        }

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // A zero rating shakes the bar instead of sending. Any positive rating is
                        // later cast to int, so 3.5 stars is stored as 3.
                        if (ratingBar.getRating() > 0) {
                            performAction(RatingAction.rate, getActivity());

                            alertDialog.dismiss();

                        } else {
                            ratingBar.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.shake));
                        }
                    }
                });

        return alertDialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int buttonIndex) {
        // Negative means accept only when the current user is an admin; for anyone else nothing is
        // done.
        switch (buttonIndex) {
            case DialogInterface.BUTTON_NEUTRAL:
                performAction(RatingAction.delete, getActivity());
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                ParseUser currentUser = ParseUser.getCurrentUser();
                if (currentUser != null && currentUser.getBoolean("Admin")) {
                    performAction(RatingAction.accept, getActivity());
                }
                break;

            case DialogInterface.BUTTON_POSITIVE:
                performAction(RatingAction.rate, getActivity());
                break;
        }
    }

    private void performAction(RatingAction action, Activity activity) {

        // The spinner position selects the category id; for example, position 2 maps to the third
        // entry of the ids array.
        String CatgreuId = categoryIds.get(categorySpinner.getSelectedItemPosition());

        // This is a pointer by id only; no data is fetched, so only the object id is set.
        ParseObject sms = ParseObject.createWithoutData("MSGES", objectId);
        int rate = (int) ratingBar.getRating();

        switch (action) {
            case accept:
                MessageActions.Accept(sms, CatgreuId, activity, R.id.pagerMsage);
                break;

            case delete:
                MessageActions.delete(sms, activity, R.id.pagerMsage);
                break;

            case rate:
                submitRating(rate, sms, detailsInput.getText().toString(), CatgreuId);
                break;
        }
    }

    /**
     * With no current user, an anonymous login is tried and the rating is saved under that user,
     * or pinned locally if the login fails. The local count update and the listener call run right
     * away, before the login or save finishes.
     */
    private void submitRating(final int rating,
                              final ParseObject sms,
                              final String details, final String catgreyID) {
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser == null) {
            ParseAnonymousUtils.logIn(new LogInCallback() {
                @Override
                public void done(ParseUser user, ParseException e) {
                    if (e == null) {
                        saveRating(user, rating, sms, details, catgreyID);
                    } else {
                        pinRating(rating, sms, details, catgreyID);
                    }
                }
            });
        } else {
            saveRating(currentUser, rating, sms, details, catgreyID);
        }

        updateRatingCount(rating, sms.getObjectId());
        rateListener.userRated(rating);
    }

    private void saveRating(ParseUser user,
                            int rating,
                            ParseObject sms,
                            String details, String CatgreyID) {

        // saveEventually queues the save until a connection is available; an invalid session error
        // leads to a logout through ParseErrors.
        ParseObject rateming = buildRatingObject(rating, sms, details, CatgreyID);
        rateming.put("user", user);
        rateming.saveEventually(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    ParseErrors.handleParseError(e);
                }
            }
        });
    }

    private void pinRating(int rating, ParseObject sms, String details, String CatgreyID) {
        ParseObject rateming = buildRatingObject(rating, sms, details, CatgreyID);
        // Stored in the Parse local datastore under the label "Rating", with no user set.
        rateming.pinInBackground("Rating");
    }

    private ParseObject buildRatingObject(int rating, ParseObject sms, String details, String CatgreyID) {
        // Shared by the save and pin paths; "Description" always ends with a period, so empty
        // details become ".".
        ParseObject rateming = new ParseObject("RATEING");
        rateming.put("SMS", sms);
        rateming.put("rate", rating);
        ParseObject catgre = ParseObject.createWithoutData("CAT", CatgreyID);
        rateming.put("MSG_CAT", catgre);
        rateming.put("Description", details + ".");
        return rateming;
    }

    /**
     * Opens the shared database through AppState and adds the rating to the message's row only
     * when DatabaseUtils.UserRating returns something other than -1. It then closes the database.
     */
    private void updateRatingCount(int rating, String smsKey) {
        SQLiteDatabase db = AppState.getInstance().openDatabase();
        long userRateId = DatabaseUtils.UserRating(db, smsKey);
        if (userRateId != -1) {
            // Message is stored locally, update its rate
            DatabaseUtils.incrementRate(db, smsKey, rating);
        }
        // Matches the openDatabase call above on every path, since nothing in between returns
        // early.
        AppState.getInstance().closeDatabase();

    }

    private enum RatingAction {
        accept, delete, rate
    }

    public interface RateListener {
        /**
         * Receives the integer rating widened to float.
         */
        void userRated(float value);
    }
}
