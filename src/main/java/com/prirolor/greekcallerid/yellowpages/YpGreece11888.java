package com.prirolor.greekcallerid.yellowpages;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.general.ConnectionChecker;
import com.prirolor.greekcallerid.general.GreekCallerIdUtils;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * YellowPages Greece 11888 implementation.
 * Displays a search activity. If the search is valid,
 * then it executes a background task and scrapes
 * yellow pages receiving all the results. Then the results
 * are sent to and displayed by the Result class and its related
 * activity.
 * <p>
 * The page is located at
 * https://www.11888.gr/
 */
public class YpGreece11888 extends AppCompatActivity {

    private EditText whoInput;
    private EditText whereInput;
    private Button searchButton;
    /**
     * Each query holds the trimmed input and is then replaced in place by its URL-encoded form
     * before searchUrl is built.
     */
    private String whereQuery;
    private String whoQuery;
    /**
     * Built by the click listener, read by doInBackground on the worker thread, and passed to
     * Result as the "URL" extra.
     */
    private String searchUrl;
    /**
     * Zero means every needed encoding succeeded; any failure sets it to 1, which stops the task
     * from being started for that click.
     */
    private Integer errorCode;
    /**
     * Written by doInBackground and read later in onPostExecute, so it only holds a value after a
     * page has been parsed up to its results count.
     */
    private String resultsCountText;
    /**
     * Read once in onCreate; when true, names, categories and addresses go through
     * transliterateGreek, but phone numbers never do.
     */
    private Boolean convertToGreeklish;
    /**
     * Kept so the progress dialog's cancel button can reach the running task.
     */
    private YellowPagesTask searchTask;

    private void setupSearchListener() {
        searchButton.setOnClickListener(v -> {
            whoQuery = whoInput.getText().toString().trim();
            whereQuery = whereInput.getText().toString().trim();
            // Reset on every click so a failed encoding from an earlier click does not block this
            // search.
            errorCode = 0;

            Toast toast;

            // With both boxes empty only a toast is shown; no URL is built and connectivity is not
            // checked.
            if (whereQuery.equals("") && whoQuery.equals("")) {
                //If both are empty
                toast = Toast.makeText(this,
                        getResources().getString(R.string.error_empty_search),
                        Toast.LENGTH_SHORT);
                toast.show();
            } else {
                if (whereQuery.equals("")) {
                    //if where is empty
                    try {
                        // URLEncoder turns spaces into '+', so "ab c" becomes the path segment
                        // "ab+c", followed by an empty location parameter.
                        whoQuery = URLEncoder.encode(whoQuery, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        toast = Toast.makeText(this,
                                getResources().getString(R.string.error_encoding),
                                Toast.LENGTH_LONG);
                        toast.show();
                        // searchUrl is still built below from the unencoded text, but the nonzero
                        // code keeps the task from running.
                        errorCode = 1;
                    }
                    searchUrl = "https://www.11888.gr/yellow-pages/"
                            + whoQuery + "/?location=";
                } else {
                    if (whoQuery.equals("")) {
                        //if who is empty
                        try {
                            whereQuery = URLEncoder.encode(whereQuery, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            toast = Toast.makeText(this,
                                    getResources().getString(R.string.error_encoding),
                                    Toast.LENGTH_LONG);
                            toast.show();
                            errorCode = 1;
                        }
                        // With only a place given there is no path segment; the place goes in the
                        // location parameter alone.
                        searchUrl = "https://www.11888.gr/yellow-pages/?location="
                                + whereQuery;
                    } else {
                        // Both terms are encoded separately, and a failure in either one flags the
                        // whole search.
                        try {
                            whereQuery = URLEncoder.encode(whereQuery, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            toast = Toast.makeText(this,
                                    getResources().getString(R.string.error_encoding),
                                    Toast.LENGTH_LONG);
                            toast.show();
                            errorCode = 1;
                        }
                        try {
                            whoQuery = URLEncoder.encode(whoQuery, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            toast = Toast.makeText(this,
                                    getResources().getString(R.string.error_encoding),
                                    Toast.LENGTH_LONG);
                            toast.show();
                            errorCode = 1;
                        }
                        searchUrl = "https://www.11888.gr/yellow-pages/"
                                + whoQuery + "/?location=" + whereQuery;
                    }
                }
                // The connectivity check comes after the URL is built; when offline only the
                // no-internet toast shows, even if an encoding error was flagged.
                ConnectionChecker conn = new ConnectionChecker(this);
                if (conn.isOnline()) {
                    if (errorCode == 0) {
                        //DROP THE REFERENCE TO ANY PREVIOUS TASK
                        searchTask = null;
                        //RUN YELLOW PAGES TASK
                        searchTask = new YellowPagesTask();
                        // execute gets no URL arguments; doInBackground reads the searchUrl field
                        // instead. An earlier task is not cancelled here.
                        searchTask.execute();
                    }
                } else {
                    toast = Toast.makeText(this,
                            getResources().getString(R.string.no_internet),
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });
    }

    private static String decodeUnicodeEscapes(String input) {
        // Pattern to match the 2-byte character code
        // points
        Pattern pattern = Pattern.compile("\\\\u([0-9a-f]{4})",
                Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(input);
        StringBuffer result
                = new StringBuffer(input.length());
        // While there is a match, process the
        // unicode escapes and append it to the
        // result
        while (matcher.find()) {
            // Grab the hex output
            String unicodeValue = matcher.group(1);
            // Append any preceding matching
            // substrings. quoteReplacement keeps a decoded
            // '$' or '\' from being read as a group
            // reference or an escape.
            matcher.appendReplacement(
                    result,
                    Matcher.quoteReplacement(Character.toString(
                            (char) (Integer.parseInt(
                                    unicodeValue, 16)))));
        }
        // Append any trailing substring
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Sets up the views, prefills the boxes from intent extras, loads the transliteration
     * preference and installs the search listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yp_greece_ote);
        // Keeps the keyboard hidden until the user taps a box.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        whoInput = findViewById(R.id.et_input_who_search);
        whereInput = findViewById(R.id.et_input_where_search);
        searchButton = findViewById(R.id.btn_search);

        //check for bundle extras for prefilling
        Bundle bundleExtras = getIntent().getExtras();
        // Prefilling happens only when all three extras PHONE, WHO and WHERE are present.
        if (bundleExtras != null) {

            String phoneNumber = bundleExtras.getString("PHONE");
            String who = bundleExtras.getString("WHO");
            String where = bundleExtras.getString("WHERE");

            //if not empty fill in the boxes
            if (phoneNumber != null && who != null && where != null) {
                // A non-empty phone number takes priority: it goes into the who box and WHERE is
                // ignored.
                if (!phoneNumber.equals("")) {
                    whoInput.setText(phoneNumber);
                } else if (who.equals("") || where.equals("")) {
                    // Reached when at least one of who and where is empty: a non-empty who fills
                    // the who box, otherwise where, which may itself be empty, fills the where
                    // box.
                    if (!who.equals("")) {
                        whoInput.setText(who);
                    } else {
                        whereInput.setText(where);
                    }
                } else {
                    whoInput.setText(who);
                    whereInput.setText(where);
                }
            }
        }
        //Load to convert or not results to greeklish
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(this);

        // Defaults to false when the preference has never been saved.
        convertToGreeklish = sharedPref.getBoolean(
                "pref_convert_to_greeklish",
                false);

        // Installed last, because the listener reads the input fields assigned above.
        setupSearchListener();
    }

    /**
     * The home/up button just closes this activity; other menu items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The AsyncTask parameters are unused; onPreExecute and onPostExecute run on the UI thread and
     * doInBackground on a worker thread.
     */
    private class YellowPagesTask extends
            AsyncTask<String, Void, ArrayList<String>> {

        //Dialog shown while the search runs
        ProgressDialog progressDialog;

        /**
         * Returns null only if cancelled before starting. Otherwise the list is never empty: it
         * holds five-string blocks, starts with "Exception Caught", or is a single "".
         */
        @Override
        protected ArrayList<String> doInBackground(String... urls) {
            //Results are saved in this list, where each 5 consecutive
            //elements form the data of a single business.
            ArrayList<String> searchResultsList = new ArrayList<>();
            if (!isCancelled()) {
                try {

                    // Using Jsoup library to fetch the yellow pages results page.
                    // The page embeds its data as JSON in one of its scripts.

                    //Declare Connection object, open connection to first page of results
                    Connection connection = Jsoup.connect(searchUrl);

                    // 8000 ms; a timeout surfaces as an IOException and ends in the catch at the
                    // bottom.
                    connection.timeout(8000);

                    //Use Connection object to parse data from document to Element object
                    Element page = connection.get();

                    // Stays empty when no matching script is found, which leads to the single ""
                    // no-results list.
                    String decodedPage = "";

                    if (page != null) {
                        // Every script whose data starts with window.vueData is processed, and if
                        // there are several, the last one wins.
                        for (Element script : page.select("script[type=application/javascript]")){
                            if (script.data() != null && script.data().startsWith("window.vueData")){
                                // The two regex removals must match the page text exactly, down to
                                // the newline and the run of spaces; any leftover wrapper makes
                                // the JSONObject constructor fail, giving "Exception Caught".
                                String raw_page = script.data().replaceAll("window.vueData = JSON.parse\\('","");
                                String raw_json = raw_page.replaceAll("'\\);\n          window._pageData = JSON.parse\\('\\{\\}'\\);","");
                                // Every literal "u005C" run is removed before the remaining
                                // escapes are decoded.
                                String escaped_json = raw_json.replaceAll("u005C",  "");
                                decodedPage = decodeUnicodeEscapes(escaped_json);
                            }
                        }
                    }

                    // decodedPage is never null here; the check that matters is the empty one.
                    if (decodedPage != null && !decodedPage.equals("")){

                        try{
                            //Initialize arrays to store each data field.
                            ArrayList<String> ypNames = new ArrayList<>();
                            ArrayList<String> ypCategories = new ArrayList<>();
                            ArrayList<String> ypAddresses = new ArrayList<>();
                            ArrayList<String> ypFirst_Phones = new ArrayList<>();
                            ArrayList<String> ypPhones = new ArrayList<>();

                            JSONObject jsonPage = new JSONObject(decodedPage);

                            // A missing key throws here, before any entry is read, so the outer
                            // catch adds the marker to an empty list. As an example, "42" is
                            // stored as "42 null".
                            resultsCountText = jsonPage.getString("resultsCount")+" null";

                            // Like resultsCount, a missing results array goes to the outer catch.
                            JSONArray entries = jsonPage.getJSONArray("results");

                            //results are returned in ordered blocks of 5 elements
                            for (int i = 0 ; i < entries.length() ; i++ ){

                                // A JSONException here affects only this entry. Its partial fields
                                // are discarded, so later entries keep their five-element blocks.
                                // Only a failed first entry adds the "Exception Caught" marker.
                                try {
                                    boolean name_exists = false;
                                    boolean category_exists = false;
                                    boolean address_exists = false;
                                    boolean phones_exists = false;
                                    boolean first_phone_exists = false;

                                    JSONObject entity = entries.getJSONObject(i);

                                    //Name
                                    String entityName = entity.getString("title")+" "+entity.getString("companyName");

                                    // getString throws for a missing title or companyName, which
                                    // skips the entry. Every "null" substring is removed, so "null
                                    // Foo" becomes " Foo" and then "Foo" after trimming.
                                    if (!entityName.trim().equals("")){
                                        entityName = entityName.replace("null","");
                                        if (convertToGreeklish) entityName = new GreekCallerIdUtils().transliterateGreek(entityName);
                                        ypNames.add(entityName.trim());
                                        name_exists = true;
                                    }

                                    //Category
                                    JSONArray catArray = entity.getJSONArray("verticals");

                                    // All non-empty subcategory names are collected, but the merge
                                    // loop below reads only index 0, so only the first one reaches
                                    // the result. Empty verticals lead to the "" placeholder.
                                    for ( int k = 0 ; k < catArray.length(); k++){
                                        String cat = catArray.getJSONObject(k).getJSONObject("subcategory").getString("name");
                                        if (!cat.equals("")) {
                                            if (convertToGreeklish) cat = new GreekCallerIdUtils().transliterateGreek(cat);
                                            ypCategories.add(cat);
                                            category_exists = true;
                                        }
                                    }

                                    //Address
                                    JSONObject addr_object = entity.getJSONObject("address");
                                    String address_street = addr_object.getString("street1")+" "+addr_object.getString("number1");
                                    // Both "null null" and " null" (empty street1) fall back to
                                    // the description. Otherwise, e.g. "Main 5" becomes "Main 5,
                                    // Region, 12345".
                                    if (!address_street.equals("null null") && !address_street.trim().equals("null")){
                                        address_street = address_street+", "+addr_object.getJSONObject("subregion").getString("name")+
                                                ", "+ addr_object.getString("postal_code");
                                    } else{
                                        address_street = addr_object.getString("description");
                                    }
                                    // An empty description leaves address_exists false, so the ""
                                    // placeholder is used.
                                    if (!address_street.equals("")){
                                        address_street = address_street.replace(" [Δήμος]","").replace(" [Δημος]","").replace(" [Δημος],",",").replace("null","");
                                        if (convertToGreeklish) address_street = new GreekCallerIdUtils().transliterateGreek(address_street);
                                        ypAddresses.add(address_street);
                                        address_exists = true;
                                    }

                                    //Phones
                                    JSONArray phoneArray = entity.getJSONArray("phones");
                                    String fullPhoneText = "";
                                    int ph_count = 0;

                                    // The first number goes only into ypFirst_Phones; numbers from
                                    // the second onward go into fullPhoneText with their provider.
                                    // For phones A, B and C this gives "A" and "B (p ), C (q ),",
                                    // with trim keeping the trailing comma. Only those later
                                    // entries need a provider key.
                                    for (int j = 0; j < phoneArray.length(); j++){
                                        JSONObject phone_obj = phoneArray.getJSONObject(j);
                                        String phone = phone_obj.getString("number");
                                        if (ph_count == 0){
                                            ypFirst_Phones.add(phone);
                                            first_phone_exists = true;
                                        }
                                        ph_count++;
                                        if (ph_count>1){
                                            fullPhoneText += phone + " ("+ phone_obj.getString("provider")+" ), ";
                                        }
                                    }
                                    if (!fullPhoneText.equals("")) {
                                        ypPhones.add(fullPhoneText.trim());
                                        phones_exists = true;
                                    }

                                    //fill empty fields with default values
                                    if(!name_exists){
                                        ypNames.add("");
                                    }
                                    if(!category_exists){
                                        ypCategories.add("");
                                    }
                                    if(!address_exists){
                                        ypAddresses.add("");
                                    }
                                    if(!first_phone_exists){
                                        ypFirst_Phones.add("");
                                    }
                                    if(!phones_exists){
                                        ypPhones.add("");
                                    }

                                    // Save the transformed results to an array list
                                    for(int l = 0 ; l < ypNames.size() ; l++){
                                        searchResultsList.add(ypNames.get(l));
                                        searchResultsList.add(ypAddresses.get(l));
                                        searchResultsList.add(ypFirst_Phones.get(l));
                                        searchResultsList.add(ypCategories.get(l));
                                        searchResultsList.add(ypPhones.get(l));
                                    }

                                    // Cleared so the next entry again starts at index 0.
                                    ypNames.clear();
                                    ypAddresses.clear();
                                    ypFirst_Phones.clear();
                                    ypCategories.clear();
                                    ypPhones.clear();
                                } catch (JSONException e) {
                                    //drop what was read of the broken entry and go on with the next one
                                    ypNames.clear();
                                    ypAddresses.clear();
                                    ypFirst_Phones.clear();
                                    ypCategories.clear();
                                    ypPhones.clear();
                                    // Once the marker is element 0, onPostExecute shows the page
                                    // error, so blocks parsed from later entries are not
                                    // displayed.
                                    if (searchResultsList.size() == 0)
                                        searchResultsList.add("Exception Caught");
                                }
                            }

                        }
                        catch (JSONException e){
                            // Only the constructor and the two top-level reads can reach this
                            // catch, and they run before any entry is added, so the marker always
                            // lands at index 0.
                            searchResultsList.add("Exception Caught");
                        }
                    }

                    //No results found
                    if (searchResultsList.size() == 0) {
                        // A single "" is the no-results signal that onPostExecute checks for.
                        searchResultsList.add("");
                    }
                    //Return the results to onPostExecute method in order to
                    //pass them to the Result class
                    return searchResultsList;

                } catch (IOException | org.jsoup.UncheckedIOException e) {
                    // Covers network failures, timeouts and Jsoup's unchecked IO errors alike.
                    searchResultsList.add("Exception Caught");
                    return searchResultsList;
                }
            }
            // If the task is cancelled, AsyncTask calls onCancelled instead of onPostExecute, so
            // this null is never read there.
            return null;
        }

        /**
         * Dismisses the dialog, then decides from element 0 between an error toast, a no-results
         * toast and opening Result.
         */
        @Override
        protected void onPostExecute(ArrayList<String> results) {
            //Stop progress dialog
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Toast toast;
            // The comparison ignores case and looks only at the first element.
            if (results.get(0).equalsIgnoreCase("Exception Caught")) {
                toast = Toast.makeText(YpGreece11888.this,
                        getResources().getString(R.string.error_page)
                        , Toast.LENGTH_LONG);
                toast.show();
                return;
            }
            //No results found case
            //Notice if the array has only one element = ""
            if (results.get(0).equals("") && results.size() == 1) {
                toast = Toast.makeText(YpGreece11888.this,
                        getResources().getString(R.string.no_result_found)
                        , Toast.LENGTH_SHORT);
                toast.show();
                return;
            }
            //else
            //Send data to Result activity, to display them
            Intent toResult = new Intent(YpGreece11888.this,
                    com.prirolor.greekcallerid.online.Result.class);
            toResult.putStringArrayListExtra("Result", results);
            toResult.putExtra("NumberofResults", resultsCountText);
            // The search always starts on page 1.
            toResult.putExtra("CurrentPage", 1);
            toResult.putExtra("URL", searchUrl);
            //boolean yp to prevent call for new results
            //in Result class because search occurs here.
            toResult.putExtra("YP", true);
            //start Result class and activity
            startActivity(toResult);
        }

        /**
         * The dialog cannot be dismissed by back or an outside tap, so its cancel button is the
         * only way to stop a running search from here.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //Show progress dialog
            progressDialog = new ProgressDialog(YpGreece11888.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().
                    getString(R.string.please_wait));
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    getResources().getString(R.string.dialog_cancel),
                    (dialog, which) -> {
                        dialog.dismiss();
                        if (searchTask != null) {
                            // cancel(true) interrupts the worker thread, so the fetch may end
                            // early; the result then goes to onCancelled, not onPostExecute.
                            searchTask.cancel(true);
                        }
                    });
            progressDialog.show();
        }

        /**
         * Left empty, so a cancelled search ends silently with no toast and no Result screen.
         */
        @Override
        protected void onCancelled() {
        }
    }
}
