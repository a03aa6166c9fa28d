/*
 * Reads a phone number from the screen and strips its spaces and dashes. When the device is
 * online, it runs LookupTask, which downloads the lookup page with Jsoup on a background thread
 * and scrapes a name and an address from it. The task's result list also carries its status:
 * onPostExecute shows an error toast or a no-result toast, or opens the result screen. The click
 * handler writes the phone and url fields before execute, and the background thread reads them, so
 * they must be set first.
 */
package com.prirolor.greekcallerid.yellowpages;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.general.ConnectionChecker;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.UncheckedIOException;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Reverse lookup of an Australian number on reverseaustralia.com, parsed as the caller-ID service
 * does. A hit opens YpAustraliaResult with one row: name, address, phone.
 */
public class YpWorldWide extends AppCompatActivity {

    private EditText phoneInput;
    /**
     * Set by the click handler and read by doInBackground; phone is also returned as the third
     * result entry.
     */
    private String phone, url;
    /**
     * Holds the latest task so the dialog's cancel button can stop it.
     */
    private LookupTask lookupTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yp_world_wide);

        phoneInput = findViewById(R.id.et_input_phone_search);
        Button searchButton = findViewById(R.id.btn_search);

        searchButton.setOnClickListener(v -> {
            // Example: "02 9876-5432" becomes "0298765432"; trim then removes any other whitespace
            // left at the ends.
            phone = phoneInput.getText().toString().replace(" ", "").replace("-", "").trim();
            // Only input that is empty after stripping is rejected here; any other text goes into
            // the URL.
            if (phone.equals("")) {
                phoneInput.setError(getResources().getString(R.string.error_empty_phone_number));
            } else if (new ConnectionChecker(YpWorldWide.this).isOnline()) {
                url = "https://www.reverseaustralia.com/lookup/" + phone;
                lookupTask = new LookupTask();
                lookupTask.execute();
            } else {
                Toast.makeText(YpWorldWide.this,
                        getResources().getString(R.string.no_internet),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Result contract: name, address, phone. A single "" means nothing was found, and "Exception
     * Caught" at index 0 means the page could not be loaded.
     */
    private class LookupTask extends AsyncTask<String, Void, ArrayList<String>> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(YpWorldWide.this);
            // Not cancelable, so the back key and taps outside cannot hide the dialog; the
            // positive button, labelled cancel, is the only way to close it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.dialog_cancel),
                    (dialog, which) -> {
                        progressDialog.dismiss();
                        // cancel(true) asks AsyncTask to interrupt the background thread; a
                        // cancelled task gets onCancelled instead of onPostExecute, so the dialog
                        // has to be dismissed here.
                        if (lookupTask != null) lookupTask.cancel(true);
                    });
            progressDialog.show();
        }

        @Override
        protected ArrayList<String> doInBackground(String... params) {
            ArrayList<String> results = new ArrayList<>();
            // This null never reaches onPostExecute, because AsyncTask calls onCancelled instead
            // for a cancelled task.
            if (isCancelled()) return null;
            try {
                // Jsoup throws if the connection or the read takes longer than 9000 ms, and that
                // lands in the catch below.
                Connection connection = Jsoup.connect(url).timeout(9000);
                Document doc = connection.get();
                String name = "", address = "";
                // The first li of the first block holding one is the name; the text of the next
                // block is the address.
                for (Element element : doc.select("div[class=margin-bottom-20]")) {
                    // Example: blocks A (no li), B (li "Joe") and C ("1 High St") give the name
                    // "Joe" and the address "1 High St"; A is passed over because it has no li. If
                    // the name comes from the last block, the address stays empty.
                    if (name.equals("")) {
                        Element li = element.selectFirst("li");
                        if (li != null) name = li.text().trim();
                    } else {
                        address = element.text().trim();
                        break;
                    }
                }
                // An empty name means no block held an li, which is reported as a single "" entry.
                if (name.equals("")) {
                    results.add("");
                } else {
                    results.add(name);
                    results.add(address);
                    results.add(phone);
                }
            } catch (IOException | UncheckedIOException e) {
                results.add("Exception Caught");
            }
            return results;
        }

        @Override
        protected void onPostExecute(ArrayList<String> results) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The load-error marker is checked before the size test, because it is also a
            // single-entry list.
            if (results.get(0).equals("Exception Caught")) {
                Toast.makeText(YpWorldWide.this, getResources().getString(R.string.error_page_australia),
                        Toast.LENGTH_LONG).show();
            } else if (results.size() == 1) {
                Toast.makeText(YpWorldWide.this, getResources().getString(R.string.no_result_found),
                        Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(YpWorldWide.this, YpAustraliaResult.class);
                // YpAustraliaResult receives the three-entry list under the "Result" key.
                intent.putStringArrayListExtra("Result", results);
                startActivity(intent);
            }
        }
    }
}
