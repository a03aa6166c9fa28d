/*
 * Robolectric tests for the user's own lists: they seed files and preferences, drive an activity,
 * service or widget, then read back the adapter rows, the latest toast or dialog, or the stored
 * file. Lists are kept by ListStorage as flat lists of strings, with five entries per app contact
 * and four per call-log entry. Dialog steps follow one pattern: trigger the dialog, take the
 * newest one from ShadowDialog, press a button, then call TestSupport.waitFor as a settling step
 * before asserting.
 */
package com.prirolor.greekcallerid.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.TestSupport;
import com.prirolor.greekcallerid.areacodes.FragmentMainAreaCodes;
import com.prirolor.greekcallerid.call.IncomingCallService;
import com.prirolor.greekcallerid.contacts.AddappContactActivity;
import com.prirolor.greekcallerid.contacts.AppContacts;
import com.prirolor.greekcallerid.contacts.ContactSaver;
import com.prirolor.greekcallerid.general.ListStorage;
import com.prirolor.greekcallerid.general.Widget;
import com.prirolor.greekcallerid.greekcalleridsite.NewPhone;
import com.prirolor.greekcallerid.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** The user's own lists: call log, emergency numbers, my numbers, app contacts, vCard, widget. */
@RunWith(RobolectricTestRunner.class)
public class UserListsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the row straight from the adapter with no recycled view, so it does not depend on
     * which rows the ListView has laid out as children.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * button is one of the AlertDialog BUTTON_ constants; the newest dialog must be an androidx
     * AlertDialog, or the cast fails.
     */
    private static void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        TestSupport.waitFor(() -> true);
    }

    @Test
    public void callWrittenByServiceIsListedNewestFirstWithReportedMarked() {
        // One call-log entry of four fields: a name prefixed with the offline_cad string, a "-"
        // placeholder, a number and a date text. The prefix is what the assertions below expect to
        // mark the row as reported and to be stripped from the name shown.
        new ListStorage(app).saveList(app, "calllog.txt", new ArrayList<>(Arrays.asList(
                app.getString(R.string.offline_cad) + " Spam Co", "-", "2100000001", "1 Jan 2024")));
        // An app contact with the same number the service will receive, so with
        // pref_app_contacts_search on, the new call should be named from it.
        new ListStorage(app).saveList(app, "mycontacts.txt", new ArrayList<>(Arrays.asList(
                "Maria", "", "Athens", "2101234567", "")));
        // pref_save_history makes the service write the call to the log; commit() rather than
        // apply() ensures the values are stored before the service starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_save_history", true)
                .putBoolean("pref_app_contacts_search", true).commit();
        Robolectric.buildService(IncomingCallService.class, new Intent().putExtra("INCOMING_NUMBER", "2101234567"))
                .create().startCommand(0, 1);
        TestSupport.waitFor(() -> true);

        ListView list = Robolectric.buildActivity(CallLog.class).setup().get().findViewById(R.id.lv_call_log);
        // Two rows: the call the service just added, then the seeded one. Row 0 being the new call
        // is what shows newest first.
        assertEquals(2, list.getAdapter().getCount());
        View call = row(list, 0);
        assertEquals("Maria", text(call, R.id.tv_name));
        assertEquals("2101234567", text(call, R.id.tv_phone));
        // The looked-up call is not a reported number, so its reported label is hidden; the seeded
        // row shows that label and hides its "-" address.
        assertEquals(View.GONE, call.findViewById(R.id.tv_reported_data).getVisibility());
        View reported = row(list, 1);
        assertEquals("Spam Co", text(reported, R.id.tv_name));
        assertEquals(View.VISIBLE, reported.findViewById(R.id.tv_reported_data).getVisibility());
        assertEquals(View.GONE, reported.findViewById(R.id.tv_address).getVisibility());
    }

    @Test
    public void emergencyListFollowsCountryAndTapDials() {
        ListView greece = Robolectric.buildActivity(EmergencyCalls.class).setup().get().findViewById(R.id.lv_results);
        // With no country preference set, the Greek list is used and its first entry is 166.
        assertEquals(app.getString(R.string.amesi_bothia), text(row(greece, 0), R.id.tv_name));
        assertEquals(app.getString(R.string.show_telephone) + " 166", text(row(greece, 0), R.id.tv_phone));

        // Setting EmergencyPhoneCountry to "usa" before building a new activity switches to the
        // nine US entries.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("EmergencyPhoneCountry", "usa").commit();
        EmergencyCalls usa = Robolectric.buildActivity(EmergencyCalls.class).setup().get();
        ListView list = usa.findViewById(R.id.lv_results);
        assertEquals(9, list.getAdapter().getCount());
        assertEquals(app.getString(R.string.show_telephone) + " (800) 273-TALK (8255)", text(row(list, 1), R.id.tv_phone));
        list.performItemClick(row(list, 1), 1, 0);
        Intent dial = shadowOf(usa).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The row shows "(800) 273-TALK (8255)" but the tap dials tel:8002738255, with the
        // lettered part replaced by the digits in the brackets.
        assertEquals("tel:8002738255", dial.getDataString());
    }

    @Test
    public void myNumbersAddRefuseDuplicateDeleteEditAndSave() {
        MyNumbers activity = Robolectric.buildActivity(MyNumbers.class).setup().get();
        EditText input = activity.findViewById(R.id.et_add_phone_number);
        ListView list = activity.findViewById(R.id.lv_my_numbers);
        // Enter adds the typed number: "*69" is accepted as it stands, and the repeated
        // "2101111111" is refused with the duplicate toast, leaving two rows.
        for (String number : new String[]{"2101111111", "*69", "2101111111"}) {
            input.setText(number);
            input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        }
        assertEquals(app.getString(R.string.duplicate), ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getAdapter().getCount());

        // Tapping a row asks to delete it; confirming removes "2101111111", leaving "*69".
        list.performItemClick(row(list, 0), 0, 0);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getCount());
        list.getChildAt(0).performLongClick();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // A long press opens a menu whose first item edits the number; its dialog holds the
        // EditText as the first child of the androidx custom panel.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        TestSupport.waitFor(() -> true);
        ((EditText) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("*2310");
        clickDialog(AlertDialog.BUTTON_POSITIVE);

        // The floating button saves and finishes the screen, so the file then holds only the
        // edited "*2310".
        activity.findViewById(R.id.floating_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("*2310"), new ListStorage(app).loadList(app, "mynumbers.txt"));
    }

    @Test
    public void myNumbersSaveToStorageAndLoadBackKeepEveryNumber() {
        ArrayList<String> numbers = new ArrayList<>();
        // Ten numbers, "2100000010" through "2100000019": i = 0 appends "10" and i = 9 appends
        // "19".
        for (int i = 0; i < 10; i++) numbers.add("21000000" + (10 + i));
        new ListStorage(app).saveList(app, "mynumbers.txt", numbers);
        MyNumbers activity = Robolectric.buildActivity(MyNumbers.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_my_numbers);
        // the storage request is cancelled: the result comes back empty
        shadowOf(activity).clickMenuItem(R.id.action_save_to_sd);
        // Request code 1 with empty permission and result arrays, as Android delivers a cancelled
        // request; the screen answers with the dialog saying the storage permission is needed.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(app.getString(R.string.permission_write_external_storage_needed),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        shadowOf(activity).clickMenuItem(R.id.action_save_to_sd);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.save_to_sd_success), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.action_clear_all);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Clearing empties the list shown, so the rows counted after loading can only come from
        // the saved file.
        assertEquals(0, list.getAdapter().getCount());
        shadowOf(activity).clickMenuItem(R.id.action_load_from_sd);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        ArrayList<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) shown.add((String) list.getAdapter().getItem(i));
        // Comparing whole lists checks both that all ten numbers come back and that their order is
        // kept.
        assertEquals(numbers, shown);
    }

    @Test
    public void appContactAddedIsFoundInAppContacts() {
        AddappContactActivity add = Robolectric.buildActivity(AddappContactActivity.class,
                new Intent(app, AddappContactActivity.class).putExtra("PHONE_NUMBER", "2107654321")).setup().get();
        add.findViewById(R.id.btn_add_app_contact).performClick();
        // Pressing add with an empty name sets an error on the name field and saves nothing.
        assertEquals(app.getString(R.string.error_empty_name), ((EditText) add.findViewById(R.id.et_input_name)).getError().toString());
        ((EditText) add.findViewById(R.id.et_input_name)).setText("Nikos");
        ((EditText) add.findViewById(R.id.et_input_comment)).setText("plumber");
        ((EditText) add.findViewById(R.id.et_input_address)).setText("Patra");
        ((EditText) add.findViewById(R.id.et_input_mobile)).setText("6900000000");
        add.findViewById(R.id.btn_add_app_contact).performClick();
        assertEquals(app.getString(R.string.successfully_added), ShadowToast.getTextOfLatestToast());

        AppContacts contacts = Robolectric.buildActivity(AppContacts.class).setup().get();
        ListView list = contacts.findViewById(R.id.lv_contacts);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(Arrays.asList("Nikos", "plumber", "Patra", "2107654321", "6900000000"),
                new ListStorage(app).loadList(app, "mycontacts.txt"));
        // Once there is a contact, the empty-list message is hidden.
        assertEquals(View.GONE, contacts.findViewById(R.id.tv_check_empty_my_numbers).getVisibility());
        // With a null comment the saver stores a single space in its place; taking subList(0, 5)
        // shows the new contact is placed before the one already stored.
        new ContactSaver().addContact(app, "Eleni", null, "Volos", "2421000001", "");
        assertEquals(Arrays.asList("Eleni", " ", "Volos", "2421000001", ""),
                new ListStorage(app).loadList(app, "mycontacts.txt").subList(0, 5));
    }

    @Test
    public void contactSavedAsVcardHoldsItsFieldsAndImportOpensIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new ListStorage(app).saveList(app, "mycontacts.txt", new ArrayList<>(Arrays.asList(
                "Kostas", "friend", "Odos 1, Volos", "2421000000", "6911111111")));
        AppContacts activity = Robolectric.buildActivity(AppContacts.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_contacts);
        // Called before the loop that saves files and builds FileProvider URIs for them.
        TestSupport.resetFileProvider();
        // Two passes through the same menu; both write Kostas.vcf, and only one started activity,
        // the ACTION_VIEW from the import choice, is read afterwards.
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            // long press the row, pick "save as vcf", then "save" or "save and import"
            list.getChildAt(0).performLongClick();
            ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            // Item 4 of the long-press menu is the save-as-vcf entry.
            menu.performItemClick(menu.getChildAt(4), 4, 0);
            TestSupport.waitFor(() -> true);
            clickDialog(button);
        }
        File file = new File(app.getExternalFilesDir(null), "Kostas.vcf");
        // vCard 3.0 with CRLF line ends: phone maps to a WORK voice TEL and mobile to a HOME one,
        // the comma in the address is escaped as "\,", and ORG, EMAIL and URL stay empty.
        assertEquals("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Kostas;;;;\r\nFN:Kostas\r\nORG:\r\n"
                + "TEL;TYPE=WORK,VOICE:2421000000\r\nTEL;TYPE=HOME,VOICE:6911111111\r\n"
                + "ADR;TYPE=WORK:;;Odos 1\\, Volos;;;;\r\nEMAIL;TYPE=PREF,INTERNET:\r\nURL:\r\nEND:VCARD\r\n",
                new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The file is opened through FileProvider with the authority package name plus
        // ".fileprovider", not with a file URI.
        assertEquals(androidx.core.content.FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", file), open.getData());
        assertEquals("text/x-vcard", open.getType());
        assertEquals(app.getString(R.string.save_vcf_to_sd_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void widgetButtonsOpenTheirScreens() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // buttons and screens are parallel arrays: index i pairs a widget button with the activity
        // it should start.
        int id = shadowOf(manager).createWidget(Widget.class, R.layout.widget);
        int[] buttons = {R.id.button_greek_caller_id, R.id.button_history_call, R.id.button_emergency_calls,
                R.id.button_app_contacts, R.id.button_report_numbers, R.id.button_area_codes};
        Class<?>[] screens = {MainActivity.class, CallLog.class, EmergencyCalls.class, AppContacts.class,
                NewPhone.class, FragmentMainAreaCodes.class};
        for (int i = 0; i < buttons.length; i++) {
            // The widget's view is fetched again for every click.
            shadowOf(manager).getViewFor(id).findViewById(buttons[i]).performClick();
            TestSupport.waitFor(() -> true);
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // The widget starts activities from outside any activity, so each intent must carry
            // FLAG_ACTIVITY_NEW_TASK.
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
    }
}
