/*
 * Checks an EU VAT number against the VIES SOAP service and shows what comes back. The spinner
 * keeps countryCode in step with the matching entry of the vat_country_string array. The Verify
 * button trims the entered number, rejects it if empty, checks connectivity and then starts a
 * fresh VatCheckTask. The task posts a checkVatApprox envelope and parses the reply with Jsoup,
 * writing the parsed fields straight into this activity's fields and returning only a list of
 * status markers. onPostExecute reads those markers and fields to choose between an error toast, a
 * fault message and the result dialog, whose map button uses the parsed address.
 */
package com.prirolor.greekcallerid.online;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.general.ConnectionChecker;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Activity to use the VIES SOAP web service for VAT number verification.
 */
public class VIES extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    private EditText vatEditText;

    // SoapAction: checkVatApprox

    // Variables for vat verification
    private String countryCode = "";
    private String vatNumber = "";
    /**
     * The fields from faultString to traderAddress are written by the background task and read on
     * the main thread in onPostExecute and showResultDialog. They are reset to "" only when a
     * reply is parsed, so faultString stays null until the first parse.
     */
    private String faultString;
    private String valid;
    private String responseCountryCode;
    private String responseVatNumber;
    private String companyType;
    private String traderName;
    private String traderAddress;

    // Get country selection
    private String[] countryCodes;

    // VAT Verify Task instance
    private VatCheckTask verifyTask;

    // region Dialogs for showing info

    // Dialog to show check vat results
    private void showResultDialog () {

        // Define results string
        String checkResultsMessage;

        // valid holds the text of the last "valid" element. Only the exact text "false" counts as
        // invalid, so any other text, including "", takes the success branch. Only a valid result
        // clears the input, and an invalid number is left in place to edit.
        if (valid.equals ("false")) {
            checkResultsMessage = getResources().getString(R.string.invalid_vies_result);

        } else {

            // Empty input field
            vatEditText.setText("");

            // Construct message
            checkResultsMessage = getResources().getString(R.string.result_valid_vat) + "\n\n" +
                getResources().getString(R.string.result_name_vat) + " " + traderName + "\n\n" +
                getResources().getString(R.string.result_address_vat) + " " + traderAddress + "\n\n" +
                getResources().getString(R.string.result_company_type_vat) + " " + companyType + "\n\n" +
                getResources().getString(R.string.result_country_code_vat) + " " + responseCountryCode + "\n\n" +
                getResources().getString(R.string.result_vat) + " " + responseVatNumber;

        }

        // Define try results dialog
        AlertDialog.Builder vatCheckResultDialog = new AlertDialog.Builder (this);
        // The dialog is not cancelable, so the user must choose OK, which only closes it, or the
        // map search.
        vatCheckResultDialog.setCancelable (false);
        vatCheckResultDialog.setMessage (checkResultsMessage);

        // Declare and initialize dialog button
        vatCheckResultDialog.setPositiveButton (
                getResources().getString(R.string.dialog_ok),
                null
        );

        // Negative button: address search in google maps
        vatCheckResultDialog.setNegativeButton (
                getResources().getString(R.string.dialog_search_address),
                (dialog, id) -> {

                    // traderAddress is "" when the reply had no traderAddress element. In that
                    // case the button warns instead of opening an empty map query.
                    if (traderAddress.equals("")) {

                        Toast.makeText(
                                this,
                                getResources().getString(R.string.warning_address),
                                Toast.LENGTH_SHORT
                        ).show();

                    } else {

                        // The address is URL-encoded before being appended as the q parameter.
                        Uri gmmIntentUri = Uri.parse ("http://maps.google.com/maps?q=" + Uri.encode(traderAddress));
                        Intent mapIntent = new Intent (Intent.ACTION_VIEW, gmmIntentUri);
                        startActivity (mapIntent);

                    }

                }
        );

        // Show alert dialog
        vatCheckResultDialog.show();

    }

    // Show messages
    private void showMessageDialog (String text) {

        // Define try results dialog
        AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(this);

        // Set texts
        infoDialogBuilder.setCancelable (false);
        infoDialogBuilder.setMessage (text);
        // A null listener makes OK just close this non-cancelable dialog.
        infoDialogBuilder.setPositiveButton(getResources().getString(R.string.dialog_ok), null);

        // Show alert dialog
        infoDialogBuilder.show();

    }
    // endregion

    // The workhorse class of the whole activity
    private class VatCheckTask extends AsyncTask<String, Void, ArrayList<String>> {

        // Progressbar
        ProgressDialog progressDialog;

        /**
         * This runs on the main thread before doInBackground, so the progress dialog is showing
         * before any network work starts.
         */
        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // Show progress dialog
            progressDialog = new ProgressDialog (VIES.this);
            progressDialog.setCancelable (false);
            progressDialog.setMessage (getResources().getString(R.string.please_wait));

            // Cancel button: dismiss dialog and cancel the task
            progressDialog.setButton (
                    ProgressDialog.BUTTON_POSITIVE,
                    getResources().getString(R.string.dialog_cancel),
                    (dialog, which) -> {

                        // Cancel dismisses the dialog and asks the newest task to stop, with
                        // interruption. A cancelled AsyncTask gets onCancelled instead of
                        // onPostExecute, so no result is shown.
                        progressDialog.dismiss();
                        if (verifyTask != null)
                            verifyTask.cancel(true);

                    });
            progressDialog.show();

        }

        @Override
        protected ArrayList<String> doInBackground(String... params) {

            // Code runs in a worker thread
            HttpURLConnection conn = null;

            // Results declaration
            ArrayList<String> result = new ArrayList <>();

            // If the task was cancelled before it started working, it returns null. onPostExecute
            // is not called for a cancelled task, so that null is never read there.
            if (!isCancelled()) {

                // Counts the FaultString and valid elements found
                int matchCount = 0;

                // matchCount counts the FaultString and valid matches. It stays 0 when the response
                // carried neither or was never parsed.
                try {

                    // Only countryCode and vatNumber are filled in the envelope. The number is
                    // HTML-escaped so characters such as < or & cannot break the XML, and the
                    // country code comes from the resource array.
                    URL url = new URL ("https://ec.europa.eu/taxation_customs/vies/services/checkVatService");

                    // Set xml request
                    String requestXml =
                        "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"" +
                        " xmlns:urn=\"urn:ec.europa.eu:taxud:vies:services:checkVat:types\"> " +
                        "<soapenv:Header/>" +
                        "<soapenv:Body>" +
                        "<urn:checkVatApprox>" +
                        "<urn:countryCode>" + countryCode + "</urn:countryCode>" +
                        "<urn:vatNumber>" + TextUtils.htmlEncode(vatNumber) + "</urn:vatNumber>" +
                        "<urn:traderName></urn:traderName>" +
                        "<urn:traderCompanyType></urn:traderCompanyType>" +
                        "<urn:traderStreet></urn:traderStreet>" +
                        "<urn:traderPostcode></urn:traderPostcode>" +
                        "<urn:traderCity></urn:traderCity>" +
                        "<urn:requesterCountryCode></urn:requesterCountryCode>" +
                        "<urn:requesterVatNumber></urn:requesterVatNumber>" +
                        "</urn:checkVatApprox>" +
                        "</soapenv:Body>" +
                        "</soapenv:Envelope>";

                    conn = (HttpURLConnection)url.openConnection();
                    conn.setDoOutput (true);
                    conn.setDoInput (true);
                    conn.setUseCaches (false);
                    // A chunk length of 0 selects the default chunk size, so the body is streamed
                    // in chunks rather than sent with a fixed length.
                    conn.setChunkedStreamingMode (0);
                    conn.addRequestProperty ("Content-Type", "text/xml; charset=utf-8");
                    conn.addRequestProperty ("Content-Length", "" + requestXml.length());
                    conn.setRequestMethod ("POST");
                    conn.setRequestProperty ("Accept", "text/html,application/xhtml+xml,application/xml");

                    // Write request
                    OutputStream outPutStream = new BufferedOutputStream (conn.getOutputStream());
                    outPutStream.write (requestXml.getBytes());
                    outPutStream.flush();
                    // Closing the stream ends the request body, and getResponseCode then waits for
                    // the server's reply.
                    outPutStream.close();

                    // Only status codes up to 400 are read. A higher code skips parsing and leaves
                    // matchCount at 0.
                    if (conn.getResponseCode() <= 400) {

                        // Read data
                        InputStream in = conn.getInputStream();
                        InputStreamReader inputStreamReader;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            inputStreamReader = new InputStreamReader (in, StandardCharsets.UTF_8);
                        } else {
                            inputStreamReader = new InputStreamReader (in, StandardCharsets.UTF_8);
                        }

                        BufferedReader bufferedReader = new BufferedReader (inputStreamReader);
                        StringBuilder stringBuilder = new StringBuilder();
                        String line;

                        // readLine strips line endings, so each line is appended with "\n" to keep
                        // the reply's line structure.
                        while ((line = bufferedReader.readLine()) != null) {
                            stringBuilder.append (line).append ("\n");
                        }

                        bufferedReader.close();

                        // Process results
                        Element response;

                        // The reply is parsed with Jsoup, and the select calls below find elements
                        // by tag name anywhere in the document.
                        response = Jsoup.parse (stringBuilder.toString());

                        // Every shared field is reset before the loops, so a value missing from
                        // this reply reads as "" instead of a value left from an earlier check.
                        faultString = "";
                        valid = "";
                        responseCountryCode = "";
                        responseVatNumber = "";
                        companyType = "";
                        traderName = "";
                        traderAddress = "";

                        // Each loop keeps the text of the last match it iterates over. One "FAULT"
                        // is added to result per fault and one "OK" per valid match, so a fault
                        // alone still shows its reason.
                        for (Element element : response.select ("FaultString")) {
                            faultString = element.text();
                            result.add("FAULT");
                            matchCount++;
                        }

                        for (Element element : response.select ("valid")) {
                            valid = element.text();
                            result.add("OK");
                            matchCount++;
                        }

                        for (Element element : response.select ("countryCode")) {
                            responseCountryCode = element.text();
                        }

                        for (Element element : response.select ("vatNumber")) {
                            responseVatNumber = element.text();
                        }

                        for (Element element : response.select ("traderCompanyType")) {
                            companyType = element.text();
                        }

                        for (Element element : response.select ("traderName")) {
                            traderName = element.text();
                        }

                        for (Element element : response.select ("traderAddress")) {
                            traderAddress = element.text();
                        }

                    }

                    // matchCount is 0 when no FaultString or valid element was found, including
                    // when the status code skipped parsing. A lone "" then marks the reply as
                    // unusable. A reply with one valid element gives ["OK"], and one with a fault
                    // gives ["FAULT"].
                    if ((matchCount == 0) || (result.size() == 0)) {
                        result.add("");
                    }

                } catch (Exception e) {

                    // Any exception from opening, writing, reading or parsing appends "Exception
                    // Caught" and returns at once. The finally block still runs first.
                    result.add("Exception Caught");
                    return result;

                } finally {

                    // Disconnecting here covers every way out of the try block, including the
                    // early return above.
                    if (conn != null)
                        conn.disconnect();

                }

                if ((matchCount == 0) || (result.size() == 0)) {
                    result.add("");
                }

                return result;

            }

            return null;

        }

        /**
         * This runs on the main thread, so it can dismiss the progress dialog and show UI.
         */
        @Override
        protected void onPostExecute(ArrayList<String> result) {

            // Dismiss progress dialog
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // The markers are checked in order. An exception marker comes first, then the lone ""
            // that doInBackground adds when no FaultString or valid element was found, hence the
            // size of 1. In every other case the parsed shared fields decide.
            if ((result.get(0).equalsIgnoreCase ("Exception Caught"))) {

                // Alert user about error
                Toast errorToast = Toast.makeText(
                        VIES.this,
                        getResources().getString(R.string.error_page),
                        Toast.LENGTH_LONG
                );
                errorToast.show();

            } else if (result.get(0).equals ("") && (result.size() == 1)) {

                // Alert user about error
                Toast errorToast = Toast.makeText (
                        VIES.this,
                        getResources().getString(R.string.error_on_post),
                        Toast.LENGTH_LONG
                );
                errorToast.show();

            } else {

                // Process results
                String resultMessage;

                // faultString is still null only if no reply has been parsed in this activity
                // instance. After a parse it is "" when the reply had no FaultString element,
                // which leads to the result dialog; otherwise it holds the fault text shown to the
                // user.
                if (faultString == null) {

                    resultMessage = VIES.this.getResources().getString(R.string.failed_vies_unknown_reason);
                    VIES.this.showMessageDialog(resultMessage);

                } else if (faultString.equals("")) {

                    VIES.this.showResultDialog();

                } else {

                    resultMessage = VIES.this.getResources().getString(R.string.failed_vies_reason) + " " + faultString;
                    VIES.this.showMessageDialog(resultMessage);

                }

            }

        }

        /**
         * This is called instead of onPostExecute after cancel(true). The Cancel button has
         * already dismissed the progress dialog, so nothing is left to do.
         */
        @Override
        protected void onCancelled() {

            // Do nothing...

        }

    }

    // Activity processes
    @Override
    protected void onCreate (Bundle savedInstanceState) {

        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_vies);

        // Hide keyboard when activity start
        getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // View Findings
        vatEditText = findViewById (R.id.et_vat);
        Button btnVerify = findViewById (R.id.btn_verify);

        Spinner spinner = findViewById (R.id.spinner_vat_country);
        spinner.setOnItemSelectedListener (this);

        // countryCode starts as the spinner's current label. onItemSelected later replaces it with
        // the entry at the same position in the vat_country_string array.
        countryCode = spinner.getSelectedItem().toString();
        countryCodes = getResources().getStringArray (R.array.vat_country_string);

        // Verify the entered VAT number
        btnVerify.setOnClickListener (v -> {

            // The input is trimmed, so whitespace alone counts as empty and is flagged on the
            // field instead of being sent.
            vatNumber = vatEditText.getText().toString().trim();
            if (vatNumber.equals("")) {
                vatEditText.setError (getResources().getString(R.string.empty_vat_number));
            } else {

                // Check the internet connection
                ConnectionChecker conChecker = new ConnectionChecker (getApplicationContext());

                // When offline, only a toast is shown and no task starts.
                if (!conChecker.isOnline()) {

                    // Inform user for no connection
                    Toast errorToast = Toast.makeText(
                            VIES.this,
                            getResources().getString(R.string.no_internet),
                            Toast.LENGTH_LONG
                    );
                    errorToast.show();


                } else {

                    // Make sure verify task is null before run it
                    verifyTask = null;

                    // Initialize and run verify task
                    verifyTask = new VatCheckTask ();
                    // A new instance is needed because an AsyncTask can run only once. verifyTask
                    // points at the newest task, so the progress dialog's Cancel stops that one.
                    // No parameters are passed; the task reads countryCode and vatNumber from the
                    // activity's fields.
                    verifyTask.execute();

                }

            }

        });

    }

    @Override
    public void onItemSelected (AdapterView<?> parent, View view, int position, long id) {

        // position indexes countryCodes, so the spinner entries and the vat_country_string array
        // must share order and length.
        countryCode = countryCodes[position];

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

        // Do nothing...

    }

    // Go back, when done
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {

        // The up arrow finishes the activity and returns to the screen that opened it.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected (item);
        }

    }

}
