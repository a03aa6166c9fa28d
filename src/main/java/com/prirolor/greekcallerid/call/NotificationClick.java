/*
 * Activity opened from a caller notification that shows the name, category, address and number
 * passed as intent extras, plus icons for the country, online or offline lookup and one operator.
 * Its buttons open the address in Google Maps, add the incoming number to a stored my numbers
 * list, pre-fill the system contact editor, open the dialer, or save to the app's own contacts
 * through ContactSaver. The options menu opens other screens or offers a VCF export. On API 23 and
 * up that export first checks WRITE_EXTERNAL_STORAGE, and the permission result comes back through
 * onRequestPermissionsResult under request code 1. Opening the activity cancels its notification,
 * and without extras it just finishes.
 */
package com.prirolor.greekcallerid.call;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.contacts.AppContacts;
import com.prirolor.greekcallerid.contacts.ContactSaver;
import com.prirolor.greekcallerid.features.CallLog;
import com.prirolor.greekcallerid.features.EmergencyCalls;
import com.prirolor.greekcallerid.features.MyNumbers;
import com.prirolor.greekcallerid.general.GreekCallerIdUtils;
import com.prirolor.greekcallerid.general.ListStorage;
import com.prirolor.greekcallerid.general.VcfExporter;
import com.prirolor.greekcallerid.main.NavigationDrawerActivity;
import com.prirolor.greekcallerid.settings.AppSettings;

import java.util.ArrayList;

public class NotificationClick extends NavigationDrawerActivity {

    // GUI
    private Button showOnMapButton, addToMyNumbersButton, addToContactsButton, callBackButton, saveToAppContactsButton;
    /**
     * Cleared and replaced from ListStorage on each add, so earlier in-memory contents are not
     * reused.
     */
    private ArrayList<String> myNumbers = new ArrayList<>();
    /**
     * Filled from extras in onCreate. phoneNumber is what is shown, dialled, exported and sent to
     * the system contact editor, while incomingNumber is what goes into my numbers and the app
     * contacts.
     */
    private String contactName = "", category = "", address = "", phoneNumber = "", incomingNumber = "";

    // MY NUMBERS
    private void addToMyNumbers() {

        // Get my numbers list
        myNumbers.clear();
        ListStorage listStorage = new ListStorage(this);
        // The list is read from mynumbers.txt right before the duplicate check, so entries saved
        // since the activity opened are taken into account.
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
                // The number is appended to the freshly loaded list, and the whole list is written
                // back to mynumbers.txt.
                myNumbers.add(incomingNumber);
                listStorage.saveList(this, "mynumbers.txt", myNumbers);
                Toast.makeText(this, getResources().getString(R.string.successfully_added), Toast.LENGTH_SHORT).show();
            });
            builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);
            builder.show();
        }
    }

    // SHOW AN ALERT DIALOG WITH A CUSTOM MESSAGE
    private void showMessageDialog(String message) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.dialog_ok), null);
        builder.show();
    }

    // SET BUTTON CLICK LISTENERS
    private void setupButtonListeners() {

        // SHOW ON GOOGLE MAPS
        showOnMapButton.setOnClickListener(view -> {

            // If there's no address, alert the user
            if (address.equals("")) {
                Toast.makeText(this, getResources().getString(R.string.warning_address), Toast.LENGTH_SHORT).show();

                // Else uses google maps
            } else {
                // Uri.encode escapes the address for the query, e.g. "Main St 5" becomes
                // "Main%20St%205".
                Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?q=" + Uri.encode(address));
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                startActivity(mapIntent);
            }
        });

        // ADD TO MY NUMBERS
        addToMyNumbersButton.setOnClickListener(view -> addToMyNumbers());

        // ADD / SAVE TO GOOGLE CONTACTS
        addToContactsButton.setOnClickListener(view -> {

            try {

                // Initiate a new intent to add this number to google contacts, fill with data and start
                Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                // ACTION_INSERT_OR_EDIT with the contact item type lets the user pick an existing
                // contact to update or create a new one, pre-filled from the extras below.
                intent.setType(android.provider.ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                intent.putExtra(android.provider.ContactsContract.Intents.Insert.NAME, contactName);
                intent.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE, phoneNumber);
                intent.putExtra(android.provider.ContactsContract.Intents.Insert.POSTAL, address);
                // The category is stored as notes without parentheses, e.g. "(Taxi) " becomes
                // "Taxi".
                intent.putExtra(android.provider.ContactsContract.Intents.Insert.NOTES, category.replace("(", "").replace(")", "").trim());
                // If no app handles the intent, the ActivityNotFoundException is caught below and
                // a toast is shown instead.
                startActivity(intent);

            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, getResources().getString(R.string.error_on_create_contact), Toast.LENGTH_LONG).show();
            }
        });

        // CALL BACK
        callBackButton.setOnClickListener(view -> {

            try {

                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is needed and the user still places the call.
                Intent i = new Intent(android.content.Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);

            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, getResources().getString(R.string.error_on_action_dial), Toast.LENGTH_LONG).show();
            }
        });

        // SAVE / UPDATE THE APP"S CONTACTS
        saveToAppContactsButton.setOnClickListener(view -> {

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage(getResources().getString(R.string.confirm_app_contacts));
            builder.setPositiveButton(getResources().getString(R.string.dialog_save), (dialog, which) -> {

                ContactSaver contactSaver = new ContactSaver();
                // Unlike the system contact, the app contact gets incomingNumber rather than
                // phoneNumber, and an empty last argument.
                contactSaver.addContact(this, contactName, category.replace("(", "").replace(")", "").trim(), address, incomingNumber, "");

            });
            builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);
            builder.show();
        });
    }

    // SHOW A DIALOG FOR VCF RELATED ACTIONS
    private void showVcfDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The prompt names the file as the contact name plus .vcf, e.g. "Bakery" gives
        // "Bakery.vcf".
        builder.setMessage(getResources().getString(R.string.dialog_prompt_vcf_part_one) + " " + contactName + ".vcf " + getResources().getString(R.string.dialog_prompt_vcf_part_two));
        // Cancelable, so tapping outside dismisses the dialog without exporting anything.
        builder.setCancelable(true);
        builder.setPositiveButton(getResources().getString(R.string.dialog_save_as_vcf), (dialog, which) -> {

            VcfExporter vcfExporter = new VcfExporter();
            // The positive button passes false and the negative button passes true as the second
            // argument, which is the only difference between the two exports. The contact name
            // fills both name arguments.
            vcfExporter.saveContactAsVcf(this, false, contactName, contactName, "", phoneNumber, "", address, "", "");

            dialog.cancel();
        });
        builder.setNegativeButton(getResources().getString(R.string.dialog_save_and_import_as_vcf), (dialog, which) -> {

            VcfExporter vcfExporter = new VcfExporter();
            vcfExporter.saveContactAsVcf(this, true, contactName, contactName, "", phoneNumber, "", address, "", "");

            dialog.cancel();
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Add view
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent so the view can be added to the drawer layout by hand.
        View contentView = inflater.inflate(R.layout.activity_notification_click, null, false);
        // Inserted at index 0 of the inherited drawerLayout, because a DrawerLayout treats its
        // first child as the main content under the drawer.
        drawerLayout.addView(contentView, 0);

        // Declare components
        TextView nameTv = findViewById(R.id.tv_name);
        TextView categoryTv = findViewById(R.id.tv_category);
        TextView addressTv = findViewById(R.id.tv_address);
        TextView phoneTv = findViewById(R.id.tv_phonenumber);
        TableRow addressRow = findViewById(R.id.row_address);
        showOnMapButton = findViewById(R.id.btn_show_on_map);
        addToMyNumbersButton = findViewById(R.id.btn_add_to_my_numbers);
        addToContactsButton = findViewById(R.id.btn_add_to_contacts);
        callBackButton = findViewById(R.id.btn_call_back);
        saveToAppContactsButton = findViewById(R.id.btn_save_to_app_contacts);
        ImageView countryFlagIv = findViewById(R.id.img_country);
        ImageView onlineDbIv = findViewById(R.id.img_online_db);
        ImageView offlineDbIv = findViewById(R.id.img_offline_db);
        ImageView operatorIv = findViewById(R.id.img_provider_ote);

        // Set texts from the extras, or leave if there are none
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            contactName = extras.getString("NAME");
            category = extras.getString("CATEGORY");
            address = extras.getString("ADDRESS");
            phoneNumber = extras.getString("PHONE");
            incomingNumber = extras.getString("INCOMING_NUMBER");
            String countryUsed = extras.getString("COUNTRY_USED");
            boolean dbOnlineUsed = extras.getBoolean("DB_ONLINE_USED");
            boolean dbOfflineUsed = extras.getBoolean("DB_OFFLINE_USED");
            String notificationTag = extras.getString("TAG");
            String operator = extras.getString("PROVIDER");

            // Set country icon according to the country the number belongs to
            switch (countryUsed) {

                case "GREECE":
                    countryFlagIv.setImageResource(R.drawable.flag_gr);
                    break;

                case "GERMANY":
                    countryFlagIv.setImageResource(R.drawable.flag_ger);
                    break;

                case "AUSTRALIA":
                    countryFlagIv.setImageResource(R.drawable.flag_aus);
                    break;

                default:
                    // If the country isn't between the ones defined above, hide the icon
                    countryFlagIv.setVisibility(View.GONE);
            }

            // If the dbOnlineUsed variable is true, show the relevant icon
            if (dbOnlineUsed) onlineDbIv.setVisibility(View.VISIBLE);

            // If the dbOfflineUsed variable is true, show the relevant icon
            if (dbOfflineUsed) offlineDbIv.setVisibility(View.VISIBLE);

            // Set name
            nameTv.setText(contactName.equals("") ? getResources().getString(R.string.null_name_notification) : contactName);

            // Set category
            if (!category.equals("")) {
                // Uses the same parenthesis stripping as the notes and the app-contact save, so
                // all three show "Taxi" for "(Taxi)".
                categoryTv.setText(category.replace("(", "").replace(")", "").trim());
                categoryTv.setVisibility(View.VISIBLE);
            }

            // Set address and hide related components if address is empty
            addressTv.setText(address);
            // Hiding the map button here keeps its click handler from being reached with an empty
            // address.
            if (address.equals("")) {
                addressRow.setVisibility(View.GONE);
                showOnMapButton.setVisibility(View.GONE);
            }

            // Set phone number or a message about this
            if (phoneNumber.equals("")) {
                phoneTv.setText(getResources().getString(R.string.null_phone_notification));

            } else {

                // If the operator variable has the value of "ΟΤΕ Α.Ε.", show the relevant icon
                if (operator.equals("\u039f\u03a4\u0395 \u0391.\u0395.")) operatorIv.setVisibility(View.VISIBLE);

                // Reached only for a non-empty number, which is also the only case in which the
                // operator icon can appear.
                phoneTv.setText(phoneNumber);
            }

            // Set button click listeners (since data won't change, we can initialize them
            // from an external method so they won't be executed multiple times.
            setupButtonListeners();

            // Dismiss / Cancel the notification
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels the notification posted under this tag with id 0. Only a notification posted
            // with that same tag and id is removed.
            notificationManager.cancel(notificationTag, 0);

        } else {

            // If there's nothing to show, leave this activity
            finish();
        }
    }

    // Create options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_notification, menu);
        return true;
    }

    // Specify action for each item selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent i;
        // Items that open a screen set i and break out to the shared startActivity call below.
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

            case R.id.action_create_vcf:

                // Below API 23 storage permission is granted at install, so the dialog opens
                // directly.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Request code 1 ties this request to the case in
                        // onRequestPermissionsResult, which opens the dialog once the permission
                        // is granted.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    } else {
                        showVcfDialog();
                    }
                } else {
                    showVcfDialog();
                }
                // Returns early because this item shows a dialog or a permission prompt rather
                // than starting an activity.
                return true;

            case R.id.action_settings:
                i = new Intent(this, AppSettings.class);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(i);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // Only request code 1, used by the VCF menu item, is handled. Other codes are ignored.
        switch (requestCode) {

            case 1:

                // grantResults is empty when the permission request is interrupted, hence the
                // length check before reading the first result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showVcfDialog();

                } else {

                    // If permission is not granted, show a message explaining that and how to enable
                    showMessageDialog(getResources().getString(R.string.permission_write_external_storage_needed));
                }
        }
    }
}
