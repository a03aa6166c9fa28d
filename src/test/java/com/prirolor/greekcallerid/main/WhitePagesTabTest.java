/*
 * Exercises the search tab of the main screen. Tests fill the phone, name and place fields and tap
 * or long-press search, then follow the queued intents into Result or OfflineWPYPResult. Those
 * screens are built from the same intents to check their rows, count text, paging and context-menu
 * actions. The shadow ConnectivityManager is switched to no network to reach the offline paths.
 * The helpers wait for intents and dialogs that appear later, and start() refreshes the shared
 * activity and tab fields whenever a test needs the screen rebuilt after changing stored data.
 */
package com.prirolor.greekcallerid.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.TestSupport;
import com.prirolor.greekcallerid.comments.WhoCallsMeGR;
import com.prirolor.greekcallerid.features.MyNumbers;
import com.prirolor.greekcallerid.general.Debug;
import com.prirolor.greekcallerid.general.Enable;
import com.prirolor.greekcallerid.general.ListStorage;
import com.prirolor.greekcallerid.greekcalleridsite.Comments;
import com.prirolor.greekcallerid.offline.OfflineWPYPResult;
import com.prirolor.greekcallerid.online.Result;
import com.prirolor.greekcallerid.yellowpages.YpGreece11888;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** Tab 0 of the main screen: number and name search, online through the stub and offline. */
@RunWith(RobolectricTestRunner.class)
public class WhitePagesTabTest {
    /**
     * The application context is shared by the preferences, ListStorage and the connectivity
     * shadow, so a change made through one is seen by the activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    /**
     * Root view of the MainSearchFragment. If no such fragment is attached it stays unset, and
     * every lookup through it throws.
     */
    private View tab;

    @Before
    public void setUp() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("AppVersion", "6.1").putBoolean("pref_enable_app", false).commit();
        start();
    }

    /**
     * Called again by a test after it stores preferences or lists, so the new activity reads them
     * while it is being created.
     */
    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof MainSearchFragment) tab = f.getView();
    }

    /**
     * All three fields are written each time, so the empty strings clear input left by an earlier
     * search in the same test.
     */
    private void search(String phone, String who, String where) {
        ((EditText) tab.findViewById(R.id.et_input_phone_search)).setText(phone);
        ((EditText) tab.findViewById(R.id.et_input_who_search)).setText(who);
        ((EditText) tab.findViewById(R.id.et_input_where_search)).setText(where);
        tab.findViewById(R.id.btn_search).performClick();
    }

    /**
     * The condition both polls and stores the popped intent, through a one-element array because
     * the lambda can capture only effectively final locals. The intent consumed by the check is
     * therefore the one returned, not a lost one. A null screen skips the class check for intents
     * that have no component.
     */
    private static Intent started(Activity from, Class<?> screen) {
        Intent[] next = new Intent[1];
        TestSupport.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (screen != null) assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private static AlertDialog dialog() {
        // Checking isShowing skips a dialog that was already dismissed but is still the latest
        // one.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static ArrayList<String> rows(Activity screen) {
        ListView list = screen.findViewById(R.id.lv_results);
        ArrayList<String> out = new ArrayList<>();
        // Each row is built through the adapter with no recycled view, so rows exist even if the
        // ListView has not laid them out. Name and phone are joined with a bar, for example a name
        // followed by "|2108231234".
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.tv_name)).getText() + "|" + ((TextView) row.findViewById(R.id.tv_phone)).getText());
        }
        return out;
    }

    private void goOffline() {
        // From here on, the connectivity manager reports no active network for the rest of the
        // test.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    // A context-menu item for the first row of a result list.
    private static RoboMenuItem rowItem(int id) {
        // getMenuInfo is overridden to report position 0 and id 0 with no target view, so
        // onContextItemSelected acts on the first row. In these tests the id picks the action: 1
        // opens a map, 2 dials, 3 saves to mycontacts.txt, 4 exports a vcf file and 5 shows the
        // extra text.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        };
    }

    @Test
    public void numberSearchOnlineOpensResultAndItsRowActions() {
        // The prefix, spaces and dash are dropped: "+30 210-823 1234" arrives as 2108231234 in the
        // result list.
        search("+30 210-823 1234", "", "");
        Intent intent = started(activity, Result.class);
        // One record is five strings: name, address, phone, an empty field and the extra text.
        assertEquals(Arrays.asList("Γεώργιος  Παπαδόπουλος", "Πατησίων 25, Αθηναίων, 11251", "2108231234", "",
                "6944123456 (Vodafone ),"), intent.getStringArrayListExtra("Result"));
        Result result = Robolectric.buildActivity(Result.class, intent).setup().get();
        assertEquals(Arrays.asList("Γεώργιος  Παπαδόπουλος|2108231234"), rows(result));
        // The range reads 1-20 with a single hit, so it follows the page size of 20, not the
        // number of rows.
        assertEquals("Found 1 results - page 1 of 1 [showing 1-20]", ((TextView) result.findViewById(R.id.tv_number_of_results)).getText());

        ListView list = result.findViewById(R.id.lv_results);
        // Tapping a row opens a dialog whose positive button starts an insert-or-edit contact
        // intent. That intent is passed with a null screen because it carries no component to
        // check.
        list.performItemClick(null, 0, 0);
        dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        Intent contact = started(result, null);
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, contact.getAction());
        assertEquals("2108231234", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        result.onContextItemSelected(rowItem(1));
        assertEquals("http://maps.google.com/maps?q=" + Uri.encode("Πατησίων 25, Αθηναίων, 11251"), shadowOf(result).getNextStartedActivity().getDataString());
        result.onContextItemSelected(rowItem(2));
        assertEquals("tel:2108231234", shadowOf(result).getNextStartedActivity().getDataString());
        result.onContextItemSelected(rowItem(3));
        // The stored order differs from the intent: name, an empty field, address, phone, then
        // another empty field.
        assertEquals(Arrays.asList("Γεώργιος  Παπαδόπουλος", "", "Πατησίων 25, Αθηναίων, 11251", "2108231234", ""),
                new ListStorage(app).loadList(app, "mycontacts.txt"));
        result.onContextItemSelected(rowItem(5));
        assertEquals("6944123456 (Vodafone ),", text(dialog()));
        // The permission is granted before the vcf export, whose confirmation names a file after
        // the record's name.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        result.onContextItemSelected(rowItem(4));
        assertTrue(text(dialog()).contains("Γεώργιος  Παπαδόπουλος.vcf"));
    }

    @Test
    public void nameSearchOpensResultAndPages() {
        search("", "Παπαδ", "");
        Intent intent = started(activity, Result.class);
        // The name is percent-encoded as UTF-8 into the path, and the location parameter is left
        // empty.
        assertEquals("https://www.11888.gr/white-pages/%CE%A0%CE%B1%CF%80%CE%B1%CE%B4/?location=", intent.getStringExtra("URL"));
        Result page1 = Robolectric.buildActivity(Result.class, intent).setup().get();
        // Ελένη Παπαδοπούλου's record has no city: it is left out and the other rows keep their places.
        assertEquals(19, rows(page1).size());
        assertEquals("Νίκος  Παπαδάκης|2810333444", rows(page1).get(1));
        // With 21 hits and 20 per page there are 2 pages, and page 1 shows 19 rows because one
        // record is dropped.
        assertEquals("Found 21 results - page 1 of 2 [showing 1-20]", ((TextView) page1.findViewById(R.id.tv_number_of_results)).getText());

        shadowOf(page1).clickMenuItem(R.id.action_next_page);
        Result page2 = Robolectric.buildActivity(Result.class, started(page1, Result.class)).setup().get();
        assertEquals(Arrays.asList("Σοφία  Παπαδημητρίου|2610100118"), rows(page2));
        // Page 2 holds one row yet still reports the range 21-40.
        assertEquals("Found 21 results - page 2 of 2 [showing 21-40]", ((TextView) page2.findViewById(R.id.tv_number_of_results)).getText());
        shadowOf(page2).clickMenuItem(R.id.action_next_page);
        assertEquals(page2.getString(R.string.no_more_pages), ShadowToast.getTextOfLatestToast());

        shadowOf(page2).clickMenuItem(R.id.action_previous_page);
        Intent back = started(page2, Result.class);
        // Going back carries page number 1 and the same result list that the first intent carried.
        assertEquals(1, back.getIntExtra("CurrentPage", 0));
        assertEquals(intent.getStringArrayListExtra("Result"), back.getStringArrayListExtra("Result"));

        // Back on page 1, go to page 2.
        goTo(page1, "2");
        // page1 is still a live activity, so its go-to dialog can be used after page 2 was built.
        assertEquals(2, started(page1, Result.class).getIntExtra("CurrentPage", 0));
    }

    /**
     * The number field is the first child of the dialog's custom view. Waiting for the dismissal
     * keeps the next dialog() call from returning this same dialog, which would still be the
     * latest one.
     */
    private static void goTo(Result page, String number) {
        shadowOf(page).clickMenuItem(R.id.action_go_to);
        AlertDialog goTo = dialog();
        ((EditText) ((ViewGroup) goTo.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(number);
        goTo.getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> !goTo.isShowing());
    }

    @Test
    public void pagingLimitsAndNoConnection() {
        search("", "Παπαδ", "");
        Result page1 = Robolectric.buildActivity(Result.class, started(activity, Result.class)).setup().get();
        shadowOf(page1).clickMenuItem(R.id.action_previous_page);
        assertEquals(page1.getString(R.string.first_page), ShadowToast.getTextOfLatestToast());
        // Empty input, the current page and a page beyond the last are each refused. The three
        // toasts are checked as a set, not paired with their inputs.
        for (String page : new String[]{"", "1", "3"}) goTo(page1, page);
        for (int id : new int[]{R.string.not_valid_page, R.string.same_page, R.string.no_number_no_change})
            assertTrue(ShadowToast.showedToast(page1.getString(id)));
        // A refused go-to leaves next on its own way: page 2.
        shadowOf(page1).clickMenuItem(R.id.action_next_page);
        assertEquals(2, started(page1, Result.class).getIntExtra("CurrentPage", 0));
        goOffline();
        // With no network, next shows a toast and queues no intent.
        shadowOf(page1).clickMenuItem(R.id.action_next_page);
        assertEquals(page1.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page1).getNextStartedActivity());
    }

    @Test
    public void offlineNumberHitOpensOfflineResult() {
        // The connection is still up here, yet this number still opens the offline result screen.
        search("210 642 1010", "", "");
        OfflineWPYPResult result = Robolectric.buildActivity(OfflineWPYPResult.class, started(activity, OfflineWPYPResult.class)).setup().get();
        assertEquals(Arrays.asList("Σπύρος Λάμπρου|2106421010"), rows(result));
        // The offline count text carries no page information.
        assertEquals("Found 1 results", ((TextView) result.findViewById(R.id.tv_number_of_results)).getText().toString());
        result.onContextItemSelected(rowItem(2));
        assertEquals("tel:2106421010", shadowOf(result).getNextStartedActivity().getDataString());
    }

    @Test
    public void offlineNameHitOpensOfflineResult() {
        goOffline();
        search("", "Μαρία Παπαδάκη", "");
        OfflineWPYPResult result = Robolectric.buildActivity(OfflineWPYPResult.class, started(activity, OfflineWPYPResult.class)).setup().get();
        // The offline name search warns about the missing connection and still opens the offline
        // result.
        assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Μαρία Παπαδάκη|2810223344"), rows(result));
        result.onContextItemSelected(rowItem(1));
        assertEquals("http://maps.google.com/maps?q=" + Uri.encode("Λεωφόρος Κνωσού 12, Ηράκλειο"), shadowOf(result).getNextStartedActivity().getDataString());
    }

    @Test
    public void moreSearchesCommentsSearchOpensComments() {
        ((EditText) tab.findViewById(R.id.et_input_phone_search)).setText("2111234567");
        // A long press opens the more-searches dialog, whose buttons act on the phone field.
        tab.findViewById(R.id.btn_search).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_search_comments_gcid).performClick();
        Intent intent = started(activity, Comments.class);
        // NAME and COMMENT are separate lists of different lengths here: one name against two
        // comments.
        assertEquals(Arrays.asList("Τηλεπωλήσεις"), intent.getStringArrayListExtra("NAME"));
        assertEquals(Arrays.asList("Κώστας", "Anna"), intent.getStringArrayListExtra("COMMENT"));
    }

    @Test
    public void moreSearchesOtherButtonsAndNameSearchDialog() {
        ((EditText) tab.findViewById(R.id.et_input_phone_search)).setText("210 555 0199");
        tab.findViewById(R.id.btn_search).performLongClick();
        Dialog more = ShadowDialog.getLatestDialog();
        more.findViewById(R.id.btn_search_association).performClick();
        // The association button answers with a dialog. The other buttons use the number with its
        // spaces removed, 2105550199.
        assertEquals("The number was reported as: Απάτη", text(dialog()));
        more.findViewById(R.id.btn_search_comments_whocallsme).performClick();
        assertEquals("2105550199", started(activity, WhoCallsMeGR.class).getStringExtra("PHONE"));
        more.findViewById(R.id.btn_search_on_search_engine).performClick();
        assertEquals("https://www.google.gr/?gws_rd=ssl#q=2105550199", shadowOf(activity).getNextStartedActivity().getDataString());
        more.findViewById(R.id.btn_call_phone).performClick();
        assertEquals("tel:2105550199", shadowOf(activity).getNextStartedActivity().getDataString());
        // Unknown on the site, then no connection.
        more.findViewById(R.id.btn_search_comments_gcid).performClick();
        // The not-found toast appears only later, so it is waited for. The offline toast that
        // follows is checked at once.
        TestSupport.waitFor(() -> activity.getString(R.string.gcid_no_result_found_).equals(ShadowToast.getTextOfLatestToast()));
        goOffline();
        more.findViewById(R.id.btn_search_comments_gcid).performClick();
        assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());

        ((EditText) tab.findViewById(R.id.et_input_phone_search)).setText("");
        tab.findViewById(R.id.btn_search).performLongClick();
        // With no phone number, a long press only sets an error on the field. With a name filled
        // in, the dialog offers the name searches instead.
        assertEquals(activity.getString(R.string.error_empty_phone_number),
                ((EditText) tab.findViewById(R.id.et_input_phone_search)).getError().toString());
        ((EditText) tab.findViewById(R.id.et_input_who_search)).setText("Μάνος");
        tab.findViewById(R.id.btn_search).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_search_yellow_pages_11888).performClick();
        assertEquals("Μάνος", started(activity, YpGreece11888.class).getStringExtra("WHO"));
    }

    @Test
    public void emptySearchCodesAndShortcuts() {
        search("", "", "");
        // An empty search shows a toast and starts nothing. The codes on the next lines open the
        // Enable and Debug screens instead of searching.
        assertEquals(activity.getString(R.string.error_empty_search), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        search("*338*", "", "");
        started(activity, Enable.class);
        search("*33284*", "", "");
        started(activity, Debug.class);
        tab.findViewById(R.id.btn_app_numbers).performClick();
        started(activity, MyNumbers.class);
    }

    @Test
    public void noResultOnlineFallsBackToDialogs() {
        search("2310999888", "", "");
        AlertDialog none = dialog();
        // The area line is derived from the number's 2310 prefix.
        assertEquals("No result found\n\nArea: Ν. Θεσσαλονίκης - ΘΕΣΣΑΛΟΝΙΚΗ", text(none));
        // The negative button moves on to the more-searches dialog, recognised by its association
        // button.
        none.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_search_association) != null);
        // A name unknown online and offline: the dialog offers the name searches.
        search("", "Ξενοφών Ανύπαρκτος", "");
        AlertDialog noName = dialog();
        assertEquals(activity.getString(R.string.no_result_found), text(noName));
        // For an unknown name, the negative button leads to the dialog variant that offers the
        // name searches.
        noName.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_search_yellow_pages_11888) != null);
    }

    @Test
    public void noConnectionNumberSearch() {
        goOffline();
        search("2105550199", "", "");
        AlertDialog reported = dialog();
        // A number found in the offline data gets a dialog titled offline_db_result even without a
        // network.
        assertEquals(activity.getString(R.string.offline_db_result), ((TextView) reported.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
        assertEquals("The number was reported as: Απάτη", text(reported));
        search("2310999888", "", "");
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.no_internet)));
        // An unreported number offline gives two toasts, first no_internet and then the area, and
        // starts no screen.
        assertEquals("Area: Ν. Θεσσαλονίκης - ΘΕΣΣΑΛΟΝΙΚΗ", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The 0030 prefix reads like +30.
        search("0030 2310999888", "", "");
        assertEquals("Area: Ν. Θεσσαλονίκης - ΘΕΣΣΑΛΟΝΙΚΗ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlinePhonesButtonFillsNumber() {
        // The flag and the stored number are written before start(), so the rebuilt tab reads them
        // and shows the button with a count of one in the singular form.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_check_later", true).commit();
        new ListStorage(app).saveList(app, "offlinecalls.txt", new ArrayList<>(Arrays.asList("+30 2108231234")));
        start();
        TextView button = tab.findViewById(R.id.btn_offline_phones);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("1 " + app.getString(R.string.offline_phones_counter_single), button.getText().toString());
        button.performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        list.performItemClick(null, 0, 0);
        // Picking the stored "+30 2108231234" fills the field with the plain 2108231234.
        assertEquals("2108231234", ((EditText) tab.findViewById(R.id.et_input_phone_search)).getText().toString());
    }
}
