/*
 * Lets the user send a free-text report about a phone number, with an email and a sum captcha, to
 * a remote service. onCreate loads or creates the stored user id, finds the inputs and prefills
 * the phone from the PHONE_NUMBER extra. A click validates the phone, message, email and captcha,
 * shows the details for confirmation and only then starts SubmitTask. The task posts the fields on
 * a background thread and collects the reply's result elements into the shared results list.
 * onPostExecute shows success for code 1, an error toast for a failure or code 0, and a version
 * warning for anything else; a long press on send opens the stored offline calls.
 */
package com.prirolor.greekcallerid.greekcalleridsite;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.general.GreekCallerIdUtils;
import com.prirolor.greekcallerid.general.ConnectionChecker;
import com.prirolor.greekcallerid.general.ListStorage;
import com.prirolor.greekcallerid.offline.OfflineCallsDialog;

import org.jsoup.Jsoup;
import org.jsoup.Connection;
import org.jsoup.nodes.Element;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

/**
 * Class   : Report
 * purpose : Implements manual insertion reports from the user
 */

public class Report extends AppCompatActivity {

    /**
     * Form values copied on each send click and read later by SubmitTask on its background thread;
     * url is set in submitReport.
     */
    private String phone = "", message = "", email = "", session = "", url, userId = "";
    private int captchaAnswer, userCaptcha;
    private EditText phoneInput, messageInput, emailInput, captchaInput;
    private Button sendButton;
    private SharedPreferences prefs;
    private SubmitTask sendTask;
    /**
     * Texts of the reply's result elements, cleared and refilled by each reply and read by
     * onPostExecute.
     */
    private final ArrayList<String> results = new ArrayList<>();
    private ArrayList<String> offlineCalls = new ArrayList<>();

    /**
     * purpose: create captcha from random values
     */
    private void setupCaptcha() {
        GreekCallerIdUtils greekCallerIdUtils = new GreekCallerIdUtils();
        // With a list 2, 5, 7 the hint shows "2 + 5 = ?" and only an input of 7 matches
        // captchaAnswer.
        ArrayList<Integer> captcha = greekCallerIdUtils.generateRandomPair();
        captchaAnswer = captcha.get(2);
        captchaInput.setHint(captcha.get(0) + " + " + captcha.get(1) + " = ?");
    }

    /**
     * purpose: read the value of the captcha code entered by the user
     */
    private int readCaptchaAnswer() {

        // Blank input gives 21 instead of calling Integer.parseInt on an empty string, which would
        // throw. Input that is no int, such as too many digits, gives 21 too: no sum is 21.
        String captchaText = captchaInput.getText().toString().trim();

        if (!captchaText.equals(""))
            try {
                userCaptcha = Integer.parseInt(captchaText);
            } catch (NumberFormatException e) {
                userCaptcha = 21;
            }
        else
            userCaptcha = 21;

        return userCaptcha;
    }

    /**
     * purpose: generate user Id
     */
    private void ensureUserId() {

        String androidId;

        // A missing or empty ANDROID_ID becomes "ID", and a random number from 0 to 999999 follows
        // the colon.
        if (Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID) != null)
            androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        else
            androidId = "";

        if (androidId.equals(""))
            androidId = "ID";

        androidId += ":" + new Random().nextInt(1000000);

        this.userId = androidId;

        // Saved under User_ID so later launches reuse it instead of making a new one.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("User_ID", this.userId);
        editor.apply();
    }

    /**
     * purpose: generate session key
     */
    private String firstCharacter(String phone) {

        // The first character of the number, e.g. "2101234567" gives "2"; "000" comes only from an
        // empty string, which the click checks rule out.
        if (phone.length() > 0)
            phone = phone.substring(0, 1);
        else
            phone = "000";

        return phone;
    }

    /**
     * purpose: setup send button behavior
     */
    private void setupSendButton() {
        sendButton.setOnClickListener(v -> {

            // Spaces are stripped from inside the number too.
            phone = phoneInput.getText().toString().trim().replace(" ", "");
            message = messageInput.getText().toString().trim();
            email = emailInput.getText().toString().trim();

            userCaptcha = readCaptchaAnswer();

            // Each field is checked in turn and only the first problem is reported; every field,
            // email included, is required.
            if (phone.equals(""))
                Toast.makeText(Report.this, getResources().getString(R.string.empty_report_number), Toast.LENGTH_SHORT).show();
            else if (message.equals(""))
                Toast.makeText(Report.this, getResources().getString(R.string.empty_message), Toast.LENGTH_SHORT).show();
            else if (email.equals(""))
                Toast.makeText(Report.this, getResources().getString(R.string.empty_email), Toast.LENGTH_SHORT).show();
            else if (captchaAnswer != userCaptcha)
                captchaInput.setError(getResources().getString(R.string.wrong_captcha));
            else {
                // Any non-empty number goes straight to confirmation, whatever its prefix.
                submitReport();
            }
        });
    }

    /**
     * purpose: on long click import offline calls as a dialog to display
     */
    private void setupLongClickListener() {

        sendButton.setOnLongClickListener(v -> {

            loadOfflineCalls();

            // An empty list shows a plain message; returning true below keeps the long press from
            // also firing the click.
            if (offlineCalls.size() == 0)
                new AlertDialog.Builder(Report.this).setCancelable(true).setMessage(getResources().getString(R.string.tv_empty_phones_view))
                        .setPositiveButton(getResources().getString(R.string.dialog_ok), null).show();
            else
                new OfflineCallsDialog(Report.this, findViewById(R.id.sv), false);

            return true;
        });
    }

    /**
     * purpose: submit the report to the server (it goes only after the user confirms the input)
     */
    private void submitReport() {
        url = "https://www.phone-reports.example/api/report.php";

        ConnectionChecker checker = new ConnectionChecker(getApplicationContext());

        if (checker.isOnline()) {

            String phoneNotice = "";

            // Any length but 10 adds the warning with the real count, e.g. 12 digits append "
            // 12)".
            if (phone.length() != 10)
                phoneNotice = getResources().getString(R.string.phone_digits_warning) + " " + phone.length() + ")";

            // All three values are shown so the user can check them before the post.
            String details = getResources().getString(R.string.tv_phone_number) + " " + phone + " " + phoneNotice +
                    "\n\n" + getResources().getString(R.string.email) + " " + email +
                    "\n\n" + getResources().getString(R.string.message) + " " + message;

            AlertDialog.Builder builder = new AlertDialog.Builder(Report.this);

            builder.setIcon(R.drawable.ic_icon_info);
            builder.setTitle(getResources().getString(R.string.title_report));
            builder.setMessage(details);

            // Only this button starts the post; the session is derived from the phone now, and a
            // fresh task is made because an AsyncTask runs only once.
            builder.setPositiveButton(getResources().getString(R.string.dialog_send), (dialog, which) -> {

                session = firstCharacter(phone);

                sendTask = null;
                sendTask = new SubmitTask();
                sendTask.execute();
            });

            builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);
            builder.show();
        } else
            Toast.makeText(Report.this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
    }

    /**
     * purpose: load list of offline calls
     */
    private void loadOfflineCalls() {
        offlineCalls.clear();
        ListStorage listStorage = new ListStorage(this);
        // The returned list replaces the field outright.
        offlineCalls = listStorage.loadList(Report.this, "offlinecalls.txt");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Generates and saves an id only when none was stored, before any send can use it.
        userId = prefs.getString("User_ID", "");
        if (userId.equals(""))
            ensureUserId();

        phoneInput = findViewById(R.id.et_phone);
        messageInput = findViewById(R.id.et_message);
        emailInput = findViewById(R.id.et_email);
        captchaInput = findViewById(R.id.et_captcha);
        sendButton = findViewById(R.id.btn_send);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            phoneInput.setText(extras.getString("PHONE_NUMBER"));
        }

        setupSendButton();
        setupLongClickListener();
        // Runs last, as it needs captchaInput already found.
        setupCaptcha();
    }

    /**
     * purpose: close the screen when the home button is pressed
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home closes the screen; other items get the default handling.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        } else {
            finish();
            return true;
        }
    }

    /**
     * The progress dialog belongs to this screen's window, so it is closed here, and a send still
     * running, e.g. after a rotation, is cancelled without interrupting it: the request ends, but
     * no answer dialog is shown on the closed window.
     */
    @Override
    protected void onDestroy() {
        if (sendTask != null) {
            sendTask.cancel(false);
            sendTask.progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * A modal progress dialog, the POST off the UI thread, then the reply turned into a toast or
     * dialog on the UI thread.
     */
    private class SubmitTask extends AsyncTask<String, Void, ArrayList<String>> {
        ProgressDialog progressDialog;

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Report.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            // The dialog is not cancelable, so this button is the way to stop; cancel(true)
            // interrupts the request and AsyncTask then skips onPostExecute.
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.dialog_cancel),
                    (dialog, which) -> {
                        progressDialog.dismiss();
                        if (sendTask != null)
                            sendTask.cancel(true);
                    });
            progressDialog.show();
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected ArrayList<String> doInBackground(String... urls) {

            ArrayList<String> results_str = new ArrayList<>();

            // Cancelled before starting: returns null and posts nothing.
            if (!isCancelled()) {

                try {
                    Connection connection = Jsoup.connect(url);

                    connection.method(Connection.Method.POST);
                    // An 8000 ms limit; expiry raises an IOException caught below.
                    connection.timeout(8000);

                    // Form fields of the POST; session is the phone's first character and user_id
                    // the stored id.
                    connection.data("phone", phone);
                    connection.data("message", message);
                    connection.data("email", email);
                    connection.data("session", session);
                    connection.data("user_id", userId);

                    Connection.Response response = connection.execute();

                    if (response != null) {

                        String body = response.body();

                        results.clear();
                        // Parsed as HTML; only result elements are read here, their texts kept in
                        // document order.
                        Element doc = Jsoup.parse(body);
                        for (Element element : doc.select("result"))
                            results.add(element.text());
                    }

                    // One entry: the first result text, or "" when there is no result element.
                    results_str.add(results.size() == 0 ? "" : results.get(0));

                } catch (IOException e) {
                    // Any connect or read failure becomes the marker checked first in
                    // onPostExecute.
                    results_str.add("Exception Caught");
                } catch (org.jsoup.UncheckedIOException e) {
                    results_str.add("Exception Caught");
                }

                return results_str;
            }

            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            // An empty results list yields a lone "", so the second test stops before
            // results.get(0) is read; code "0" also counts as a failed post.
            if (result.get(0).equalsIgnoreCase("Exception Caught"))
                Toast.makeText(Report.this, getResources().getString(R.string.error_page), Toast.LENGTH_LONG).show();
            else if ((result.get(0).equals("") && result.size() == 1) || results.get(0).equals("0"))
                Toast.makeText(Report.this, getResources().getString(R.string.error_on_post), Toast.LENGTH_LONG).show();
            else {
                // Only code "1" counts as success and clears all three inputs; any other code
                // shows the version warning.
                if (results.get(0).equals("1")) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(Report.this);
                    builder.setMessage(getResources().getString(R.string.success_report_submit));
                    builder.setCancelable(false);
                    builder.setPositiveButton(getResources().getString(R.string.dialog_ok), null);
                    builder.show();

                    phoneInput.setText("");
                    messageInput.setText("");
                    emailInput.setText("");

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Report.this);
                    builder.setMessage(getResources().getString(R.string.api_version_warning));
                    builder.setCancelable(false);
                    builder.setPositiveButton(getResources().getString(R.string.dialog_ok), null);
                    builder.show();
                }
            }
        }
    }
}
