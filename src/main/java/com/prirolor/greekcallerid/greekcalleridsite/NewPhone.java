/*
 * Lets the user report a phone number with a category, a name and a comment, guarded by a sum
 * captcha, and posts it to a remote service. onCreate reads or creates a stored user id, finds the
 * inputs and prefills the phone from the PHONE_NUMBER extra. A click on send validates the form,
 * may warn about the number's prefix, shows a confirmation dialog and only then starts SubmitTask.
 * SubmitTask posts the activity's fields on a background thread and gathers the reply's result and
 * reported_as elements into the shared lists. onPostExecute then maps the first result code to a
 * toast or dialog. A long press on send opens the stored offline calls instead.
 */
package com.prirolor.greekcallerid.greekcalleridsite;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.dialing.GreekPlaces;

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
 * Class   : NewPhone
 * purpose : Implements manually inserting a phone with submit button
 */

public class NewPhone extends AppCompatActivity {

    /**
     * Codes the server returns as the text of the first result element; onPostExecute compares
     * them as strings, e.g. a first result of "2" selects PHONE_EXISTS.
     */
    private static final int NO_RESULTS = 0;
    private static final int PHONE_ADDED = 1;
    private static final int PHONE_EXISTS = 2;
    private static final int PHONE_EXISTS_SAVED_COMMENT = 3;
    private static final int NO_VALID_SESSION = 4;

    /**
     * Form values copied from the inputs on each send click and read later by SubmitTask on its
     * background thread; url is set in submitReport before any task starts.
     */
    private String phone = "", category = "", username = "", comment = "", session = "", url, userId = "";
    /**
     * captchaAnswer is the expected sum from setupCaptcha; userCaptcha is the parsed input, or 21
     * when it is blank or not a number.
     */
    private int captchaAnswer, userCaptcha;
    private EditText phoneInput, usernameInput, commentInput, captchaInput;
    private AutoCompleteTextView categoryInput;
    private Button sendButton;
    private SharedPreferences prefs;
    /**
     * The most recent send; onDestroy cancels it and closes its progress dialog.
     */
    private NewPhone.SubmitTask sendTask;
    /**
     * Filled by doInBackground from the reply's result and reported_as elements in document order,
     * and read by onPostExecute; each reply clears both lists before filling them.
     */
    private final ArrayList<String> results = new ArrayList<>();
    private final ArrayList<String> reportedAs = new ArrayList<>();
    /**
     * Replaced on each long press by the list loaded from offlinecalls.txt.
     */
    private ArrayList<String> offlineCalls = new ArrayList<>();

    /**
     * purpose: create captcha from random values
     */
    private void setupCaptcha() {
        GreekCallerIdUtils greekCallerIdUtils = new GreekCallerIdUtils();
        // Indexes 0 and 1 are the operands shown in the hint and index 2 is the answer the input
        // must equal; with a list 3, 4, 7 the hint reads "3 + 4 = ?" and only 7 passes.
        ArrayList<Integer> captcha = greekCallerIdUtils.generateRandomPair();
        captchaAnswer = captcha.get(2);
        captchaInput.setHint(captcha.get(0) + " + " + captcha.get(1) + " = ?");
    }

    /**
     * purpose: read the value of the captcha code entered by the user
     */
    private int readCaptchaAnswer() {

        // Blank input gives 21 instead of calling Integer.parseInt on an empty string, which would
        // throw NumberFormatException. Input that is no int, such as too many digits, gives 21
        // too: no sum is 21.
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

        String existingId;

        // Falls back to "ID" when the platform gives no ANDROID_ID or an empty one, then appends a
        // random number from 0 to 999999, e.g. "ID:48213".
        if (Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID) != null)
            existingId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        else
            existingId = "";

        if (existingId.equals(""))
            existingId = "ID";

        existingId += ":" + new Random().nextInt(1000000);

        this.userId = existingId;

        // Stored under User_ID so onCreate finds it on later launches and keeps the same id; prefs
        // must be assigned before this runs.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("User_ID", this.userId);
        editor.apply();
    }

    /**
     * purpose: generate session key
     */
    private String firstCharacter(String phone) {

        // Returns the first character of the phone, e.g. "6912345678" gives "6", or "000" for an
        // empty string; the click checks keep the phone non-empty on the send path.
        if (phone.length() > 0)
            phone = phone.substring(0, 1);
        else
            phone = "000";

        return phone;
    }

    /**
     * purpose: setup the contents of the fields and how the fields interact
     */
    private void setupForm() {
        sendButton.setOnClickListener(v -> {

            // Spaces are removed anywhere in the number, so "69 1234 5678" becomes "6912345678".
            phone = phoneInput.getText().toString().trim().replace(" ", "");
            category = categoryInput.getText().toString().trim();
            username = usernameInput.getText().toString().trim();
            comment = commentInput.getText().toString().trim();

            userCaptcha = readCaptchaAnswer();

            // An empty name is sent as the localized anonymous text.
            if (username.equals(""))
                username = getResources().getString(R.string.anonymous);

            // Checks run in order and stop at the first failure: phone, then category, then
            // captcha; a wrong captcha marks the captcha field with an error instead of showing a
            // toast.
            if (phone.equals(""))
                Toast.makeText(NewPhone.this, getResources().getString(R.string.empty_report_number), Toast.LENGTH_SHORT).show();
            else if (category.equals(""))
                Toast.makeText(NewPhone.this, getResources().getString(R.string.empty_phone_category), Toast.LENGTH_SHORT).show();
            else if (userCaptcha != captchaAnswer)
                captchaInput.setError(getResources().getString(R.string.wrong_captcha));
            else {
                // Numbers starting with "+", "2" or "69" go straight to confirmation; any other,
                // e.g. "7012345678", first shows a warning whose continue button still submits.
                if (phone.startsWith("+") || phone.startsWith("2") || phone.startsWith("69"))
                    submitReport();
                else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(NewPhone.this);

                    builder.setIcon(R.drawable.ic_icon_info);
                    builder.setTitle(getResources().getString(R.string.title_warning));
                    builder.setMessage(getResources().getString(R.string.message_no_greek_number));

                    builder.setPositiveButton(getResources().getString(R.string.dialog_continue), (dialog, which) -> submitReport());
                    builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);
                    builder.show();
                }
            }

        });

        // The watcher reacts to no change; suggestions come only from the adapter below.
        categoryInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                // no need for this, but it's needed for implementation of TextWatcher
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // no need for this, but it's needed for implementation of TextWatcher
            }
        });

        // Offers the entries of GreekPlaces().getPlaces() as drop-down suggestions; an
        // AutoCompleteTextView still accepts any typed category.
        categoryInput.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, new GreekPlaces().getPlaces()));
    }

    /**
     * purpose: on long click import offline calls as a dialog to display
     */
    private void setupLongClickListener() {

        // Returning true consumes the long press, so the click handler does not also run.
        sendButton.setOnLongClickListener(v -> {

            loadOfflineCalls();

            // An empty list gets a plain message; otherwise the offline calls dialog is built over
            // the view with id sv.
            if (offlineCalls.size() == 0)
                new AlertDialog.Builder(NewPhone.this).setCancelable(true).setMessage(getResources().getString(R.string.tv_empty_phones_view))
                        .setPositiveButton(getResources().getString(R.string.dialog_ok), null).show();
            else
                new OfflineCallsDialog(NewPhone.this, findViewById(R.id.sv), false);

            return true;
        });
    }

    /**
     * purpose: submit the new phone to the server (it goes only after the user confirms the input)
     */
    private void submitReport() {
        url = "https://www.phone-reports.example/api/add.php";

        ConnectionChecker checker = new ConnectionChecker(getApplicationContext());

        // When offline, only a toast is shown and nothing is sent.
        if (checker.isOnline()) {

            String phoneNotice = "";

            // A length other than 10 adds a notice with the real count, e.g. a 7-digit number
            // appends the warning text followed by " 7)".
            if (phone.length() != 10)
                phoneNotice = getResources().getString(R.string.phone_digits_warning) + " " + phone.length() + ")";

            String details;

            // The name and comment lines are shown only when a comment was typed; otherwise the
            // dialog lists just the number and category.
            if (comment.trim().equals(""))
                details = getResources().getString(R.string.tv_phone_number) + " " + phone + " " + phoneNotice +
                        "\n\n" + getResources().getString(R.string.tv_call_type) + " " + category;
            else
                details = getResources().getString(R.string.tv_phone_number) + " " + phone + " " + phoneNotice +
                        "\n\n" + getResources().getString(R.string.tv_call_type) + " " + category +
                        "\n\n" + getResources().getString(R.string.username) + " " + username +
                        "\n\n" + comment;

            AlertDialog.Builder builder = new AlertDialog.Builder(NewPhone.this);

            builder.setIcon(R.drawable.ic_icon_info);
            builder.setTitle(getResources().getString(R.string.title_report));
            builder.setMessage(details);

            // The post starts only from this confirm button, and the session value is taken from
            // the phone at this moment.
            builder.setPositiveButton(getResources().getString(R.string.dialog_send), (dialog, which) -> {

                session = firstCharacter(phone);

                sendTask = null;
                // A new task each time, since an AsyncTask instance can execute only once.
                sendTask = new NewPhone.SubmitTask();
                sendTask.execute();
            });

            builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);
            builder.show();
        } else
            Toast.makeText(NewPhone.this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
    }

    /**
     * purpose: load list of offline calls
     */
    private void loadOfflineCalls() {
        // The loaded list replaces the field, so entries from the previous long press are not
        // kept.
        offlineCalls.clear();
        ListStorage listStorage = new ListStorage(this);
        offlineCalls = listStorage.loadList(NewPhone.this, "offlinecalls.txt");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_phone);
        // Keeps the keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // An empty stored id means none was made yet, so one is generated and saved before any
        // send can use it.
        userId = prefs.getString("User_ID", "");
        if (userId.equals("")) {
            ensureUserId();
        }

        phoneInput = findViewById(R.id.et_phone);
        categoryInput = findViewById(R.id.et_category);
        usernameInput = findViewById(R.id.et_username);
        commentInput = findViewById(R.id.et_comment);
        captchaInput = findViewById(R.id.et_captcha);
        sendButton = findViewById(R.id.btn_send);

        Bundle extras = getIntent().getExtras();

        // A caller can prefill the number through the PHONE_NUMBER extra.
        if (extras != null) {
            phoneInput.setText(extras.getString("PHONE_NUMBER"));
        }

        // setupCaptcha must run after captchaInput is found, since it writes that field's hint.
        setupForm();
        setupLongClickListener();
        setupCaptcha();
    }

    /**
     * purpose: close the screen when the home button is pressed
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the action bar's home item closes the screen; other items get the default handling.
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
     * Runs one post: a modal progress dialog on the UI thread, the network call in doInBackground,
     * and the reply handling in onPostExecute, which AsyncTask skips once the task is cancelled.
     */
    private class SubmitTask extends AsyncTask<String, Void, ArrayList<String>> {
        ProgressDialog progressDialog;

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(NewPhone.this);
            // Not cancelable by back or an outside touch, so its cancel button is the way out;
            // that button interrupts the running request with cancel(true).
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.dialog_cancel),
                    (dialog, which) -> {
                        progressDialog.dismiss();
                        if (sendTask != null)
                            sendTask.cancel(true);
                    });
            progressDialog.show();
        }

        /**
         * Empty, so a cancelled send ends with no toast or dialog.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected ArrayList<String> doInBackground(String... urls) {

            ArrayList<String> results_str = new ArrayList<>();

            // A task cancelled before it starts returns null without contacting the server;
            // AsyncTask then calls onCancelled instead of onPostExecute.
            if (!isCancelled()) {

                try {
                    Connection connection = Jsoup.connect(url);

                    connection.method(Connection.Method.POST);
                    // Gives up after 8000 milliseconds; a timeout surfaces as an IOException
                    // caught below.
                    connection.timeout(8000);

                    // Sent as form fields of the POST, with the session from firstCharacter and
                    // the stored user id.
                    connection.data("phone", phone);
                    connection.data("phone_category", category);
                    connection.data("user_name", username);
                    connection.data("comment", comment);
                    connection.data("session", session);
                    connection.data("user_id", userId);

                    Connection.Response response = connection.execute();

                    if (response != null) {

                        String body = response.body();

                        results.clear();
                        reportedAs.clear();
                        // The body is parsed as HTML, so result and reported_as are found as
                        // element names wherever they occur; each element's text is kept in order.
                        Element doc = Jsoup.parse(body);
                        for (Element element : doc.select("result"))
                            results.add(element.text());

                        for (Element element : doc.select("reported_as"))
                            reportedAs.add(element.text());
                    }

                    // On this path, as on each catch below, the returned list holds exactly one
                    // entry: here the first result text, or "" when the reply had no result
                    // element.
                    results_str.add(results.size() == 0 ? "" : results.get(0));

                } catch (IOException e) {
                    // Network and reading failures become the marker string, which onPostExecute
                    // turns into the error page toast.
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

            // Tests run in order: the failure marker first, then an empty or "0" code; an empty
            // results list yields a lone "", so the first half of the second test short-circuits
            // before results.get(0) is read.
            if (result.get(0).equalsIgnoreCase("Exception Caught"))
                Toast.makeText(NewPhone.this, getResources().getString(R.string.error_page), Toast.LENGTH_LONG).show();
            else if ((result.get(0).equals("") && result.size() == 1) || results.get(0).equals(String.valueOf(NO_RESULTS)))
                Toast.makeText(NewPhone.this, getResources().getString(R.string.error_on_post), Toast.LENGTH_LONG).show();
            else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(NewPhone.this);
                String message;

                // Known codes pick the message; for codes 2 and 3 the first reported_as text tells
                // how the number was already reported, and any code outside 0 to 4 shows the API
                // version warning.
                if (results.get(0).equals(String.valueOf(PHONE_EXISTS)))
                    message = getResources().getString(R.string.phone_already_exists) + " " + reportedAs.get(0) + ".";
                else if (results.get(0).equals(String.valueOf(PHONE_EXISTS_SAVED_COMMENT)))
                    message = getResources().getString(R.string.phone_already_exists) + " " + reportedAs.get(0) +
                            ".\n\n" + getResources().getString(R.string.saved_only_the_comment);
                else if (results.get(0).equals(String.valueOf(NO_VALID_SESSION)))
                    message = getResources().getString(R.string.not_allowed);
                else if (results.get(0).equals(String.valueOf(PHONE_ADDED))) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(NewPhone.this);

                    builder.setMessage(getResources().getString(R.string.success_submit));
                    builder.setCancelable(false);
                    builder.setPositiveButton(getResources().getString(R.string.dialog_ok), null);
                    builder.show();

                    // On success the phone, category and comment fields are cleared while the name
                    // and captcha stay; return skips the shared dialog below.
                    phoneInput.setText("");
                    categoryInput.setText("");
                    commentInput.setText("");

                    return;
                } else
                    message = getResources().getString(R.string.api_version_warning);

                // One non-cancelable dialog shows whichever message the branches above chose.
                alertDialog.setMessage(message);
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton(getResources().getString(R.string.dialog_ok), null);
                alertDialog.show();
            }
        }
    }
}
