/*
 * Exercises the incoming-call path under Robolectric through the manifest receivers. ring sets the
 * shadow call state and broadcasts PHONE_STATE, then builds IncomingCallService by hand from the
 * intent the receivers started, because Robolectric never runs started services by itself. overlay
 * waits for the lookup to start FlashToastService, builds that service too, and takes the newest
 * view it added to the window manager. Assertions then read the overlay text, the speech,
 * notifications found by tag, and the lists ListStorage saves. getNextStartedService removes the
 * intent it returns, so each started service is seen once.
 */
package com.prirolor.greekcallerid.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.TestSupport;
import com.prirolor.greekcallerid.general.ListStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** A ringing phone: receivers, the lookup service and its sources, the overlay, speech, notifications. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    /**
     * Set by ring and overlay to the service built most recently, so later assertions refer to the
     * latest call.
     */
    private ServiceController<IncomingCallService> lookup;
    private ServiceController<FlashToastService> toast;

    @Before
    public void allow() {
        // Phone-state and call-log permissions are granted and overlays allowed for every test;
        // skipRules turns overlays off to check that the receivers then start nothing.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** The phone rings: PHONE_STATE reaches the manifest receivers; runs the lookup service they start. */
    private boolean ring(String number) {
        // The shadow call state and the broadcast extras carry the same state and number.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
        // null means the receivers chose not to start the lookup, and ring reports that as false.
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) return false;
        assertEquals(IncomingCallService.class.getName(), started.getComponent().getClassName());
        // create runs onCreate, and startCommand delivers the ringing intent with flags 0 and
        // start id 1.
        lookup = Robolectric.buildService(IncomingCallService.class, started).create().startCommand(0, 1);
        return true;
    }

    /** Waits for the overlay service the lookup starts, runs it and returns the overlay's view. */
    private View overlay() {
        Intent[] started = new Intent[1];
        // Polls because the lookup runs in the background and starts the overlay service only once
        // it has a result; the one-element array lets the lambda hand the intent out.
        TestSupport.waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(FlashToastService.class.getName(), started[0].getComponent().getClassName());
        toast = Robolectric.buildService(FlashToastService.class, started[0]).create().startCommand(0, 1);
        List<View> views = overlayViews();
        // The newest view is the last one added.
        return views.get(views.size() - 1);
    }

    private String overlayText() {
        return text(overlay(), R.id.tv_text);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private List<View> overlayViews() {
        return ((ShadowWindowManagerImpl) Shadow.extract(toast.get().getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private Notification notification(String tag) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(tag, 0);
    }

    private void offline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private String unknownNumber() {
        // Example: a clock reading of 1700000123456 ms gives "123456", so the number is
        // 2310123456. The number changes between calls but keeps the 2310 prefix, which the area
        // table names as Θεσσαλονίκη.
        return "2310" + String.valueOf(System.currentTimeMillis()).substring(7);
    }

    @Test
    public void ringingKnownNumberShowsOverlaySpeechAndNotification() {
        // Speech and history saving are switched on so the spoken text and calllog.txt can be
        // checked.
        prefs.edit().putBoolean("pref_enable_tts", true).putBoolean("pref_save_history", true).commit();
        assertTrue(ring("+302103247777"));
        View view = overlay();
        assertEquals("Ταβέρνα Ο Μάνος (Εστιατόρια)\nΑδριανού 15, Αθηναίων, 10555", text(view, R.id.tv_text));
        assertEquals("11888", text(view, R.id.tv_db_used));
        assertEquals(View.VISIBLE, view.findViewById(R.id.ic_icon_online).getVisibility());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // A Greek voice is set and onInit is fired by hand, because the shadow engine never calls
        // its init listener.
        tts.setVoice(new Voice("el", new Locale("el"), 300, 300, false, null));
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The spoken text drops the category in parentheses and ends each part with a period.
        assertEquals("Ταβέρνα Ο Μάνος. Αδριανού 15, Αθηναίων, 10555.", shadowOf(tts).getLastSpokenText());

        // The notification tag is "GCID" plus the number as rung, and the id is 0.
        Notification n = notification("GCID+302103247777");
        // The title drops the +30 prefix: "+302103247777" becomes "2103247777".
        assertEquals("New call: 2103247777", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ταβέρνα Ο Μάνος - Αδριανού 15, Αθηναίων, 10555", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(NotificationClick.class.getName(), tap.getComponent().getClassName());
        assertEquals("2103247777", tap.getStringExtra("PHONE"));
        // The first call-log entries are the name, the address, and then the number as rung, with
        // its prefix.
        assertEquals(Arrays.asList("Ταβέρνα Ο Μάνος", "Αδριανού 15, Αθηναίων, 10555", "+302103247777"),
                new ListStorage(app).loadList(app, "calllog.txt").subList(0, 3));
        // The lookup service stops itself once it has handed off to the overlay.
        assertTrue(shadowOf(lookup.get()).isStoppedBySelf());
    }

    @Test
    public void withoutNetworkAreaAndReportedNumbersAreFoundOffline() {
        // A null active network makes the device look offline.
        offline();
        // check_later saves the number to offlinecalls.txt, and all_notifications adds the flash
        // notification checked below.
        prefs.edit().putBoolean("pref_check_later", true).putBoolean("pref_all_notifications", true).commit();

        String number = unknownNumber();
        ring(number);
        View view = overlay();
        // With no network, an unknown 2310 number falls back to the area table, and the info line
        // says the online search was aborted.
        assertEquals("Calling you from Ν. Θεσσαλονίκης - ΘΕΣΣΑΛΟΝΙΚΗ", text(view, R.id.tv_text));
        assertEquals("Search aborted (no connection) for " + number, text(view, R.id.tv_info_flash_text));
        assertEquals(Arrays.asList(number), new ListStorage(app).loadList(app, "offlinecalls.txt"));
        // Flash notifications are tagged "GCID.FLASH" plus the number and open
        // NotificationClickSimple, with the overlay text in TEXT.
        Intent tap = shadowOf(notification("GCID.FLASH" + number).contentIntent).getSavedIntent();
        assertEquals(NotificationClickSimple.class.getName(), tap.getComponent().getClassName());
        assertEquals("Calling you from Ν. Θεσσαλονίκης - ΘΕΣΣΑΛΟΝΙΚΗ", tap.getStringExtra("TEXT"));

        ring("2109876543");
        view = overlay();
        // This number is found offline as a reported one and is shown with the warning icon.
        assertEquals("Reported as: Τηλεμάρκετινγκ", text(view, R.id.tv_text));
        assertEquals(View.VISIBLE, view.findViewById(R.id.ic_icon_warning).getVisibility());
        assertEquals("Reported as: Τηλεμάρκετινγκ", notification("GCID2109876543").extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void contactsNumbers() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registers PhoneContacts under the contacts authority, so the service's phone-contacts
        // query reaches it.
        Robolectric.buildContentProvider(PhoneContacts.class).create(ContactsContract.AUTHORITY);
        prefs.edit().putBoolean("pref_app_contacts_search", true).commit();
        // Here mycontacts.txt holds five entries per contact: name, empty, city, phone, empty.
        new ListStorage(app).saveList(app, "mycontacts.txt", new ArrayList<>(Arrays.asList("Νίκος Δήμου", "", "Πάτρα", "2610999888", "")));

        ring("2105550101");
        // 2105550101 is expected to match the provider's "+30 (210) 555-0101" despite the
        // different formatting, so the lookup ends without an overlay.
        assertTrue(shadowOf(lookup.get()).isStoppedBySelf());
        assertNull(shadowOf(app).getNextStartedService());

        ring("+302610999888");
        View view = overlay();
        // +302610999888 matches the stored 2610999888, and the empty entries are left out of the
        // overlay text.
        assertEquals("Νίκος Δήμου\nΠάτρα", text(view, R.id.tv_text));
        assertEquals("App contacts", text(view, R.id.tv_db_used));
        assertEquals("Νίκος Δήμου - Πάτρα", notification("GCID+302610999888").extras.getString(Notification.EXTRA_TEXT));
    }

    /** The phone's contacts as the contacts provider gives them. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // query ignores every argument and always returns this single row.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[]{"+30 (210) 555-0101"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void secondCallReplacesOverlayAndCallEndingRemovesIt() {
        offline();
        ring(unknownNumber());
        overlay();
        // One view after the first call.
        assertEquals(1, overlayViews().size());
        ring("2109876543");
        Intent[] started = new Intent[1];
        TestSupport.waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        // The second start reaches the same service instance with start id 2, as the system would
        // deliver it.
        toast.withIntent(started[0]).startCommand(0, 2);
        // Still one view: the second call replaced the first overlay's content rather than adding
        // another.
        assertEquals(1, overlayViews().size());
        assertEquals("Reported as: Τηλεμάρκετινγκ", text(overlayViews().get(0), R.id.tv_text));
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        shadowOf(Looper.getMainLooper()).idle();
        // The IDLE broadcast makes the receivers stop the overlay service.
        assertEquals(FlashToastService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // destroy runs onDestroy, after which the window manager holds no overlay views.
        toast.destroy();
        assertTrue(overlayViews().isEmpty());
    }

    @Test
    public void skipRules() {
        ShadowSettings.setCanDrawOverlays(false);
        // Without overlay permission, the receivers start no service at all.
        assertFalse(ring("2103247777"));
        ShadowSettings.setCanDrawOverlays(true);

        // saved_numbers skips numbers listed in mynumbers.txt, and no_mobile_search skips mobile
        // numbers such as 6944123456.
        prefs.edit().putBoolean("pref_saved_numbers", true).putBoolean("pref_no_mobile_search", true).commit();
        // The list holds a plain number and a "*801" entry; the loop below expects 8011112222 to
        // be skipped as well as +302103247777.
        new ListStorage(app).saveList(app, "mynumbers.txt", new ArrayList<>(Arrays.asList("2103247777", "*801")));
        for (String number : new String[]{"+302103247777", "8011112222", "1234", "6944123456"}) {
            // Each number starts the lookup, which then stops itself without starting an overlay;
            // the number doubles as the assertion message.
            assertTrue(number, ring(number));
            assertTrue(number, shadowOf(lookup.get()).isStoppedBySelf());
            assertNull(number, shadowOf(app).getNextStartedService());
        }
        // With this switched off, "-1" is still expected to be skipped.
        prefs.edit().putBoolean("pref_abort_company_phones", false).commit();
        assertTrue(ring("-1"));
        assertTrue(shadowOf(lookup.get()).isStoppedBySelf());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void onlineSourcesFallBackInOrder() {
        // Three online sources are switched on; each number below gets its answer from a different
        // one, and a number none of them knows falls back to the area table.
        prefs.edit().putBoolean("pref_search_greekcallerid_site_spam", true)
                .putBoolean("pref_search_online_greek_business_catalog", true)
                .putBoolean("pref_search_whocallsme_gr", true).commit();
        ring("2111234567");
        assertEquals("Reported as: Τηλεπωλήσεις", overlayText());
        ring("2105556677");
        assertEquals("Βιβλιοπωλείο Η Πένα (Βιβλιοπωλεία)\nΣόλωνος 30, Αθήνα 10673", overlayText());
        ring("2114445566");
        assertEquals("Comment: (12/01/2024) Τηλεμάρκετινγκ για κινητή τηλεφωνία.", overlayText());
        // Comment lookups get their own notification, tagged "GCID.COMMENTS" plus the number,
        // which shows the comment count.
        assertEquals("Found 2 comments", notification("GCID.COMMENTS2114445566").extras.getString(Notification.EXTRA_TEXT));
        String number = unknownNumber();
        ring(number);
        assertEquals("Calling you from Ν. Θεσσαλονίκης - ΘΕΣΣΑΛΟΝΙΚΗ", overlayText());

        // PhoneCountry switches the lookup to Australian sources.
        prefs.edit().putString("PhoneCountry", "australia").commit();
        ring("+61298765432");
        assertEquals("Harbour View Plumbing\n12 George Street, Sydney NSW 2000", overlayText());
        ring("+61299990000");
        View view = overlay();
        assertTrue(text(view, R.id.tv_text), text(view, R.id.tv_text).startsWith("Calling you from Sydney"));
        // With no online hit, the area name is shown and the info line says so.
        assertEquals("No online result found.", text(view, R.id.tv_info_flash_text));
    }

    @Test
    public void offlineSourcesComeBeforeOnline() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The offline databases are read from a databases folder under the app's external files
        // directory.
        File dir = new File(app.getExternalFilesDir(null), "databases");
        dir.mkdirs();
        for (String db : new String[]{"catalog.db", "greekbusinesscatalog.db"}) {
            // Copies the fixture databases from stubs/work; Files.copy throws if a target already
            // exists.
            Files.copy(new File("stubs/work/" + db).toPath(), new File(dir, db).toPath());
        }
        // Offline caller ID, a custom online lookup URL and the offline business catalog are all
        // switched on for the calls below.
        prefs.edit().putBoolean("pref_offline_caller_id", true).putBoolean("pref_custom_caller_id", true)
                .putString("pref_custom_caller_id_text", "https://callerid.example/lookup/")
                .putBoolean("pref_search_offline_greek_business_catalog", true).commit();

        ring("2109211111");
        // This source's output joins the name and the category with no separator.
        assertEquals("Ξενοδοχείο ΑκρόπολιςΞενοδοχεία\nΜακρυγιάννη 9, Αθήνα", overlayText());
        Intent tap = shadowOf(notification("GCID2109211111").contentIntent).getSavedIntent();
        // The tap intent carries the address and the phone as separate extras.
        assertEquals("Μακρυγιάννη 9, Αθήνα", tap.getStringExtra("ADDRESS"));
        assertEquals("2109211111", tap.getStringExtra("PHONE"));

        ring("2103334455");
        assertEquals("Γραφείο Λογιστή ΜάνουΛογιστής\nΕρμού 5, Αθήνα", overlayText());

        ring("2310441122");
        assertEquals("Κρεοπωλειο Γιαννακης (Κρεοπωλεια)\nΒασιλισσης Ολγας 120, Θεσσαλονικη 54645", overlayText());
        // The lookup also stops itself after this answer.
        assertTrue(shadowOf(lookup.get()).isStoppedBySelf());
        ring("2107001122");
        assertEquals("Ιωάννης Οικονόμου\nΣταδίου 3, Αθήνα", overlayText());
    }

    @Test
    public void areaTablesWithoutNetwork() {
        offline();
        // Each pair is the number rung and the area message expected with no network; c[0] is the
        // assertion message, so a failure names the number.
        String[][] cases = {
                {"6944123456", "Calling you from a mobile number (Vodafone)"},
                {"2102212345", "Calling you from Ν. Αττικής - Γαλάτσι"},
                {"+35722123456", "Calling you from Λευκωσία"},
                {"+12125551234", "Calling you from New York"},
                {"+49301234567", "Calling you from Berlin"},
                {"+442071234567", "Calling you from Ηνωμένο Βασίλειο"},
        };
        for (String[] c : cases) {
            ring(c[0]);
            assertEquals(c[0], c[1], overlayText());
        }
        // Australian area names are used only when PhoneCountry is australia.
        prefs.edit().putString("PhoneCountry", "australia").commit();
        ring("+61298765432");
        assertTrue(overlayText().startsWith("Calling you from Sydney"));
    }
}
