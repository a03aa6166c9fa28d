/*
 * Lists offline directory results passed in the "RESULT" intent extra, where each result takes
 * five consecutive strings. Index 0 is used as the name, 1 as the address, 2 as the phone and 3 as
 * notes. Every handler turns a list row position p into the block that starts at p * 5. Tapping a
 * row offers to open the system contact editor prefilled from that block. Long-pressing offers a
 * map search, dialing, saving to the app's contacts and VCF export. On API 23 and up, VCF export
 * first requests storage write permission and keeps the row in pendingPosition until
 * onRequestPermissionsResult continues.
 */
package com.prirolor.greekcallerid.offline;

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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.adapters.OteResultAdapter;

import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.contacts.ContactSaver;
import com.prirolor.greekcallerid.general.VcfExporter;

import java.util.ArrayList;

public class OfflineWPYPResult extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private ListView results_list;
    // Each result occupies five consecutive entries in this list
    private ArrayList<String> results = new ArrayList<>();
    /**
     * Row whose VCF export waits on the storage permission request that uses request code 1.
     */
    private int pendingPosition;

    /**
     * Non-cancelable alert with only an OK button; it is shown when the storage permission is
     * refused.
     */
    private void showMessage(String msg) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(msg);
        dialog.setCancelable(false);

        dialog.setPositiveButton(this.getResources().getString(R.string.dialog_ok), null);
        dialog.show();
    }

    /**
     * Offers to save the row's block as a VCF file named after entry p * 5; row 2, for example,
     * reads entries 10 to 14 and proposes "<entry 10>.vcf".
     */
    private void showSaveVcfDialog(int position) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setMessage(this.getResources().getString(R.string.dialog_prompt_vcf_part_one) + " " + this.results.get((position * 5)) + ".vcf " + this.getResources().getString(R.string.dialog_prompt_vcf_part_two));
        dialog.setCancelable(true);

        // Both buttons pass the same fields: entry p*5 twice, then the phone at p*5+2 and the
        // address at p*5+1. Only the boolean after the activity differs: false here, true for the
        // save-and-import button.
        dialog.setPositiveButton(this.getResources().getString(R.string.dialog_save_as_vcf), (dialogInterface, which) -> {
            VcfExporter vcfExporter = new VcfExporter();
            vcfExporter.saveContactAsVcf(OfflineWPYPResult.this, false, results.get((position * 5)), results.get((position * 5)), "", results.get(((position * 5) + 2)), "", results.get(((position * 5) + 1)), "", "");

            dialogInterface.cancel();
        });

        dialog.setNegativeButton(this.getResources().getString(R.string.dialog_save_and_import_as_vcf), (dialogInterface, which) -> {
            VcfExporter vcfExporter = new VcfExporter();
            vcfExporter.saveContactAsVcf(OfflineWPYPResult.this, true, results.get((position * 5)), results.get((position * 5)), "", results.get(((position * 5) + 2)), "", results.get(((position * 5) + 1)), "", "");

            dialogInterface.cancel();
        });

        dialog.create().show();
    }

    private void setupResultsAdapter() {
        // The 5 tells the adapter how many list entries make up one displayed row.
        OteResultAdapter oteResultAdapter = new OteResultAdapter(OfflineWPYPResult.this, this.results, 5);
        this.results_list.setAdapter(oteResultAdapter);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;

        // The menu info carries the long-pressed row's position, and each case computes its block
        // offset from it.
        info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            // Item 1 is only added to the menu when the address is non-empty, yet the empty check
            // is repeated here before the map query is built.
            case 1:
                if (this.results.get((info.position * 5) + 1).equals("")) {
                    Toast.makeText(OfflineWPYPResult.this, this.getResources().getString(R.string.null_address), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(OfflineWPYPResult.this, this.getResources().getString(R.string.searching_on_map_please_wait), Toast.LENGTH_SHORT).show();
                    // The address is URL-encoded so spaces and Greek letters survive inside the
                    // query parameter.
                    Uri uri = Uri.parse("http://maps.google.com/maps?q=" + Uri.encode(this.results.get((info.position * 5) + 1)));
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(mapIntent);
                }

                return true;
            case 2:
                try {
                    // Opens the dialer prefilled with the phone entry instead of placing the call;
                    // a missing dialer app is reported with a toast.
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + this.results.get((info.position * 5) + 2)));
                    dialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(dialIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(OfflineWPYPResult.this, this.getResources().getString(R.string.error_on_action_dial), Toast.LENGTH_LONG).show();
                }

                return true;
            case 3:
                ContactSaver contactSaver = new ContactSaver();
                // Passes entry 0, then the notes (3), the address (1) and the phone (2), plus an
                // empty last value.
                contactSaver.addContact(OfflineWPYPResult.this, this.results.get((info.position * 5)), this.results.get(((info.position * 5) + 3)), this.results.get(((info.position * 5) + 1)), this.results.get(((info.position * 5) + 2)), "");

                return true;
            case 4:
                // Runtime permissions exist from API 23; on older versions the VCF dialog opens
                // straight away.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        // Stored so onRequestPermissionsResult can open the dialog for the same
                        // row once the user answers.
                        this.pendingPosition = info.position;

                        return true;
                    }
                }

                showSaveVcfDialog(info.position);

                return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_ote_result);

        TextView number_of_results = findViewById(R.id.tv_number_of_results);

        Bundle extras = getIntent().getExtras();

        // Without extras there is nothing to list, so the activity shows an error toast and
        // closes.
        if (extras != null) {
            this.results = extras.getStringArrayList("RESULT");
            this.results_list = findViewById(R.id.lv_results);
            this.results_list.setOnItemClickListener(this);

            this.setupResultsAdapter();

            this.registerForContextMenu(this.results_list);

            // Integer division by five turns the flat entry count into a result count; 15 entries
            // give 3 results.
            number_of_results.setText(this.getResources().getString(R.string.found) + " " + (this.results.size() / 5) + " " + this.getResources().getString(R.string.results));
        } else {
            Toast.makeText(OfflineWPYPResult.this, this.getResources().getString(R.string.error_on_extras), Toast.LENGTH_SHORT).show();
            this.finish();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;

        info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        menu.setHeaderTitle(this.getResources().getString(R.string.options));

        // The map item appears only when the row's address entry at p*5+1 is non-empty.
        if (!this.results.get((info.position * 5) + 1).equals("")) {
            menu.add(0, 1, 1, this.getResources().getString(R.string.google_search));
        }

        menu.add(0, 2, 2, this.getResources().getString(R.string.call_dialer));
        menu.add(0, 3, 3, this.getResources().getString(R.string.add_to_app_contacts));
        // Item 4 is given order 5, so it sorts after the other three items.
        menu.add(0, 4, 5, this.getResources().getString(R.string.ctx_btn_save_as_vcf));
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(this.getResources().getString(R.string.confirm_add_contacts));
        dialog.setCancelable(false);

        // The system contact editor receives entries 0, 3, 1 and 2 as name, notes, postal address
        // and phone. If no app handles the insert-or-edit intent, an ActivityNotFoundException is
        // caught and a toast is shown instead.
        dialog.setPositiveButton(this.getResources().getString(R.string.dialog_save), (dialogInterface, which) -> {
            try {
                Intent addContactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                addContactIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

                addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, results.get((position * 5)));
                addContactIntent.putExtra(ContactsContract.Intents.Insert.NOTES, results.get(((position * 5) + 3)));
                addContactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL, results.get(((position * 5) + 1)));
                addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, results.get(((position * 5) + 2)));

                startActivity(addContactIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(OfflineWPYPResult.this, OfflineWPYPResult.this.getResources().getString(R.string.error_on_create_contact), Toast.LENGTH_LONG).show();
            }
        });

        dialog.setNegativeButton(this.getResources().getString(R.string.dialog_cancel), null);
        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's home button simply closes this screen.
            case android.R.id.home:
                this.finish();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array counts as a refusal, and then only the explanatory
                // message is shown.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.showSaveVcfDialog(this.pendingPosition);
                } else {
                    this.showMessage(this.getResources().getString(R.string.permission_write_external_storage_needed));
                }
        }
    }
}
