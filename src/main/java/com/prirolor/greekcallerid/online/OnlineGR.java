package com.prirolor.greekcallerid.online;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.general.ConnectionChecker;
import com.prirolor.greekcallerid.general.ListStorage;
import com.prirolor.greekcallerid.offline.OfflineCallsDialog;

import org.jsoup.Jsoup;
import org.jsoup.Connection;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OnlineGR extends AppCompatActivity {

    /**
     * Kept so the progress dialog's cancel button can reach the running task; a new task replaces
     * it on each search.
     */
    private SearchTask searchTask;
    private String serviceUrl;
    /**
     * Holds the URL-encoded number once a search starts, and is also returned as the third result
     * entry.
     */
    private String phoneNumber;
    private ArrayList<String> offlineCalls = new ArrayList<>();
    private EditText phoneInput;

    /*
    Η μέθοδος loadOfflineCalls() καθαρίζει το ArrayList offlineCalls και φορτώνει σε αυτό
    τα offline δεδομένα. Ουσιαστικά, είναι μια βοηθητική μέθοδος για το Long Click.
     */
    private void loadOfflineCalls() {

        // clear() empties the old list, which loadList's returned list then replaces.
        offlineCalls.clear();
        ListStorage load = new ListStorage(this);
        offlineCalls = load.loadList(OnlineGR.this, "offlinecalls.txt");

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_gr);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        phoneInput = findViewById(R.id.et_telephone);

        Button searchButton = findViewById(R.id.btn_search);

        searchButton.setOnClickListener(v -> {

            // For example, "+30 210 123 4567" loses every "+30" and every space and becomes
            // "2101234567".
            phoneNumber = phoneInput.getText().toString()
                    .replace("+30", "")
                    .replace(" ", "")
                    .trim();

            // Input made only of "+30" and spaces also ends up empty and gets the field error.
            if (phoneNumber.equals("")) {
                phoneInput
                        .setError(getResources()
                                .getString(R.string.empty_telephone));
            } else {
                try {
                    // If encoding fails, the toast is shown but the search still goes ahead with
                    // the unencoded number.
                    phoneNumber = URLEncoder.encode(phoneNumber, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Toast.makeText(OnlineGR.this, getResources()
                            .getString(R.string.error_encoding), Toast.LENGTH_LONG).show();
                }
                ConnectionChecker connection = new ConnectionChecker(
                        getApplicationContext());
                if (connection.isOnline()) {
                    // serviceUrl is set before the task is created, because doInBackground reads
                    // it from this field.
                    serviceUrl = "https://lookup.example/android/index2.php";
                    searchTask = null;
                    searchTask = new SearchTask();
                    searchTask.execute();
                } else {
                    Toast.makeText(OnlineGR.this, getResources()
                            .getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Returning true consumes the long press, so the click handler does not also fire.
        searchButton.setOnLongClickListener(v -> {
            loadOfflineCalls();
            // OfflineCallsDialog is shown only when the saved file yielded at least one entry.
            if (offlineCalls.size() == 0) {
                AlertDialog.Builder dialogShowEmpty = new AlertDialog.Builder(OnlineGR.this);
                dialogShowEmpty.setCancelable(true);
                dialogShowEmpty.setMessage(
                        getResources().getString(R.string.tv_empty_phones_view));
                dialogShowEmpty.setPositiveButton(
                        getResources().getString(R.string.dialog_ok), null);
                dialogShowEmpty.show();
            } else {
                new OfflineCallsDialog(
                        OnlineGR.this, findViewById(R.id.sv), false);
            }
            return true;
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the toolbar's home button is handled here; it closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    // Μετατρέπει λέξεις από \\uXXXX escape sequences (χωρισμένες με κενό) σε κείμενο
    private String decodeEscapes(String unicode) {

        String[] words;
        String[] escapeParts;
        String decodedText = "";
        words = unicode.split(" ");

        for (int m = 0; m < words.length; m++) {

            // Backslashes that start no backslash-u escape are dropped, and the word is split at
            // each escape. Text before the first escape, such as a plain word, is kept, and so is
            // text after the four hex digits of an escape, such as a dot or a hyphen.
            words[m] = words[m].replaceAll("\\\\(?!u)", "");
            escapeParts = words[m].split("\\\\u");
            decodedText = decodedText + escapeParts[0];

            for (int k = 1; k < escapeParts.length; k++) {
                // Only the first four characters after each escape marker are read as a hex code
                // unit; the rest of the part is appended unchanged.
                char unc = (char) Integer.parseInt(escapeParts[k].substring(0, 4), 16);
                decodedText = decodedText + unc + escapeParts[k].substring(4);
            }
            // A space follows every word, so runs of spaces are kept inside the text, and only the
            // ones at the ends are removed by trim.
            decodedText = decodedText + " ";
        }

        return decodedText.trim();

    }


    class SearchTask extends AsyncTask<String, Void, ArrayList<String>> {

        /**
         * Created in onPreExecute and dismissed either by its cancel button or in onPostExecute.
         */
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            progressDialog = new ProgressDialog(OnlineGR.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources()
                    .getString(R.string.please_wait));

            // cancel(true) may interrupt the request, and once a task is cancelled, AsyncTask
            // calls onCancelled instead of onPostExecute.
            progressDialog.setButton(
                    ProgressDialog.BUTTON_POSITIVE, getResources()
                            .getString(R.string.dialog_cancel),
                    (dialog, which) -> {
                        progressDialog.dismiss();
                        if (searchTask != null) {
                            searchTask.cancel(true);
                        }
                    });

            progressDialog.show();

        }

        @Override
        protected ArrayList<String> doInBackground(String... params) {

            ArrayList<String> results = new ArrayList<>();

            // This only catches a cancel made before the request starts.
            if (isCancelled()) {
                return null;
            }

            try {
                Connection con = Jsoup.connect(serviceUrl);
                con.method(Connection.Method.POST);
                // The number is sent as the POST form field i.
                con.data("i", phoneNumber);
                Connection.Response resp = con.execute();

                boolean hasok = false;

                // A single empty string is the shared no-result signal that onPostExecute checks
                // for.
                if (resp == null) {
                    results.add("");
                    return results;
                }

                String txt = resp.body();

                Pattern ptk = Pattern.compile("\"tk\":\"(.*?)\"");
                Matcher mtk = ptk.matcher(txt);

                // Results are built only when tk is present and differs from this literal;
                // otherwise hasok stays false and the single-empty-string result is returned.
                if (mtk.find() && !mtk.group(1).equals("12345")) {

                    String entry;
                    hasok = true;

                    String tk = mtk.group(1);

                    String name = "";
                    String epag = "";
                    String poli = "";
                    String adr = "";
                    String distr = "";
                    String nomos = "";

                    // These patterns need "," right after the value, so a field is found only when
                    // another key follows it; if it is not found, the field stays an empty string.
                    Pattern pname = Pattern.compile("\"name\":\"(.*?)\",\"");
                    Matcher mname = pname.matcher(txt);
                    if (mname.find()) {
                        name = mname.group(1);
                    }

                    Pattern pepag = Pattern.compile("\"epag\":\"(.*?)\",\"");
                    Matcher mepag = pepag.matcher(txt);
                    if (mepag.find()) {
                        epag = mepag.group(1);
                    }

                    Pattern ppoli = Pattern.compile("\"poli\":\"(.*?)\",\"");
                    Matcher mpoli = ppoli.matcher(txt);
                    if (mpoli.find()) {
                        poli = mpoli.group(1);
                    }

                    Pattern padr = Pattern.compile("\"adr\":\"(.*?)\",\"");
                    Matcher madr = padr.matcher(txt);
                    if (madr.find()) {
                        adr = madr.group(1);
                    }

                    Pattern pdistr = Pattern.compile("\"distr\":\"(.*?)\",\"");
                    Matcher mdistr = pdistr.matcher(txt);
                    if (mdistr.find()) {
                        distr = mdistr.group(1);
                    }

                    Pattern pnomos = Pattern.compile("\"nomos\":\"(.*?)\",\"");
                    Matcher mnomos = pnomos.matcher(txt);
                    if (mnomos.find()) {
                        nomos = mnomos.group(1);
                    }

                    // An empty field still leaves its separator space; for example, name A with an
                    // empty epag gives "A ".
                    entry = decodeEscapes(name) + " " + decodeEscapes(epag);
                    results.add(entry);

                    // tk is appended as matched, without escape decoding.
                    entry = decodeEscapes(adr) + " " + decodeEscapes(poli)
                            + " " + decodeEscapes(distr) + " " + decodeEscapes(nomos) + " " + tk;

                    results.add(entry);

                    entry = phoneNumber;
                    results.add(entry);

                }

                if (!hasok) {
                    results.add("");
                    return results;
                }
            } catch (IOException e) {
                // Both I/O exception types give the same single marker, which onPostExecute turns
                // into the error-page toast.
                results.add("Exception Caught");
                return results;

            } catch (org.jsoup.UncheckedIOException e) {
                results.add("Exception Caught");
                return results;
            }

            return results;

        }

        @Override
        protected void onPostExecute(ArrayList<String> results) {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // results is never null here, since null only comes back from a cancelled task.
            if (results.get(0).equalsIgnoreCase("Exception Caught")) {
                Toast.makeText(OnlineGR.this,
                        getResources().getString(R.string.error_page),
                        Toast.LENGTH_LONG).show();
            } else if (results.get(0).equals("") && results.size() == 1) {
                Toast.makeText(OnlineGR.this,
                        getResources().getString(R.string.no_result_found),
                        Toast.LENGTH_SHORT).show();
            } else {

                // Any other list, which here is the three-entry result, is passed to the result
                // screen under the key Result.
                Intent intent = new Intent(OnlineGR.this, OnlineGRResult.class);
                intent.putStringArrayListExtra("Result", results);
                startActivity(intent);

            }

        }


        /**
         * Left empty; the cancel button has already dismissed the progress dialog before
         * cancelling.
         */
        @Override
        protected void onCancelled() {

        }
    }

}
