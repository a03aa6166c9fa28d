/*
 * Robolectric tests for the screens that talk to the app's site: the comments search tab in
 * MainActivity, Comments, NewComment, NewPhone, Report, YellowPages and the offline calls dialog.
 * setUp opens MainActivity and keeps the PhoneSearchFragment view, where search types and submits
 * a number. Forms share one flow: fill the fields, answer the sum captcha from its hint, press
 * send to get a confirmation dialog (confirmMessage), then call confirm to press its positive
 * button and read back a toast or the next dialog. Requests finish asynchronously, so each step
 * waits with TestSupport.waitFor on a started activity, a rise in the toast count or a new dialog.
 */
package com.prirolor.greekcallerid.greekcalleridsite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.TestSupport;
import com.prirolor.greekcallerid.comments.DetailActivityWhoCallsMeGR;
import com.prirolor.greekcallerid.contacts.AddappContactActivity;
import com.prirolor.greekcallerid.general.ListStorage;
import com.prirolor.greekcallerid.main.MainActivity;
import com.prirolor.greekcallerid.main.PhoneSearchFragment;
import com.prirolor.greekcallerid.offline.DetailActivityGreekBusinessCatalog;
import com.prirolor.greekcallerid.offline.OfflineGreekBusinessCatalogResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** The app's own site (the stub): comments tab, Comments, NewComment, NewPhone, Report, YellowPages, OfflineCallsDialog. */
@RunWith(RobolectricTestRunner.class)
public class SiteTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can destroy MainActivity while a search is still running.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * The PhoneSearchFragment's view; it stays null if no such fragment is attached, and every tab
     * lookup would then fail.
     */
    private View tab;

    @Before
    public void setUp() {
        // Committed before the activity is built, so MainActivity reads these values when it is
        // created.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("AppVersion", "6.1").putBoolean("pref_enable_app", false).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof PhoneSearchFragment) tab = f.getView();
    }

    @Test
    public void searchOpensCommentsWithRowsFabAndMenu() {
        // The number is typed with spaces; the Comments screen reports it as "2111234567", so the
        // spaces are removed before the lookup.
        Intent found = search("211 123 4567");
        assertEquals(Comments.class.getName(), found.getComponent().getClassName());
        Comments comments = Robolectric.buildActivity(Comments.class, found).setup().get();
        assertEquals("Τηλεπωλήσεις", text(comments, R.id.tv_name));
        assertTrue(text(comments, R.id.tv_number_of_comments).contains("2111234567"));
        ListView list = comments.findViewById(R.id.lv_comment_results);
        assertTrue(list.getAdapter().getCount() >= 2);
        // Position 1 is clicked with a null view; the list's handler uses only the position to
        // open the detail screen.
        list.performItemClick(null, 1, 0);
        Intent detail = shadowOf(comments).getNextStartedActivity();
        assertEquals(DetailActivityWhoCallsMeGR.class.getName(), detail.getComponent().getClassName());
        assertEquals("Anna", text(Robolectric.buildActivity(DetailActivityWhoCallsMeGR.class, detail).setup().get(), R.id.tv_user));
        // The thread is open, so the new-comment button is shown; the thread found for 2107778899
        // is closed and hides it.
        assertFalse(((FloatingActionButton) comments.findViewById(R.id.fb_new_comment)).isOrWillBeHidden());

        shadowOf(comments).clickMenuItem(R.id.action_report);
        Intent report = shadowOf(comments).getNextStartedActivity();
        // The report form opened from the menu comes prefilled with the thread's number.
        assertEquals("2111234567", text(Robolectric.buildActivity(Report.class, report).setup().get(), R.id.et_phone));
        shadowOf(comments).clickMenuItem(R.id.action_new_spam_entry);
        assertEquals(NewPhone.class.getName(), shadowOf(comments).getNextStartedActivity().getComponent().getClassName());
        shadowOf(comments).clickMenuItem(R.id.action_create_app_contact);
        assertEquals(AddappContactActivity.class.getName(), shadowOf(comments).getNextStartedActivity().getComponent().getClassName());

        // A closed thread hides the new-comment button.
        Comments closed = Robolectric.buildActivity(Comments.class, search("2107778899")).setup().get();
        assertTrue(((FloatingActionButton) closed.findViewById(R.id.fb_new_comment)).isOrWillBeHidden());
    }

    @Test
    public void postedCommentShowsInTheNextSearch() {
        Comments comments = Robolectric.buildActivity(Comments.class, search("8011112222")).setup().get();
        comments.findViewById(R.id.fb_new_comment).performClick();
        NewComment form = Robolectric.buildActivity(NewComment.class, shadowOf(comments).getNextStartedActivity()).setup().get();
        // The note carries the current time, so a match in the later search can only be this post.
        String note = "Note " + System.currentTimeMillis();
        fill(form, R.id.et_username, "Te ster");
        fill(form, R.id.et_comment, note);
        answerSum(form);
        // The name was typed as "Te ster" but is confirmed as "Tester", so spaces are removed from
        // the user name.
        assertTrue(confirmMessage(form).startsWith(form.getString(R.string.username) + " Tester"));
        assertEquals(form.getString(R.string.success_submit_comment), confirm());
        // A successful post clears the comment field, ready for another.
        assertEquals("", text(form, R.id.et_comment));
        // The search's TEXT extra holds the thread's comments, so the new note must appear there.
        assertTrue(search("8011112222").getStringArrayListExtra("TEXT").contains(note));
    }

    @Test
    public void addedNumberIsFoundAsReported() {
        tab.findViewById(R.id.fb_new_entry).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        NewPhone form = Robolectric.buildActivity(NewPhone.class, open).setup().get();
        // A 13-digit millisecond count loses its first five digits to substring(5), leaving eight;
        // with "69" in front that is a ten-digit number that changes between runs.
        String number = "69" + String.valueOf(System.currentTimeMillis()).substring(5);
        fill(form, R.id.et_phone, number);
        fill(form, R.id.et_category, "Spam");
        answerSum(form);
        assertTrue(confirmMessage(form).contains(number));
        assertEquals(form.getString(R.string.success_submit), confirm());
        assertEquals("", text(form, R.id.et_phone));
        // The number just added is found, and its NAME extra is the category that was entered.
        assertEquals(Arrays.asList("Spam"), search(number).getStringArrayListExtra("NAME"));
    }

    @Test
    public void reportIsSent() {
        Report form = Robolectric.buildActivity(Report.class, new Intent(app, Report.class).putExtra("PHONE_NUMBER", "2111234567")).setup().get();
        fill(form, R.id.et_message, "Calls at night");
        fill(form, R.id.et_email, "me@mail.example");
        answerSum(form);
        // The confirmation dialog repeats the e-mail entered, so the user sees it before sending.
        assertTrue(confirmMessage(form).contains("me@mail.example"));
        assertEquals(form.getString(R.string.success_report_submit), confirm());
        assertEquals("", text(form, R.id.et_message));
    }

    @Test
    public void yellowPagesSearchOpensResultsAndDetails() {
        YellowPages yp = Robolectric.buildActivity(YellowPages.class).setup().get();
        fill(yp, R.id.et_input_who_search, "βιβλιοπωλειο");
        fill(yp, R.id.et_input_where_search, "Αθήνα");
        yp.findViewById(R.id.btn_search).performClick();
        // The search runs in the background, so the test waits until a result screen is started.
        TestSupport.waitFor(() -> shadowOf(yp).peekNextStartedActivity() != null);
        Intent found = shadowOf(yp).getNextStartedActivity();
        ArrayList<String> rows = found.getStringArrayListExtra("RESULT");
        // The business is sent as a flat list of ten entries, which the result screen shows as one
        // row; entry 0 is the name and entry 7 the e-mail.
        assertEquals(10, rows.size());
        assertEquals("Βιβλιοπωλείο Η Πένα", rows.get(0));
        assertEquals("pena@pena.example", rows.get(7));
        OfflineGreekBusinessCatalogResult result = Robolectric.buildActivity(OfflineGreekBusinessCatalogResult.class, found).setup().get();
        ListView list = result.findViewById(R.id.lv_results);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        Intent detail = shadowOf(result).getNextStartedActivity();
        assertEquals(DetailActivityGreekBusinessCatalog.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives the phone as the "phone" extra.
        assertEquals("2105556677", detail.getStringExtra("phone"));
        DetailActivityGreekBusinessCatalog details = Robolectric.buildActivity(DetailActivityGreekBusinessCatalog.class, detail).setup().get();
        shadowOf(details).clickMenuItem(R.id.action_visit_website);
        assertEquals("https://www.pena.example", shadowOf(details).getNextStartedActivity().getDataString());

        // The "more searches" entry puts a number in "who": it finds the business by its phone.
        YellowPages byPhone = Robolectric.buildActivity(YellowPages.class, new Intent(app, YellowPages.class)
                .putExtra("PHONE", "2310441122").putExtra("WHO", "").putExtra("WHERE", "")).setup().get();
        // With only PHONE given and WHO and WHERE empty, the search still finds a business, so the
        // number is used as the query.
        byPhone.findViewById(R.id.btn_search).performClick();
        TestSupport.waitFor(() -> shadowOf(byPhone).peekNextStartedActivity() != null);
        assertEquals("Κρεοπωλείο Γιαννάκης", shadowOf(byPhone).getNextStartedActivity().getStringArrayListExtra("RESULT").get(0));
    }

    @Test
    public void offlineCallsDialogFillsEachHostsField() {
        // The saved call is "+30 691 234 5678"; picking it fills "6912345678", without the +30
        // prefix and the spaces.
        new ListStorage(app).saveList(app, "offlinecalls.txt", new ArrayList<>(Arrays.asList("+30 691 234 5678")));
        pick(tab.findViewById(R.id.button_search));
        assertEquals("6912345678", ((EditText) tab.findViewById(R.id.et_input_phone_search)).getText().toString());
        // hosts, buttons and fields are parallel arrays: a long press on each host's button opens
        // the same dialog, and the pick fills that host's own field.
        Activity[] hosts = {Robolectric.buildActivity(NewPhone.class).setup().get(), Robolectric.buildActivity(YellowPages.class).setup().get()};
        int[] buttons = {R.id.btn_send, R.id.btn_search};
        int[] fields = {R.id.et_phone, R.id.et_input_who_search};
        for (int i = 0; i < hosts.length; i++) {
            pick(hosts[i].findViewById(buttons[i]));
            assertEquals("6912345678", text(hosts[i], fields[i]));
        }
    }

    @Test
    public void commentsSearchChecks() {
        EditText input = tab.findViewById(R.id.et_input_phone_search);
        // Only brackets, spaces and a star: the tab treats this as an empty number and sets an
        // error on the field.
        input.setText("( ) *");
        tab.findViewById(R.id.button_search).performClick();
        assertEquals(app.getString(R.string.error_empty_phone_number), input.getError().toString());
        search("2100000000");
        // A number with no entry ends in a toast, and search() then returns null.
        assertEquals(app.getString(R.string.gcid_no_result_found_), ShadowToast.getTextOfLatestToast());
        // With no active network, the search stops at the no-internet toast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        input.setText("2111234567");
        tab.findViewById(R.id.button_search).performClick();
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newCommentChecks() {
        // PHONE_ID 3 is a closed thread, so the post is refused.
        NewComment form = Robolectric.buildActivity(NewComment.class, new Intent(app, NewComment.class).putExtra("PHONE_ID", "3")).setup().get();
        form.findViewById(R.id.btn_send).performClick();
        assertEquals(form.getString(R.string.empty_comment), ShadowToast.getTextOfLatestToast());
        fill(form, R.id.et_comment, "Hello");
        wrongSum(form);
        // A blank name is sent as anonymous; a closed thread (id 3) refuses the post.
        answerSum(form);
        // A blank name is shown in the confirmation as the anonymous label.
        assertTrue(confirmMessage(form).contains(form.getString(R.string.anonymous)));
        assertEquals(form.getString(R.string.error_on_post), confirm());
    }

    @Test
    public void newPhoneChecksAndAnswerCodes() {
        NewPhone form = Robolectric.buildActivity(NewPhone.class).setup().get();
        form.findViewById(R.id.btn_send).performClick();
        // Checks run in order: the number first, then the category, then the captcha.
        assertEquals(form.getString(R.string.empty_report_number), ShadowToast.getTextOfLatestToast());
        fill(form, R.id.et_phone, "2107778899");
        form.findViewById(R.id.btn_send).performClick();
        assertEquals(form.getString(R.string.empty_phone_category), ShadowToast.getTextOfLatestToast());
        fill(form, R.id.et_category, "Spam");
        wrongSum(form);
        String exists = form.getString(R.string.phone_already_exists);
        answerSum(form);
        confirmMessage(form);
        // A number already reported is refused with its existing category, "Δημοσκόπηση", appended
        // after a space and followed by a period.
        assertEquals(exists + " Δημοσκόπηση.", confirm());
        fill(form, R.id.et_phone, "6987654321");
        fill(form, R.id.et_comment, "Again");
        confirmMessage(form);
        // For a reported number with a comment, the reply names the existing category and adds
        // that only the comment was saved.
        assertEquals(exists + " Απάτη.\n\n" + form.getString(R.string.saved_only_the_comment), confirm());
        // A number that is not Greek is warned about first; the summary tells its length.
        fill(form, R.id.et_phone, "112");
        // "112" gets the not-Greek warning first; confirming it gives a summary whose digit count
        // ends in "3)", and confirming again gives not_allowed.
        assertEquals(form.getString(R.string.message_no_greek_number), confirmMessage(form));
        assertTrue(confirm().contains(form.getString(R.string.phone_digits_warning) + " 3)"));
        assertEquals(form.getString(R.string.not_allowed), confirm());
        fill(form, R.id.et_phone, "+");
        confirmMessage(form);
        // "+" passes the empty check but the send fails with error_on_post.
        assertEquals(form.getString(R.string.error_on_post), confirm());
    }

    @Test
    public void reportChecks() {
        Report form = Robolectric.buildActivity(Report.class).setup().get();
        // Report checks run in order: number, message, e-mail, then the captcha.
        form.findViewById(R.id.btn_send).performClick();
        assertEquals(form.getString(R.string.empty_report_number), ShadowToast.getTextOfLatestToast());
        fill(form, R.id.et_phone, "+");
        form.findViewById(R.id.btn_send).performClick();
        assertEquals(form.getString(R.string.empty_message), ShadowToast.getTextOfLatestToast());
        fill(form, R.id.et_message, "Spam");
        form.findViewById(R.id.btn_send).performClick();
        assertEquals(form.getString(R.string.empty_email), ShadowToast.getTextOfLatestToast());
        fill(form, R.id.et_email, "me@mail.example");
        wrongSum(form);
        answerSum(form);
        confirmMessage(form);
        assertEquals(form.getString(R.string.error_on_post), confirm());
    }

    @Test
    public void yellowPagesChecks() {
        YellowPages yp = Robolectric.buildActivity(YellowPages.class).setup().get();
        yp.findViewById(R.id.btn_search).performClick();
        assertEquals(yp.getString(R.string.error_empty_search), ShadowToast.getTextOfLatestToast());
        fill(yp, R.id.et_input_who_search, "Ανύπαρκτο");
        // The toast count is taken first, so the wait ends only on a new toast and not on one
        // already shown.
        int toasts = ShadowToast.shownToastCount();
        yp.findViewById(R.id.btn_search).performClick();
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(yp.getString(R.string.no_result_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closingAScreenMidRequestClosesItsProgressDialog() {
        // As on a rotation: a search goes on and opens its result, a send is dropped.
        ((EditText) tab.findViewById(R.id.et_input_phone_search)).setText("2111234567");
        tab.findViewById(R.id.button_search).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Destroying the screen must close the progress dialog; the search still goes on and
        // starts its result screen afterwards.
        controller.pause().stop().destroy();
        assertFalse(progress.isShowing());
        TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);

        ActivityController<YellowPages> yp = Robolectric.buildActivity(YellowPages.class).setup();
        fill(yp.get(), R.id.et_input_who_search, "βιβλιοπωλειο");
        yp.get().findViewById(R.id.btn_search).performClick();
        progress = ShadowDialog.getLatestDialog();
        yp.pause().stop().destroy();
        assertFalse(progress.isShowing());
        TestSupport.waitFor(() -> shadowOf(yp.get()).peekNextStartedActivity() != null);

        ActivityController<NewPhone> form = Robolectric.buildActivity(NewPhone.class).setup();
        fill(form.get(), R.id.et_phone, "+");
        fill(form.get(), R.id.et_category, "Spam");
        answerSum(form.get());
        confirmMessage(form.get());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button only starts the send; the test waits until the newest dialog is the
        // progress dialog before destroying the form.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        progress = ShadowDialog.getLatestDialog();
        form.pause().stop().destroy();
        assertFalse(progress.isShowing());
    }

    /** Types the number into the comments tab and searches: the started screen, or null after a toast. */
    private Intent search(String number) {
        ((EditText) tab.findViewById(R.id.et_input_phone_search)).setText(number);
        // Baseline toast count, so the wait below ends on a toast shown by this search only.
        int toasts = ShadowToast.shownToastCount();
        tab.findViewById(R.id.button_search).performClick();
        TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > toasts);
        // Returns null when the search ended in a toast and started no screen.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Long-presses the host's button and picks the first saved number in the dialog. */
    private static void pick(View button) {
        button.performLongClick();
        // R.id.listview is the list inside the offline calls dialog; item 0 is the first saved
        // number.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        list.performItemClick(null, 0, 0);
    }

    private static void fill(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void answerSum(Activity a) {
        // The hint is read as "a + b", split on spaces: for "3 + 4", hint[0] is "3", hint[2] is
        // "4", and "7" is typed.
        String[] hint = ((EditText) a.findViewById(R.id.et_captcha)).getHint().toString().split(" ");
        fill(a, R.id.et_captcha, String.valueOf(Integer.parseInt(hint[0]) + Integer.parseInt(hint[2])));
    }

    /** A wrong sum, and a number too long for an int, are both refused as a wrong answer. */
    private static void wrongSum(Activity a) {
        // "99999999999" exceeds the int maximum of 2147483647, so the form must treat a failed
        // parse as a wrong answer and not crash.
        for (String wrong : new String[]{"19", "99999999999"}) {
            fill(a, R.id.et_captcha, wrong);
            a.findViewById(R.id.btn_send).performClick();
            assertEquals(a.getString(R.string.wrong_captcha), ((EditText) a.findViewById(R.id.et_captcha)).getError().toString());
        }
    }

    /** Presses send and returns the message of the dialog it opens. */
    private static String confirmMessage(Activity a) {
        a.findViewById(R.id.btn_send).performClick();
        return message(ShadowDialog.getLatestDialog());
    }

    /** Presses the dialog's positive button; returns the next dialog's message or the toast. */
    private static String confirm() {
        // The dialog is captured so the wait below can tell a newer dialog from this one.
        Dialog shown = ShadowDialog.getLatestDialog();
        int toasts = ShadowToast.shownToastCount();
        ((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends on a new toast or a new androidx AlertDialog; a ProgressDialog is not an
        // androidx AlertDialog, so a progress dialog alone does not end it.
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() > toasts
                || ShadowDialog.getLatestDialog() != shown && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // If both a toast and a dialog appeared, the toast text is returned.
        return ShadowToast.shownToastCount() > toasts ? ShadowToast.getTextOfLatestToast() : message(ShadowDialog.getLatestDialog());
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }
}
