/*
 * Shows the businesses found by a catalog search, which arrive as one flat string list under the
 * extra "RESULT" with ten consecutive strings per business. onCreate reads the list, shows how
 * many businesses it holds and binds it to a BusinessCatalogAdapter. A tap opens
 * DetailActivityGreekBusinessCatalog with all ten fields. A long press opens a context menu whose
 * actions read the same list at position * 10 + offset. Going by the extra keys in onItemClick,
 * the offsets are: 0 name, 1 phone, 2 category, 3 address, 4 other phones, 5 fax, 6 website, 7
 * email, 8 business description, 9 product description.
 */
package com.prirolor.greekcallerid.offline;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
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

import app.adapters.BusinessCatalogAdapter;

import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.contacts.ContactSaver;
import com.prirolor.greekcallerid.general.VcfExporter;

import java.util.ArrayList;

// Κλάση στην οποία εμφανίζεται η λίστα με τα αποτελέσματα της αναζήτησης στον επαγγελματικό κατάλογο
public class OfflineGreekBusinessCatalogResult extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Flat list where row n of the ListView takes indexes 10n to 10n+9. onCreate replaces it with
     * the list from the extras.
     */
    private ArrayList<String> results = new ArrayList<>();

    private ListView resultsList;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ote_result);

        resultsList = findViewById(R.id.lv_results); //  the view that contains the listed results
        final TextView tvNumberOfResults = findViewById(R.id.tv_number_of_results);
        Bundle extras = getIntent().getExtras(); //to get the ArrayList from last activity

        if (extras != null) {

            // The key is case-sensitive, so it must be exactly "RESULT" as the sender wrote it.
            results = extras.getStringArrayList("RESULT"); // 10 items per business

            // Integer division, so 30 strings give 3 businesses and a trailing group of fewer than
            // ten is not counted.
            int numberOfFoundResults = results.size() / 10;

            tvNumberOfResults.setText(getResources().getString(R.string.found) + " " + numberOfFoundResults + " " +
                    getResources().getString(R.string.results));
            resultsList.setOnItemClickListener(this);
            initAdapter();
            // Without this registration a long press would never call onCreateContextMenu.
            registerForContextMenu(resultsList);

        } else { //If we can't get the Extras something was wrong. Close the activity.
            Toast.makeText(this, getResources().getString(R.string.error_on_extras),
                    Toast.LENGTH_SHORT).show();
            finish();
        }

    }
////-------------------------------------------------------------------------------------------------

    private void initAdapter() {

        // Passes the same group size of ten that the index arithmetic in this class uses.
        BusinessCatalogAdapter adapter = new BusinessCatalogAdapter(this, results, 10);
        resultsList.setAdapter(adapter);

    }
////-------------------------------------------------------------------------------------------------

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        menu.setHeaderTitle(getResources().getString(R.string.options));
        // The item ids 1 to 7 are the cases of the switch in onContextItemSelected, so an id
        // changed here must be changed there too.
        menu.add(0, 1, 1, getResources().getString(R.string.ctx_btn_add_to_contacts));
        menu.add(0, 2, 2, getResources().getString(R.string.call_home_phone));
        menu.add(0, 3, 3, getResources().getString(R.string.google_search));
        menu.add(0, 4, 4, getResources().getString(R.string.send_email));
        menu.add(0, 5, 5, getResources().getString(R.string.visit_website));
        menu.add(0, 6, 6, getResources().getString(R.string.add_to_app_contacts));
        menu.add(0, 7, 7, getResources().getString(R.string.ctx_btn_save_as_vcf));

    }
////-------------------------------------------------------------------------------------------------

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info;

        // The menu info holds the adapter position of the long-pressed row, and ten times that
        // position is the index of the business name.
        info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case 1: {
                try {
                    // INSERT_OR_EDIT lets the contacts app choose between a new contact and an
                    // existing one. The category (offset 2) goes into the notes field. If no app
                    // handles the intent, the catch shows a toast.
                    Intent addContactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                    addContactIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                    addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, results.get(info.position * 10));
                    addContactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL, results.get(info.position * 10 + 3));
                    addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, results.get(info.position * 10 + 1));
                    addContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, results.get(info.position * 10 + 7));
                    addContactIntent.putExtra(ContactsContract.Intents.Insert.NOTES, results.get(info.position * 10 + 2));
                    startActivity(addContactIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, getResources().getString(R.string.error_on_create_contact),
                            Toast.LENGTH_LONG).show();
                }
                return true;
            }

            case 2: {
                Toast temp;
                // An empty phone string means there is no number, so a toast is shown instead of
                // dialing. For row 2 the phone is at index 21.
                if (results.get(info.position * 10 + 1).equals("")) {
                    temp = Toast.makeText(this, getResources().getString(R.string.null_phone),
                            Toast.LENGTH_SHORT);
                } else {
                    try {
                        Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + results.get(info.position * 10 + 1)));
                        dialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // On success the method returns here, so temp.show below runs only for an
                        // empty phone or a failed dial.
                        startActivity(dialIntent);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        temp = Toast.makeText(OfflineGreekBusinessCatalogResult.this, getResources().getString(R.string.error_on_action_dial),
                                Toast.LENGTH_LONG);
                    }
                }
                // Every path that reaches this line has assigned temp, either in the empty-phone
                // branch or in the catch.
                temp.show();
                return true;
            }

            case 3:
                // An empty address (offset 3) gives a toast and starts no maps search.
                if (results.get(info.position * 10 + 3).equals("")) {
                    Toast.makeText(OfflineGreekBusinessCatalogResult.this,
                            getResources().getString(R.string.null_address),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(OfflineGreekBusinessCatalogResult.this,
                            getResources().getString(R.string.searching_on_map_please_wait),
                            Toast.LENGTH_SHORT).show();
                    // The stored address (index 3) is encoded into the maps query, so an & or #
                    // in it stays part of the address.
                    Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?q=" + Uri.encode(results.get(info.position * 10 + 3)));
                    Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    startActivity(intent);
                }
                return true;

            case 4: {
                if (results.get(info.position * 10 + 7).equals("")) {
                    Toast.makeText(OfflineGreekBusinessCatalogResult.this,
                            getResources().getString(R.string.null_email),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // fromParts takes the email (offset 7) as the scheme-specific part. SENDTO
                    // with a mailto URI asks for apps that send email, and the chooser lets the
                    // user pick one.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto", results.get(info.position * 10 + 7), null));
                    startActivity(Intent.createChooser(emailIntent,
                            getResources().getString(R.string.email_chooser_title)));
                }
                return true;
            }

            case 5: {
                // Offset 6 holds the website. An empty value gives a toast instead of opening a
                // browser.
                if (results.get(info.position * 10 + 6).equals("")) {
                    Toast.makeText(OfflineGreekBusinessCatalogResult.this,
                            getResources().getString(R.string.null_website),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Uri webUri = Uri.parse(results.get(info.position * 10 + 6));
                    // A website stored as a bare host name gets http://, which a browser handles.
                    if (webUri.getScheme() == null) webUri = Uri.parse("http://" + webUri);
                    Intent intent = new Intent(Intent.ACTION_VIEW, webUri);
                    startActivity(intent);
                }
                return true;
            }

            case 6: {
                // ContactSaver takes name, category, address, phone and other phones (offsets 0,
                // 2, 3, 1, 4), which is not the order used by the system contacts intent in case
                // 1.
                new ContactSaver().addContact(OfflineGreekBusinessCatalogResult.this, results.get(info.position * 10),
                        results.get(info.position * 10 + 2),
                        results.get(info.position * 10 + 3),
                        results.get(info.position * 10 + 1),
                        results.get(info.position * 10 + 4));
                return true;
            }

            case 7: {

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                // The prompt shows the business name followed by ".vcf" as the file name.
                dialogBuilder.setMessage(getResources().getString(R.string.dialog_prompt_vcf_part_one)
                        + " " + results.get(info.position * 10) + ".vcf " + getResources().getString(R.string.dialog_prompt_vcf_part_two));
                dialogBuilder.setCancelable(true);
                //If the user Agrees
                dialogBuilder.setPositiveButton(getResources().getString(R.string.dialog_save_as_vcf), (dialog, id) -> {

                    // The two buttons differ only in this flag: FALSE under the save button, TRUE
                    // under the save-and-import button. The name is passed twice, and two fields
                    // are empty strings. Phone, address, email and website come from offsets 1, 3,
                    // 7 and 6.
                    new VcfExporter().saveContactAsVcf(OfflineGreekBusinessCatalogResult.this,
                            Boolean.FALSE,
                            results.get(info.position * 10),
                            results.get(info.position * 10),
                            "",
                            results.get(info.position * 10 + 1),
                            "",
                            results.get(info.position * 10 + 3),
                            results.get(info.position * 10 + 7),
                            results.get(info.position * 10 + 6));
                    dialog.cancel();
                });

                dialogBuilder.setNegativeButton(getResources().getString(R.string.dialog_save_and_import_as_vcf), (dialog, id) -> {

                    new VcfExporter().saveContactAsVcf(OfflineGreekBusinessCatalogResult.this,
                            Boolean.TRUE,
                            results.get(info.position * 10),
                            results.get(info.position * 10),
                            "",
                            results.get(info.position * 10 + 1),
                            "",
                            results.get(info.position * 10 + 3),
                            results.get(info.position * 10 + 7),
                            results.get(info.position * 10 + 6));
                    dialog.cancel();
                });

                dialogBuilder.create().show();

                return true;
            }

            default:
                // Ids this menu did not add go to the superclass, which decides the return value.
                return super.onContextItemSelected(item);
        }
    }
////-------------------------------------------------------------------------------------------------

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
    {

        Intent detailIntent = new Intent(this, DetailActivityGreekBusinessCatalog.class);

        // Row i uses indexes 10i to 10i+9, for example 10 to 19 for row 1. The extra keys are what
        // the detail screen must read.
        detailIntent.putExtra("business_name", results.get(i * 10)); // 10 items per business
        detailIntent.putExtra("phone", results.get(i * 10 + 1));
        detailIntent.putExtra("category", results.get(i * 10 + 2));
        detailIntent.putExtra("address", results.get(i * 10 + 3));
        detailIntent.putExtra("other_phones", results.get(i * 10 + 4));
        detailIntent.putExtra("fax", results.get(i * 10 + 5));
        detailIntent.putExtra("website", results.get(i * 10 + 6));
        detailIntent.putExtra("email", results.get(i * 10 + 7));
        detailIntent.putExtra("business_desc", results.get(i * 10 + 8));
        detailIntent.putExtra("product_desc", results.get(i * 10 + 9));

        startActivity(detailIntent);
    }
////-------------------------------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's home button closes this screen and returns to the one below it.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
