package com.prirolor.greekcallerid.yellowpages;

import android.Manifest;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.adapters.ClassicAdapter;

import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.contacts.ContactSaver;
import com.prirolor.greekcallerid.general.VcfExporter;

import java.util.ArrayList;

/**
 * Shows results passed in as one flat list with three strings per row: name, address, phone. Row n
 * uses indexes 3n, 3n+1 and 3n+2.
 */
public class YpAustraliaResult extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private ListView resultsList;

    // (Name , Address, Phone) Array
    private ArrayList<String> results = new ArrayList<>();

    // The list position waiting for the storage permission result
    private int pendingPermissionPosition;

    /**
     * Shows a dialog with the message, a "Ok" button and no option to cancel by clicking back or outside
     *
     * @param message the message to be shown in the dialog
     */
    private void showMessageDialog(String message) {
        // Not cancellable, so OK is the only way to close it. The null listener just dismisses the
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.dialog_ok), null);
        builder.show();
    }

    /**
     * Shows a vcf dialog explaining the issue and gives two options
     *
     * @param selectedItem the selected listView item position
     */
    private void showSaveVcfDialog(final int selectedItem) {
        // Both buttons pass the same row fields and differ only in the Boolean flag. The name is
        // passed twice and also forms the file name in the message.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.dialog_prompt_vcf_part_one) +
                " " + results.get(selectedItem * 3) + ".vcf" + " "
                + getResources().getString(R.string.dialog_prompt_vcf_part_two));
        builder.setCancelable(true);
        builder.setPositiveButton(getResources().getString(R.string.dialog_save_as_vcf), (dialog, id) -> {
            VcfExporter vcfExporter = new VcfExporter();
            vcfExporter.saveContactAsVcf(YpAustraliaResult.this,
                    Boolean.FALSE,
                    results.get(selectedItem * 3),
                    results.get(selectedItem * 3),
                    "",
                    results.get(selectedItem * 3 + 2), // Returns the phone number
                    "",
                    results.get(selectedItem * 3 + 1), // Returns the address
                    "", "");
            dialog.cancel();
        });
        builder.setNegativeButton(getResources().getString(R.string.dialog_save_and_import_as_vcf), (dialog, id) -> {
            VcfExporter vcfExporter = new VcfExporter();
            vcfExporter.saveContactAsVcf(YpAustraliaResult.this,
                    Boolean.TRUE,
                    results.get(selectedItem * 3),
                    results.get(selectedItem * 3),
                    "",
                    results.get(selectedItem * 3 + 2), // Returns the phone number
                    "",
                    results.get(selectedItem * 3 + 1), // Returns the address
                    "", "");
            dialog.cancel();
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Executed in onCreate() method. Instantiates and assigns the Adapter mAdapter.
     */
    private void setupAdapter() {
        ClassicAdapter mAdapter = new ClassicAdapter(this, results, 3);
        resultsList.setAdapter(mAdapter);
    }

    /**
     * Overrides onContextItemSelected() and registers appropriate operations to selected context items.
     * @param item    MenuItem
     * @return        boolean
     */
    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        // info.position is the tapped row and must be turned into flat indexes using three entries
        // per row. Item ids 1 to 4 are those added in onCreateContextMenu.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int id = item.getItemId();
        switch (id) {
            case 1: {
                // (position + 1) * 3 - 2 equals 3 * position + 1, the address; e.g. row 2 gives
                // index 7.
                String address;

                // (position+1)*3, because we show just one field in the adapter, the name.
                // So results[wanted_field+1] * positions_in_listview - how many skipped
                int webSearchField = (info.position + 1) * 3 - 2;

                // Check if there's no address
                address = results.get(webSearchField);
                if (address.equals("")) {
                    Toast.makeText(this, getResources().getString(R.string.null_address), Toast.LENGTH_SHORT).show();
                    break;
                }

                Toast.makeText(this, getResources().getString(R.string.searching_on_map_please_wait), Toast.LENGTH_SHORT).show();
                Uri map = Uri.parse("http://maps.google.com/maps?q=" + Uri.encode(address));
                Intent intent = new Intent(Intent.ACTION_VIEW, map);
                startActivity(intent);
                break;
            }
            case 2: {
                // Without a dialer app ActivityNotFoundException is thrown, and a toast is shown
                // instead.
                try {

                    // 3 * position + 2 is the phone field, e.g. row 0 gives index 2. ACTION_DIAL
                    // only opens the dialer with the number, so no call permission is needed.
                    int dialerField = (info.position + 1) * 3 - 1;

                    String phone = "tel:" + results.get(dialerField);
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(phone));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(this, getResources().getString(R.string.error_on_action_dial), Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 3: {
                ContactSaver saveContact = new ContactSaver();
                // Arguments are name, an empty field, address, phone and an empty field, in that
                // order.
                saveContact.addContact(this,
                        results.get(info.position * 3),
                        "",
                        results.get(info.position * 3 + 1),
                        results.get(info.position * 3 + 2),
                        ""
                );
                break;
            }
            case 4: {
                // WRITE_EXTERNAL_STORAGE needs a runtime grant only from API 23.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Check for run-time permission
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Ask for WRITE_EXTERNAL_STORAGE permission if it is not granted
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        // Kept because the result arrives later in onRequestPermissionsResult
                        // without the menu info. Request code 1 must match the case there.
                        pendingPermissionPosition = info.position;
                    } else {
                        // The user has already granted the permission
                        showSaveVcfDialog(info.position);
                    }
                } else {
                    // Older Android versions grant the permission on install
                    showSaveVcfDialog(info.position);
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // true marks the item as handled, including the missing-address case that breaks out
        // early.
        return true;
    }

    /**
     * Executed after the activity's instantiation. Loads the layout and the results passed as extras,
     * then sets up the list, its listener and its context menu.
     * @param savedInstanceState Bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yp_result);

        // Load the ListView
        resultsList = findViewById(R.id.lv_results);

        // Load the arguments
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // The listener, adapter and context menu are set up only when extras exist. Otherwise
            // the screen closes at once.
            results = extras.getStringArrayList("Result");

            // Assign the listener for the items
            resultsList.setOnItemClickListener(this);

            // Create the listView
            setupAdapter();

            // And obviously the contextView
            registerForContextMenu(resultsList);
        } else {
            Toast.makeText(this, getResources().getString(R.string.error_on_extras), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Executed on a long click on a list element.
     * Creates the context menu with the available options.
     * @param menu ContextMenu
     * @param v    View
     * @param info ContextMenu.ContextMenuInfo
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo info) {
        // Getting the Strings from the xml
        menu.setHeaderTitle(getResources().getString(R.string.options));
        // Item ids 1 to 4 are the cases in onContextItemSelected, and the menu order follows the
        // id.
        menu.add(0, 1, 1, getResources().getString(R.string.google_search));
        menu.add(0, 2, 2, getResources().getString(R.string.call_dialer));
        menu.add(0, 3, 3, getResources().getString(R.string.add_to_app_contacts));
        menu.add(0, 4, 4, getResources().getString(R.string.ctx_btn_save_as_vcf));
    }

    /**
     * Overrides onItemClick() and asks to add the clicked result to the device contacts.
     * @param parent   AdapterView<?>
     * @param v        View
     * @param position int
     * @param id       long
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Prepare dialog to ask user if added value can saved locally
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.confirm_add_contacts));
        // Back or an outside tap cannot dismiss it, only Save or Cancel.
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.dialog_save), (dialog, which) -> {
            try {
                // ((position + 1) * 3) minus 3, 2 and 1 equal 3 * position, +1 and +2: name,
                // address and phone. E.g. row 1 uses indexes 3, 4 and 5.
                Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                //First of all we need to define the MIME type
                intent.setType("vnd.android.cursor.item/contact"); //  MIME type for a contact.
                // Add the name -> next three lines
                intent.putExtra(
                        ContactsContract.Intents.Insert.NAME, results.get(((position + 1) * 3) - 3)
                );
                // Add the postal address
                intent.putExtra(
                        ContactsContract.Intents.Insert.POSTAL, results.get(((position + 1) * 3) - 2)
                );
                //Add contact number -> next three lines
                intent.putExtra(
                        ContactsContract.Intents.Insert.PHONE, results.get((((position + 1) * 3) - 1))
                );
                // INSERT_OR_EDIT lets the contacts app choose a new or an existing contact,
                // prefilled with these extras.
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException ex) {
                Toast.makeText(YpAustraliaResult.this, getResources().getString(R.string.error_on_create_contact), Toast.LENGTH_LONG).show();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);
        builder.show();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Overrides onRequestPermission() and execute the correct action if the user granted the permission
     * @param requestCode  int         request code of the permission
     * @param permissions  String[]    permissions[] the requested permission
     * @param grantResults int[]       return values based on the permissions given by the user
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            // Matches request code 1 from the save-as-vcf menu item, and pendingPermissionPosition
            // still holds that row. Other request codes are ignored.
            case 1: {
                // grantResults is empty when the permission request was cancelled
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    // the permission has been granted, show the dialog
                    showSaveVcfDialog(pendingPermissionPosition);
                else {
                    showMessageDialog(getResources().getString(R.string.permission_write_external_storage_needed));
                }
                break;
            }
        }
    }
}
