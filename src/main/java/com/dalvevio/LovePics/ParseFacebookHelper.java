/*
 * Runs Facebook login or account linking through ParseFacebookUtils, then shows a like dialog for
 * the app's page and, if asked, a share dialog for a post whose id comes in the intent. onCreate
 * picks a path from the current user: a Facebook-linked user goes straight to the dialogs, an
 * anonymous user is logged out and then logged in with Facebook, any other user gets Facebook
 * linked, and with no user a Facebook login starts. Each dialog outcome leads on to shareOrFinish
 * or to finish, so the activity closes when the chain ends or fails. Both dialogs register on one
 * CallbackManager, which onActivityResult must feed for their callbacks to fire.
 */
package com.dalvevio.LovePics;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.share.Sharer;
import com.facebook.share.internal.LikeContent;
import com.facebook.share.internal.LikeDialog;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.LogOutCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ParseFacebookHelper extends AppCompatActivity {

    private ShareDialog shareDialog;
    private CallbackManager callbackManager;
    /**
     * Set only when the "share" extra is true; otherwise it stays null and no share dialog is
     * shown.
     */
    private String objectId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate (savedInstanceState);

        // Created before either dialog registers its callback, because both registrations use this
        // manager.
        callbackManager = CallbackManager.Factory.create ();

        setContentView (R.layout.parsefacebookhelper);

        shareDialog = new ShareDialog (this);
        // Every share outcome ends the activity, so the share dialog is always the last step.
        shareDialog.registerCallback (callbackManager, new FacebookCallback<Sharer.Result> () {
            @Override
            public void onSuccess(Sharer.Result result) {
                finish ();
            }

            @Override
            public void onCancel() {
                finish ();
            }

            @Override
            public void onError(FacebookException e) {
                finish ();
            }
        });

        final Boolean share = getIntent ().getBooleanExtra ("share", false);

        if (share) {

            objectId = getIntent ().getStringExtra ("ObjectId");
        }


        ParseUser currentUser = ParseUser.getCurrentUser ();


        if (currentUser != null) {


            if (ParseFacebookUtils.isLinked (currentUser)) {

                // User is already logged in!
                if (share && objectId != null) {
                    //showShareDilog
                    shareDialog.show (buildShareContent (objectId));
                } else {
                    // Passing null as the id means shareOrFinish finishes after the like dialog
                    // even when share is true.
                    showPageLikeDialog (share, null);
                }

            } else if (ParseAnonymousUtils.isLinked (currentUser)) {

                // The anonymous session is ended first, so the Facebook login below starts without
                // the anonymous user as the current user. If logout fails, the activity simply
                // closes.
                ParseUser.logOutInBackground (new LogOutCallback () {

                    public void done(ParseException e) {
                        if (e == null) {
                            logInWithFacebook (share, objectId);
                        } else {
                            finish ();
                        }
                    }
                });


            } else {


                // Reached for a logged-in user who is neither Facebook-linked nor anonymous, who
                // keeps the account and gains the Facebook link.
                linkFacebookAccount (share, objectId);


            }

        } else {


            // Logged out... show login screen
            logInWithFacebook (share, objectId);
        }

    }

    /**
     * The image URL is the "url" preference, or a fixed base, with the post id appended. The link
     * URL is a fixed posts base plus the same id.
     */
    private ShareLinkContent buildShareContent(String ObjectId) {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (this);
        String url = prefs.getString ("url", "http://media.example/imagefile/") + ObjectId;

        String shareURL = "http://media.example/posts/" + ObjectId;

        return new ShareLinkContent.Builder ()
                .setContentUrl (Uri.parse (shareURL))
                .setContentTitle (getString (R.string.app_name))
                .setImageUrl (Uri.parse (url))
                .build ();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult (requestCode, resultCode, data);

        // Below API 15 no results are forwarded, so neither the login nor the dialog callbacks
        // run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {

            // Only the Facebook login request code goes to ParseFacebookUtils, while every result
            // also goes to the callback manager for the share and like dialogs.
            if (requestCode == FacebookSdk.getCallbackRequestCodeOffset ()) {
                ParseFacebookUtils.onActivityResult (requestCode, resultCode, data);
            }

            callbackManager.onActivityResult (requestCode, resultCode, data);
        }

    }

    /**
     * Logs in with the public_profile and email permissions, then asks the Graph API for id, name
     * and email to fill in a new user's profile.
     */
    private void logInWithFacebook(final Boolean share, final String objectId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {

            List<String> permissions = new ArrayList<> ();
            permissions.add ("public_profile");
            permissions.add ("email");

            ParseFacebookUtils.logInWithReadPermissionsInBackground (this, permissions, new LogInCallback () {
                @Override
                public void done(final ParseUser user, ParseException e) {

                    if (e == null) {

                        if (user != null) {

                            Bundle bundle = new Bundle ();
                            bundle.putString ("fields", "id,name,email");

                            GraphRequest request =
                                    GraphRequest.newMeRequest (AccessToken.getCurrentAccessToken (), new GraphRequest.GraphJSONObjectCallback () {

                                        @Override
                                        public void onCompleted(final JSONObject object, GraphResponse response) {

                                            // For a new user the Graph name becomes nikName and is
                                            // saved. Then any user whose email matches is looked
                                            // up: none means this user takes the email as both
                                            // email and username, while a match is recorded in
                                            // userslinked. Exceptions along the way, such as a
                                            // missing email key in the JSON, are swallowed.
                                            if (user.isNew ()) {

                                                try {

                                                    user.put ("nikName", object.getString ("name"));


                                                    user.saveInBackground (new SaveCallback () {
                                                        @Override
                                                        public void done(ParseException e) {

                                                            // The lookup runs once the save callback fires,
                                                            // whether or not the save succeeded.
                                                            try {
                                                                ParseQuery<ParseUser> query = ParseUser.getQuery ();
                                                                query.whereEqualTo ("email", object.getString ("email"));
                                                                query.findInBackground (new FindCallback<ParseUser> () {
                                                                    @Override
                                                                    public void done(List<ParseUser> list, ParseException e) {


                                                                        try {


                                                                            if (list.size () == 0) {

                                                                                user.setEmail (object.getString ("email"));
                                                                                user.setUsername (object.getString ("email"));
                                                                                user.saveEventually ();


                                                                            } else {

                                                                                //add userlinked relation
                                                                                linkUsers (list.get (0), user);
                                                                            }


                                                                        } catch (Exception e1) {

                                                                        }
                                                                    }
                                                                });

                                                            } catch (Exception exception) {

                                                            }


                                                        }
                                                    });

                                                } catch (Exception e1) {

                                                }

                                                try {

                                                    // The nickname is returned at once, without waiting
                                                    // for the save or the email lookup.
                                                    returnNickName (object.getString ("name"));

                                                } catch (Exception e1) {
                                                    e1.printStackTrace ();
                                                }


                                            } else {

                                                // A returning user's stored nikName is handed back
                                                // as the result.
                                                returnNickName (user.getString ("nikName"));
                                            }

                                            // The like dialog follows the Graph response for new
                                            // and returning users alike.
                                            showPageLikeDialog (share, objectId);

                                        }
                                    });

                            // The fields parameter limits the response to id, name and email, the
                            // keys read above.
                            request.setParameters (bundle);
                            request.executeAsync ();

                        } else {

                            finish ();
                        }

                    } else {
                        e.printStackTrace ();
                        finish ();
                    }
                }
            });
        }
    }

    /**
     * Shows the like dialog for the page id from resources; success, cancel and error all go on to
     * shareOrFinish.
     */
    private void showPageLikeDialog(final Boolean share, final String objectId) {

        LikeDialog likeDialog = new LikeDialog (this);
        likeDialog.registerCallback (callbackManager, new FacebookCallback<LikeDialog.Result> () {
            @Override
            public void onSuccess(LikeDialog.Result result) {
                shareOrFinish (share, objectId);
            }

            @Override
            public void onCancel() {
                shareOrFinish (share, objectId);
            }

            @Override
            public void onError(FacebookException e) {
                shareOrFinish (share, objectId);
            }
        });

        LikeContent likeContent = new LikeContent.Builder ()
                .setObjectId (getString (R.string.facebook_page_id))
                .setObjectType ("page")
                .build ();

        likeDialog.show (likeContent);

    }

    /**
     * Writes a userslinked row pairing two accounts; saveEventually queues the save even without a
     * connection.
     */
    private void linkUsers(ParseObject user1, ParseUser user2) {

        ParseObject userslinked = new ParseObject ("userslinked");
        userslinked.put ("user1", user1);
        userslinked.put ("user2", user2);
        userslinked.saveEventually ();

    }

    /**
     * Only sets the result and does not finish. The caller gets RESULT_OK with nikName when a
     * later step closes the activity.
     */
    private void returnNickName(String s) {
        Intent returnIntent = new Intent ();
        returnIntent.putExtra ("nikName", s);
        setResult (Activity.RESULT_OK, returnIntent);

    }

    /**
     * Links Facebook to the current user. If that Facebook account already belongs to another
     * user, it logs in as that user instead and records a link between the two accounts.
     */
    private void linkFacebookAccount(final Boolean share, final String objectId) {

        final ArrayList<String> permissions = new ArrayList<String> ();
        permissions.add ("public_profile");
        permissions.add ("email");

        ParseFacebookUtils.linkWithReadPermissionsInBackground (ParseUser.getCurrentUser (), this, permissions, new SaveCallback () {
            @Override
            public void done(ParseException e) {

                if (e != null) {

                    // ACCOUNT_ALREADY_LINKED means the Facebook account is already linked to another
                    // user. The flow logs in as that user and records a link to the account that was
                    // current before.
                    if (e.getCode () == ParseException.ACCOUNT_ALREADY_LINKED) {
                        // The pointer must be taken before the login below, which makes a
                        // different user current.
                        final ParseObject o = ParseUser.createWithoutData ("_User", ParseUser.getCurrentUser ().getObjectId ());

                        ParseFacebookUtils.logInWithReadPermissionsInBackground (ParseFacebookHelper.this, permissions, new LogInCallback () {
                            @Override
                            public void done(ParseUser user, ParseException e) {
                                if (e == null && user != null) {
                                    linkUsers (o, user);
                                    showPageLikeDialog (share, objectId);
                                } else {
                                    finish ();
                                }
                            }
                        });

                    } else {
                        e.printStackTrace ();
                        finish ();
                    }

                } else {

                    showPageLikeDialog (share, objectId);
                }
            }
        });
    }

    /**
     * Shares when a post id is known and closes the activity otherwise.
     */
    private void shareOrFinish(Boolean share, String objectId) {

        if (share && objectId != null) {
            shareDialog.show (buildShareContent (objectId));
        } else {
            finish ();
        }

    }
}
