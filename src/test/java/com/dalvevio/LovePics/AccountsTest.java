package com.dalvevio.LovePics;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseAccess;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The nickname, the Facebook login from the drawer, and where each branch of ParseFacebookHelper
 * goes while the Facebook service can't be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    @Test
    public void signedInUserChangesTheNickname() throws Exception {
        JSONObject user = Backend.signUp(new JSONObject().put("nikName", "Sam"));
        ParseUser.become(user.getString("sessionToken"));
        Backend.copyDatabase();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        NavigationView drawer = (NavigationView) home.findViewById(R.id.nav_view);
        TextView header = (TextView) drawer.getHeaderView(0).findViewById(R.id.nikname);
        assertEquals("Sam", header.getText().toString());
        assertFalse(drawer.getMenu().findItem(R.id.nav_login).isVisible());

        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_nickname));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.findViewById(R.id.changeNikNam);
        name.setText(" ab ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertNotNull(name.getError());
        name.setText("Sam Lee");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Sam Lee", header.getText().toString());
        Backend.await(() -> "Sam Lee".equals(Backend.rest("GET", "users/" + user.getString("objectId"), null).optString("nikName")));
    }

    @Test
    public void facebookLoginFromTheDrawerShowsTheReturnedNickname() throws Exception {
        Backend.copyDatabase();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        NavigationView drawer = (NavigationView) home.findViewById(R.id.nav_view);
        TextView header = (TextView) drawer.getHeaderView(0).findViewById(R.id.nikname);
        assertEquals("Unknown", header.getText().toString());
        assertFalse(drawer.getMenu().findItem(R.id.nav_nickname).isVisible());

        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_login));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.face_login_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ParseFacebookHelper.class.getName(), started.intent.getComponent().getClassName());
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("nikName", "Fb Name"));
        assertEquals("Fb Name", header.getText().toString());
    }

    @Test
    public void eachBranchOfTheHelperStartsFacebooksActivity() throws Exception {
        String login = "com.facebook.FacebookActivity, cancelled, finished";
        // No user: Facebook login.
        assertEquals(login, startedBy(new Intent()));

        // An anonymous user is logged out first, then Facebook login.
        ParseAnonymousUtils.logInInBackground();
        Backend.await(() -> ParseUser.getCurrentUser() != null);
        assertEquals(login, startedBy(new Intent()));
        assertEquals(null, ParseUser.getCurrentUser());

        // A signed-in user who is not linked: linking with Facebook.
        ParseUser.become(Backend.signUp(new JSONObject()).getString("sessionToken"));
        assertEquals(login, startedBy(new Intent()));

        // A linked user: the page like dialog, or with "share" the share dialog.
        ParseAccess.linkFacebook(ParseUser.getCurrentUser());
        assertEquals(login, startedBy(new Intent()));
        // (the share dialog's answer can't be made without Facebook's server)
        assertTrue(startedBy(new Intent().putExtra("share", true).putExtra("ObjectId", "post01"))
                .startsWith("com.facebook.FacebookActivity"));
    }

    /**
     * The activity that ParseFacebookHelper starts for the intent's extras, which is then
     * cancelled, and whether that ends the helper.
     */
    private static String startedBy(Intent extras) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ParseFacebookHelper.class).putExtras(extras);
        ParseFacebookHelper helper = Robolectric.buildActivity(ParseFacebookHelper.class, intent).setup().get();
        Backend.await(() -> shadowOf(helper).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = shadowOf(helper).getNextStartedActivityForResult();
        // Cancelled as Facebook's activity answers: with the call it was started for.
        shadowOf(helper).receiveResult(next.intent, Activity.RESULT_CANCELED, next.intent);
        for (int i = 0; i < 100 && !helper.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        String reached = next.intent.getComponent().getClassName() + ", cancelled" + (helper.isFinishing() ? ", finished" : "");
        System.out.println("ParseFacebookHelper " + extras.getExtras() + ": " + next.intent + " -> " + reached);
        return reached;
    }
}
