/*
 * Searches an offline business catalog database on the device, either from what the user types or
 * in bulk for every phone number in the contacts. The search button builds a SQL SELECT on the
 * yellow_pages table into the shared field query, clears bulkMode and starts CatalogSearchTask,
 * which runs it through BusinessCatalogLookup and passes the returned strings to
 * OfflineGreekBusinessCatalogResult. The bulk path goes from the menu to a confirmation dialog,
 * then to ContactsLoadTask, which fills contactPhones, builds one query per number into
 * bulkQueries, sets bulkMode and chains CatalogSearchTask. Permission requests use codes 1, 2 and
 * 3, and onRequestPermissionsResult resumes the matching action on grant. Because the tasks read
 * query, bulkMode and bulkQueries from the activity, those fields must be set before a task is
 * executed.
 */
package com.prirolor.greekcallerid.offline;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.general.ConnectionChecker;
import com.prirolor.greekcallerid.general.AddonDownloader;

import java.util.ArrayList;

public class OfflineGreekBusinessCatalog extends AppCompatActivity {

    private String area;    //Entered by the user
    private String phone;   //Entered by the user
    /**
     * Full SQL text that a non-bulk CatalogSearchTask runs; it is kept in a field so a search can
     * still run after a storage permission grant arrives later.
     */
    private String query = "";

    private EditText areaInput;
    private EditText phoneInput;

    /**
     * Chooses in CatalogSearchTask between running query once and running every entry of
     * bulkQueries; it also switches the progress dialog to a horizontal bar.
     */
    private Boolean bulkMode = false;

    /**
     * Digit-only phone numbers read from the contacts by ContactsLoadTask; cleared at the start of
     * each load, in contact order, with duplicates kept.
     */
    private final ArrayList<String> contactPhones = new ArrayList<>();
    /**
     * One SQL query per entry of contactPhones, rebuilt after each contacts load; its size becomes
     * the maximum of the bulk progress bar.
     */
    private final ArrayList<String> bulkQueries = new ArrayList<>();

    /**
     * The running search task is kept here so the cancel button of its progress dialog can reach
     * it; each new search replaces it.
     */
    private CatalogSearchTask catalogSearchTask;
    /**
     * Held for the same reason as catalogSearchTask, for the cancel button of the contacts
     * progress dialog.
     */
    private ContactsLoadTask contactsTask;


    /**
     * Shows a message that can only be closed with OK; used when the contacts or storage
     * permission is denied.
     */
    private void showMessageDialog(String sMessage)
    {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setMessage(sMessage);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(getResources().getString(R.string.dialog_ok), null);
        dialogBuilder.show();
    }

    /**
     * Asks before a bulk search of the contacts; confirming either starts ContactsLoadTask at once
     * or first requests READ_CONTACTS with code 1.
     */
    private void showBulkSearchDialog()
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setMessage(getResources().getString(R.string.confirm_bulk_contact_search));
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton(getResources().getString(R.string.dialog_search),
                (dialog, which) -> {

                    // Runtime permission checks exist only from API 23; on older versions
                    // permissions are granted at install, so the task starts directly.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

                        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1);
                            // Returning here skips the explicit cancel below; the contacts load
                            // starts later from onRequestPermissionsResult, case 1, if the user
                            // grants access.
                            return;
                        }
                        else
                        {
                            contactsTask = null;
                            contactsTask = new ContactsLoadTask();
                            contactsTask.execute();
                        }

                    } else {

                        contactsTask = null;
                        contactsTask = new ContactsLoadTask();
                        contactsTask.execute();
                    }


                    dialog.cancel();
                });
        dialogBuilder.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);

        dialogBuilder.show();
    }

    /**
     * Removes the tonos accent from the seven accented Greek vowels in both cases, so typed text
     * with accents is compared in its unaccented form; for example "Αθήνα" becomes "Αθηνα". Other
     * marks such as the dialytika are left as they are.
     */
    private String normalizeGreek(String greek_text)
    {
        String greek_text_normalized = greek_text;

        //Replace accent vowels to normal (without accent)
        greek_text_normalized = greek_text_normalized.replace("ά","α");
        greek_text_normalized = greek_text_normalized.replace("έ","ε");
        greek_text_normalized = greek_text_normalized.replace("ή","η");
        greek_text_normalized = greek_text_normalized.replace("ί","ι");
        greek_text_normalized = greek_text_normalized.replace("ό","ο");
        greek_text_normalized = greek_text_normalized.replace("ύ","υ");
        greek_text_normalized = greek_text_normalized.replace("ώ","ω");

        greek_text_normalized = greek_text_normalized.replace("εί","ει");
        greek_text_normalized = greek_text_normalized.replace("οί","οι");
        greek_text_normalized = greek_text_normalized.replace("αί","αι");

        //Replace accent CAPITALS vowels to normal (without accent)
        greek_text_normalized = greek_text_normalized.replace("Ά","Α");
        greek_text_normalized = greek_text_normalized.replace("Έ","Ε");
        greek_text_normalized = greek_text_normalized.replace("Ή","Η");
        greek_text_normalized = greek_text_normalized.replace("Ί","Ι");
        greek_text_normalized = greek_text_normalized.replace("Ό","Ο");
        greek_text_normalized = greek_text_normalized.replace("Ύ","Υ");
        greek_text_normalized = greek_text_normalized.replace("Ώ","Ω");

        greek_text_normalized = greek_text_normalized.replace("Εί","Ει");
        greek_text_normalized = greek_text_normalized.replace("Οί","Οι");
        greek_text_normalized = greek_text_normalized.replace("Αί","Αι");

        return greek_text_normalized;

    }


    /**
     * Offers to download the catalog database; confirming checks for a connection, then on API 23
     * and later the storage permission, requested with code 3, and only then calls
     * downloadCatalog. Without a connection only a toast is shown.
     */
    private void showDownloadDialog()
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setMessage(getResources().getString(R.string.download_db_greek_catalog_dm_info));
        dialogBuilder.setCancelable(false);

        dialogBuilder.setPositiveButton(getResources().getString(R.string.dialog_download),
                (dialog, which) -> {

                    ConnectionChecker cc = new ConnectionChecker(OfflineGreekBusinessCatalog.this);

                    if(cc.isOnline())
                    {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                        {
                            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                            {
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                            }
                            else
                            {
                                downloadCatalog();
                            }

                        }
                        else
                        {
                            downloadCatalog();
                        }

                    }
                    else {

                        Toast.makeText(OfflineGreekBusinessCatalog.this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                    }

                    dialog.cancel();
                });
        dialogBuilder.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);

        dialogBuilder.show();
    }

    /**
     * Hands AddonDownloader the remote file address, a display title from the string resources and
     * the local file name greekbusinesscatalog.db; it uses the application context rather than the
     * activity.
     */
    private void downloadCatalog()
    {
        AddonDownloader downloader = new AddonDownloader(getApplicationContext());
        downloader.downloadFile("https://www.dropbox.com/s/bjo51y4lxgdbwss/greekbusinesscatalog.db?dl=1", getResources().getString(R.string.name_offline_greek_bussiness_catalog_gm), "greekbusinesscatalog.db");
    }

    /**
     * Runs catalog queries off the UI thread and shows the outcome. Its execute parameters are
     * unused; it reads query, bulkMode and bulkQueries from the activity. The result list either
     * starts with a marker string (NO_RESULT_FOUND, CORRUPTED_FILE or NO_DATABASE_FOUND) or holds
     * the returned data.
     */
    private class CatalogSearchTask extends AsyncTask<String, Integer, ArrayList<String>> {

        ProgressDialog progressDialog;
        /**
         * Number of bulk queries that returned data; raised on the background thread and read for
         * the progress message.
         */
        int found_results = 0;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            progressDialog = new ProgressDialog(OfflineGreekBusinessCatalog.this);

            // In bulk mode the bar counts queries, so its maximum is the number of contact
            // numbers; a single search keeps the default spinner style.
            if(bulkMode)
            {
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMax(bulkQueries.size());
            }

            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            // The dialog's only button is labelled cancel: it dismisses the dialog and cancels the
            // task with interruption, after which AsyncTask calls onCancelled instead of
            // onPostExecute.
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.dialog_cancel),
                    (dialog, which) -> {

                        progressDialog.dismiss();

                        if(catalogSearchTask != null)
                        {
                            catalogSearchTask.cancel(true);
                        }

                    });
            progressDialog.show();

        }

        @Override
        protected ArrayList<String> doInBackground(String... params) {

            // Cancellation is checked once, before the lookup opens; after that the single query
            // or the whole bulk loop runs to its end.
            if (!isCancelled())
            {

                ArrayList<String> result = new ArrayList<>();

                BusinessCatalogLookup catalogLookup = new BusinessCatalogLookup(OfflineGreekBusinessCatalog.this);
                // The lookup is opened before any query and closed below after the last one.
                catalogLookup.open();

                //Normal mode
                if(!bulkMode) {

                    // In normal mode the lookup's list, marker strings included, is returned
                    // unchanged.
                    result = catalogLookup.query(query, null);
                }
                //Bulk mode
                else
                {

                    for (int i = 0; i < bulkQueries.size(); i++)
                    {
                        // Publishes a 1-based position so the bar reaches its maximum on the last
                        // query; with 3 queries it shows 1, 2 and 3.
                        publishProgress(i+1);

                        ArrayList<String> sub_result = catalogLookup.query(bulkQueries.get(i), null);

                        // A missing or corrupted database file is recorded in the result, so
                        // onPostExecute, which reads only the first element, can report it.
                        if(sub_result.get(0).equals("NO_DATABASE_FOUND") || sub_result.get(0).equals("CORRUPTED_FILE"))
                        {
                            result.add(sub_result.get(0));
                        }
                        else
                        {
                            //Skip NO_RESULT_FOUND entries
                            if(!sub_result.get(0).equals("NO_RESULT_FOUND"))
                            {
                                // Counts queries with data rather than strings; a match adds all
                                // of its strings but raises the count by one.
                                found_results++;
                                result.addAll(sub_result);
                            }
                        }

                    }//End for

                    //In bulk mode if nothing found after bulk search add a NO_RESULT string
                    if (result.size() <= 1)
                    {
                        // Gives an empty list a marker, so onPostExecute always has a first
                        // element to test.
                        result.add("NO_RESULT_FOUND");
                    }

                }



                catalogLookup.close();

                return result;

            }
            //If task cancelled
            else {

                // A null result goes only to onCancelled, because AsyncTask skips onPostExecute
                // for a cancelled task.
                return null;
            }

        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            // Runs on the UI thread; the message shows found_results as it stands when this update
            // is handled, so it can lag behind the bar.
            progressDialog.setProgress(values[0]);
            progressDialog.setMessage(getResources().getString(R.string.please_wait)
                    + "\n"
                    + getResources().getString(R.string.dialog_found)
                    + " "
                    + found_results
                    + " "
                    + getResources().getString(R.string.dialog_results));
        }

        /**
         * Nothing is left to do here: the cancel button that cancels the task has already
         * dismissed the progress dialog.
         */
        @Override
        protected void onCancelled() {

        }

        /**
         * Dismisses the progress dialog, then lets the first element of the result choose between
         * one of three toasts and opening the result screen.
         */
        @Override
        protected void onPostExecute(ArrayList<String> result) {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (result.get(0).equalsIgnoreCase("NO_RESULT_FOUND"))
            {
                Toast.makeText(OfflineGreekBusinessCatalog.this, getResources().getString(R.string.no_result_found), Toast.LENGTH_SHORT).show();
            }
            else if (result.get(0).equalsIgnoreCase("CORRUPTED_FILE"))
            {
                Toast.makeText(OfflineGreekBusinessCatalog.this, getResources().getString(R.string.corrupted_database_file), Toast.LENGTH_SHORT).show();
            }
            else if (result.get(0).equalsIgnoreCase("NO_DATABASE_FOUND"))
            {
                Toast.makeText(OfflineGreekBusinessCatalog.this, getResources().getString(R.string.error_no_db_found), Toast.LENGTH_SHORT).show();
            }
            else
            {
                // Very large results need confirmation first. The message shows the size divided
                // by 10; for example 25000 strings show as 2500.
                if(result.size() > 10000)
                {
                    AlertDialog.Builder showAllDialog = new AlertDialog.Builder(OfflineGreekBusinessCatalog.this);
                    showAllDialog.setMessage(getResources().getString(R.string.confirm_show_all_db_part_one) + " " + (result.size() / 10) + " " + getResources().getString(R.string.confirm_show_all_db_part_two));
                    showAllDialog.setCancelable(false);

                    showAllDialog.setPositiveButton(getResources().getString(R.string.dialog_continue),
                            (dialog, which) -> {

                                dialog.cancel();

                                Toast.makeText(OfflineGreekBusinessCatalog.this, getResources().getString(R.string.please_wait), Toast.LENGTH_SHORT).show();


                                Intent intent = new Intent(OfflineGreekBusinessCatalog.this, OfflineGreekBusinessCatalogResult.class);
                                // The whole list is passed in the Intent under the key RESULT.
                                intent.putStringArrayListExtra("RESULT", result);
                                startActivity(intent);

                            });

                    showAllDialog.setNegativeButton(getResources().getString(R.string.dialog_cancel),
                            (dialog, which) -> dialog.cancel());

                    showAllDialog.create().show();
                }
                else
                {
                    Intent intent = new Intent(OfflineGreekBusinessCatalog.this, OfflineGreekBusinessCatalogResult.class);
                    intent.putStringArrayListExtra("RESULT", result);
                    startActivity(intent);
                }

            }
        }


    }

    /**
     * Reads phone numbers from the contacts provider into contactPhones on a background thread,
     * then on the UI thread turns them into bulkQueries and starts a bulk CatalogSearchTask.
     */
    private class ContactsLoadTask extends AsyncTask<String, Integer, String> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            progressDialog = new ProgressDialog(OfflineGreekBusinessCatalog.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.dialog_cancel),
                    (dialog, which) -> {

                        progressDialog.dismiss();

                        if(contactsTask != null)
                        {
                            contactsTask.cancel(true);
                        }

                    });
            progressDialog.show();

        }

        @Override
        protected String doInBackground(String... params) {

            // Cleared before the cancellation check, so a new load never keeps numbers from an
            // earlier run.
            contactPhones.clear();

            if (!isCancelled()) {

                Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

                // A null projection returns every column; only NUMBER is read, looked up by name.
                String[] projection = null;
                String selection = null;
                String[] selectionArgs = null;
                // Most-contacted numbers come first and are therefore queried first in the bulk
                // search.
                String sortOrder = ContactsContract.CommonDataKinds.Phone.TIMES_CONTACTED + " DESC";

                ContentResolver cr = getContentResolver();
                Cursor contactCursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);

                if (contactCursor != null) {
                    while (contactCursor.moveToNext()) {

                        String phone = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                        if(phone != null) {

                            //Strip the +30 country prefix
                            if(phone.startsWith("+30"))
                            {
                                // For example "+30 210 1234567" becomes " 210 1234567"; the
                                // remaining space is removed below.
                                phone = phone.substring(3);
                            }

                            //Skip numbers of 9 characters or fewer
                            if (phone.length() > 9)
                            {
                                // Publishes the count of contacts found so far, this one included.
                                publishProgress(contactPhones.size() + 1);
                                // Non-digits are removed only after the length test, so separators
                                // count toward the 10 characters; "210-123-45" passes with 10
                                // characters but is stored as the 8 digits "21012345".
                                phone = phone.replaceAll("[^0-9]", "");
                                // Duplicates are not filtered, so a number saved in two contacts
                                // produces two bulk queries.
                                contactPhones.add(phone);
                            }

                        }
                    }

                    // The cursor is closed only when it is not null, since a null cursor holds
                    // nothing to release.
                    contactCursor.close();
                }

                // The returned string only signals completion; onPostExecute does not read it.
                return "";

            }
            //If task cancelled
            else {

                return null;
            }
        }


        /**
         * Shows the running number of accepted contact numbers, as published from doInBackground.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {

            progressDialog.setMessage(
                    getResources().getString(R.string.please_wait)
                            + "\n"
                            + getResources().getString(R.string.dialog_found_contacts)
                            + " "
                            + values[0]
            );
        }

        /**
         * Nothing to do here: the only cancel path is the dialog button, which has already
         * dismissed the dialog.
         */
        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(String status) {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            //If some contact numbers found produce bulk queries and make a bulk search on db
            if(contactPhones.size() > 0)
            {
                bulkQueries.clear();

                for (int i = 0; i < contactPhones.size(); i++)
                {
                    //Search even in other phones for business
                    query = "SELECT * FROM yellow_pages WHERE phone LIKE '%" + contactPhones.get(i) + "%' OR other_phones LIKE '%" + contactPhones.get(i) + "%' LIMIT 1";
                    // The query field is overwritten on every pass, but bulk mode reads only
                    // bulkQueries, so the last value is not used by this search.
                    bulkQueries.add(query);
                }

                // Must be set before execute, because onPreExecute reads it on the UI thread as
                // soon as execute is called.
                bulkMode = true;

                catalogSearchTask = null;
                catalogSearchTask = new CatalogSearchTask();
                catalogSearchTask.execute();

            }
            else
            {
                Toast.makeText(OfflineGreekBusinessCatalog.this, getResources().getString(R.string.no_contacts_found), Toast.LENGTH_SHORT).show();
            }


        }


    }

    /**
     * Sets up the search screen: shows a notice when the offline catalog preference is off, fills
     * the inputs from any PHONE, WHO and WHERE extras, and wires the search, info and form
     * buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_offline_business_catalog);

        //Disable automatic appearance of keyboard at activity launch
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        //Get user's offline-db preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Defaults to false, so the notice shows until the user turns the preference on; it only
        // changes the notice's visibility and never blocks a search.
        boolean db_search_enabled = prefs.getBoolean("pref_search_offline_greek_business_catalog", false);

        areaInput = findViewById(R.id.et_area);
        phoneInput = findViewById(R.id.et_input_phone);
        Button searchBtn = findViewById(R.id.btn_search_gm);
        TextView tvOfflineDbDisabled = findViewById(R.id.tv_offline_info_disabled);
        Button dbInfoBtn = findViewById(R.id.btn_database_install_info);
        ImageButton fbButton = findViewById(R.id.fb_new_entry);

        //If database of greek business catalog is disabled from the user's preferences show a message
        if (!db_search_enabled) {

            tvOfflineDbDisabled.setVisibility(View.VISIBLE);
        }


        //Gather any incoming data
        Bundle extras = getIntent().getExtras();

        String phone_data = null;
        String who_data = null;
        String where_data = null;

        if (extras != null) {

            phone_data = extras.getString("PHONE");
            who_data = extras.getString("WHO");
            where_data = extras.getString("WHERE");
        }

        // Fields are filled only when all three extras are present. A phone number takes
        // precedence over WHO, and WHO goes into the phone field because that field also accepts
        // names and other text.
        if (phone_data != null && who_data != null && where_data != null) {

            if (!phone_data.equals("")) {

                phoneInput.setText(phone_data);

            } else {

                if (!who_data.equals("") && !where_data.equals("")) {

                    phoneInput.setText(who_data);
                    areaInput.setText(where_data);

                } else if (!who_data.equals("")) {

                    phoneInput.setText(who_data);

                } else //Only the where field has data
                {

                    areaInput.setText(where_data);
                }

            }

        }

        // Builds the SQL text from both inputs, refuses a search with both empty, then runs it,
        // first requesting the storage permission where needed.
        searchBtn.setOnClickListener(v -> {

            //Single quotes are doubled so the input stays inside the SQL string literals
            area = normalizeGreek(areaInput.getText().toString().trim()).replace("'", "''");
            // Spaces are removed from a typed number before normalizing; a text with letters, such
            // as a name of several words, keeps them. Quotes are doubled last, after
            // normalizeGreek, so the escaped form is what reaches the query.
            String typed = phoneInput.getText().toString().trim();
            // For example "210 123 4567" becomes "2101234567", while "Καφέ Αθήνα" keeps its space
            // and becomes "Καφε Αθηνα".
            phone = normalizeGreek(typed.matches(".*\\p{L}.*") ? typed : typed.replace(" ", "")).replace("'", "''");

            //Check if user didn't input anything and block the search
            if (area.equals("") && phone.equals("")) {
                Toast.makeText(OfflineGreekBusinessCatalog.this, getResources().getString(R.string.error_empty_db_search), Toast.LENGTH_SHORT).show();
            } else {

                query = "";

                if (!phone.equals("") && !area.equals("")) {
                    // With both inputs, each of the seven columns is tested for the phone text
                    // together with the area in the address; since AND binds tighter than OR in
                    // SQL, every pair groups without brackets.
                    query = "phone LIKE '%" + phone + "%' AND address LIKE '%" + area + "%' OR business_name LIKE '%" + phone + "%' AND address LIKE '%" + area + "%' OR category LIKE '%" + phone + "%' AND address LIKE '%" + area + "%' OR other_phones LIKE '%" + phone + "%' AND address LIKE '%" + area + "%' OR fax LIKE '%" + phone + "%' AND address LIKE '%" + area + "%' OR website LIKE '%" + phone + "%' AND address LIKE '%" + area + "%' OR email LIKE '%" + phone + "%' AND address LIKE '%" + area + "%'";
                } else if (!phone.equals("")) {
                    // With only phone text, a row matches when any of the seven columns contains
                    // it.
                    query = "phone LIKE '%" + phone + "%' OR business_name LIKE '%" + phone + "%' OR category LIKE '%" + phone + "%' OR other_phones LIKE '%" + phone + "%' OR fax LIKE '%" + phone + "%' OR website LIKE '%" + phone + "%' OR email LIKE '%" + phone + "%'";
                }
                //Area only
                else {
                    query = "address LIKE '%" + area + "%'";
                }

                // The limit comes after the whole WHERE clause, so it caps the rows of the full
                // search at 500.
                query = query + " LIMIT 500";

                // For an area of Πατρα alone the final text is "SELECT * FROM yellow_pages WHERE
                // address LIKE '%Πατρα%' LIMIT 500".
                query = "SELECT * FROM yellow_pages WHERE " + query;

                // Reset so that an earlier bulk run does not make this search run bulkQueries
                // instead of query.
                bulkMode = false;

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    {
                        // The query is already stored in the field, so case 2 of
                        // onRequestPermissionsResult can start the search without rebuilding it.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                    }
                    else
                    {
                        catalogSearchTask = null;
                        catalogSearchTask = new CatalogSearchTask();
                        catalogSearchTask.execute();
                    }

                }
                else
                {

                    catalogSearchTask = null;
                    catalogSearchTask = new CatalogSearchTask();
                    catalogSearchTask.execute();
                }
            }
        });

        // Shows database information with a second button that opens the report-wrong-data web
        // page taken from the string resources.
        dbInfoBtn.setOnClickListener(v -> {

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(OfflineGreekBusinessCatalog.this);

            dialogBuilder.setMessage(getResources().getString(R.string.db_greek_business_catalog_info));
            dialogBuilder.setPositiveButton(getResources().getString(R.string.dialog_ok), null);
            dialogBuilder.setNegativeButton(getResources().getString(R.string.dialog_report_wrong_data),
                    (dialog, which) -> {

                        Uri uri = Uri.parse(getResources().getString(R.string.website_report_wrong_data_url));
                        Intent websiteIntent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(websiteIntent);

                        dialog.cancel();
                    });

            dialogBuilder.show();
        });

        // Opens the web form page taken from the string resources in a browser.
        fbButton.setOnClickListener(v -> {

            Uri uri = Uri.parse(getResources().getString(R.string.website_form_yp_extended));
            Intent websiteIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(websiteIntent);
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_offline_greek_business_catalog, menu);
        return true;
    }

    /**
     * Bulk contact search and catalog download each open their own confirmation dialog first; the
     * home button closes this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        switch (id) {

            case R.id.action_bulk_contact_search:

                showBulkSearchDialog();

                return true;

            case R.id.action_download_db:

                showDownloadDialog();

                return true;

            case android.R.id.home:

                finish();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Resumes the action that asked for the permission: 1 loads the contacts, 2 runs the query
     * already built, 3 downloads the catalog. An empty grantResults array, as from an interrupted
     * request, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    contactsTask = null;
                    contactsTask = new ContactsLoadTask();
                    contactsTask.execute();

                } else {

                    showMessageDialog(getResources().getString(R.string.permission_read_contacts_needed));
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    catalogSearchTask = null;
                    catalogSearchTask = new CatalogSearchTask();
                    catalogSearchTask.execute();
                }
                else {

                    showMessageDialog(getResources().getString(R.string.permission_write_external_storage_needed));
                }
                break;

            // A denied storage permission for the download shows no message, unlike cases 1 and 2.
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    downloadCatalog();
                }

                break;


        }
    }

}
