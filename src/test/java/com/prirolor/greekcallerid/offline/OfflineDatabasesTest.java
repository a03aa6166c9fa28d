/*
 * Robolectric tests that drive the offline-database screens and the reported-number checker
 * through their real activities. Each test builds an activity, fills its fields and presses
 * buttons or menu items. It then reads back whatever the screen left behind: the intent it
 * started, the dialog it showed or the toast it raised. putDatabase copies a database file into
 * the app's external files directory under databases/, the same path the download requests target.
 * The helpers wait through TestSupport.waitFor so that background searches finish before anything
 * is asserted.
 */
package com.prirolor.greekcallerid.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.TestSupport;
import com.prirolor.greekcallerid.areacodes.FragmentMainAreaCodes;
import com.prirolor.greekcallerid.general.ReportedPhoneChecker;
import com.prirolor.greekcallerid.greekcalleridsite.NewPhone;
import com.prirolor.greekcallerid.main.DatabaseListFragment;
import com.prirolor.greekcallerid.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

/** The offline-databases tab and its screens, on the stub's database files put where a download lands. */
@RunWith(RobolectricTestRunner.class)
public class OfflineDatabasesTest {
    /**
     * Set afresh for each test by setUp; putDatabase, assertDownload and the checker all resolve
     * their files, strings and services through it.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before any activity is built, so no test has to answer a
        // permission request; the bulk contact search reads the contacts provider.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
    }

    @Test
    public void databaseTabOpensItsFourScreens() {
        // commit() writes synchronously, so both values are stored before MainActivity is built on
        // the next line.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("AppVersion", "6.1").putBoolean("pref_enable_app", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(3);
        // The condition is already true, so this serves as a single settle pass through waitFor
        // before the pager's fragments are inspected.
        TestSupport.waitFor(() -> true);
        ListView list = null;
        // If no DatabaseListFragment is attached, list stays null and the first performItemClick
        // fails; if there were several, the last one would win.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DatabaseListFragment) list = f.getView().findViewById(R.id.lv_list);
        }
        // Order matches the list's positions 0 to 3, so screens[i] is the activity that row i must
        // start.
        Class<?>[] screens = {FragmentMainAreaCodes.class, OfflineGreekPostalCodes.class, SpamSearch.class, OfflineGreekBusinessCatalog.class};
        for (int i = 0; i < 4; i++) {
            list.performItemClick(null, i, i);
            // getNextStartedActivity removes the intent from the queue, so each pass of the loop
            // sees only the start caused by its own click.
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void postalSearchOpensResultsAndTheMap() throws Exception {
        putDatabase("greekpostalcodes.db");
        OfflineGreekPostalCodes search = Robolectric.buildActivity(OfflineGreekPostalCodes.class).setup().get();
        // The street is typed with an accent on the omega, which the stored text lacks.
        Intent next = search(search, new int[]{R.id.et_input_postal_code, R.id.et_input_street, R.id.et_input_municipality},
                "104", "ΠΑΤΗΣΙΏΝ", "ΑΘΗΝΑ");
        // The single match arrives as a flat list of five strings; the stored street is
        // unaccented, so finding it shows the accented input was normalised before matching.
        assertEquals(Arrays.asList("ΠΑΤΗΣΙΩΝ", "1έως99", "ΑΘΗΝΑ", "ΑΤΤΙΚΗ", "10434"), next.getStringArrayListExtra("Result"));

        OfflineGreekPostalCodesResult result = Robolectric.buildActivity(OfflineGreekPostalCodesResult.class, next).setup().get();
        assertEquals("Found 1 results", ((TextView) result.findViewById(R.id.tv_number_of_results)).getText().toString());
        ListView list = result.findViewById(R.id.lv_results);
        assertEquals(1, list.getAdapter().getCount());
        // The long press on row 0 builds the map query from the first, third and fourth strings
        // joined by spaces: "ΠΑΤΗΣΙΩΝ" + " " + "ΑΘΗΝΑ" + " " + "ΑΤΤΙΚΗ", then URI-encoded.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals("http://maps.google.com/maps?q=" + Uri.encode("ΠΑΤΗΣΙΩΝ ΑΘΗΝΑ ΑΤΤΙΚΗ"), shadowOf(result).getNextStartedActivity().getDataString());
    }

    @Test
    public void spamSearchShowsWhatANumberWasReportedAs() {
        SpamSearch spam = Robolectric.buildActivity(SpamSearch.class).setup().get();
        ((TextView) spam.findViewById(R.id.et_input_phone_number)).setText("+30 213 000 1100");
        spam.findViewById(R.id.btn_search_phone).performClick();
        // One dialog per row, each with its own row's text.
        assertEquals(Arrays.asList("Τηλεμάρκετινγκ", "Δημοσκόπηση"), messages());

        // Without the licence only the guess menu is there.
        RoboMenu menu = new RoboMenu(spam);
        spam.onCreateOptionsMenu(menu);
        // RoboMenu only records what onCreateOptionsMenu adds, so a size of 1 means no other item
        // was inflated.
        assertEquals(1, menu.size());
        spam.findViewById(R.id.btn_database_info).performClick();
        assertEquals(spam.getString(R.string.offline_info_cad), message(ShadowDialog.getLatestDialog()));
        spam.findViewById(R.id.fb_new_entry).performClick();
        assertEquals(NewPhone.class.getName(), shadowOf(spam).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void guessNumbersFindsNumbersThatStartTheSame() {
        SpamSearch spam = Robolectric.buildActivity(SpamSearch.class).setup().get();
        ((TextView) spam.findViewById(R.id.et_input_phone_number)).setText("2111234599");
        // The menu item first opens a confirmation dialog, and the positive button runs the guess.
        shadowOf(spam).clickMenuItem(R.id.action_guess_numbers);
        click(DialogInterface.BUTTON_POSITIVE);
        // 2111234503 shares the leading eight digits 21112345 with the typed 2111234599, which is
        // enough for it to be listed as similar.
        assertEquals("The number 2111234599 was not reported, but similar numbers were:\n\n2111234503: Απάτη\n\n",
                message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void reportedPhoneCheckerStages() {
        ReportedPhoneChecker checker = new ReportedPhoneChecker(app);
        // An exact match is shown as such and does not mark the number as associated.
        assertEquals("The number was reported as: Απάτη", checker.getSpamMessage("2105550199"));
        assertFalse(checker.isReportedPhone("2105550199"));
        // Six leading digits count for the message only; the association check stops at seven.
        assertTrue(checker.getSpamMessage("2130009999").endsWith("\n\n2130001100: Δημοσκόπηση\n\n"));
        assertFalse(checker.isReportedPhone("2130009999"));
        assertTrue(checker.isReportedPhone("2155001200"));
        // No reported number starts like 2100000000, so the fallback string is returned instead of
        // a list.
        assertEquals(app.getString(R.string.maybe_not_spam_call), checker.getSpamMessage("2100000000"));
        // A number that does not come down to ten digits is refused before any lookup.
        assertEquals(app.getString(R.string.abort_number_not_ten_digits), checker.getSpamMessage("+447700900123"));
    }

    @Test
    public void catalogSearchOpensResultsAndDetails() throws Exception {
        putDatabase("greekbusinesscatalog.db");
        OfflineGreekBusinessCatalog search = Robolectric.buildActivity(OfflineGreekBusinessCatalog.class).setup().get();
        // A name of several words, typed with accents.
        Intent next = search(search, new int[]{R.id.et_input_phone, R.id.et_area}, "Βιβλιοπωλείο Η Πένα", "Αθήνα");
        ArrayList<String> rows = next.getStringArrayListExtra("RESULT");
        // Each business fills ten consecutive strings, so one match gives exactly ten.
        assertEquals(10, rows.size());
        // The first of the ten strings is the name, returned without the accents that were typed.
        assertEquals("Βιβλιοπωλειο Η Πενα", rows.get(0));

        OfflineGreekBusinessCatalogResult result = Robolectric.buildActivity(OfflineGreekBusinessCatalogResult.class, next).setup().get();
        assertEquals("Found 1 results", ((TextView) result.findViewById(R.id.tv_number_of_results)).getText().toString());
        ListView list = result.findViewById(R.id.lv_results);
        list.performItemClick(null, 0, 0);
        Intent details = shadowOf(result).getNextStartedActivity();
        DetailActivityGreekBusinessCatalog detail = Robolectric.buildActivity(DetailActivityGreekBusinessCatalog.class, details).setup().get();
        assertEquals("Σολωνος 30, Αθηνα 10673", ((TextView) detail.findViewById(R.id.tv_street)).getText().toString());
        // This row has no fax, so the detail screen hides the label together with the value.
        assertEquals(View.GONE, detail.findViewById(R.id.tv_fax_static).getVisibility());
        shadowOf(detail).clickMenuItem(R.id.action_call_phone);
        assertEquals("tel:2105556677", shadowOf(detail).getNextStartedActivity().getDataString());
        shadowOf(detail).clickMenuItem(R.id.action_send_email);
        // The mail intent is wrapped in a chooser, so the real mailto intent sits in EXTRA_INTENT
        // and its scheme-specific part is the address.
        assertEquals("pena@pena.example", ((Intent) shadowOf(detail).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT)).getData().getSchemeSpecificPart());

        // The result's context menu: the vCard "save" only writes, "save and import" also opens it.
        contextItem(result, list, 7);
        click(DialogInterface.BUTTON_POSITIVE);
        // The positive button only writes the vCard, so no activity may have been started.
        assertNull(shadowOf(result).getNextStartedActivity());
        contextItem(result, list, 7);
        // Called just before the negative button, the one path here that hands the written file to
        // another app.
        TestSupport.resetFileProvider();
        click(DialogInterface.BUTTON_NEGATIVE);
        Intent vcard = shadowOf(result).getNextStartedActivity();
        assertEquals("text/x-vcard", vcard.getType());
        // A content URI that the viewer may read: a file:// URI may not leave the app.
        assertEquals("content", vcard.getData().getScheme());
        assertTrue((vcard.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The file is named after the business name in the row, with .vcf added.
        assertEquals("Βιβλιοπωλειο Η Πενα.vcf", new File(vcard.getData().getPath()).getName());
        contextItem(result, list, 2);
        assertEquals("tel:2105556677", shadowOf(result).getNextStartedActivity().getDataString());
    }

    @Test
    public void aWebsiteWithoutSchemeOpensOverHttp() {
        // A hand-built row in the same ten-field layout; index 6 holds a website with no scheme,
        // and no database file is needed.
        ArrayList<String> row = new ArrayList<>(Arrays.asList("Κρεοπωλειο Γιαννακης", "2310441122", "Κρεοπωλεια",
                "Βασιλισσης Ολγας 120, Θεσσαλονικη 54645", "", "", "www.giannakis.example", "", "", ""));
        OfflineGreekBusinessCatalogResult result = Robolectric.buildActivity(OfflineGreekBusinessCatalogResult.class,
                new Intent(app, OfflineGreekBusinessCatalogResult.class).putStringArrayListExtra("RESULT", row)).setup().get();
        ListView list = result.findViewById(R.id.lv_results);
        contextItem(result, list, 5);
        assertEquals("http://www.giannakis.example", shadowOf(result).getNextStartedActivity().getDataString());
        list.performItemClick(null, 0, 0);
        DetailActivityGreekBusinessCatalog detail = Robolectric.buildActivity(DetailActivityGreekBusinessCatalog.class,
                shadowOf(result).getNextStartedActivity()).setup().get();
        shadowOf(detail).clickMenuItem(R.id.action_visit_website);
        assertEquals("http://www.giannakis.example", shadowOf(detail).getNextStartedActivity().getDataString());
    }

    @Test
    public void bulkContactSearchCountsContactsAndFindsTheirBusinesses() throws Exception {
        putDatabase("greekbusinesscatalog.db");
        String[] numbers = {"+302310441122", "210 555 6677", "12345", "2109999999"};
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new BaseCursor() {
            // Starting at -1 makes the first moveToNext land on row 0; it returns false after the
            // fourth number.
            int row = -1;

            @Override
            public boolean moveToNext() {
                return ++row < numbers.length;
            }

            @Override
            public int getColumnIndex(String column) {
                // Every column maps to 0, and getString ignores the index, so each row reads only
                // as its number.
                return 0;
            }

            @Override
            public String getString(int column) {
                return numbers[row];
            }

            @Override
            public void close() {
            }
        });
        OfflineGreekBusinessCatalog search = Robolectric.buildActivity(OfflineGreekBusinessCatalog.class).setup().get();
        shadowOf(search).clickMenuItem(R.id.action_bulk_contact_search);
        click(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        ArrayList<String> rows = shadowOf(search).getNextStartedActivity().getStringArrayListExtra("RESULT");
        // +302310441122 and "210 555 6677" reduce to 2310441122 and 2105556677, the two catalog
        // businesses; rows 0 and 10 are the first strings of their ten-field blocks.
        assertEquals(Arrays.asList("Κρεοπωλειο Γιαννακης", "Βιβλιοπωλειο Η Πενα"), Arrays.asList(rows.get(0), rows.get(10)));
        // 20 strings means two businesses: 12345 is too short, and 2109999999 matches nothing.
        assertEquals(20, rows.size());
        // The contacts step shows how many numbers it took (three of four are long enough).
        ProgressDialog contacts = (ProgressDialog) ShadowDialog.getShownDialogs().get(1);
        assertEquals("Please wait...\nContacts found: 3", shadowOf(contacts).getMessage().toString());
    }

    @Test
    public void downloadMenusQueueEachDatabaseWhereTheLookupsOpenIt() throws Exception {
        File old = putDatabase("greekpostalcodes.db");
        OfflineGreekPostalCodes postal = Robolectric.buildActivity(OfflineGreekPostalCodes.class).setup().get();
        shadowOf(postal).clickMenuItem(R.id.action_download_db);
        click(DialogInterface.BUTTON_POSITIVE);
        // The earlier copy goes first, so the new file lands under the same name.
        assertFalse(old.exists());
        // The request must target exactly the path putDatabase used, since that is where the
        // postal lookup opens its database.
        assertDownload("https://downloads.example/greekpostalcodes.db?dl=1", old, app.getString(R.string.name_offline_greek_postal_codes));
        shadowOf(postal).clickMenuItem(R.id.action_visit_elta);
        assertTrue(shadowOf(postal).getNextStartedActivity().getDataString().startsWith("http://www.elta.gr/"));

        OfflineGreekBusinessCatalog catalog = Robolectric.buildActivity(OfflineGreekBusinessCatalog.class).setup().get();
        shadowOf(catalog).clickMenuItem(R.id.action_download_db);
        click(DialogInterface.BUTTON_POSITIVE);
        // The catalog file is expected in the same databases directory, next to the postal file.
        assertDownload("https://www.dropbox.com/s/bjo51y4lxgdbwss/greekbusinesscatalog.db?dl=1",
                new File(old.getParentFile(), "greekbusinesscatalog.db"), app.getString(R.string.name_offline_greek_bussiness_catalog_gm));
    }

    @Test
    public void messagesForNoDatabaseNoResultAndEmptyInput() throws Exception {
        int[] postalFields = {R.id.et_input_postal_code};
        OfflineGreekPostalCodes postal = Robolectric.buildActivity(OfflineGreekPostalCodes.class).setup().get();
        // No file has been put yet, so both screens report that the database is missing.
        assertToast("The database file was not found. Please download it first.", postal, postalFields, "104");
        int[] catalogFields = {R.id.et_input_phone, R.id.et_area};
        OfflineGreekBusinessCatalog catalog = Robolectric.buildActivity(OfflineGreekBusinessCatalog.class).setup().get();
        assertToast("The database file was not found. Please download it first.", catalog, catalogFields, "2105556677", "");

        putDatabase("greekpostalcodes.db");
        putDatabase("greekbusinesscatalog.db");
        // These are the same activity instances as before, so they find the files put afterwards;
        // the database is located per search, not at creation.
        assertToast("No code found", postal, postalFields, "99999");
        assertToast("No result found", catalog, catalogFields, "", "Atlantis");
        // A single space counts as empty, so the input is trimmed before the fill check.
        assertToast("Please fill in at least one field", postal, postalFields, " ");
        assertToast("Please fill in at least one field", catalog, catalogFields, " ", "");

        SpamSearch spam = Robolectric.buildActivity(SpamSearch.class).setup().get();
        TextView phone = spam.findViewById(R.id.et_input_phone_number);
        phone.setText("2100000000");
        spam.findViewById(R.id.btn_search_phone).performClick();
        assertEquals("The number is not in the reported numbers", ShadowToast.getTextOfLatestToast());
        // Once the country prefix is removed nothing is left, so the field gets an error and no
        // toast.
        phone.setText("+30 ");
        spam.findViewById(R.id.btn_search_phone).performClick();
        assertEquals("Please enter a phone number", phone.getError().toString());
    }

    private File putDatabase(String name) throws Exception {
        // This matches the destination asserted for downloads, so lookups read these copies as if
        // they had been downloaded.
        File file = new File(app.getExternalFilesDir(null), "databases/" + name);
        // A fresh test's files directory has no databases folder, and Files.copy will not create
        // it.
        file.getParentFile().mkdirs();
        // REPLACE_EXISTING lets one test put the same file twice without failing.
        Files.copy(new File("stubs/work", name).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    /** Fills the fields, presses the screen's search button and returns the result screen's intent. */
    private static Intent search(Activity screen, int[] fields, String... values) {
        // Values pair with fields by index; extra values are ignored, but fewer than fields would
        // throw.
        for (int i = 0; i < fields.length; i++) ((TextView) screen.findViewById(fields[i])).setText(values[i]);
        // Only the postal screen has btn_search_postal_code; every other screen passed here is
        // expected to have btn_search_gm.
        screen.findViewById(screen instanceof OfflineGreekPostalCodes ? R.id.btn_search_postal_code : R.id.btn_search_gm).performClick();
        // peek leaves the intent queued, so the wait does not consume the result that the next
        // line returns.
        TestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }

    private static void assertToast(String text, Activity screen, int[] fields, String... values) {
        // Clearing first means an earlier call's toast cannot satisfy the wait or the comparison.
        ShadowToast.reset();
        for (int i = 0; i < fields.length; i++) ((TextView) screen.findViewById(fields[i])).setText(values[i]);
        screen.findViewById(screen instanceof OfflineGreekPostalCodes ? R.id.btn_search_postal_code : R.id.btn_search_gm).performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        // A search that ends in a toast must not also open a result screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    private void assertDownload(String url, File destination, String title) {
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(manager);
        // The last request is the one queued by the confirmation just clicked; earlier requests in
        // the same test stay at lower indices.
        DownloadManager.Request request = shadow.getRequest(shadow.getRequestCount() - 1);
        assertEquals(url, shadowOf(request).getUri().toString());
        assertEquals(destination.getPath(), shadowOf(request).getDestination().getPath());
        assertEquals(title, shadowOf(request).getTitle().toString());
    }

    private static void contextItem(Activity screen, ListView list, int id) {
        // Context items are normally tied to the long-pressed row through getMenuInfo; this
        // override always reports position 0 of the given list.
        screen.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(list, 0, 0);
            }
        });
        // A single settle pass, so that work started by the item has run before the caller
        // asserts.
        TestSupport.waitFor(() -> true);
    }

    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        TestSupport.waitFor(() -> true);
    }

    private static String message(Dialog dialog) {
        // Reads the standard android.R.id.message view, which is where a dialog set up with a
        // message shows its text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static ArrayList<String> messages() {
        ArrayList<String> texts = new ArrayList<>();
        // Every dialog shown so far in this test, in the order shown, including ones already
        // dismissed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) texts.add(message(dialog));
        return texts;
    }
}
