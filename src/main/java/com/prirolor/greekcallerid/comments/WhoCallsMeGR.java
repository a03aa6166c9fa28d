/*
 * Looks up a phone number's user comments on a web page and hands them to the results screen. A
 * click cleans the typed number, checks connectivity, builds the lookup URL and runs LookupTask.
 * LookupTask scrapes the page with Jsoup into a flat list of user, date and comment triples, or a
 * single marker string. On the UI thread it then shows an error or empty toast, or starts
 * WhoCallsMeGRResult. A long press instead shows the numbers stored offline.
 */
package com.prirolor.greekcallerid.comments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.general.ConnectionChecker;
import com.prirolor.greekcallerid.general.ListStorage;
import com.prirolor.greekcallerid.offline.OfflineCallsDialog;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.io.IOException;
import java.util.ArrayList;

public class WhoCallsMeGR extends AppCompatActivity {

    private EditText phoneInput;
    private Button searchButton;
    private LookupTask lookupTask;
    private String phone, url;
    /**
     * Replaced by the stored list on every long press, so it reflects the file at that moment.
     */
    private ArrayList<String> offlineCalls = new ArrayList<>();


    private void setLongClickHandler() {

        // Returning true consumes the long press, so the ordinary search click does not also fire.
        searchButton.setOnLongClickListener(v -> {

            loadOfflineCalls();
            if (offlineCalls.size() == 0) {
                new AlertDialog.Builder(WhoCallsMeGR.this)
                        .setCancelable(true)
                        .setMessage(getResources().getString(R.string.tv_empty_phones_view))
                        .setPositiveButton(getResources().getString(R.string.dialog_ok), null)
                        .show();
            } else {
                new OfflineCallsDialog(WhoCallsMeGR.this, findViewById(R.id.sv), false);

            }
            return true;
        });
    }

    private void setSearchClickHandler() {
        searchButton.setOnClickListener(v -> {

            // Only these characters are removed; for example "+30 (210) 123 4567" becomes
            // "+302101234567". Other characters such as "-" are kept.
            phone = phoneInput.getText()
                    .toString()
                    .replace(" ", "")
                    .replace("/", "")
                    .replace(")", "")
                    .replace("N", "")
                    .replace(",", "")
                    .replace("*", "")
                    .replace(";", "")
                    .replace("#", "")
                    .replace("(", "")
                    .trim();
            // Input made only of stripped characters counts as empty and starts no lookup.
            if (phone.equals("")) {
                phoneInput.setError(getResources().getString(R.string.error_empty_phone_number));
            } else {
                ConnectionChecker cd = new ConnectionChecker(WhoCallsMeGR.this);
                boolean isInternetPresent = cd.isOnline();
                if (isInternetPresent) {
                    // The +30 prefix is dropped only on the online path, so "+302101234567" is
                    // searched as "2101234567", and that form is what the results screen receives.
                    phone = phone.replace("+30", "");
                    url = "https://www.whocallsme.gr/el/master/lookup/" + phone;
                    lookupTask = null;
                    // An AsyncTask instance can execute only once, so every search needs a new
                    // task; the field keeps it reachable for the cancel button.
                    lookupTask = new LookupTask();
                    lookupTask.execute();

                } else {
                    Toast.makeText(WhoCallsMeGR.this,
                            getResources().getString(R.string.no_internet),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

    }


    private void loadOfflineCalls() {
        offlineCalls.clear();
        ListStorage listStorage = new ListStorage(WhoCallsMeGR.this);
        offlineCalls = listStorage.loadList(WhoCallsMeGR.this, "offlinecalls.txt");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_who_calls_me_gr);

        phoneInput = findViewById(R.id.et_input_phone_search);
        searchButton = findViewById(R.id.button_whocallsme);
        // A PHONE extra only prefills the field; the user still has to press search.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            phoneInput.setText(extras.getString("PHONE"));
        }

        setSearchClickHandler();
        setLongClickHandler();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Runs the fetch off the UI thread and returns the flat result list, or null if cancelled
     * before it starts.
     */
    private class LookupTask extends AsyncTask<String, Void, ArrayList<String>> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(WhoCallsMeGR.this);
            // Back and outside taps cannot dismiss the dialog; its single button dismisses it and
            // cancels the task with interruption. After that, onCancelled runs instead of
            // onPostExecute, so no toast or result screen follows.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.dialog_cancel),
                    (dialog, which) -> {
                        progressDialog.dismiss();
                        if (lookupTask != null) lookupTask.cancel(true);
                    });
            progressDialog.show();
        }

        @Override
        protected ArrayList<String> doInBackground(String... params) {
            ArrayList<String> arrayList = new ArrayList<>();
            // Checked once, before the network call; a cancel during the fetch does not stop this
            // method from building and returning its list.
            if (!isCancelled()) {

                Document doc;
                try {
                    Connection connection = Jsoup.connect(url);
                    // Waits at most 8 seconds (8 * 1000 ms) before the fetch fails with an
                    // exception.
                    connection.timeout(8 * 1000);
                    connection.followRedirects(true);
                    doc = connection.get();
                    if (doc != null) {

                        ArrayList<String> users = new ArrayList<>();
                        ArrayList<String> dates = new ArrayList<>();
                        ArrayList<String> comments = new ArrayList<>();

                        // Counts user entries; zero means the page had no comments, signalled by a
                        // lone empty string.
                        int cnt = 0;
                        for (Element user : doc.select("span.uname")) {
                            String text = user.text();
                            text = text.replace(" says:", "");
                            users.add(text);
                            cnt++;
                        }
                        for (Element date : doc.select("span.udate")) {

                            String text = date.text();
                            dates.add(text);
                        }
                        for (Element c : doc.select("span.ucomments")) {

                            // Link targets are appended after the visible text, each preceded by a
                            // space; empty href values are skipped.
                            Elements links = c.select("a[class=dynLink]");
                            String linkTargets = "";
                            for (Element link : links) {
                                String lk = link.attr("href");
                                if (!lk.equals("")) {
                                    linkTargets += " " + lk;
                                }
                            }
                            String comment = c.text();
                            comment += linkTargets;
                            comments.add(comment);
                        }

                        // Interleaves the three lists by index, so two users give [u0, d0, c0, u1,
                        // d1, c1]. The dates and comments lists must have at least as many entries
                        // as users.
                        for (int i = 0; i < users.size(); i++) {
                            arrayList.add(users.get(i));
                            arrayList.add(dates.get(i));
                            arrayList.add(comments.get(i));
                        }
                        if (cnt == 0) {
                            arrayList.add("");
                        }
                    } else {
                        arrayList.add("");
                    }

                } catch (IOException e) {
                    // Jsoup may wrap I/O failures in its unchecked exception, so both kinds
                    // produce the same marker.
                    arrayList.add("Exception Caught");
                } catch (org.jsoup.UncheckedIOException e) {
                    arrayList.add("Exception Caught");
                }

                return arrayList;
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {

            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // The first entry tells the cases apart: "Exception Caught" means the fetch failed,
            // and a lone empty string means no comments. Anything else is the triple list.
            if (result.get(0).equalsIgnoreCase("Exception Caught")) {

                Toast.makeText(WhoCallsMeGR.this, getResources().getString(R.string.error_page), Toast.LENGTH_LONG)
                        .show();
            } else if (result.get(0).equals("") && (result.size() == 1)) {

                Toast.makeText(WhoCallsMeGR.this, getResources().getString(R.string.no_result_found_whocallsmegr), Toast.LENGTH_LONG)
                        .show();
            } else {

                Intent intent = new Intent(WhoCallsMeGR.this, WhoCallsMeGRResult.class);
                intent.putStringArrayListExtra("Result", result);
                intent.putExtra("PHONE_NUMBER", phone);
                startActivity(intent);
            }
        }

        @Override
        protected void onCancelled() {

        }

    }

}
