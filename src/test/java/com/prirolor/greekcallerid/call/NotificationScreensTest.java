/*
 * Robolectric tests that post a call notification under a tag, launch the screen that tapping it
 * opens with the same extras, and check that opening the screen cancels that notification. Each
 * test then clicks the screen's buttons or menu items. It asserts on the intents started, the
 * dialogs and toasts shown, and the lists written through ListStorage. The confirm helper must
 * come right after a click that opened an androidx AlertDialog.
 */
package com.prirolor.greekcallerid.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.features.MyNumbers;
import com.prirolor.greekcallerid.general.ListStorage;
import com.prirolor.greekcallerid.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The screens a tap on a call notification opens: their buttons and menus. */
@RunWith(RobolectricTestRunner.class)
public class NotificationScreensTest {
    /**
     * Shared by all tests; the notification is posted through this manager and the screen is
     * expected to cancel it from the same manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Posts the notification the lookup service would, and opens the screen its tap opens. */
    private <T extends Activity> T open(Class<T> screen, Intent extras) {
        // The tag comes from the same extras the screen receives, so the notification is posted
        // under the tag the screen will use; id 0 is used both here and in the check below.
        String tag = extras.getStringExtra("TAG");
        // The notification's content does not matter; it only has to exist so that its removal can
        // be observed.
        nm.notify(tag, 0, new Notification.Builder(app, "1").setSmallIcon(R.drawable.ic_notification).build());
        // setup() drives the activity through create, start and resume, so anything the screen
        // does while starting, including cancelling, has already run when get() returns.
        T activity = Robolectric.buildActivity(screen, new Intent(app, screen).putExtras(extras)).setup().get();
        // Fails unless the screen cancelled exactly this tag with id 0 while it started.
        assertNull(shadowOf(nm).getNotification(tag, 0));
        return activity;
    }

    /**
     * Presses the positive button of the newest dialog, then idles the main looper so work posted
     * by the click, such as a save or a toast, has run before the caller asserts.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void notificationClickButtons() {
        // The category arrives as " (Εστιατόρια)" with a space and brackets; the assertion below
        // expects the bare word on screen and in the contact notes.
        NotificationClick screen = open(NotificationClick.class, new Intent()
                .putExtra("NAME", "Ταβέρνα Ο Μάνος").putExtra("CATEGORY", " (Εστιατόρια)")
                .putExtra("ADDRESS", "Αδριανού 15, Αθήνα").putExtra("PHONE", "2103247777")
                .putExtra("INCOMING_NUMBER", "+302103247777").putExtra("COUNTRY_USED", "GREECE")
                .putExtra("DB_ONLINE_USED", true).putExtra("DB_OFFLINE_USED", false)
                .putExtra("TAG", "GCID+302103247777").putExtra("PROVIDER", "Cosmote"));
        assertEquals("Ταβέρνα Ο Μάνος", text(screen, R.id.tv_name));
        assertEquals("Εστιατόρια", text(screen, R.id.tv_category));

        // The dial intent is built from PHONE ("2103247777"), not from INCOMING_NUMBER with its
        // +30 prefix.
        screen.findViewById(R.id.btn_call_back).performClick();
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:2103247777", dial.getDataString());
        screen.findViewById(R.id.btn_show_on_map).performClick();
        // The map query is the ADDRESS extra passed through Uri.encode, so the Greek letters and
        // the comma reach the intent escaped.
        assertEquals("http://maps.google.com/maps?q=" + Uri.encode("Αδριανού 15, Αθήνα"), shadowOf(screen).getNextStartedActivity().getDataString());
        screen.findViewById(R.id.btn_add_to_contacts).performClick();
        Intent contact = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, contact.getAction());
        assertEquals("Εστιατόρια", contact.getStringExtra(ContactsContract.Intents.Insert.NOTES));

        screen.findViewById(R.id.btn_save_to_app_contacts).performClick();
        confirm();
        // An app contact is stored as five entries: name, category, address, the incoming number
        // as received (with +30), and an empty fifth field.
        assertEquals(Arrays.asList("Ταβέρνα Ο Μάνος", "Εστιατόρια", "Αδριανού 15, Αθήνα", "+302103247777", ""),
                new ListStorage(app).loadList(app, "mycontacts.txt"));
        screen.findViewById(R.id.btn_add_to_my_numbers).performClick();
        confirm();
        assertEquals(Arrays.asList("+302103247777"), new ListStorage(app).loadList(app, "mynumbers.txt"));
        // The second add of the same number shows a toast and opens no dialog, which is why no
        // confirm() follows it.
        screen.findViewById(R.id.btn_add_to_my_numbers).performClick();
        assertEquals("This number is already in your list.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationClickMenu() {
        // Granted before the screen opens, so choosing the vcf menu item reaches its save prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        NotificationClick screen = open(NotificationClick.class, new Intent()
                .putExtra("NAME", "Ιωάννης Οικονόμου").putExtra("CATEGORY", "").putExtra("ADDRESS", "")
                .putExtra("PHONE", "").putExtra("INCOMING_NUMBER", "2107001122").putExtra("COUNTRY_USED", "")
                .putExtra("TAG", "GCID2107001122").putExtra("PROVIDER", ""));
        // An empty PHONE extra makes the number field read "Unknown number".
        assertEquals("Unknown number", text(screen, R.id.tv_phonenumber));
        shadowOf(screen).clickMenuItem(R.id.action_my_numbers);
        assertEquals(MyNumbers.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        shadowOf(screen).clickMenuItem(R.id.action_create_vcf);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The file name in the prompt is the NAME extra followed by ".vcf".
        assertEquals("Save the contact as Ιωάννης Οικονόμου.vcf " + screen.getString(R.string.dialog_prompt_vcf_part_two),
                message.getText().toString());
    }

    @Test
    public void notificationClickSimpleButtonsAndMenu() {
        NotificationClickSimple screen = open(NotificationClickSimple.class, new Intent()
                .putExtra("TEXT", "Calling you from Ν. Αττικής - Αθήνα").putExtra("INCOMING_NUMBER", "+302111234567")
                .putExtra("PHONE", "2111234567").putExtra("INFO_FLASH_TEXT", "No online result found.")
                .putExtra("ASSOCIATION_ICON", true).putExtra("TAG", "GCID.FLASH+302111234567"));
        // The INFO_FLASH_TEXT extra is shown with an "Info: " prefix.
        assertEquals("Info: No online result found.", text(screen, R.id.tv_info_flash_text));

        screen.findViewById(R.id.btn_association_check).performClick();
        confirm();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The expected text fixes the format: a sentence naming the checked number, a blank line,
        // then one "number: category" line per similar reported number, each followed by a blank
        // line.
        assertEquals("The number 2111234567 was not reported, but similar numbers were:\n\n2111234503: Απάτη\n\n",
                message.getText().toString());
        screen.findViewById(R.id.btn_call_back).performClick();
        assertEquals("tel:2111234567", shadowOf(screen).getNextStartedActivity().getDataString());
        screen.findViewById(R.id.btn_add_to_my_numbers).performClick();
        confirm();
        // As on the full screen, the number stored is INCOMING_NUMBER with its +30 prefix, not
        // PHONE.
        assertEquals(Arrays.asList("+302111234567"), new ListStorage(app).loadList(app, "mynumbers.txt"));
        shadowOf(screen).clickMenuItem(R.id.action_home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
