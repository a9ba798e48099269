/*
 * Checks that settings start with both notification checkboxes on and a ringtone picker, and that
 * the about screen's text has clickable links. It also checks that AppState.sendErorrtoParse
 * writes an Erorr row with place, message, device model and app version, including when
 * openDatabase finds no database.
 */
package com.dalvevio.LovePics;

import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.support.design.widget.NavigationView;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.dalvevio.LovePics.database2.AppState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen, the about screen, and errors reported to the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAboutErrorsTest {

    @Test
    public void settingsShowTheNotificationPreferences() {
        SettingsActivites settings = Robolectric.buildActivity(SettingsActivites.class).setup().get();
        PreferenceScreen screen = settings.getPreferenceScreen();
        // Both checkboxes default to checked; SyncTest's first sync gets its sound from these
        // defaults.
        assertTrue(((CheckBoxPreference) screen.findPreference("pref_key_nofication")).isChecked());
        assertTrue(((CheckBoxPreference) screen.findPreference("pref_key_nofication_ring")).isChecked());
        assertTrue(screen.findPreference("ringtone") instanceof RingtonePreference);
    }

    @Test
    public void aboutShowsItsTextWithWorkingLinks() throws Exception {
        // HomeActivity needs the copied database before it starts.
        Backend.copyDatabase();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_about));
        shadowOf(Looper.getMainLooper()).idle();
        TextView about = (TextView) home.findViewById(R.id.osama);
        // The URLSpans respond to taps only when the TextView uses LinkMovementMethod.
        assertTrue(about.getMovementMethod() instanceof LinkMovementMethod);
        URLSpan[] links = ((Spanned) about.getText()).getSpans(0, about.length(), URLSpan.class);
        assertEquals("https://telegram.me/example_channel", links[0].getURL());
    }

    @Test
    public void errorIsSavedWithTheDeviceData() throws Exception {
        Backend.purge("Erorr");
        AppState.getInstance().sendErorrtoParse(new IllegalStateException("boom"), "Test.place");
        Backend.await(() -> Backend.find("Erorr", new JSONObject()).length() == 1);
        JSONObject error = Backend.find("Erorr", new JSONObject()).getJSONObject(0);
        assertEquals("Test.place", error.getString("Erorr_place"));
        // Matched with contains, so text such as a package name or a stack trace may surround the
        // class name and message.
        assertTrue(error.getString("erorr_megess").contains("IllegalStateException: boom"));
        assertEquals(android.os.Build.MODEL, error.getString("MODEL"));
        assertEquals("1.0", error.getString("App_verstion"));
    }

    @Test
    public void aMissingDatabaseIsReportedAndItsOpenIsClosedAgain() throws Exception {
        Backend.purge("Erorr");
        // With no copyDatabase in this test, openDatabase returns null and reports under place
        // DataBaseNotFound/; closeDatabase is still called after the null open.
        assertNull(AppState.getInstance().openDatabase());
        AppState.getInstance().closeDatabase();
        Backend.await(() -> Backend.find("Erorr", new JSONObject().put("Erorr_place", "DataBaseNotFound/")).length() == 1);
    }
}
