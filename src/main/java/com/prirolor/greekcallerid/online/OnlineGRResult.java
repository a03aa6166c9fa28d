/*
 * Shows search results handed over by the launching activity as one flat string list, with three
 * strings per entry: name, address and phone, in that order. onCreate reads the list from the
 * "Result" extra, binds it to the ListView through an adapter given the group size 3, and
 * registers the list for a context menu. Tapping a row offers to pass the entry to the system
 * contacts editor. Long-pressing a row opens a menu for a map search, the dialer, the app's own
 * contact list or a vCard export. Every handler maps row n to indices 3n to 3n+2, and the vCard
 * path may wait on a storage-permission request, with pendingPosition carrying the row across it.
 */
package com.prirolor.greekcallerid.online;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.adapters.ClassicAdapter;

import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.contacts.ContactSaver;
import com.prirolor.greekcallerid.general.VcfExporter;

import java.util.ArrayList;

/**
 * Each handler reads up to index 3·position + 2, so for row n the result list must hold at least
 * 3(n + 1) strings.
 */
public class OnlineGRResult extends AppCompatActivity implements AdapterView.OnItemClickListener {

    // Target object-view
    private ListView resultList;

    // Variables to store listView data and to encode vCard
    private ArrayList<String> results = new ArrayList<>();

    // Store position for permission result
    private int pendingPosition;

    //region Dialog for showing info

    /**
     * Show info dialog.
     *
     * @param text Text to be displayed.
     */
    private void showMessageDialog (String text) {

        // Define try results dialog
        AlertDialog.Builder infoBuilder = new AlertDialog.Builder (this);

        // Set texts
        infoBuilder.setMessage (text);

        // Define displayed buttons
        infoBuilder.setCancelable (false);
        // A null listener makes OK only close the dialog. Because setCancelable(false) ignores
        // back and outside taps, that button is the only way out.
        infoBuilder.setPositiveButton (getResources().getString(R.string.dialog_ok), null);

        // Show alert dialog
        infoBuilder.show();

    }
    // endregion

    // Method to save contact as vcf.
    private void showSaveVcfDialog (final int position) {

        // Define vcf dialog
        AlertDialog.Builder vcfDialogBuilder = new AlertDialog.Builder (this);

        // Set text
        vcfDialogBuilder.setMessage (
            getResources().getString(R.string.dialog_prompt_vcf_part_one) +
            " " +
            results.get (position * 3) +
            ".vcf " +
            getResources().getString(R.string.dialog_prompt_vcf_part_two)
        );

        // The prompt names the file after the entry's name at index position * 3, so row 2 reads
        // index 6. The dialog is cancelable, so back or an outside tap closes it and neither
        // export runs.
        vcfDialogBuilder.setCancelable (true);

        // Declare and initialize dialog button

        // Positive button: Save as vcf
        vcfDialogBuilder.setPositiveButton (
                getResources().getString(R.string.dialog_save_as_vcf),
                (dialog, id) -> {

                    // Initialize VcfExporter class
                    VcfExporter vcf = new VcfExporter();

                    // Use exporter to create vcf
                    vcf.saveContactAsVcf (
                        this,
                        false,
                        results.get (position * 3),
                        results.get (position * 3),
                        "",
                        results.get((position * 3) + 2),
                        "",
                        results.get((position * 3) + 1),
                        "",
                        ""
                    );

                    // Close dialog
                    dialog.cancel();

                }
        );

        // Negative button: Save as vcf and import to app contacts
        vcfDialogBuilder.setNegativeButton (
                getResources().getString(R.string.dialog_save_and_import_as_vcf),
                (dialog, id) -> {

                    // Initialize VcfExporter class
                    VcfExporter vcf = new VcfExporter();

                    // Use exporter to create vcf
                    vcf.saveContactAsVcf (
                        this,
                        true,
                        results.get (position * 3),
                        results.get (position * 3),
                        "",
                        results.get((position * 3) + 2),
                        "",
                        results.get((position * 3) + 1),
                        "",
                        ""
                    );

                    // Close dialog
                    dialog.cancel();

                }
        );

        // Create and show alert dialog
        AlertDialog vcfDialog = vcfDialogBuilder.create();
        // Both buttons pass identical fields to saveContactAsVcf and differ only in the boolean
        // second argument, which the button labels tie to also importing into app contacts. The
        // name at 3·position fills the third and fourth arguments, index +2 the sixth and index +1
        // the eighth.
        vcfDialog.show();

    }

    // Method to create ListView adapter and initialize it
    private void populateList() {

        // The flat list is passed together with 3, the number of strings that make up one entry in
        // results.
        ClassicAdapter resultAdapter = new ClassicAdapter (
                this,
                results,
                3
        );

        // This needs resultList to be found first, which is why onCreate calls it only after
        // findViewById.
        resultList.setAdapter (resultAdapter);

    }

    // region onCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout is set before the extras check so that findViewById in the branch can find
        // lv_result. The listener, adapter and context menu are wired only when extras exist,
        // because each handler indexes into the list read from the "Result" key.
        setContentView(R.layout.activity_online_gr_result);

        // Initialize bundle to receive data
        Bundle extras = getIntent().getExtras();

        // Process data passed from calling activity
        if (extras != null) {

            // Get data
            results = extras.getStringArrayList("Result");

            // Initialize listView
            resultList = findViewById (R.id.lv_result);

            // ListView click listener
            resultList.setOnItemClickListener (this);

            // Populate Adapter and initialize it
            populateList();

            // Register for context menu
            registerForContextMenu (resultList);

        } else {

            // Inform user for passed extras error
            Toast extrasErrorToast = Toast.makeText (
                    this,
                    getResources().getString (R.string.error_on_extras),
                    Toast.LENGTH_SHORT
            );
            // Without extras the list is never bound, so the activity reports the problem in a
            // short toast and finishes.
            extrasErrorToast.show();

            // Close the activity
            finish();

        }

    }
    // endregion

    // region Context menu handling
    // Create context menu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // Define menu
        menu.setHeaderTitle(getResources().getString(R.string.options));
        // Item ids 1 to 4 are the values switched on in onContextItemSelected, so an id changed
        // here must change there too. Group 0 and an order equal to the id keep the items in this
        // sequence.
        menu.add (0, 1, 1, getResources().getString(R.string.google_search));
        menu.add (0, 2, 2, getResources().getString (R.string.call_dialer));
        menu.add (0, 3, 3, getResources().getString(R.string.add_to_app_contacts));
        menu.add (0, 4, 4, getResources().getString(R.string.ctx_btn_save_as_vcf));

    }

    // Handle context menu
    @Override
    public boolean onContextItemSelected (MenuItem item) {

        // The menu was registered on the ListView, so the menu info is an AdapterContextMenuInfo.
        // Its position is the long-pressed row, which each case turns into list indices.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            // For the map search, ((position + 1) * 3) - 2 equals 3·position + 1, the address
            // slot. Row 0 reads index 1 and row 2 reads index 7; an empty address only produces a
            // toast.
            case 1:

                // Check for address availability
                if (results.get (((info.position + 1) * 3) - 2).equals("")) {

                    // Inform user
                    Toast nullAddressToast = Toast.makeText(
                            this,
                            getResources().getString(R.string.null_address),
                            Toast.LENGTH_SHORT
                    );
                    nullAddressToast.show();

                } else {

                    // The address is URL-encoded before it becomes the q parameter, so spaces and
                    // non-ASCII characters survive in the query string.
                    Toast messageToast = Toast.makeText (
                            this,
                            getResources().getString(R.string.searching_on_map_please_wait),
                            Toast.LENGTH_SHORT
                    );
                    messageToast.show();
                    Uri gmmIntentUri = Uri.parse ("http://maps.google.com/maps?q=" + Uri.encode(results.get (((info.position + 1) * 3) - 2)));
                    Intent mapIntent = new Intent (Intent.ACTION_VIEW, gmmIntentUri);
                    startActivity (mapIntent);

                }

                // Each handled id returns true to mark the selection as consumed; only unknown ids
                // reach the superclass.
                return true;
            // The dialer uses ((position + 1) * 3) - 1, which is 3·position + 2, the phone slot;
            // row 1 reads index 5. ACTION_DIAL opens the dialer with the number filled in and
            // places no call by itself.
            case 2:

                // Call dialer
                try {

                    Intent intent = new Intent (
                            Intent.ACTION_DIAL,
                            Uri.parse ("tel:" + results.get(((info.position + 1) * 3) - 1))
                    );
                    // The dialer is started in a new task. If no app handles ACTION_DIAL, the
                    // catch below shows a long toast instead of letting the exception propagate.
                    intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity (intent);

                } catch (ActivityNotFoundException e) {

                    Toast dialerErrorToast = Toast.makeText(
                            this,
                            getResources().getString(R.string.error_on_action_dial),
                            Toast.LENGTH_LONG
                    );
                    dialerErrorToast.show();

                }

                return true;
            // This saves to the app's own list through ContactSaver, with the name, address and
            // phone at 3·position, +1 and +2. The second and last arguments are left empty.
            case 3:

                // Add selected to app contact list
                ContactSaver saveContact = new ContactSaver();

                saveContact.addContact(
                        this,
                        results.get (info.position * 3),
                        "",
                        results.get ((info.position * 3) + 1),
                        results.get ((info.position * 3) + 2),
                        ""
                );

                return true;
            // From API 23 on, writing to storage needs a runtime grant. Without it, the row is
            // remembered and the dialog waits for onRequestPermissionsResult; on older versions,
            // or once granted, the dialog opens at once.
            case 4:

                // Create and save vcf
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    // Request code 1 is the value matched in onRequestPermissionsResult.
                    requestPermissions(
                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1
                    );
                    // The row is stored because the permission answer arrives in a separate
                    // callback that has no menu info. A second request made before the answer
                    // overwrites it with the newer row.
                    pendingPosition = info.position;

                } else {
                    showSaveVcfDialog(info.position);
                }

                return true;
            default:
                // Ids not created in onCreateContextMenu are left to the default handling.
                return super.onContextItemSelected(item);
        }

    }

    // Handle responses when permission is asked
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only request code 1, the storage request from the context menu, is handled; any other
        // code does nothing. An empty grantResults array, which the platform returns for an
        // interrupted request, counts as a denial.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // This reuses the row saved in pendingPosition when the request was made.
                    showSaveVcfDialog(pendingPosition);
                } else {
                    showMessageDialog(getResources().getString(R.string.permission_write_external_storage_needed));
                }
        }

    }
    // endregion

    // Handling ListView item click
    @Override
    public void onItemClick (AdapterView<?> parent, View view, final int position, long id) {

        // Add contact to app contact list
        AlertDialog.Builder addContactBuilder = new AlertDialog.Builder(this);

        // A tap only asks for confirmation. The contact is handed over only after the positive
        // button, and Cancel simply closes the dialog.
        addContactBuilder.setMessage (getResources().getString(R.string.confirm_add_contacts));
        // The dialog is not cancelable, so the user must choose one of the two buttons.
        addContactBuilder.setCancelable(false);
        addContactBuilder.setPositiveButton (
                getResources().getString(R.string.dialog_save),
                (dialogInterface, i) -> {

                    // The indices 3·(position+1) − 3, − 2 and − 1 equal 3·position, +1 and +2. For
                    // row 1, the name, address and phone are indices 3, 4 and 5.
                    try {

                        // Set intent for contact adding
                        Intent intent = new Intent (Intent.ACTION_INSERT_OR_EDIT);
                        // ACTION_INSERT_OR_EDIT with the contact item type lets the user either
                        // create a contact or add the prefilled name, address and phone to an
                        // existing one.
                        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

                        // Add name...
                        intent.putExtra (
                                ContactsContract.Intents.Insert.NAME,
                                results.get ((3 * (position + 1)) - 3)
                        );
                        // address...
                        intent.putExtra (
                                ContactsContract.Intents.Insert.POSTAL,
                                results.get ((3 * (position + 1)) - 2)
                        );
                        // and phone number
                        intent.putExtra (
                                ContactsContract.Intents.Insert.PHONE,
                                results.get ((3 * (position + 1)) - 1)
                        );

                        // start intent to create contact
                        startActivity (intent);

                    } catch (ActivityNotFoundException e) {

                        // Inform for error
                        Toast errorMessage = Toast.makeText(
                                this,
                                getResources().getString(R.string.error_on_create_contact),
                                Toast.LENGTH_LONG
                        );
                        // This is shown when no installed app accepts the insert-or-edit intent.
                        errorMessage.show();

                    }

                }
        );
        addContactBuilder.setNegativeButton (
                getResources().getString(R.string.dialog_cancel),
                null
        );

        // Show alert dialog
        addContactBuilder.show();

    }

    // Go back
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {

        // The toolbar's up arrow simply finishes the activity, returning to whatever started it.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected (item);
        }

    }

}
