/*
 * Collects a text report about one MSGES message, or about the app itself when the target id is
 * the literal "APPREPORTE", and saves it to Parse. The target comes in through create and is read
 * in onCreate or restored in onActivityCreated. Validated text then goes from the Report button
 * through submitReport to saveReport. Every save needs a user, so an anonymous login is tried when
 * nobody is logged in. A user can report a message at most once, and each new report also
 * increments that message's report counter.
 */
package com.dalvevio.LovePics.utils;

import android.app.Dialog;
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
import com.dalvevio.LovePics.database2.AppState;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

public class ReportDialogFragment extends DialogFragment
        implements DialogInterface.OnClickListener {

    /**
     * Holds either a MSGES object id or the marker "APPREPORTE", saved under the key "object".
     */
    private String reportTarget;
    private EditText reportInput;

    public static ReportDialogFragment create(String objectId) {
        ReportDialogFragment reportDialogFragment = new ReportDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("object", objectId);
        reportDialogFragment.setArguments(bundle);
        return reportDialogFragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("object", reportTarget);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            reportTarget = savedInstanceState.getString("object");
        }

        // Runs after onCreateDialog, so reportInput already exists; the app-report case only
        // changes the hint.
        if ("APPREPORTE".equals(reportTarget)) {
            reportInput.setHint(R.string.AppReporte);
        }
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the target comes from saved state in onActivityCreated instead.
        if (savedInstanceState == null) {
            reportTarget = getArguments().getString("object");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // A temporary parent so the layout params resolve; the view is not attached to it
        ViewGroup nullParent = new LinearLayout(getActivity());
        View view = inflater.inflate(R.layout.reporte, nullParent, false);
        reportInput = (EditText) view.findViewById(R.id.reporte);

        builder.setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.reporte, this);

        // Create the AlertDialog object and return it
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // At least five characters are needed after trimming; for example "  abcd
                        // " trims to four and shows the error.
                        if (reportInput.getText().toString().trim().length() < 5) {
                            reportInput.setError(AppConstants.getSpanned(getString(R.string.misReporteDis)));
                        } else {
                            // A period is added here and saveReport adds another, so typing "Spam"
                            // stores "Spam..".
                            submitReport(reportInput.getText().toString() + ".");
                            alertDialog.dismiss();
                        }
                    }
                });
        return alertDialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }

    private void submitReport(final String message) {

        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser == null) {
            ParseAnonymousUtils.logIn(new LogInCallback() {
                @Override
                public void done(ParseUser user, ParseException e) {
                    if (e != null) {
                        // We were unable to log in as an anonymous user; the report is dropped
                    } else {
                        // We were able to log in as an anonymous user
                        // Save the report with the logged in user
                        saveReport(message, user, reportTarget);
                    }
                }
            });
        } else {
            // There was an active session
            // Save the report with the logged in user
            saveReport(message, currentUser, reportTarget);
        }
    }

    private void saveReport(final String message,
                            final ParseUser user,
                            final String reportTarget) {
        // App reports go to the APPReporte class through AppState.getdata and are queued with
        // saveEventually; message reports first check for an existing report.
        if ("APPREPORTE".equals(reportTarget)) {
            final ParseObject object = new ParseObject("APPReporte");
            object.put("user", user);
            object.put("UserMsege", message + '.');
            AppState.getInstance().getdata(object).saveEventually(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        ParseErrors.handleParseError(e);
                    }
                }
            });
        } else {
            // Pointer to the reported message, used both in the duplicate query and as the counter
            // target.
            final ParseObject target = ParseObject.createWithoutData("MSGES", reportTarget);
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Reporte");
            query.whereEqualTo("SMS", target);
            // Matches earlier reports by this same user on this message.
            query.whereEqualTo("user", user);

            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> reportList, ParseException e) {
                    if (e == null) {
                        // A non-empty result means the user already reported this message, so
                        // nothing is saved and the counter stays unchanged.
                        if (reportList.size() == 0) {
                            List<ParseObject> list = new ArrayList<>();

                            // User hasn't reported this sms, create a new report
                            ParseObject report = new ParseObject("Reporte");
                            report.put("user", user);
                            report.put("SMS", target);
                            report.put("Description", message + '.');
                            list.add(report);

                            // Increment counter
                            target.increment("Reporte");
                            list.add(target);

                            ParseObject.saveAllInBackground(list);
                        }
                    } else {
                        // Query errors go to ParseErrors, which acts only on an invalid session
                        // token.
                        ParseErrors.handleParseError(e);
                    }
                }
            });
        }
    }
}
