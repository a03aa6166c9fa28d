/*
 * Activity opened from a simpler call notification that shows a text, the incoming number and an
 * optional info flash line, all taken from intent extras. Its buttons add the incoming number to
 * the stored my numbers list or open the dialer with the phone number. When the ASSOCIATION_ICON
 * extra is true, a third button looks the number up through ReportedPhoneChecker.getSpamMessage
 * after a confirmation dialog. Opening the activity cancels its notification, and without extras
 * it finishes. The options menu only opens other screens, including the home screen.
 */
package com.prirolor.greekcallerid.call;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.contacts.AppContacts;
import com.prirolor.greekcallerid.features.CallLog;
import com.prirolor.greekcallerid.features.EmergencyCalls;
import com.prirolor.greekcallerid.features.MyNumbers;
import com.prirolor.greekcallerid.general.GreekCallerIdUtils;
import com.prirolor.greekcallerid.general.ListStorage;
import com.prirolor.greekcallerid.general.ReportedPhoneChecker;
import com.prirolor.greekcallerid.main.MainActivity;
import com.prirolor.greekcallerid.main.NavigationDrawerActivity;
import com.prirolor.greekcallerid.settings.AppSettings;

import java.util.ArrayList;

public class NotificationClickSimple extends NavigationDrawerActivity {

    // GUI
    private Button associationCheckButton, addToMyNumbersButton, callBackButton;
    private ArrayList<String> myNumbers = new ArrayList<>();
    /**
     * incomingNumber is displayed, searched and stored in my numbers, while phoneNumber is used
     * only for the dialer.
     */
    private String incomingNumber = "", phoneNumber = "";

    // MY NUMBERS
    private void addToMyNumbers() {

        // Get my numbers list
        myNumbers.clear();
        ListStorage listStorage = new ListStorage(this);
        // Loaded from mynumbers.txt at each click, so the duplicate check sees the current file.
        myNumbers = listStorage.loadList(this, "mynumbers.txt");
        GreekCallerIdUtils utilsObject = new GreekCallerIdUtils();

        // Check if the number already exists in the list and if not, show a dialog for confirmation
        if (utilsObject.listContains(myNumbers, incomingNumber)) {
            Toast.makeText(this, getResources().getString(R.string.already_exists), Toast.LENGTH_SHORT).show();

        } else {

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage(getResources().getString(R.string.confirm_add_to_mynumbers));
            builder.setPositiveButton(getResources().getString(R.string.dialog_save), (dialog, which) -> {
                // The loaded list gains this number and is then saved back as a whole.
                myNumbers.add(incomingNumber);
                listStorage.saveList(this, "mynumbers.txt", myNumbers);
                Toast.makeText(this, getResources().getString(R.string.successfully_added), Toast.LENGTH_SHORT).show();
            });
            builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);
            builder.show();
        }
    }

    // SEARCH ASSOCIATION
    private void searchAssociation() {

        // Search the given input and get the result
        ReportedPhoneChecker reportedPhoneChecker = new ReportedPhoneChecker(this);
        // The number is normalised before the lookup by removing every "+30" and every space, so
        // "+30 210 000 0000" becomes "2100000000".
        String message = reportedPhoneChecker.getSpamMessage(incomingNumber.replace("+30", "").replace(" ", "").trim());

        // Show another dialog with the result
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        // The string returned by getSpamMessage is shown unchanged, with only an OK button.
        builder.setMessage(message);
        builder.setPositiveButton(getResources().getString(R.string.dialog_ok), null);
        builder.show();
    }

    // SET BUTTON CLICK LISTENERS
    private void setupButtonListeners() {

        // Registered even when the button stays hidden, so it can only be tapped when
        // ASSOCIATION_ICON made it visible. The empty check inside uses the same normalisation as
        // the search, so a number that is only "+30" or spaces counts as empty.
        associationCheckButton.setOnClickListener(view -> {

            // If there's no input show a message and exit
            if (incomingNumber.replace("+30", "").replace(" ", "").trim().equals("")) {
                Toast.makeText(this, getResources().getString(R.string.no_number_to_search), Toast.LENGTH_SHORT).show();

            } else {
                // Show dialog for searching confirmation
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.dialog_guess_number_message));
                // The lookup runs only after the user confirms the search.
                builder.setPositiveButton(getResources().getString(R.string.dialog_search), (dialog, which) -> searchAssociation());
                builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);
                builder.show();
            }
        });

        // ADD TO MY NUMBERS
        addToMyNumbersButton.setOnClickListener(view -> addToMyNumbers());

        // CALL BACK
        callBackButton.setOnClickListener(view -> {

            try {

                // ACTION_DIAL fills in the dialer without placing the call. On a device with no
                // dialer, the toast below is shown instead.
                Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);

            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, getResources().getString(R.string.error_on_action_dial), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Add view
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.activity_notification_click_simple, null, false);
        // Added as the first child of the inherited drawerLayout, the position a DrawerLayout uses
        // for its main content.
        drawerLayout.addView(contentView, 0);

        // Declare components
        TextView infoTv = findViewById(R.id.tv_info);
        TextView phoneTv = findViewById(R.id.tv_phone_number);
        TextView infoFlashTv = findViewById(R.id.tv_info_flash_text);
        associationCheckButton = findViewById(R.id.btn_association_check);
        addToMyNumbersButton = findViewById(R.id.btn_add_to_my_numbers);
        callBackButton = findViewById(R.id.btn_call_back);
        ImageView associationIconIv = findViewById(R.id.ic_icon_association);

        // Set texts from the extras, or leave if there are none
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            String info = extras.getString("TEXT");
            incomingNumber = extras.getString("INCOMING_NUMBER");
            phoneNumber = extras.getString("PHONE");
            String infoFlashText = extras.getString("INFO_FLASH_TEXT");
            // Defaults to false, so without this extra the association icon and search button keep
            // their layout visibility.
            boolean showAssociationIcon = extras.getBoolean("ASSOCIATION_ICON", false);
            String notificationTag = extras.getString("TAG");

            // Show relevant icons
            if (showAssociationIcon) {
                associationIconIv.setVisibility(View.VISIBLE);
                associationCheckButton.setVisibility(View.VISIBLE);
            }

            // Set content texts
            infoTv.setText(info);
            // Shows incomingNumber rather than phoneNumber, matching what the search and my
            // numbers buttons use.
            phoneTv.setText(incomingNumber);

            // If info flash text isn't an empty string, print it out
            if (!infoFlashText.equals("")) {
                // The prefix string and the flash text are joined with a single space.
                infoFlashTv.setText(getResources().getString(R.string.prefix_info_flash_text) + " " + infoFlashText);
                infoFlashTv.setVisibility(View.VISIBLE);
            }

            // Set button click listeners (since data won't change, we can initialize them
            // from an external method so they won't be executed multiple times.
            setupButtonListeners();

            // Dismiss / Cancel the notification
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels the notification posted under this tag with id 0.
            notificationManager.cancel(notificationTag, 0);

        } else {

            // If there's nothing to show, leave this activity
            finish();
        }
    }

    // Create options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_notification_simple, menu);
        return true;
    }

    // Specify action for each item selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent i;
        // Every navigating item sets i and reaches the single startActivity call below, while
        // unknown ids go to the parent class.
        switch (item.getItemId()) {

            case R.id.action_my_numbers:
                i = new Intent(this, MyNumbers.class);
                break;

            case R.id.action_call_log:
                i = new Intent(this, CallLog.class);
                break;

            case R.id.action_emergency:
                i = new Intent(this, EmergencyCalls.class);
                break;

            case R.id.action_app_contacts:
                i = new Intent(this, AppContacts.class);
                break;

            case R.id.action_home:
                i = new Intent(this, MainActivity.class);
                break;

            case R.id.action_settings:
                i = new Intent(this, AppSettings.class);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(i);
        return true;
    }
}
