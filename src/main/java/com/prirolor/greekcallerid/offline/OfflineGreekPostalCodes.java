/*
 * Builds an SQL filter from four inputs (postal code, street, municipality, area) and runs it with
 * PostalCodeLookup in a background AsyncTask. The results go to OfflineGreekPostalCodesResult
 * under the key "Result". Large results first need a confirmation, and error markers in the first
 * item become toasts instead. On Android 6 and later, both the search and the database download
 * first check the write-storage permission, and onRequestPermissionsResult resumes them by request
 * code 1 or 2. The query field is shared state: the search button writes it and the task reads it
 * later, also after a permission grant.
 */
package com.prirolor.greekcallerid.offline;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.general.AddonDownloader;
import com.prirolor.greekcallerid.general.ConnectionChecker;

import java.util.ArrayList;

//Class in which the user enters the info about the postal code
//Before leaving this activity, a new intent with an string array list fills and sended to the Results activity
//according with the results of the search
public class OfflineGreekPostalCodes extends AppCompatActivity {

    //Components
    private EditText postalCodeInput, streetInput, municipalityInput, areaInput;
    //Async instance
    private PostalSearchTask searchTask;

    //Variables
    private String postalCode, street, municipality, area, query = "";

    /**
     *  Εμφανίζει ένα μήνυμα στο χρήστη όταν αυτό κληθεί.
     * @param message
     * Το μήνυμα που θα εμφανιστεί.
     */
    private void showMessage(String message){
        // The dialog cannot be cancelled, so only its OK button closes it.
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(getResources().getString(R.string.dialog_ok), null);
        dialogBuilder.show();
    }
////-------------------------------------------------------------------------------------------------

    //for remove tones
    private String stripAccents(String s)
    {
        // Each accented lowercase vowel becomes its plain form, so "Αθήνα" goes into the query as
        // "Αθηνα". These replacements run before the two-letter ones below.
        s = s.replace("ά", "α");
        s = s.replace("έ", "ε");
        s = s.replace("ή", "η");
        s = s.replace("ί", "ι");
        s = s.replace("ό", "ο");
        s = s.replace("ύ", "υ");
        s = s.replace("ώ", "ω");
        s = s.replace("εί", "ει");
        s = s.replace("οί", "οι");
        s = s.replace("αί", "αι"); //the same and below but uppercase
        // The same mapping for the capital vowels, so an accented capital such as "Ά" becomes "Α".
        s = s.replace("Ά", "Α");
        s = s.replace("Έ", "Ε");
        s = s.replace("Ή", "Η");
        s = s.replace("Ί", "Ι");
        s = s.replace("Ό", "Ο");
        s = s.replace("Ύ", "Υ");
        s = s.replace("Ώ", "Ω");
        s = s.replace("Εί", "Ει");
        s = s.replace("Οί", "Οι");
        s = s.replace("Αί", "Αι");

        return s;
    }
////-------------------------------------------------------------------------------------------------

    //creates an asynchronous task that fills a string array list with the results
    private class PostalSearchTask extends AsyncTask<String, Void, ArrayList<String>> {
        /**
         * Created in onPreExecute. Besides this task, onDestroy of the activity also reads it.
         */
        ProgressDialog progressDialog;

        @Override
        protected ArrayList<String> doInBackground(String... params) {
            // If the task is cancelled before this check, it returns null. AsyncTask then calls
            // onCancelled instead of onPostExecute, so the null is never passed on.
            if (!isCancelled()) {
                // The lookup is opened, queried with the shared query field and closed, all on the
                // worker thread, so the UI thread never waits for the database.
                PostalCodeLookup lookup = new PostalCodeLookup(OfflineGreekPostalCodes.this);
                lookup.open();
                ArrayList<String> list = lookup.query(query, null);
                lookup.close();
                return list;
            }
            return null;
        }

        @Override
        protected void onPostExecute(final ArrayList<String> result)
        {
            // The dialog may already be closed by its cancel button or by onDestroy, so it is
            // dismissed only while it is still showing.
            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }

            //when the search fails, the first item holds the error code

            if (result.get(0).equalsIgnoreCase("NO_RESULT_FOUND"))
            {
                // Each error marker is compared ignoring case and gets its own toast, and no
                // result screen opens.
                Toast.makeText(OfflineGreekPostalCodes.this,
                        getResources().getString(R.string.no_postal_code_found),
                        Toast.LENGTH_SHORT ).show();

            } else if (result.get(0).equalsIgnoreCase("NO_DATABASE_FOUND")) {

                Toast.makeText(OfflineGreekPostalCodes.this,
                        getResources().getString(R.string.error_no_db_found), Toast.LENGTH_SHORT).show();

            } else if (result.get(0).equalsIgnoreCase("CORRUPTED_FILE")) {

                Toast.makeText(OfflineGreekPostalCodes.this,
                        getResources().getString(R.string.corrupted_database_file),
                        Toast.LENGTH_SHORT).show();

            }else if (result.size() > 5000){ //if the result has more than 5000 items (1000 entries), show a confirm dialog message

                // More than 5000 strings means more than 1000 entries at five strings each. The
                // dialog shows size / 5, so 6000 strings read as 1200. It cannot be cancelled, so
                // the user must choose continue or cancel.
                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(OfflineGreekPostalCodes.this);
                dialogBuilder.setMessage(getResources().getString(R.string.confirm_show_all_db_part_one)
                        + " " + result.size() / 5 + " "
                        + getResources().getString(R.string.confirm_show_all_db_part_two));
                dialogBuilder.setCancelable(false);
                //If the user Agrees
                dialogBuilder.setPositiveButton(getResources().getString(R.string.dialog_continue), (dialog, id) -> {
                    dialog.cancel();
                    Toast.makeText(OfflineGreekPostalCodes.this,
                            getResources().getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(OfflineGreekPostalCodes.this,
                            OfflineGreekPostalCodesResult.class);
                    // The result screen reads its list under this exact key, "Result".
                    intent.putStringArrayListExtra("Result", result);
                    startActivity(intent);
                });
                //If the user Disagrees
                dialogBuilder.setNegativeButton(getResources().getString(R.string.dialog_cancel),
                        (dialog, id) -> dialog.cancel());
                dialogBuilder.create().show();

            } else { //  The result is OK.

                Intent intent = new Intent(OfflineGreekPostalCodes.this,
                        OfflineGreekPostalCodesResult.class);
                intent.putStringArrayListExtra("Result", result);
                startActivity(intent);
            }

        }

        @Override
        protected void onPreExecute() { //Before start querying the database

            super.onPreExecute();
            // The dialog cannot be dismissed with back. Its single button, labelled cancel, is the
            // only way to stop the search.
            progressDialog = new ProgressDialog(OfflineGreekPostalCodes.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    getResources().getString(R.string.dialog_cancel), (dialogInterface, i) -> {
                        progressDialog.dismiss();
                        if (searchTask != null) {
                            // cancel(true) may interrupt the worker thread, and then onPostExecute
                            // is skipped, so no result screen opens.
                            searchTask.cancel(true);
                        }
                    });
            progressDialog.show();
        }

        @Override
        protected void onCancelled() {

        }

    } // End of Class...
////-------------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_greek_postal_codes);

        // Keeps the soft keyboard hidden until the user taps a field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        postalCodeInput = findViewById(R.id.et_input_postal_code);
        streetInput = findViewById(R.id.et_input_street);
        municipalityInput = findViewById(R.id.et_input_municipality);
        areaInput = findViewById(R.id.et_input_area);
        Button btnSearch = findViewById(R.id.btn_search_postal_code);
        Button btnInfo = findViewById(R.id.btn_database_install_info);

        btnSearch.setOnClickListener(view -> {

            //single quotes are doubled so that the input cannot break the query
            postalCode = postalCodeInput.getText().toString().replace("'", "''");
            // Accents are removed from street, municipality and area, but not from the postal
            // code. All four inputs have their single quotes doubled.
            street = stripAccents(streetInput.getText().toString()).replace("'", "''");
            municipality = stripAccents(municipalityInput.getText().toString()).replace("'", "''");
            area = stripAccents(areaInput.getText().toString()).replace("'", "''");

            // The trimmed values only decide which fields are empty. The untrimmed text, spaces
            // included, goes into the query.
            if (postalCode.trim().equals("") && street.trim().equals("")
                    && municipality.trim().equals("") && area.trim().equals(""))
            {
                Toast.makeText(OfflineGreekPostalCodes.this,
                        getResources().getString(R.string.error_empty_db_search), Toast.LENGTH_SHORT).show();
            } else {
                //construct the query for creating search filters
                query = "";
                // These flags decide whether a clause starts a new filter or is joined with " AND
                // ".
                boolean hasPostalCode = false, hasStreet = false, hasMunicipality = false;

                if (!postalCode.trim().equals("")){
                    hasPostalCode = true;
                    // For example, postal code "105" with area "Πλάκα" builds code like '%105%'
                    // AND area like '%Πλακα%'. Each % on both sides lets a value match anywhere in
                    // the column.
                    query = "code like '%"
                            + postalCode + "%'";
                }

                if (!street.trim().equals("")){
                    hasStreet = true;
                    query = hasPostalCode ? query + " AND address like '%"
                            + street + "%'" : "address like '%"
                            + street + "%'";
                }

                if (!municipality.trim().equals("")){
                    hasMunicipality = true;
                    query = (hasPostalCode || hasStreet) ? (query + " AND municipality like '%"
                            + municipality + "%'") : "municipality like '%"
                                + municipality + "%'";
                }

                if (!area.trim().equals("")){
                    query = (hasPostalCode || hasStreet || hasMunicipality) ? (query + " AND area like '%"
                            + area + "%'") : "area like '%"
                            + area + "%'";
                }

                //Query
                query = "SELECT address, number, code, municipality, area FROM greekpostalcodes WHERE " + query;

                //Request Write_external storage permission
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    // When the permission is missing, the request uses code 1, and
                    // onRequestPermissionsResult starts the search with the query already stored.
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1); //Show permission dialog
                    } else {

                        searchTask = null; //set null
                        // A new task is made on each search because an AsyncTask instance can be
                        // executed only once.
                        searchTask = new PostalSearchTask();
                        searchTask.execute();
                    }
                } else {

                    // Below Android 6 the permission is granted at install time, so the search
                    // starts at once.
                    searchTask = null; //set null
                    searchTask = new PostalSearchTask();
                    searchTask.execute();
                }
            }
        });

        btnInfo.setOnClickListener(view -> {
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(OfflineGreekPostalCodes.this);
            // A plain informational dialog that closes with OK.
            dialogBuilder.setMessage(getResources().getString(R.string.db_info));
            dialogBuilder.setPositiveButton(getResources().getString(R.string.dialog_ok), null);
            dialogBuilder.show();
        });
    }
////-------------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_offline_greek_postal_codes, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }
////-------------------------------------------------------------------------------------------------

    private void showDownloadDialog(){
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(getResources().getString(R.string.download_db_info));
        // The dialog cannot be cancelled, so the user must pick download or cancel.
        dialogBuilder.setCancelable(false);

        dialogBuilder.setPositiveButton(getResources().getString(R.string.dialog_download), (dialog, id) -> {
            // check if the user is online
            if (new ConnectionChecker(OfflineGreekPostalCodes.this).isOnline()) {

                //Request Write_external storage permission
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Request code 2 sends the result to the download branch of
                        // onRequestPermissionsResult.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2); //Show permission dialog
                    } else {
                        startDownload();
                    }
                } else {
                    startDownload();
                }

            } else {
                Toast.makeText(OfflineGreekPostalCodes.this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            }
            // The dialog is closed on every path, whether the download started, waits for
            // permission or failed the connection check.
            dialog.cancel();
        });
        dialogBuilder.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);
        dialogBuilder.show();
    }
////-------------------------------------------------------------------------------------------------

    private void startDownload(){
        // Uses the application context, not this activity, and passes a display name from
        // resources and the file name "greekpostalcodes.db".
        new AddonDownloader(getApplicationContext()).downloadFile("https://downloads.example/greekpostalcodes.db?dl=1",
                getResources().getString(R.string.name_offline_greek_postal_codes),
                "greekpostalcodes.db"); //download greek postal code (elta) db file
    }
////-------------------------------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_download_db:
                // Shows the download prompt, which goes through the connection and permission
                // checks before startDownload.
                showDownloadDialog();
                return true;

            case R.id.action_visit_elta:
                // Opens the fixed page in whichever app handles VIEW for that URI.
                Uri webUri = Uri.parse("http://www.elta.gr/el-gr/%CE%B5%CF%8D%CF%81%CE%B5%CF%83%CE%B7%CF%84%CE%B1%CF%87%CE%BA%CF%8E%CE%B4%CE%B9%CE%BA%CE%B1.aspx");
                Intent intent = new Intent(Intent.ACTION_VIEW, webUri);
                startActivity(intent);
                return true;

            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
////-------------------------------------------------------------------------------------------------

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Code 1 comes from the search button and code 2 from the download dialog. An empty
        // grantResults array counts as a denial.
        switch (requestCode) {
            case 1:

                // The task uses the query built before the permission was requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { //If user granted, start Async Search Task

                    searchTask = null; //set null
                    searchTask = new PostalSearchTask();
                    searchTask.execute();

                } else {

                    // A denied search shows an explanation. A denied download (case 2) shows
                    // nothing.
                    showMessage(getResources().getString(R.string.permission_write_external_storage_needed));
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { //If user granted, start downloading file
                    startDownload();
                }
        }
    }

    /**
     * The progress dialog belongs to this screen's window, so it is closed here. A search still
     * running, e.g. after a rotation, then finds it closed.
     */
    @Override
    protected void onDestroy() {
        // searchTask is set only when a search starts, and by then onPreExecute has created its
        // progressDialog.
        if (searchTask != null)
            searchTask.progressDialog.dismiss();
        super.onDestroy();
    }
////-------------------------------------------------------------------------------------------------

}
