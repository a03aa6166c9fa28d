/*
 * Robolectric tests that drive the app's settings, toast-preview, theme, licence and debug screens
 * through their real views, then check what ends up in the default shared preferences, toasts,
 * dialogs, started intents and the clipboard. setUp gives every test the same application and
 * preferences with an app version already stored. The helpers below build MainActivity, reach the
 * licence and debug screens by typing a code into the search field, drain the main looper so
 * fragment changes and dialogs settle, and read the newest dialog's message. Tests that change
 * static or global state, such as the night mode or the debug checkbox, set it back before they
 * end.
 */
package com.prirolor.greekcallerid.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceFragmentCompat;
import androidx.viewpager.widget.ViewPager;

import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.TestSupport;
import com.prirolor.greekcallerid.general.ConnectionChecker;
import com.prirolor.greekcallerid.general.Debug;
import com.prirolor.greekcallerid.general.Enable;
import com.prirolor.greekcallerid.general.Global;
import com.prirolor.greekcallerid.main.MainActivity;

import java.lang.reflect.Field;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, the toast preview, the theme, the licence screen (stub refuses) and the debug screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Application under test; the debug test casts it to Global, so that cast must hold for the
     * runner's application or the test throws.
     */
    private Application app;
    /**
     * The same default preferences file the screens read and write, so the assertions see their
     * saves directly.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so the version is stored before any activity built later in
        // the test reads preferences.
        prefs.edit().putString("AppVersion", "6.1").commit();
    }

    /**
     * Runs create, start and resume so views and tabs exist; every call yields a new MainActivity,
     * not a shared one.
     */
    private MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Types a code into the white-pages tab's phone field, presses search and opens the screen it starts. */
    private <T extends Activity> T typeCode(String code, Class<T> screen) {
        // Always starts from a fresh MainActivity; the class-name assertion stops the test at once
        // if the code opens another screen, and the started intent is handed to the new screen as
        // its launch intent.
        MainActivity main = main();
        ((EditText) main.findViewById(R.id.et_input_phone_search)).setText(code);
        main.findViewById(R.id.btn_search).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /**
     * Runs every task queued on the main looper; fragment changes and dialogs caused by a click
     * are checked only after this, which is why tests call it between clicks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns whichever preference fragment currently sits in R.id.container; a nested screen
     * replaces it, so callers fetch it again after each idle instead of keeping a reference.
     */
    private static PreferenceFragmentCompat shown(AppSettings settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Reads the standard message view of the newest dialog; it throws if no dialog has been shown.
     */
    private static CharSequence dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText();
    }

    @Test
    public void settingsOpenFromMenuAndNestedScreenGoesBack() {
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        AppSettings settings = Robolectric.buildActivity(AppSettings.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The root screen has a null key while a nested screen carries its own key, which is how
        // the test tells which level is showing.
        assertNull(shown(settings).getPreferenceScreen().getKey());
        shown(settings).findPreference("pref_screen_message").performClick();
        idle();
        assertEquals("pref_screen_message", shown(settings).getPreferenceScreen().getKey());
        shown(settings).findPreference("pref_test_msg").performClick();
        assertEquals(TestMsg.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // Back must pop the nested screen rather than finish, leaving the root shown and an empty
        // back stack.
        settings.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertNull(shown(settings).getPreferenceScreen().getKey());
        assertEquals(0, settings.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void startTabChosenInSettingsOpensMainOnIt() {
        AppSettings settings = Robolectric.buildActivity(AppSettings.class).setup().get();
        shown(settings).findPreference("pref_screen_general").performClick();
        idle();
        shown(settings).findPreference("default_screen").performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is the second entry; it must be stored as "comments" and a fresh MainActivity
        // must open its pager on page 1, so the entry order and the tab order have to match.
        dialog.getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals("comments", prefs.getString("default_screen", null));
        assertEquals(1, ((ViewPager) main().findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void themeAppliedByGlobalBeforeFirstScreen() throws Exception {
        // a new process has no activities: drop the delegates earlier tests left, or a mode change recreates them
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
        // The arrays pair by index, for example "auto" at index 2 with MODE_NIGHT_AUTO_BATTERY,
        // and values[i] is the assertion message, so a mismatch names the preference value.
        String[] values = {"light", "system", "auto", "dark"};
        int[] modes = {AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
                AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY, AppCompatDelegate.MODE_NIGHT_YES};
        for (int i = 0; i < values.length; i++) {
            prefs.edit().putString("theme", values[i]).commit();
            // Calling onCreate again reruns whatever reads "theme" at start-up, with no activity
            // built between iterations.
            app.onCreate(); // as at the next process start
            assertEquals(values[i], modes[i], AppCompatDelegate.getDefaultNightMode());
        }
        // The loop ends with "dark" stored, so a newly built MainActivity must report the night
        // bit in its configuration.
        int uiMode = main().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        assertEquals(Configuration.UI_MODE_NIGHT_YES, uiMode);
        ((Collection<?>) delegates.get(null)).clear();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    @Test
    public void toastPreviewShowsThemeAndFontAndSaveIsReadBack() {
        // The size is stored as a string; the assertion below expects 20 multiplied by
        // scaledDensity, so the value is applied in scaled pixels.
        prefs.edit().putString("font", "comfortaa").putString("pref_custom_msg_text_size", "20").commit();
        TestMsg msg = Robolectric.buildActivity(TestMsg.class).setup().get();
        assertTrue(((RadioButton) msg.findViewById(R.id.rb_theme_default)).isChecked());
        msg.findViewById(R.id.rb_theme_blue).performClick();
        ((EditText) msg.findViewById(R.id.et_input_position)).setText("250");
        msg.findViewById(R.id.floating_button_test).performClick();
        assertEquals(1250, ((SeekBar) msg.findViewById(R.id.seek_bar)).getProgress());
        Toast toast = ShadowToast.getLatestToast();
        assertEquals(Gravity.CENTER_VERTICAL, toast.getGravity());
        assertEquals(250, toast.getYOffset());
        TextView text = toast.getView().findViewById(R.id.tv_text);
        assertEquals(msg.getString(R.string.test_msg), text.getText().toString());
        assertEquals(Color.parseColor("#FAFAFA"), text.getCurrentTextColor());
        assertEquals(Color.parseColor("#008AD6"), ((ColorDrawable) toast.getView().getBackground()).getColor());
        assertEquals(20f * msg.getResources().getDisplayMetrics().scaledDensity, text.getTextSize(), 0.01f);
        assertNotEquals(new TextView(msg).getTypeface(), text.getTypeface());
        ((SeekBar) msg.findViewById(R.id.seek_bar)).setProgress(700);
        msg.findViewById(R.id.floating_button_save).performClick();
        assertTrue(msg.isFinishing());
        // the values FlashToastService reads
        assertEquals(-300, prefs.getInt("MsgPosition", 0));
        assertEquals("#008AD6", prefs.getString("pref_custom_toast_bg_color", null));
        // The line colour is saved with the blue theme even though the preview assertions cover
        // only the background and text colours.
        assertEquals("#0075BD", prefs.getString("pref_custom_toast_line_color", null));
        assertEquals("#FAFAFA", prefs.getString("pref_custom_toast_text_color", null));
        TestMsg again = Robolectric.buildActivity(TestMsg.class).setup().get();
        assertTrue(((RadioButton) again.findViewById(R.id.rb_theme_blue)).isChecked());
        assertEquals("-300", ((EditText) again.findViewById(R.id.et_input_position)).getText().toString());
    }

    @Test
    public void toastPreviewRejectsEmptyWrongOffsetAndColours() {
        // An unparseable background colour and position 40 are stored first; 40 must survive the
        // failed saves, and 40 + 1000 = 1040 is where the bar starts.
        prefs.edit().putString("pref_custom_toast_bg_color", "#XYZ").putInt("MsgPosition", 40).commit();
        TestMsg msg = Robolectric.buildActivity(TestMsg.class).setup().get();
        EditText position = msg.findViewById(R.id.et_input_position);
        // Empty text and non-numeric text each give their own toast from both test and save, and
        // the screen stays open; the toast checked is the one from save.
        for (String bad : new String[]{"", "ew"}) {
            position.setText(bad);
            msg.findViewById(R.id.floating_button_test).performClick();
            msg.findViewById(R.id.floating_button_save).performClick();
            assertEquals(msg.getString(bad.isEmpty() ? R.string.no_value : R.string.warning_not_number),
                    ShadowToast.getTextOfLatestToast());
            assertFalse(msg.isFinishing());
        }
        assertEquals(40, prefs.getInt("MsgPosition", 0));
        // out of the bar's range: previewed, bar left as it was; the stored colour does not parse
        position.setText("5000");
        msg.findViewById(R.id.floating_button_test).performClick();
        assertEquals(1040, ((SeekBar) msg.findViewById(R.id.seek_bar)).getProgress());
        assertEquals(5000, ShadowToast.getLatestToast().getYOffset());
        // showedToast searches every toast shown, because the colour warning need not be the
        // latest one.
        assertTrue(ShadowToast.showedToast(msg.getString(R.string.warning_not_valid_colors)));
    }

    @Test
    public void licenceRequestsAreRefusedByTheServer() {
        // Granting the permission and fixing both device identifiers makes the key on screen the
        // same on every run.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        Enable enable = typeCode("*338*", Enable.class);
        // With these inputs the expected key is the first eight characters of the device ID
        // followed by the last eight of the Android ID.
        assertEquals("35693803682e549c", ((TextView) enable.findViewById(R.id.tv_key)).getText().toString());
        ((EditText) enable.findViewById(R.id.et_email)).setText(" user@example.com ");
        for (int button : new int[]{R.id.btn_details, R.id.btn_add_phone, R.id.btn_remove_phone}) {
            // Counting dialogs before each click and waiting until at least two more have been
            // shown ensures the reply dialog is up before its message is read.
            int before = ShadowDialog.getShownDialogs().size();
            enable.findViewById(button).performClick();
            TestSupport.waitFor(() -> ShadowDialog.getShownDialogs().size() > before + 1);
            assertEquals(enable.getString(R.string.licence_info_email_null), dialogText().toString());
        }
        // A refused request must leave neither a "develop" nor a "key" preference behind.
        assertFalse(prefs.contains("develop"));
        assertFalse(prefs.contains("key"));
    }

    @Test
    public void licenceScreenChecksEmailAndPermission() {
        Enable enable = typeCode("*338*", Enable.class);
        // Opening the screen without the permission granted requests READ_PHONE_STATE straight
        // away.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(enable).getLastRequestedPermission().requestedPermissions[0]);
        // Calls the result callback directly with a denial under request code 1, as the system
        // would after the user refuses.
        enable.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(enable.getString(R.string.permission_read_phone_state_needed), dialogText().toString());
        EditText email = enable.findViewById(R.id.et_email);
        email.setText("  ");
        enable.findViewById(R.id.btn_add_phone).performClick();
        // A blank email is flagged on the field itself and no request is made.
        assertEquals(enable.getString(R.string.empty_licence_email), email.getError().toString());
        email.setText("user@example.com");
        enable.findViewById(R.id.btn_details).performClick();
        // With the permission denied there is no key, so details is refused with a toast rather
        // than a dialog.
        assertEquals(enable.getString(R.string.error_key_null), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void debugLogTurnedOnWrittenShownCopiedAndDeleted() {
        Debug debug = typeCode("*33284*", Debug.class);
        TextView text = debug.findViewById(R.id.tv_debug_text);
        // With no log file the view shows a placeholder, yet copying still puts the debug version
        // string on the clipboard.
        assertEquals(debug.getString(R.string.no_debug_file_exist), text.getText().toString());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        debug.findViewById(R.id.btn_copy_on_clipboard).performClick();
        assertEquals(debug.getString(R.string.debug_version), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Ticking the box sets the licence-valid flag on Global; the ConnectionChecker call after
        // it writes the line the reopened screen must contain.
        debug.findViewById(R.id.cb_debug).performClick();
        assertTrue(((Global) app).getLicenceValid());
        new ConnectionChecker(app).isOnline();
        // A new instance is built so the screen reloads the file written since the first one
        // opened.
        debug = Robolectric.buildActivity(Debug.class).setup().get();
        text = debug.findViewById(R.id.tv_debug_text);
        String shown = text.getText().toString();
        assertTrue(shown, shown.startsWith(debug.getString(R.string.debug_version)) && shown.contains("CODE CD_1: PASS\n"));
        debug.findViewById(R.id.btn_copy_on_clipboard).performClick();
        assertEquals(shown, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The first delete succeeds and empties the view; the second finds nothing to delete and
        // reports failure.
        debug.findViewById(R.id.btn_delete_debug).performClick();
        assertEquals(debug.getString(R.string.debug_success_delete), ShadowToast.getTextOfLatestToast());
        assertEquals(debug.getString(R.string.no_debug_file_exist), text.getText().toString());
        debug.findViewById(R.id.btn_delete_debug).performClick();
        assertEquals(debug.getString(R.string.debug_failed_delete), ShadowToast.getTextOfLatestToast());
        // Unticking clears the flag again, so later tests start without debug logging.
        debug.findViewById(R.id.cb_debug).performClick();
        assertFalse(((Global) app).getLicenceValid());
    }
}
