/*
 * Shows one page of directory search results, either people at 20 a page or businesses at 40 a
 * page, and lets the user dial, map, save or export a row. The rows arrive through intent extras
 * as a flat list of five strings each. Paging runs through a background task: the options menu
 * sets pageUrl, targetPage and goingBack, and the task scrapes the page's embedded JSON with jsoup
 * and org.json into the same five-string layout. The task's onPostExecute then starts a fresh
 * Result activity with the new list, page number, count text, base URL and type flag. The old page
 * stays beneath the new one, so finishing a page returns to the page before it. Saving a row as a
 * VCF file may first need a storage permission, and the row waits in pendingVcfPosition until the
 * answer arrives.
 */
package com.prirolor.greekcallerid.online;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.contacts.ContactSaver;
import com.prirolor.greekcallerid.general.ConnectionChecker;
import com.prirolor.greekcallerid.general.GreekCallerIdUtils;
import com.prirolor.greekcallerid.general.VcfExporter;

import app.adapters.OteResultAdapter;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own item click listener: a tap offers to add the row to the device contacts, while a
 * long press opens the context menu registered in onCreate.
 */
public class Result extends AppCompatActivity implements AdapterView.OnItemClickListener{

    /**
     * Row index remembered while the storage permission request is pending;
     * onRequestPermissionsResult reads it back to open the VCF dialog for that row.
     */
    private int pendingVcfPosition;

    /**
     * Kept in fields so that the cancel button of each task's progress dialog can reach the
     * running task and cancel it.
     */
    private PersonSearchTask personSearchTask;
    private YpSearchTask ypSearchTask;

    private ListView resultsList;

    // Five entries per result: name, address, phone, category, other phones
    private ArrayList<String> results = new ArrayList<>();

    /**
     * Raw result-count text from the extras. onCreate prefixes it with a space for parsing, and
     * that spaced text is what goes on to the next page, where it is trimmed again.
     */
    private String numberOfResults;

    /**
     * Paging state. totalResults and totalPages keep 1 when the count text is empty or unreadable,
     * so next then reports no more pages. previousPage is currentPage-1, this page's zero-based
     * index for the server's page parameter. targetPage is the page asked for, and next and
     * previous reset it to currentPage.
     */
    private Integer totalResults=1, previousPage, targetPage, currentPage, totalPages=1;

    /**
     * baseUrl is the search URL without a page parameter and is passed to every following page.
     * pageUrl is baseUrl plus &page= and a zero-based index, built on the UI thread just before a
     * task starts and read by that task's doInBackground.
     */
    private String baseUrl;
    private String pageUrl;

    /**
     * True for business listings, which means 40 rows per page, YpSearchTask for paging and a YP
     * flag of true for the next page. False for people, which means 20 rows and PersonSearchTask.
     */
    private Boolean isYp;
    /**
     * Set by the previous-page action (next and go-to clear it), so onPostExecute steps the page
     * number down instead of up. Each page is a new activity, so this starts false there.
     */
    private Boolean goingBack = false;
    /**
     * Read once in onCreate from the default shared preferences, defaulting to false. When set,
     * both tasks pass names, addresses and categories through transliterateGreek before storing
     * them.
     */
    private Boolean convertToGreeklish;


    /**
     * The alert cannot be dismissed with back, so it closes only through its OK button.
     */
    private void showMessage(String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setPositiveButton(getResources().getString(R.string.dialog_ok), null);

        dialog.show();
    }

    private static String decodeUnicodeEscapes(String input) {
        // The regex is a literal backslash, a u and four captured hex digits. CASE_INSENSITIVE
        // lets A-F and an upper-case U match as well.
        String regex = "\\\\u([0-9a-f]{4})";

        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(input);

        StringBuffer buffer = new StringBuffer(input.length());

        while (matcher.find()) {
            String group = matcher.group(1);

            // quoteReplacement keeps a decoded '$' or '\' from being read as a group reference
            // or an escape.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(Character.toString((char) Integer.parseInt(group, 16))));
        }

        // Copies the text after the last escape, or the whole input when nothing matched.
        matcher.appendTail(buffer);

        return buffer.toString();
    }

    /**
     * Asks whether to only save the row as a VCF file or also import it, and the prompt shows the
     * row's name followed by .vcf. Both buttons pass the same row fields: the name twice, the
     * first phone from slot 2 and the address from slot 1. They differ only in the boolean given
     * to saveContactAsVcf.
     */
    private void showVcfDialog(final int i){
        AlertDialog.Builder vcfDialog = new AlertDialog.Builder(Result.this);

        vcfDialog.setMessage(getResources().getString(R.string.dialog_prompt_vcf_part_one) + " " + results.get(i*5)
                + ".vcf " + getResources().getString(R.string.dialog_prompt_vcf_part_two));

        vcfDialog.setCancelable(true);
        vcfDialog.setPositiveButton(getResources().getString(R.string.dialog_save_as_vcf), (dialog, which) -> {

            new VcfExporter().saveContactAsVcf(Result.this, false, results.get(i*5),
                    results.get(i*5), "", results.get(i*5+2), "",
                    results.get(i*5+1), "", "");

            dialog.cancel();

        });

        vcfDialog.setNegativeButton(getResources().getString(R.string.dialog_save_and_import_as_vcf), (dialog, which) -> {

            new VcfExporter().saveContactAsVcf(Result.this, true, results.get(i*5),
                    results.get(i*5), "", results.get(i*5+2), "",
                    results.get(i*5+1), "", "");

            dialog.cancel();

        });

        vcfDialog.create().show();
    }

    /**
     * Hands the flat results list to the adapter along with 5, the same per-row stride used for
     * every index in this class.
     */
    private void populateResultsList(){
        OteResultAdapter adapter = new OteResultAdapter(Result.this, results, 5);

        resultsList.setAdapter(adapter);
    }

    /**
     * Item ids 1 to 5 match those added in onCreateContextMenu. info.position is the row index, so
     * a row's slots start at position*5.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Intent dialNumberIntent;

        Uri addressToGoogle;

        switch(item.getItemId()){
            case 1:
                // For row 2 the address index position*5+1*5-4 is 10+5-4 = 11, the address slot.
                // Uri.encode keeps spaces and commas in the address from breaking the query
                // string.
                Toast.makeText(Result.this,
                        getResources().getString(R.string.searching_on_map_please_wait), Toast.LENGTH_SHORT).show();
                // The row's address is encoded as the map query.
                addressToGoogle = Uri.parse("http://maps.google.com/maps?q="
                        + Uri.encode(results.get(info.position*5+1*5-4)));
                Intent mapIntent = new Intent(android.content.Intent.ACTION_VIEW,
                        addressToGoogle);
                startActivity(mapIntent);
                return true;
            case 2:
                try {
                    // position*5+1*5-3 reduces to position*5+2, the first phone. ACTION_DIAL only
                    // fills in the dialer and places no call, so no call permission is needed.
                    dialNumberIntent = new Intent(Intent.ACTION_DIAL,
                            Uri.parse("tel:" + results.get(info.position * 5 + 1 * 5 - 3)));

                    dialNumberIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(dialNumberIntent);
                } catch (ActivityNotFoundException e){
                    // Reached when no app on the device handles ACTION_DIAL.
                    Toast.makeText(Result.this,
                            getResources().getString(R.string.error_on_action_dial), Toast.LENGTH_LONG).show();
                }
                return true;
            case 3:

                // Passes the name (slot 0), category (slot 3), address (slot 1) and first phone
                // (slot 2) in that argument order, plus an empty string.
                new ContactSaver().addContact(Result.this, results.get(info.position*5),
                        results.get(info.position*5+3), results.get(info.position*5+1),
                        results.get(info.position*5+2), "");

                return true;

            case 4:

                // On M and later, storage permission is granted at run time, so it is checked
                // here. On older releases the dialog opens at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {

                    // Request code 1 is the only one onRequestPermissionsResult answers. The reply
                    // comes back later through that callback, so storing the position just after
                    // this call still happens before the reply is read.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

                    pendingVcfPosition = info.position;
                }
                else{
                    showVcfDialog(info.position);
                }

                return true;

            case 5:
                // position*5+1*5-1 is position*5+4, the slot holding the other numbers, which are
                // shown exactly as the search task joined them.
                AlertDialog.Builder allPhonesDialog = new AlertDialog.Builder(Result.this);

                allPhonesDialog.setMessage(results.get(info.position*5+1*5-1));

                allPhonesDialog.setCancelable(true);
                allPhonesDialog.setPositiveButton(getResources().getString(R.string.dialog_ok), null);

                allPhonesDialog.create().show();

                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Reads the page's rows, count text, page number, base URL and type from the extras. It then
     * works out the page total and fills the header and list, or finishes at once when there are
     * no extras.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ote_result);

        convertToGreeklish = PreferenceManager.getDefaultSharedPreferences(Result.this)
                .getBoolean("pref_convert_to_greeklish", false);

        TextView numberOfResultsView = findViewById(R.id.tv_number_of_results);
        resultsList = findViewById(R.id.lv_results);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // results is replaced by the caller's list, so the empty list made at declaration only
            // remains when extras are missing.
            results = extras.getStringArrayList("Result");
            numberOfResults = extras.getString("NumberofResults").trim();
            currentPage = extras.getInt("CurrentPage");
            baseUrl = extras.getString("URL");
            isYp = extras.getBoolean("YP");

            // Starting targetPage at currentPage is what lets onPostExecute treat next and
            // previous as one-step moves; only go-to changes it. previousPage is this page's
            // zero-based index: page 3 gives 2.
            targetPage = currentPage;
            previousPage = targetPage-1;

            // With empty count text the parsing and page arithmetic are skipped, and both totals
            // stay 1.
            if(!numberOfResults.equals("")) {
                try{
                    // The leading space lets the lazy pattern take the first space-delimited
                    // token: 120 found becomes " 120 found" and group 1 is 120. Text with no space
                    // after the number does not match, so parseInt gets an empty string and
                    // throws. The toast then shows and totalResults keeps its previous value.
                    numberOfResults = " " + numberOfResults;

                    Pattern pattern = Pattern.compile(" (.*?) ");

                    Matcher matcher = pattern.matcher(numberOfResults);

                    String totalResultsString = "";

                    if (matcher.find()) {
                        totalResultsString = matcher.group(1);
                    }

                    totalResults = Integer.parseInt(totalResultsString);
                }
                catch (Exception e){
                    Toast.makeText(Result.this, getResources()
                                    .getString(R.string.error_on_number_of_results),
                            Toast.LENGTH_LONG).show();
                }

                // Whole pages first, then one more for a remainder, but only past one full page.
                // For example, 45 people give 45/20 = 2, plus 1 for the 5 left over, making 3
                // pages; 85 businesses give 85/40 = 2 plus 1, also 3. Below one page, such as 15,
                // the quotient is 0, and the check after this sets it to 1.
                totalPages = isYp ? (totalResults/40) : (totalResults/20);

                if(isYp?((totalResults%40!=0) && (totalResults>40)):((totalResults%20!=0) && (totalResults>20)))
                    totalPages++;

                if(totalPages==0)
                    totalPages=1;
            }

            String resultsText;

            // The shown range comes only from the page number and page size: page 3 of people
            // reads 41-60, and page 2 of businesses reads 41-80.
            if(isYp){
                resultsText = getResources().getString(R.string.found)
                        + " " + totalResults + " "
                        + getResources().getString(R.string.results) + " "
                        + getResources().getString(R.string.page) + " "
                        + currentPage + " "
                        + getResources().getString(R.string.of) + " "
                        + totalPages + " "
                        + getResources().getString(R.string.results_display_now)
                        + " " + ((currentPage-1)*40+1) + "-"
                        + ((currentPage-1)*40+40)
                        + "]";
            }
            else{
                resultsText = getResources().getString(R.string.found)
                        + " " + totalResults + " "
                        + getResources().getString(R.string.results) + " "
                        + getResources().getString(R.string.page) + " "
                        + currentPage + " "
                        + getResources().getString(R.string.of) + " "
                        + totalPages + " "
                        + getResources().getString(R.string.results_display_now)
                        + " " + ((currentPage-1)*20+1) + "-"
                        + ((currentPage-1)*20+20)
                        + "]";
            }

            numberOfResultsView.setText(resultsText);

            // The tap listener, the adapter and the context menu are set only once results holds
            // the list from the extras.
            resultsList.setOnItemClickListener(Result.this);

            populateResultsList();

            registerForContextMenu(resultsList);
        }
        else {
            // Without extras there is nothing to show, so the activity closes right after the
            // toast.
            Toast.makeText(Result.this, getResources().getString(
                    R.string.error_on_extras),
                    Toast.LENGTH_SHORT).show();

            finish();
        }
    }

    /**
     * The map entry (id 1) appears only when the row's address slot, position*5+1, is non-empty.
     * The all-phones entry (id 5) appears only when slot position*5+4 holds other numbers. Dial,
     * add and VCF (ids 2 to 4) are always offered.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        menu.setHeaderTitle(getResources().getString(R.string.options));

        if(!results.get(info.position*5+1*5-4).equals(""))
            menu.add(0, 1, 1, getResources().getString(R.string.google_search));

        menu.add(0, 2, 2, getResources().getString(R.string.call_dialer));
        menu.add(0, 3, 3, getResources().getString(R.string.add_to_app_contacts));
        menu.add(0, 4, 4, getResources().getString(R.string.ctx_btn_save_as_vcf));

        if(!results.get(info.position*5+1*5-1).equals(""))
            menu.add(0, 5, 5, getResources().getString(R.string.ctx_btn_show_all_phones));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);

        return true;
    }

    /**
     * A tap asks for confirmation, then hands the row to the contacts app through
     * ACTION_INSERT_OR_EDIT, which lets the user pick an existing contact or create a new one.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(Result.this);

        dialog.setMessage(getResources().getString(R.string.confirm_add_contacts));
        dialog.setCancelable(false);
        dialog.setPositiveButton(getResources().getString(R.string.dialog_save), (dialogInterface, which) -> {

            try {
                Intent saveContact = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                saveContact.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                // (position+1)*5-5 is position*5, so these four extras read slots 0 to 3: name,
                // address, first phone and category, with the category filed as notes. The
                // other-phones slot is not passed.
                saveContact.putExtra(ContactsContract.Intents.Insert.NAME, results.get((position + 1) * 5 - 5));
                saveContact.putExtra(ContactsContract.Intents.Insert.POSTAL, results.get((position + 1) * 5 - 4));
                saveContact.putExtra(ContactsContract.Intents.Insert.PHONE, results.get((position + 1) * 5 - 3));
                saveContact.putExtra(ContactsContract.Intents.Insert.NOTES, results.get((position + 1) * 5 - 2));
                startActivity(saveContact);
            } catch (ActivityNotFoundException e) {
                // Shown when no installed app accepts the insert-or-edit intent.
                Toast.makeText(Result.this,
                        getResources().getString(R.string.error_on_create_contact),
                        Toast.LENGTH_LONG).show();
            }

        });
        dialog.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);

        dialog.show();
    }

    /**
     * Each paging action checks bounds and connectivity before starting a task, and the task's
     * onPostExecute then opens the new page.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id){
            case android.R.id.home:
                // ^ this is the automatically added home button in Action Bar support
                finish();
                return true;

            case R.id.action_go_to:
                // Go-to counts as a forward move in the page arithmetic even when the page typed
                // is lower. onPostExecute turns targetPage-1 plus 1 back into the number that was
                // typed.
                goingBack = false;

                AlertDialog.Builder goToPageDialog = new AlertDialog.Builder(Result.this);

                goToPageDialog.setMessage(getResources().getString(R.string.go_to_page));

                final AppCompatEditText inputBox = new AppCompatEditText(Result.this);
                inputBox.setInputType(InputType.TYPE_CLASS_NUMBER);

                goToPageDialog.setView(inputBox);

                goToPageDialog.setPositiveButton(getResources().getString(R.string.dialog_ok), (dialog, which) -> {

                    Toast toast;

                    if((inputBox.getText().toString().trim()).equals("")){
                        toast = Toast.makeText(Result.this,
                                getResources().getString(R.string.no_number_no_change), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    else {
                        try {
                            targetPage = Integer.parseInt(inputBox.getText()
                                    .toString().trim());
                        } catch (NumberFormatException e) {
                            Toast.makeText(Result.this,
                                    getResources().getString(R.string.failed_conver_number), Toast.LENGTH_SHORT)
                                    .show();
                            // 0 lies outside 1..totalPages, so after this toast a failed parse
                            // also ends in the not-valid-page toast.
                            targetPage = 0;
                        }

                        if (targetPage > 0 && targetPage <= totalPages) {
                            // Integer objects are compared with equals here, so their values
                            // decide, not their references.
                            if (!targetPage.equals(currentPage)) {
                                if (new ConnectionChecker(getApplicationContext()).isOnline()) {
                                    // The page parameter is zero-based: asking for page 5 sends
                                    // &page=4.
                                    pageUrl = baseUrl + "&page=" + (targetPage - 1);

                                    if(isYp){
                                        // The field must hold the new task before it runs, because
                                        // the progress dialog's cancel button cancels whichever
                                        // task the field refers to.
                                        ypSearchTask = null;
                                        ypSearchTask = new YpSearchTask();
                                        ypSearchTask.execute();
                                    }
                                    else {
                                        personSearchTask = null;
                                        personSearchTask = new PersonSearchTask();
                                        personSearchTask.execute();
                                    }
                                } else {
                                    toast = Toast.makeText(Result.this,
                                            getResources().getString(R.string.no_internet), Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            } else {
                                toast = Toast.makeText(Result.this,
                                        getResources().getString(R.string.same_page), Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            toast = Toast.makeText(Result.this,
                                    getResources().getString(R.string.not_valid_page), Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                });

                goToPageDialog.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);

                goToPageDialog.show();

                return true;

            case R.id.action_next_page:
                // Resetting targetPage undoes any number left by an earlier rejected or cancelled
                // go-to, so onPostExecute takes the one-step path.
                targetPage = currentPage;
                goingBack = false;
                if(currentPage<totalPages){
                    if (new ConnectionChecker(getApplicationContext()).isOnline()) {
                        // previousPage+1 equals currentPage, which as a zero-based index is the
                        // following page: from page 2 this sends &page=2, the third page.
                        pageUrl = baseUrl + "&page=" + (previousPage + 1);

                        if(isYp){
                            ypSearchTask = null;
                            ypSearchTask = new YpSearchTask();
                            ypSearchTask.execute();
                        }
                        else {
                            personSearchTask = null;
                            personSearchTask = new PersonSearchTask();
                            personSearchTask.execute();
                        }
                    } else {
                        Toast toast = Toast.makeText(Result.this,
                                getResources().getString(R.string.no_internet),
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                else {
                    Toast toast = Toast.makeText(Result.this,
                            getResources().getString(R.string.no_more_pages),
                            Toast.LENGTH_SHORT);
                    toast.show();
                }
                return true;

            case R.id.action_previous_page:
                // goingBack is set only when a task is about to run, so a refused step leaves it
                // unchanged.
                targetPage = currentPage;
                if(currentPage>1){
                    if (new ConnectionChecker(getApplicationContext()).isOnline()) {
                        // previousPage-1 is currentPage-2, the zero-based index of the page
                        // before: from page 3 this sends &page=1, the second page.
                        pageUrl = baseUrl + "&page=" + (previousPage - 1);

                        if(isYp){
                            goingBack=true;
                            ypSearchTask = null;
                            ypSearchTask = new YpSearchTask();
                            ypSearchTask.execute();
                        }
                        else {
                            goingBack=true;
                            personSearchTask = null;
                            personSearchTask = new PersonSearchTask();
                            personSearchTask.execute();
                        }
                    } else {
                        Toast toast = Toast.makeText(Result.this,
                                getResources().getString(R.string.no_internet),
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                else {
                    Toast toast = Toast.makeText(Result.this,
                            getResources().getString(R.string.first_page),
                            Toast.LENGTH_SHORT);
                    toast.show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Only request code 1, the storage request from the VCF context action, is handled. If
     * granted, the dialog opens for the remembered row; otherwise a message says the permission is
     * needed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if(requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showVcfDialog(pendingVcfPosition);
            } else {
                showMessage(getResources().getString(R.string.permission_write_external_storage_needed));
            }
        }
    }

    /**
     * Fetches pageUrl for a people search and turns its embedded JSON into the five-string row
     * layout. A first entry of Exception Caught signals failure, and a single empty string signals
     * no results; onPostExecute acts on those two markers. The urls parameter is not read, because
     * the URL comes from the outer field.
     */
    private class PersonSearchTask extends AsyncTask<String, Void, ArrayList<String>> {

        /**
         * Created in onPreExecute on the UI thread, and dismissed in onPostExecute or by its own
         * cancel button.
         */
        ProgressDialog progressDialog;

        protected ArrayList<String> doInBackground(String... urls) {
            ArrayList<String> tempResultsList = new ArrayList<>();

            // The cancel flag is checked only here, before the request. After any cancel,
            // AsyncTask calls onCancelled instead of onPostExecute, so neither the null return nor
            // a late result reaches the page logic.
            if (!isCancelled()) {
                try {
                    Connection connection = Jsoup.connect(pageUrl);
                    // Gives up after 8 seconds; a timeout is an IOException and ends as the error
                    // marker.
                    connection.timeout(8000);

                    Element document = connection.get();

                    if(document!=null){
                        String allData = "";

                        // The data sits in an inline script starting with window.vueData. The
                        // replaceAll calls strip the JSON.parse(' prefix and the closing text
                        // through the window._pageData line, and drop every u005C.
                        // decodeUnicodeEscapes then turns the remaining escapes into characters.
                        // If several scripts match, the last one wins.
                        for (Element element : document.select("script[type=application/javascript]")) {
                            if (element.data() != null && element.data().startsWith("window.vueData"))
                                allData = decodeUnicodeEscapes(element.data()
                                        .replaceAll("window.vueData = JSON.parse\\('", "")
                                        .replaceAll("'\\);\n          window._pageData = JSON.parse\\('\\{\\}'\\);", "")
                                        .replaceAll("u005C", ""));
                        }

                        // When no script matches, allData stays empty and the page is reported as
                        // having no results.
                        if(allData==null || allData.equals("")){
                            tempResultsList.add("");
                        }
                        else{
                            // Per-record buffers, each filled with exactly one entry per record
                            // and cleared in finally, so the emit loop adds exactly five strings
                            // for every record it reaches.
                            ArrayList<String> realName = new ArrayList<>();
                            ArrayList<String> vertical = new ArrayList<>();
                            ArrayList<String> address = new ArrayList<>();
                            ArrayList<String> phones = new ArrayList<>();
                            ArrayList<String> allPhones = new ArrayList<>();

                            try {
                                Boolean isRealName=false, isAddress=false, isPhones=false, isAllPhones=false;

                                JSONArray resultsArray = new JSONObject(allData).getJSONArray("results");

                                for(int i=0; i<resultsArray.length(); i++){
                                    try {
                                        JSONObject jGroup = resultsArray.getJSONObject(i);

                                        JSONObject name = jGroup.getJSONObject("name");

                                        String firstName = name.getString("first");
                                        String middleName = name.getString("middle");
                                        String lastName = name.getString("last");

                                        // Missing parts are removed below by deleting the text
                                        // null, then trim clears the outer spaces. First A, middle
                                        // null, last B gives "A null B", then "A  B" with a double
                                        // space left inside.
                                        String realNameTemp = firstName + " " + middleName + " " + lastName;

                                        if(!realNameTemp.equals("")){
                                            realNameTemp = realNameTemp.replace("null", "");

                                            if(convertToGreeklish)
                                                realNameTemp = new GreekCallerIdUtils().transliterateGreek(realNameTemp);

                                            realName.add(realNameTemp.trim());
                                            isRealName=true;
                                        }

                                        JSONObject jAddress = jGroup.getJSONObject("address");

                                        String streetAddress = jAddress.getString("street1")
                                                + " " + jAddress.getString("number1");

                                        // The city comes from address.subregion.name; a missing
                                        // subregion object throws JSONException and drops the
                                        // record.
                                        String city = jAddress.getJSONObject("subregion").getString("name");
                                        String postalCode = jAddress.getString("postal_code");

                                        // Street S, number 4, city C and postal code 12345 give "S
                                        // 4, C, 12345".
                                        streetAddress = streetAddress + ", " + city + ", " + postalCode;

                                        if(!streetAddress.equals("")){
                                            // Removes the bracketed Δήμος tag, with or without the
                                            // accent, that follows the city name, along with any
                                            // null text.
                                            streetAddress = streetAddress.replace(" [Δήμος]", "");
                                            streetAddress = streetAddress.replace(" [Δημος]", "");
                                            streetAddress = streetAddress.replace(" [Δημος],", ",");
                                            streetAddress = streetAddress.replace("null", "");

                                            if(convertToGreeklish)
                                                streetAddress = new GreekCallerIdUtils().transliterateGreek(streetAddress);

                                            address.add(streetAddress);
                                            isAddress=true;
                                        }

                                        JSONArray allPhonesJson = jGroup.getJSONArray("phones");

                                        int countNumbers=0;
                                        String phonesTemp="";

                                        String phoneTemp;
                                        String providerTemp;

                                        for(int k=0; k<allPhonesJson.length(); k++){
                                            JSONObject jPhones = allPhonesJson.getJSONObject(k);

                                            phoneTemp = jPhones.getString("number");

                                            // The first number fills the phone slot. Every later
                                            // one is appended as "number (provider ), " to the
                                            // other-phones text, and its provider is read only
                                            // then. Numbers A, B and C with providers pB and pC
                                            // give A and "B (pB ), C (pC ),".
                                            if(countNumbers==0) {
                                                phones.add(phoneTemp);
                                                isPhones = true;
                                            }

                                            countNumbers++;
                                            if(countNumbers > 1){
                                                providerTemp = jPhones.getString("provider");

                                                phonesTemp = phonesTemp + phoneTemp + " (" + providerTemp + " ), ";
                                            }
                                        }

                                        // With no second number phonesTemp stays empty, and the
                                        // blank added below fills the slot, which also hides the
                                        // all-phones menu entry.
                                        if(!phonesTemp.equals("")) {
                                            allPhones.add(phonesTemp.trim());
                                            isAllPhones = true;
                                        }

                                        if(!isRealName)
                                            realName.add("");

                                        // People have no category, so slot 3 is always blank for
                                        // this task.
                                        vertical.add("");

                                        if(!isAddress){
                                            address.add("");
                                        }

                                        if(!isPhones){
                                            phones.add("");
                                        }

                                        if(!isAllPhones){
                                            allPhones.add("");
                                        }

                                        // realName holds exactly one entry here, so this appends
                                        // one row in the order name, address, first phone,
                                        // category, other phones. Every index in the activity
                                        // relies on that order.
                                        for (int l = 0; l < realName.size(); l++) {
                                            tempResultsList.add(realName.get(l));
                                            tempResultsList.add(address.get(l));
                                            tempResultsList.add(phones.get(l));
                                            tempResultsList.add(vertical.get(l));
                                            tempResultsList.add(allPhones.get(l));
                                        }
                                    } catch (JSONException e) {
                                        // A record that fails to parse is dropped with what was
                                        // read of it, so later rows keep their five slots. If it
                                        // is the first record, the error marker makes
                                        // onPostExecute report an error for the whole page.
                                        if(tempResultsList.size()==0)
                                            tempResultsList.add("Exception Caught");
                                    } finally {
                                        // Clearing in finally keeps a half-read failed record from
                                        // leaking its values into the next record's row.
                                        realName.clear();
                                        address.clear();
                                        phones.clear();
                                        vertical.clear();
                                        allPhones.clear();

                                        isRealName=false;
                                        isAddress=false;
                                        isPhones=false;
                                        isAllPhones=false;
                                    }
                                }
                            } catch (Exception e){
                                // Reached when allData is not JSON or has no results array. No row
                                // has been added at that point, so the marker lands first.
                                tempResultsList.add("Exception Caught");
                            }

                            // An empty results array yields no rows and is turned into the
                            // no-results marker.
                            if(tempResultsList.size()==0)
                                tempResultsList.add("");
                        }
                    }
                } catch (IOException e) {
                    // Network failures from connection.get, timeouts included, become the error
                    // marker.
                    tempResultsList.add("Exception Caught");
                } catch (org.jsoup.UncheckedIOException ex) {
                    // Covers jsoup's unchecked I/O error, which is also turned into the error
                    // marker.
                    tempResultsList.add("Exception Caught");
                }
                return tempResultsList;
            }else {
                return null;
            }
        }

        /**
         * Shows a blocking progress dialog whose only way out is its cancel button. The button
         * dismisses the dialog and cancels the task held in personSearchTask, with interruption.
         */
        @Override
        protected void onPreExecute(){
            super.onPreExecute();

            progressDialog = new ProgressDialog(Result.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.dialog_cancel),
                    (dialog, which) -> {
                        progressDialog.dismiss();
                        if(personSearchTask!=null) {
                            personSearchTask.cancel(true);
                        }
                    });
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(ArrayList<String> res) {
            // Runs on the UI thread. On success a new Result activity shows the fetched page on
            // top of this one, which stays in the back stack.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            Toast toast;

            // res is never null here, because only a cancelled task returns null, and a cancelled
            // task gets onCancelled instead.
            if (res.get(0).equalsIgnoreCase("Exception Caught")) {
                toast = Toast.makeText(Result.this,
                        getResources().getString(R.string.error_page),
                        Toast.LENGTH_LONG);

                toast.show();
            }
            else if (res.get(0).equals("") && res.size()==1) // In case that is already empty.
            {
                toast = Toast.makeText(Result.this, getResources().getString(R.string.no_result_found), Toast.LENGTH_SHORT);
                toast.show();
            }
            else {
                // When targetPage differs, targetPage-1 then +1 gives the requested page, so a
                // jump to 5 opens 5. Otherwise the new page is one past currentPage, which stays
                // as it is: next from 2 opens 3, and previous from 3 opens 2.
                int page = (targetPage!=currentPage) ? targetPage-1 : targetPage;

                page = goingBack ? page-1 : page+1;

                Intent intent = new Intent(Result.this, Result.class);

                intent.putStringArrayListExtra("Result", res);
                intent.putExtra("NumberofResults", numberOfResults);
                intent.putExtra("CurrentPage", page);
                intent.putExtra("URL", baseUrl);
                // The type flag is fixed by which task ran: false keeps the next page as a people
                // search with 20 rows a page.
                intent.putExtra("YP",false);

                startActivity(intent);
            }
        }
        /**
         * Nothing is left to undo after a cancel, since the button that cancelled the task already
         * dismissed the progress dialog.
         */
        @Override
        protected void onCancelled(){
        }
    }

    /**
     * Same fetch, markers and result flow as PersonSearchTask, but for business listings. The name
     * is companyName, the category slot comes from the verticals, and an address without a street
     * falls back to its description.
     */
    class YpSearchTask extends AsyncTask<String, Void, ArrayList<String>> {

        ProgressDialog progressDialog;

        protected ArrayList<String> doInBackground(String... urls) {
            ArrayList<String> tempResultsList = new ArrayList<>();

            if (!isCancelled()) {
                try {
                    Connection connection = Jsoup.connect(pageUrl);
                    connection.timeout(8000);

                    Element document = connection.get();

                    if(document!=null){
                        String allData = "";

                        for (Element element : document.select("script[type=application/javascript]")) {
                            if (element.data() != null && element.data().startsWith("window.vueData"))
                                allData = decodeUnicodeEscapes(element.data()
                                        .replaceAll("window.vueData = JSON.parse\\('", "")
                                        .replaceAll("'\\);\n          window._pageData = JSON.parse\\('\\{\\}'\\);", "")
                                        .replaceAll("u005C", ""));
                        }

                        if(allData==null || allData.equals("")){
                            tempResultsList.add("");
                        }
                        else{
                            ArrayList<String> realName = new ArrayList<>();
                            ArrayList<String> vertical = new ArrayList<>();
                            ArrayList<String> address = new ArrayList<>();
                            ArrayList<String> phones = new ArrayList<>();
                            ArrayList<String> allPhones = new ArrayList<>();

                            try {
                                Boolean isRealName=false, isVertical=false, isAddress=false, isPhones=false, isAllPhones=false;

                                JSONArray resultsArray = new JSONObject(allData).getJSONArray("results");

                                for(int i=0; i<resultsArray.length(); i++){
                                    try {
                                        JSONObject jGroup = resultsArray.getJSONObject(i);

                                        // companyName replaces the three-part person name; a
                                        // missing key throws and drops the record.
                                        String companyName = jGroup.getString("companyName");

                                        String realNameTemp = companyName;

                                        if(!realNameTemp.equals("")){
                                            realNameTemp = realNameTemp.replace("null", "");

                                            if(convertToGreeklish)
                                                realNameTemp = new GreekCallerIdUtils().transliterateGreek(realNameTemp);

                                            realName.add(realNameTemp.trim());
                                            isRealName=true;
                                        }

                                        JSONArray verticals = jGroup.getJSONArray("verticals");

                                        String verticalTemp;

                                        // Each non-empty subcategory name is added, but only the
                                        // first reaches the row, since the emit loop runs once per
                                        // record and reads index 0.
                                        for (int j=0; j<verticals.length(); j++) {
                                            verticalTemp = verticals.getJSONObject(j).getJSONObject("subcategory").getString("name");

                                            if(!verticalTemp.equals("")){
                                                if(convertToGreeklish)
                                                    verticalTemp = new GreekCallerIdUtils().transliterateGreek(verticalTemp);

                                                vertical.add(verticalTemp);
                                                isVertical=true;
                                            }
                                        }

                                        JSONObject jAddress = jGroup.getJSONObject("address");

                                        String streetAddress = jAddress.getString("street1")
                                                + " " + jAddress.getString("number1"),
                                                city="", postalCode="";

                                        // When street and number yield only the text null, such as
                                        // "null null" or "null ", the address description is used
                                        // on its own. City and postal code are then left out.
                                        if(streetAddress.equals("null null") || streetAddress.trim().equals("null"))
                                            streetAddress= jAddress.getString("description");
                                        else {
                                            city = jAddress.getJSONObject("subregion").getString("name");
                                            postalCode = jAddress.getString("postal_code");

                                            streetAddress = streetAddress + ", " + city + ", " + postalCode;
                                        }

                                        if(!streetAddress.equals("")){
                                            streetAddress = streetAddress.replace(" [Δήμος]", "");
                                            streetAddress = streetAddress.replace(" [Δημος]", "");
                                            streetAddress = streetAddress.replace(" [Δημος],", ",");
                                            streetAddress = streetAddress.replace("null", "");

                                            if(convertToGreeklish)
                                                streetAddress = new GreekCallerIdUtils().transliterateGreek(streetAddress);

                                            address.add(streetAddress);
                                            isAddress=true;
                                        }

                                        JSONArray allPhonesJson = jGroup.getJSONArray("phones");

                                        int countNumbers=0;
                                        String phonesTemp="";

                                        String phoneTemp;
                                        String providerTemp;

                                        // Phones are split exactly as in PersonSearchTask: the
                                        // first number goes to the phone slot, and the rest go
                                        // with their providers to the other-phones text.
                                        for(int k=0; k<allPhonesJson.length(); k++){
                                            JSONObject jPhones = allPhonesJson.getJSONObject(k);

                                            phoneTemp = jPhones.getString("number");

                                            if(countNumbers==0) {
                                                phones.add(phoneTemp);
                                                isPhones = true;
                                            }

                                            countNumbers++;
                                            if(countNumbers > 1){
                                                providerTemp = jPhones.getString("provider");

                                                phonesTemp = phonesTemp + phoneTemp + " (" + providerTemp + " ), ";
                                            }
                                        }

                                        if(!phonesTemp.equals("")) {
                                            allPhones.add(phonesTemp.trim());
                                            isAllPhones = true;
                                        }

                                        // These blanks keep every slot filled, so each record that
                                        // parses adds exactly five strings.
                                        if(!isRealName)
                                            realName.add("");

                                        if(!isVertical)
                                            vertical.add("");

                                        if(!isAddress){
                                            address.add("");
                                        }

                                        if(!isPhones){
                                            phones.add("");
                                        }

                                        if(!isAllPhones){
                                            allPhones.add("");
                                        }

                                        // Emits one row in the shared slot order; vertical may
                                        // hold several names, but only index 0 is read.
                                        for (int l = 0; l < realName.size(); l++) {
                                            tempResultsList.add(realName.get(l));
                                            tempResultsList.add(address.get(l));
                                            tempResultsList.add(phones.get(l));
                                            tempResultsList.add(vertical.get(l));
                                            tempResultsList.add(allPhones.get(l));
                                        }
                                    } catch (JSONException e) {
                                        // A bad record is skipped, and only a failure before any
                                        // row has been added marks the whole page as an error.
                                        if(tempResultsList.size()==0)
                                            tempResultsList.add("Exception Caught");
                                    } finally {
                                        // Clearing here keeps a failed record's partial values out
                                        // of the next record.
                                        realName.clear();
                                        address.clear();
                                        phones.clear();
                                        vertical.clear();
                                        allPhones.clear();

                                        isRealName=false;
                                        isVertical=false;
                                        isAddress=false;
                                        isPhones=false;
                                        isAllPhones=false;
                                    }
                                }
                            } catch (Exception e){
                                // Reached when allData is not JSON or has no results array, before
                                // any row exists, so the marker comes first.
                                tempResultsList.add("Exception Caught");
                            }

                            if(tempResultsList.size()==0)
                                tempResultsList.add("");
                        }
                    }
                } catch (IOException e) {
                    // Network failures and timeouts from connection.get become the error marker.
                    tempResultsList.add("Exception Caught");
                }
                return tempResultsList;
            }else {
                return null;
            }
        }

        /**
         * Same blocking dialog as the people search; its cancel button cancels the task held in
         * ypSearchTask.
         */
        @Override
        protected void onPreExecute(){
            super.onPreExecute();

            progressDialog = new ProgressDialog(Result.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.dialog_cancel),
                    (dialog, which) -> {
                        progressDialog.dismiss();
                        if(ypSearchTask !=null) {
                            ypSearchTask.cancel(true);
                        }
                    });
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(ArrayList<String> res) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            Toast toast;

            // Only the first entry is tested against the two markers, the same way as in the
            // people search.
            if (res.get(0).equalsIgnoreCase("Exception Caught")) {
                toast = Toast.makeText(Result.this,
                        getResources().getString(R.string.error_page),
                        Toast.LENGTH_LONG);

                toast.show();
            }
            else if (res.get(0).equals("") && res.size()==1) // In case that is already empty.
            {
                toast = Toast.makeText(Result.this, getResources().getString(R.string.no_result_found), Toast.LENGTH_SHORT);
                toast.show();
            }
            else {
                // A jump from page 1 to page 4 gives 4-1+1 = 4; previous from page 2 gives 2-1 =
                // 1.
                int page = (targetPage!=currentPage) ? targetPage-1 : targetPage;

                page = goingBack ? page-1 : page+1;

                Intent intent = new Intent(Result.this, Result.class);

                intent.putStringArrayListExtra("Result", res);
                intent.putExtra("NumberofResults", numberOfResults);
                intent.putExtra("CurrentPage", page);
                intent.putExtra("URL", baseUrl);
                // true keeps the next page in business mode, at 40 rows a page.
                intent.putExtra("YP", true);

                startActivity(intent);
            }
        }
        /**
         * Nothing to undo, because the cancel button already dismissed the progress dialog.
         */
        @Override
        protected void onCancelled(){
        }
    }
}
