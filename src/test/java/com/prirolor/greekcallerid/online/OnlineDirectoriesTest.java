package com.prirolor.greekcallerid.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.TestSupport;
import com.prirolor.greekcallerid.call.IncomingCallService;
import com.prirolor.greekcallerid.comments.DetailActivityWhoCallsMeGR;
import com.prirolor.greekcallerid.comments.WhoCallsMeGR;
import com.prirolor.greekcallerid.comments.WhoCallsMeGRResult;
import com.prirolor.greekcallerid.contacts.AddappContactActivity;
import com.prirolor.greekcallerid.general.ListStorage;
import com.prirolor.greekcallerid.greekcalleridsite.YellowPages;
import com.prirolor.greekcallerid.main.DirectoryListFragment;
import com.prirolor.greekcallerid.main.MainActivity;
import com.prirolor.greekcallerid.yellowpages.WorldWhitePages;
import com.prirolor.greekcallerid.yellowpages.YpAustraliaResult;
import com.prirolor.greekcallerid.yellowpages.YpGreece11888;
import com.prirolor.greekcallerid.yellowpages.YpWorldWide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;

/** The online directories through the stub server: lists, 11888 yellow pages, world search, whocallsme, OnlineGR, VIES. */
@RunWith(RobolectricTestRunner.class)
public class OnlineDirectoriesTest {

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Taps the search button, waits for the progress dialog to close, returns the screen it opened (or null). */
    private static Intent search(Activity a, int button) {
        a.findViewById(button).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        TestSupport.waitFor(() -> !progress.isShowing());
        return shadowOf(a).getNextStartedActivity();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Long-presses a list row and picks an item of the context menu it shows. */
    private static void contextItem(ListView list, int row, int item) {
        list.getChildAt(row).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String startedClass(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void directoryAndProListsOpenTheirScreens() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("AppVersion", "6.1").putBoolean("pref_enable_app", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        ListView tab = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DirectoryListFragment) tab = f.getView().findViewById(R.id.lv_list);
        }
        WorldWhitePages world = open(WorldWhitePages.class, null);
        Class<?>[] screens = {YellowPages.class, YpGreece11888.class, WhoCallsMeGR.class, YpWorldWide.class};
        for (Activity a : new Activity[]{main, world}) {
            ListView list = a == main ? tab : a.findViewById(R.id.lv_list);
            assertEquals(4, list.getAdapter().getCount());
            for (int i = 0; i < 4; i++) {
                list.performItemClick(list.getChildAt(i), i, i);
                assertEquals(screens[i].getName(), startedClass(a));
            }
        }

        ProDatabases pro = open(ProDatabases.class, null);
        ListView list = pro.findViewById(R.id.lv_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("http://www.foritotita.gr/?page_id=362", shadowOf(pro).getNextStartedActivity().getDataString());
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(OnlineGR.class.getName(), startedClass(pro));
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals(VIES.class.getName(), startedClass(pro));
        list.performItemClick(list.getChildAt(3), 3, 3);
        assertEquals(pro.getString(R.string.dialog_online_links), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void yellowPages11888SearchShowsRowsAndPages() {
        YpGreece11888 yp = open(YpGreece11888.class, null);
        type(yp, R.id.et_input_who_search, "ταβερνα");
        type(yp, R.id.et_input_where_search, "Αθηναίων");
        Intent next = search(yp, R.id.btn_search);
        assertEquals("https://www.11888.gr/yellow-pages/%CF%84%CE%B1%CE%B2%CE%B5%CF%81%CE%BD%CE%B1/?location="
                + "%CE%91%CE%B8%CE%B7%CE%BD%CE%B1%CE%AF%CF%89%CE%BD", next.getStringExtra("URL"));
        assertTrue(next.getBooleanExtra("YP", false));
        assertEquals(Arrays.asList("Ταβέρνα Ο Μάνος", "Αδριανού 15, Αθηναίων, 10555", "2103247777", "Εστιατόρια",
                "2103248888 (Cosmote ),"), next.getStringArrayListExtra("Result"));

        Result result = open(Result.class, next);
        assertEquals(1, ((ListView) result.findViewById(R.id.lv_results)).getAdapter().getCount());
        assertEquals("Found 1 results - page 1 of 1 [showing 1-40]",
                ((TextView) result.findViewById(R.id.tv_number_of_results)).getText().toString());
        shadowOf(result).clickMenuItem(R.id.action_next_page);
        assertEquals(result.getString(R.string.no_more_pages), ShadowToast.getTextOfLatestToast());
        shadowOf(result).clickMenuItem(R.id.action_previous_page);
        assertEquals(result.getString(R.string.first_page), ShadowToast.getTextOfLatestToast());

        // 41 cafés: 40 on the first page, the next page fetches the last one.
        type(yp, R.id.et_input_who_search, "καφετέριες");
        type(yp, R.id.et_input_where_search, "");
        Result first = open(Result.class, search(yp, R.id.btn_search));
        assertEquals(40, ((ListView) first.findViewById(R.id.lv_results)).getAdapter().getCount());
        shadowOf(first).clickMenuItem(R.id.action_next_page);
        Dialog progress = ShadowDialog.getLatestDialog();
        TestSupport.waitFor(() -> !progress.isShowing());
        Intent page2 = shadowOf(first).getNextStartedActivity();
        assertEquals(2, page2.getIntExtra("CurrentPage", 0));
        assertEquals("Καφετέρια Πέτρα", page2.getStringArrayListExtra("Result").get(0));
    }

    @Test
    public void yellowPagesGreeklishPrefTransliteratesRows() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_convert_to_greeklish", true).commit();
        YpGreece11888 yp = open(YpGreece11888.class, null);
        type(yp, R.id.et_input_who_search, "φαρμακεία");
        Intent next = search(yp, R.id.btn_search);
        for (String field : next.getStringArrayListExtra("Result")) {
            assertTrue(field, field.matches("[\\x20-\\x7E]*"));
        }
    }

    @Test
    public void worldSearchShowsRowAddsContactAndMenu() {
        YpWorldWide world = open(YpWorldWide.class, null);
        type(world, R.id.et_input_phone_search, "02 9876-5432");
        Intent next = search(world, R.id.btn_search);
        assertEquals(Arrays.asList("Harbour View Plumbing", "12 George Street, Sydney NSW 2000", "0298765432"),
                next.getStringArrayListExtra("Result"));

        YpAustraliaResult result = open(YpAustraliaResult.class, next);
        ListView list = result.findViewById(R.id.lv_results);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent contact = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, contact.getAction());
        assertEquals("Harbour View Plumbing", contact.getStringExtra("name"));

        contextItem(list, 0, 1);
        assertEquals("tel:0298765432", shadowOf(result).getNextStartedActivity().getDataString());
        contextItem(list, 0, 2);
        assertTrue(new ListStorage(result).loadList(result, "mycontacts.txt").contains("Harbour View Plumbing"));
    }

    @Test
    public void whoCallsMeCommentsOpenDetailAndAppContact() {
        WhoCallsMeGR who = open(WhoCallsMeGR.class, null);
        type(who, R.id.et_input_phone_search, "+30 (211) 4445566");
        Intent next = search(who, R.id.button_whocallsme);
        assertEquals("2114445566", next.getStringExtra("PHONE_NUMBER"));

        WhoCallsMeGRResult result = open(WhoCallsMeGRResult.class, next);
        assertEquals("For the number 2114445566 found 2 comments",
                ((TextView) result.findViewById(R.id.tv_number_of_results)).getText().toString());
        ListView list = result.findViewById(R.id.lv_results);
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent detail = shadowOf(result).getNextStartedActivity();
        assertEquals("Eleni", detail.getStringExtra("User"));
        DetailActivityWhoCallsMeGR shown = open(DetailActivityWhoCallsMeGR.class, detail);
        assertEquals("Δεν αφήνουν μήνυμα, δείτε εδώ link https://www.whocallsme.gr/el/master/lookup/2114445566",
                ((TextView) shown.findViewById(R.id.tv_comments)).getText().toString());

        shadowOf(result).clickMenuItem(R.id.action_create_app_contact);
        Intent add = shadowOf(result).getNextStartedActivity();
        assertEquals(AddappContactActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("2114445566", add.getStringExtra("PHONE_NUMBER"));
    }

    @Test
    public void onlineGrLookupShowsEntryAndMap() {
        OnlineGR online = open(OnlineGR.class, null);
        type(online, R.id.et_telephone, "+30 210 6543210");
        Intent next = search(online, R.id.btn_search);
        assertEquals(Arrays.asList("ΔΗΜΗΤΡΙΟΥ ΑΛΕΞ. ΙΑΤΡΟΣ", "ΑΚΑΔΗΜΙΑΣ 45-47 ΑΘΗΝΑ ΚΕΝΤΡΟ ΑΤΤΙΚΗΣ 10672", "2106543210"),
                next.getStringArrayListExtra("Result"));

        OnlineGRResult result = open(OnlineGRResult.class, next);
        ListView list = result.findViewById(R.id.lv_result);
        assertEquals(1, list.getAdapter().getCount());
        contextItem(list, 0, 0);
        assertEquals("http://maps.google.com/maps?q=ΑΚΑΔΗΜΙΑΣ 45-47 ΑΘΗΝΑ ΚΕΝΤΡΟ ΑΤΤΙΚΗΣ 10672",
                Uri.decode(shadowOf(result).getNextStartedActivity().getDataString()));
    }

    @Test
    public void decodedDollarAndBackslashStayText() {
        // Page text the stub does not give, read by the decoder that each screen calls.
        for (Class<?> screen : new Class<?>[]{Result.class, YpGreece11888.class, IncomingCallService.class}) {
            assertEquals("Ω $5 a\\b", ReflectionHelpers.callStaticMethod(screen, "decodeUnicodeEscapes",
                    ClassParameter.from(String.class, "\\u03a9 \\u00245 a\\u005cb")));
        }
    }

    @Test
    public void viesChecksTheChosenCountryValidAndInvalid() {
        VIES vies = open(VIES.class, null);
        // untouched spinner: Austria, so the code AT is sent; a well-formed unknown number is invalid
        type(vies, R.id.et_vat, "U12345678");
        search(vies, R.id.btn_verify);
        assertEquals(vies.getString(R.string.invalid_vies_result), message(ShadowDialog.getLatestDialog()));

        ((Spinner) vies.findViewById(R.id.spinner_vat_country)).setSelection(8);
        shadowOf(Looper.getMainLooper()).idle();
        type(vies, R.id.et_vat, " 123456783 ");
        search(vies, R.id.btn_verify);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = message(dialog);
        assertTrue(text, text.contains("ΑΘΗΝΑΪΚΗ ΕΜΠΟΡΙΚΗ Α.Ε.") && text.contains(" EL\n") && text.endsWith(" 123456783"));
        assertEquals("", ((EditText) vies.findViewById(R.id.et_vat)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://maps.google.com/maps?q=ΣΤΑΔΙΟΥ 10 10564 - ΑΘΗΝΑ",
                Uri.decode(shadowOf(vies).getNextStartedActivity().getDataString()));
    }

    @Test
    public void emptyInputIsRefusedWithoutARequest() {
        YpGreece11888 yp = open(YpGreece11888.class, null);
        type(yp, R.id.et_input_who_search, "  ");
        yp.findViewById(R.id.btn_search).performClick();
        assertEquals(yp.getString(R.string.error_empty_search), ShadowToast.getTextOfLatestToast());

        Object[][] fields = {
                {open(WhoCallsMeGR.class, null), R.id.et_input_phone_search, "( ) / #", R.id.button_whocallsme, R.string.error_empty_phone_number},
                {open(YpWorldWide.class, null), R.id.et_input_phone_search, " - ", R.id.btn_search, R.string.error_empty_phone_number},
                {open(OnlineGR.class, null), R.id.et_telephone, "+30 ", R.id.btn_search, R.string.empty_telephone},
                {open(VIES.class, null), R.id.et_vat, "   ", R.id.btn_verify, R.string.empty_vat_number}};
        for (Object[] f : fields) {
            Activity a = (Activity) f[0];
            type(a, (int) f[1], (String) f[2]);
            a.findViewById((int) f[3]).performClick();
            assertEquals(a.getString((int) f[4]), ((EditText) a.findViewById((int) f[1])).getError().toString());
        }
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unknownEntriesGiveNoResult() {
        Object[][] searches = {
                {open(YpGreece11888.class, null), R.id.et_input_who_search, "zzqx", R.id.btn_search, R.string.no_result_found},
                {open(WhoCallsMeGR.class, null), R.id.et_input_phone_search, "2100000001", R.id.button_whocallsme, R.string.no_result_found_whocallsmegr},
                {open(YpWorldWide.class, null), R.id.et_input_phone_search, "0200000001", R.id.btn_search, R.string.no_result_found},
                {open(OnlineGR.class, null), R.id.et_telephone, "2100000001", R.id.btn_search, R.string.no_result_found}};
        for (Object[] s : searches) {
            Activity a = (Activity) s[0];
            type(a, (int) s[1], (String) s[2]);
            assertNull(search(a, (int) s[3]));
            assertEquals(a.getString((int) s[4]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void offlineSearchesSayNoInternet() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Object[][] searches = {
                {open(YpGreece11888.class, null), R.id.et_input_where_search, "Αθήνα", R.id.btn_search},
                {open(WhoCallsMeGR.class, null), R.id.et_input_phone_search, "2114445566", R.id.button_whocallsme},
                {open(YpWorldWide.class, null), R.id.et_input_phone_search, "0298765432", R.id.btn_search},
                {open(OnlineGR.class, null), R.id.et_telephone, "2106543210", R.id.btn_search},
                {open(VIES.class, null), R.id.et_vat, "123456783", R.id.btn_verify}};
        for (Object[] s : searches) {
            Activity a = (Activity) s[0];
            type(a, (int) s[1], (String) s[2]);
            a.findViewById((int) s[3]).performClick();
            assertEquals(a.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        }
        assertNull(ShadowDialog.getLatestDialog());
    }
}
