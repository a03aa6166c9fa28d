/*
 * Robolectric tests of the main screen's navigation: drawer rows, the settings and help buttons,
 * and the about menu item. Each action is checked either by the class of the activity intent it
 * queues or by the message text of the dialog it shows. setUp commits preferences before the
 * activity is built, so each test starts from the same plain screen. Every getNextStartedActivity
 * call removes one intent from the shadow's queue, so each assertion sees only the intent from the
 * action just before it.
 */
package com.prirolor.greekcallerid.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.TestSupport;
import com.prirolor.greekcallerid.features.EmergencyCalls;
import com.prirolor.greekcallerid.settings.AppSettings;
import com.prirolor.greekcallerid.yellowpages.YpWorldWide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Rebuilt for every test in setUp, after the preferences are committed.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        // The EULA was accepted and the permission prompts are off, so only the screen itself shows.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("AppVersion", "6.1").putBoolean("pref_enable_app", false).commit();
        // commit() writes synchronously, so the preferences are already stored when setup() runs
        // the activity through create, start and resume.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void drawerEntriesAndButtonsOpenTheirScreens() {
        ListView list = activity.findViewById(R.id.left_drawer);
        // This click passes the real row view, but the later clicks pass null. The assertions
        // after them therefore rely on the click handler choosing its target by position alone.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Popping the intent here leaves the queue empty for the next click, which is why the null
        // check further down can tell that the header started nothing.
        assertEquals(EmergencyCalls.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(null, 13, 13);
        assertEquals(YpWorldWide.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A header row starts nothing.
        list.performItemClick(null, 5, 5);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.nav_button_settings).performClick();
        assertEquals(AppSettings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpAndAboutDialogs() {
        activity.findViewById(R.id.nav_button_help).performClick();
        // getLatestDialog returns the most recently shown dialog. The cast holds only because help
        // is built as an androidx AlertDialog.
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.help_text), ((TextView) help.findViewById(android.R.id.message)).getText().toString());
        // The neutral button opens the online help, checked below through the data URI of the
        // intent it starts.
        help.getButton(Dialog.BUTTON_NEUTRAL).performClick();
        TestSupport.waitFor(() -> true);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.website_online_help_url), web.getDataString());

        // clickMenuItem sends the item to the activity's options-menu handler, as a tap in the
        // toolbar would.
        shadowOf(activity).clickMenuItem(R.id.action_about);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = ((TextView) about.findViewById(android.R.id.message)).getText().toString();
        // Only the start and the end of the about message are checked, so whatever the activity
        // puts between the two strings may change freely.
        assertTrue(text.startsWith(activity.getString(R.string.about_text)));
        assertTrue(text.endsWith(activity.getString(R.string.about_body_text)));
    }
}
