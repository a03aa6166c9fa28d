/*
 * Runs a business-directory search for this screen: the "who" and "where" texts are posted to a
 * remote search service in the background, and each returned contact's fields are flattened into
 * one list of strings that opens a result screen. The click listener writes whoQuery and
 * whereQuery on the UI thread just before starting a SearchTask, and doInBackground reads them
 * along with convertToGreeklish, which onCreate loads once from preferences. The first element of
 * the task's result acts as a status that onPostExecute checks before doing anything else. A long
 * press on the search button shows stored offline calls instead, and intent extras can prefill the
 * two search fields.
 */
package com.prirolor.greekcallerid.greekcalleridsite;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.general.ConnectionChecker;
import com.prirolor.greekcallerid.general.GreekCallerIdUtils;
import com.prirolor.greekcallerid.general.ListStorage;
import com.prirolor.greekcallerid.offline.OfflineCallsDialog;
import com.prirolor.greekcallerid.offline.OfflineGreekBusinessCatalogResult;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

import java.io.IOException;
import java.util.ArrayList;

public class YellowPages extends AppCompatActivity {

    private EditText whoSearchField;
    private EditText whereSearchField;
    private Button searchButton;
    /**
     * Latest task started by the click listener; the progress dialog's cancel button and onDestroy
     * both reach the running task through this field.
     */
    private SearchTask searchTask;
    /**
     * Replaced, not appended to, by loadOfflineCalls on every long press.
     */
    private ArrayList<String> offlineCallList = new ArrayList<>();
    /**
     * Scratch list for parsing. It is cleared at the start of each parse and then copied into the
     * task's own result list.
     */
    private final ArrayList<String> resultList = new ArrayList<>();
    /**
     * Set by the click listener immediately before execute(), so the background thread sees the
     * values from that click.
     */
    private String whoQuery;
    private String whereQuery;
    private Boolean convertToGreeklish;

    /**
     * Takes no parameters; execute() is called with none and params is not read.
     */
    private class SearchTask extends AsyncTask<String, Void, ArrayList<String>> {
        ProgressDialog progressDialog;

        @Override
        protected ArrayList<String> doInBackground(String... params) {
            // Index 0 doubles as a status: "Exception Caught" for any failure, a single "" for no
            // matches, otherwise the first flattened field.
            ArrayList<String> myList = new ArrayList<>();

            // A task cancelled before it starts returns null here instead of a list.
            if (!isCancelled()) {
                try {
                    // Posts both queries with an 8-second timeout, and the XML parser makes the
                    // response be read as XML rather than as HTML.
                    Connection connection = Jsoup.connect("https://www.phonedirectory.example/api/search-yp.php");
                    connection.timeout(8 * 1000);
                    connection.data("what", whoQuery);
                    connection.data("where", whereQuery);
                    connection.parser(Parser.xmlParser());
                    Element response = connection.post();

                    if (response != null) {
                        ArrayList<Element> contactDetails;
                        resultList.clear();
                        // Each contact's fields are appended in a fixed tag order: business_name,
                        // phone, category, address, other_phones, fax, website, email,
                        // business_desc, product_desc. A missing tag adds nothing and a repeated
                        // tag adds one entry per element, so a field's position varies between
                        // contacts. For example, a contact with only name "A", phone "1" and
                        // address "X" gives ["A", "1", "X"].
                        for (Element contacts : response.select("contact")) {
                            contactDetails = contacts.select("business_name");
                            for (Element businessName : contactDetails) {
                                String name = businessName.text();
                                // When the preference is on, every field is transliterated,
                                // including phone numbers, URLs and emails.
                                if (convertToGreeklish) {
                                    GreekCallerIdUtils greekCallerIdUtils = new GreekCallerIdUtils();
                                    name = greekCallerIdUtils.transliterateGreek(name);
                                }
                                resultList.add(name);
                            }

                            contactDetails = contacts.select("phone");
                            for (Element phoneNumbers : contactDetails) {
                                String phone = phoneNumbers.text();
                                if (convertToGreeklish) {
                                    GreekCallerIdUtils greekCallerIdUtils = new GreekCallerIdUtils();
                                    phone = greekCallerIdUtils.transliterateGreek(phone);
                                }
                                resultList.add(phone);
                            }

                            contactDetails = contacts.select("category");
                            for (Element category : contactDetails) {
                                String categoryName = category.text();
                                if (convertToGreeklish) {
                                    GreekCallerIdUtils greekCallerIdUtils = new GreekCallerIdUtils();
                                    categoryName = greekCallerIdUtils.transliterateGreek(categoryName);
                                }
                                resultList.add(categoryName);
                            }

                            contactDetails = contacts.select("address");
                            for (Element address : contactDetails) {
                                String addr = address.text();
                                if (convertToGreeklish) {
                                    GreekCallerIdUtils greekCallerIdUtils = new GreekCallerIdUtils();
                                    addr = greekCallerIdUtils.transliterateGreek(addr);
                                }
                                resultList.add(addr);
                            }

                            contactDetails = contacts.select("other_phones");
                            for (Element otherPhone : contactDetails) {
                                String other = otherPhone.text();
                                if (convertToGreeklish) {
                                    GreekCallerIdUtils greekCallerIdUtils = new GreekCallerIdUtils();
                                    other = greekCallerIdUtils.transliterateGreek(other);
                                }
                                resultList.add(other);
                            }

                            contactDetails = contacts.select("fax");
                            for (Element fax : contactDetails) {
                                String faxNumber = fax.text();
                                if (convertToGreeklish) {
                                    GreekCallerIdUtils greekCallerIdUtils = new GreekCallerIdUtils();
                                    faxNumber = greekCallerIdUtils.transliterateGreek(faxNumber);
                                }
                                resultList.add(faxNumber);
                            }

                            contactDetails = contacts.select("website");
                            for (Element website : contactDetails) {
                                String url = website.text();
                                if (convertToGreeklish) {
                                    GreekCallerIdUtils greekCallerIdUtils = new GreekCallerIdUtils();
                                    url = greekCallerIdUtils.transliterateGreek(url);
                                }
                                resultList.add(url);
                            }

                            contactDetails = contacts.select("email");
                            for (Element email : contactDetails) {
                                String mail = email.text();
                                if (convertToGreeklish) {
                                    GreekCallerIdUtils greekCallerIdUtils = new GreekCallerIdUtils();
                                    mail = greekCallerIdUtils.transliterateGreek(mail);
                                }
                                resultList.add(mail);
                            }

                            contactDetails = contacts.select("business_desc");
                            for (Element businessDescription : contactDetails) {
                                String description = businessDescription.text();
                                if (convertToGreeklish) {
                                    GreekCallerIdUtils greekCallerIdUtils = new GreekCallerIdUtils();
                                    description = greekCallerIdUtils.transliterateGreek(description);
                                }
                                resultList.add(description);
                            }

                            contactDetails = contacts.select("product_desc");
                            for (Element productDescription : contactDetails) {
                                String products = productDescription.text();
                                if (convertToGreeklish) {
                                    GreekCallerIdUtils greekCallerIdUtils = new GreekCallerIdUtils();
                                    products = greekCallerIdUtils.transliterateGreek(products);
                                }
                                resultList.add(products);
                            }
                        }

                        myList.addAll(resultList);

                        // An empty result becomes [""] so that onPostExecute can always read index
                        // 0 and show the no-result message.
                        if (myList.size() == 0)
                            myList.add("");
                    } else {
                        // Same sentinel as the catch blocks, so a null response is reported as an
                        // error page.
                        myList.add("Exception Caught");
                    }
                } catch (IOException e) {
                    myList.add("Exception Caught");
                } catch (org.jsoup.UncheckedIOException e) {
                    myList.add("Exception Caught");
                }
            } else {
                return null;
            }
            return myList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be dismissed by back or an outside touch; its cancel button is the
            // only way out while the search runs.
            progressDialog = new ProgressDialog(YellowPages.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.dialog_cancel), (dialog, which) -> {
                progressDialog.dismiss();
                if (searchTask != null) {
                    // cancel(true) may interrupt the request. AsyncTask then calls onCancelled,
                    // which is empty, instead of onPostExecute, so no result screen or toast
                    // follows; the dialog has already been dismissed here.
                    searchTask.cancel(true);
                }
            });
            progressDialog.show();
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(ArrayList<String> myList) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Checks the status in index 0 in order: error sentinel, then any non-empty first
            // entry means results, otherwise the [""] no-result marker.
            if (myList.get(0).equalsIgnoreCase("Exception Caught")) {
                Toast.makeText(YellowPages.this, getResources().getString(R.string.error_page), Toast.LENGTH_LONG).show();
            } else if (!myList.get(0).equals("")) {
                Intent intent = new Intent(YellowPages.this, OfflineGreekBusinessCatalogResult.class);
                // The whole flat list goes under "RESULT"; the result screen must read it in the
                // same field order built above.
                intent.putStringArrayListExtra("RESULT", myList);
                startActivity(intent);
            } else {
                Toast.makeText(YellowPages.this, getResources().getString(R.string.no_result_found), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void setupClickListeners() {
        // Both fields are trimmed, and the search runs only if at least one is non-empty, e.g. who
        // "  " and where "" is rejected.
        searchButton.setOnClickListener(v -> {
            whoQuery = whoSearchField.getText().toString().trim();
            whereQuery = whereSearchField.getText().toString().trim();

            if (whereQuery.equals("") && whoQuery.equals("")) {
                Toast.makeText(YellowPages.this, getResources().getString(R.string.error_empty_search), Toast.LENGTH_SHORT).show();
                return;
            }

            // A new SearchTask is created for each click, because an AsyncTask instance can be
            // executed only once.
            if (new ConnectionChecker(this).isOnline()) {
                searchTask = null;
                searchTask = new SearchTask();
                searchTask.execute();
            } else {
                Toast.makeText(YellowPages.this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            }
        });

        // Returning true consumes the long press, so the normal click search does not also run.
        searchButton.setOnLongClickListener(v -> {
            loadOfflineCalls();

            if (offlineCallList.size() == 0) {
                new AlertDialog.Builder(this).setCancelable(true).setMessage(getResources().getString(R.string.tv_empty_phones_view)).setPositiveButton(getResources().getString(R.string.dialog_ok), null).show();
            } else {
                new OfflineCallsDialog(this, findViewById(R.id.sv), false);
            }
            return true;
        });
    }

    private void loadOfflineCalls() {
        // The list is cleared and then replaced by the loaded list, so only the stored file's
        // contents are used.
        offlineCallList.clear();
        ListStorage listStorage = new ListStorage(this);
        offlineCallList = listStorage.loadList(this, "offlinecalls.txt");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_yp);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        whoSearchField = findViewById(R.id.et_input_who_search);
        whereSearchField = findViewById(R.id.et_input_where_search);
        searchButton = findViewById(R.id.btn_search);
        FloatingActionButton fab = findViewById(R.id.fb_new_entry);
        // Prefill applies only when all three extras are non-null. A non-empty PHONE goes into the
        // who field and wins over WHO and WHERE; otherwise non-empty WHO and WHERE fill their own
        // fields. For example, PHONE "", WHO "bakery", WHERE "" fills only the who field.
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            String phone = bundle.getString("PHONE");
            String whoExtra = bundle.getString("WHO");
            String whereExtra = bundle.getString("WHERE");
            if (phone != null && whoExtra != null && whereExtra != null) {
                if (!phone.equals(""))
                    whoSearchField.setText(phone);
                else if (!whoExtra.equals("") && !whereExtra.equals("")) {
                    whoSearchField.setText(whoExtra);
                    whereSearchField.setText(whereExtra);
                } else if (!whoExtra.equals(""))
                    whoSearchField.setText(whoExtra);
                else
                    whereSearchField.setText(whereExtra);
            }
        }
        // Read once per creation, so a changed preference applies to searches only after the
        // screen is created again.
        convertToGreeklish = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_convert_to_greeklish", false);
        setupClickListeners();

        fab.setOnClickListener(v -> {
            // Opens the web form from the string resource in whatever app handles ACTION_VIEW.
            Uri uri = Uri.parse(getResources().getString(R.string.website_form_yp_extended));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        });
    }

    /**
     * The progress dialog belongs to this screen's window, so it is closed here. A search still
     * running, e.g. after a rotation, then finds it closed and still opens its results.
     */
    @Override
    protected void onDestroy() {
        // Only the most recent task's dialog is dismissed; searchTask is null until the first
        // search.
        if (searchTask != null)
            searchTask.progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The toolbar's up button closes this screen and returns to the previous one.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
