/*
 * Shows a per-device key and lets the user query, add or remove that key on a licence tied to an
 * email address, through a remote server. The key is built from the telephony device id and the
 * secure Android id once READ_PHONE_STATE is granted. Each of the three buttons checks the email,
 * the key and connectivity, sets the add/remove flags and ids in shared fields, and starts a
 * LicenceRequestTask. The task posts those fields, parses the response tags into more fields, and
 * onPostExecute reads both sets to choose a dialog message. A successful add or remove also writes
 * the "key" and "develop" preferences; onCreate reads "develop" on the next launch to show the
 * version status view.
 */
package com.prirolor.greekcallerid.general;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.prirolor.greekcallerid.R;

import org.jsoup.Jsoup;
import org.jsoup.Connection;
import org.jsoup.nodes.Element;

import java.io.IOException;
import java.util.ArrayList;

public class Enable extends AppCompatActivity {

    private TextView keyView;
    private EditText emailInput;

    /**
     * Key shown on screen and posted as device_id. An empty string means no key could be built,
     * and every button and the copy action check for that before acting. onCreate sets it to ""
     * before the permission check, so it is never null even if showDeviceKey never runs.
     */
    private String deviceKey;
    private String androidId = "";
    private String email;
    /**
     * The flags are the strings "true" or "false", posted to the server as they are and compared
     * by text in onPostExecute to pick the message branch. Only the details button resets both
     * pairs; the add and remove buttons each set just their own.
     */
    private String addRequested = "false", removeRequested = "false";
    private String addDeviceId = "", removeDeviceId = "";

    /**
     * Filled in by doInBackground from the response tags and read by onPostExecute on the UI
     * thread. They are reset to "" each time a response is parsed, so values from an earlier
     * request do not carry over.
     */
    private String licenceId;
    private String responseEmail = "";
    private String totalLicences = "";
    private String usedLicences = "";
    private String deviceIdList = "";
    private String responseMessage = "";

    /**
     * Most recent task, kept so the progress dialog's cancel button can reach it. Each press
     * creates a new instance because an AsyncTask can be executed only once.
     */
    private LicenceRequestTask requestTask;

    /**
     * On API 23 and up, returns true only if READ_PHONE_STATE is already granted. Otherwise it
     * shows a rationale toast when the system says one is due, requests the permission with code 1
     * and returns false; onRequestPermissionsResult then builds the key after the user answers.
     * Below API 23 it returns false without asking.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private Boolean hasPhoneStatePermission() {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                    Toast.makeText(this, getResources().getString(R.string.explanation_read_phone_state_developer), Toast.LENGTH_LONG).show();
                }
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Joins the telephony device id and the secure Android id, treating either one as empty when
     * it is null, shortens the result as needed, and shows it or an error in keyView.
     */
    @SuppressLint("MissingPermission")
    private void showDeviceKey() {
        String deviceId = "";

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager.getDeviceId() != null) {
            deviceId = telephonyManager.getDeviceId();
        }
        if (Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID) != null) {
            androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // The key keeps only the first and last 8 characters of a longer combined id
        if (deviceId.length() + androidId.length() > 16) {
            // Example: a 15-character device id and a 16-character Android id make 31 characters,
            // which become a 16-character key.
            deviceKey = deviceId + androidId;
            deviceKey = deviceKey.substring(0, 8) + deviceKey.substring(deviceKey.length() - 8);
        } else {
            // Totals of 16 characters or fewer are kept whole; for example, no device id and a
            // 16-character Android id gives that Android id.
            deviceKey = deviceId + androidId;
        }

        // When both ids are missing the key stays empty and the view shows it in red as an error,
        // so requests and copying stay blocked.
        if (deviceKey.equals("")) {
            keyView.setText(getResources().getString(R.string.error_key_null));
            keyView.setBackgroundResource(R.drawable.box_red);
            keyView.setTextColor(Color.parseColor("#EF4444"));
        } else {
            keyView.setText(deviceKey);
        }

    }

    /**
     * Non-cancelable dialog whose single OK button only closes it; used for the permission result
     * and for every licence outcome.
     */
    private void showDialog(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setCancelable(false).setPositiveButton(getResources().getString(R.string.dialog_ok), null);
        builder.show();

    }

    @Override
    @SuppressLint("MissingPermission")
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enable);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // "develop" is set to true after a successful add and to false after a successful remove
        // in onPostExecute; while it is true, the version status info is shown.
        boolean enableDevMode = sharedPreferences.getBoolean("develop", false);

        Button btnDetails = (Button) findViewById(R.id.btn_details);
        Button addPhone = (Button) findViewById(R.id.btn_add_phone);
        Button removePhone = (Button) findViewById(R.id.btn_remove_phone);
        keyView = (TextView) findViewById(R.id.tv_key);
        emailInput = (EditText) findViewById(R.id.et_email);
        TextView versionStatusInfo = (TextView) findViewById(R.id.tv_version_status_info);
        if (enableDevMode) {
            versionStatusInfo.setVisibility(View.VISIBLE);
        }

        deviceKey = "";

        // The key is built here only if permission is already granted; otherwise
        // onRequestPermissionsResult builds it once the user grants it.
        if (hasPhoneStatePermission()) {
            showDeviceKey();
        }

        // Details button: asks for licence information without changes, so it clears both add and
        // remove pairs before posting.
        btnDetails.setOnClickListener(v -> {
            email = emailInput.getText().toString().trim();
            // The checks run in order. An empty email marks the field with an error, while an
            // empty key or no connection shows a toast. A request is sent only when all three
            // pass.
            if (email.equals("")) {
                emailInput.setError(getResources().getString(R.string.empty_licence_email));
            } else if (deviceKey.equals("")) {
                Toast.makeText(Enable.this, getResources().getString(R.string.error_key_null), Toast.LENGTH_SHORT).show();
            } else if (!new ConnectionChecker(getApplicationContext()).isOnline()) {
                Toast.makeText(Enable.this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            } else {
                addDeviceId = "";
                addRequested = "false";
                removeDeviceId = "";
                removeRequested = "false";
                requestTask = null;
                // A fresh task is needed for every press, because an AsyncTask instance runs only
                // once.
                requestTask = new LicenceRequestTask();
                requestTask.execute();
            }
        });

        // Add button: posts this device's key as the id to add to the licence.
        addPhone.setOnClickListener(v -> {
            email = emailInput.getText().toString().trim();
            if (email.equals("")) {
                emailInput.setError(getResources().getString(R.string.empty_licence_email));
            } else if (deviceKey.equals("")) {
                Toast.makeText(Enable.this, getResources().getString(R.string.error_key_null), Toast.LENGTH_SHORT).show();
            } else if (!new ConnectionChecker(getApplicationContext()).isOnline()) {
                Toast.makeText(Enable.this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            } else {
                addDeviceId = deviceKey;
                addRequested = "true";
                requestTask = null;
                requestTask = new LicenceRequestTask();
                requestTask.execute();
            }
        });

        // Remove button: posts this device's key as the id to remove from the licence.
        removePhone.setOnClickListener(v -> {
            email = emailInput.getText().toString().trim();
            if (email.equals("")) {
                emailInput.setError(getResources().getString(R.string.empty_licence_email));
            } else if (deviceKey.equals("")) {
                Toast.makeText(Enable.this, getResources().getString(R.string.error_key_null), Toast.LENGTH_SHORT).show();
            } else if (!new ConnectionChecker(getApplicationContext()).isOnline()) {
                Toast.makeText(Enable.this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            } else {
                removeDeviceId = deviceKey;
                removeRequested = "true";
                requestTask = null;
                requestTask = new LicenceRequestTask();
                requestTask.execute();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_enable, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;

            // Copies the key under a label from resources, or shows the missing-key toast when no
            // key exists.
            case R.id.action_copy:
                if (!deviceKey.equals("")) {
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText(getResources().getString(R.string.user_key_clipboard), deviceKey);
                    clipboardManager.setPrimaryClip(clipData);
                    Toast.makeText(this, getResources().getString(R.string.key_copied_to_clipboard), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this,getResources().getString(R.string.error_key_null), Toast.LENGTH_SHORT).show();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches the request made in hasPhoneStatePermission. An empty results array
        // counts as a denial, as does a refusal.
        if (requestCode == 1) {
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showDialog(getResources().getString(R.string.permission_read_phone_state_needed));
            } else {
                showDeviceKey();
            }
        }
    }

    /**
     * Posts the request fields off the UI thread and returns a list whose first entry tells
     * onPostExecute the outcome: "Exception Caught" on an IOException, a single "" when no email
     * tag was found, or otherwise the email tag texts.
     */
    private class LicenceRequestTask extends AsyncTask<String, Void, ArrayList<String>> {

        /**
         * Created in onPreExecute; its button dismisses it and cancels requestTask.
         */
        ProgressDialog progressDialog;

        @Override
        protected ArrayList<String> doInBackground(String... params) {
            ArrayList<String> responsePhoneDetails = new ArrayList<>();
            if (!isCancelled()) {
                try {
                    Connection request = Jsoup.connect("https://www.licence-server.example/api/dev/licence.php?");
                    request.method(Connection.Method.POST);
                    // The timeout is in milliseconds, so 8 seconds.
                    request.timeout(8000);
                    request.data("email", email);
                    request.data("add", addRequested);
                    request.data("remove", removeRequested);
                    request.data("device_id", deviceKey);
                    request.data("add_device_id", addDeviceId);
                    request.data("remove_device_id", removeDeviceId);
                    // Always "false" in this screen.
                    request.data("check", "false");
                    // Jsoup's execute throws IOException on network failure and, by default, on
                    // HTTP error statuses; both are caught below.
                    Connection.Response resultResponse = request.execute();
                    Element doc;
                    if (resultResponse != null) {
                        responseEmail = "";
                        licenceId = "";
                        totalLicences = "";
                        usedLicences = "";
                        deviceIdList = "";
                        responseMessage = "";
                        // The body is parsed as HTML, so its tags can be selected by name, such as
                        // email or id.
                        doc = Jsoup.parse(resultResponse.body());
                        // Each email tag adds its text to the result list. Its text is also kept,
                        // and onPostExecute shows licence data only when the last one is "1".
                        for (Element link : doc.select("email")) {
                            responseEmail = link.text();
                            responsePhoneDetails.add(responseEmail);
                        }
                        // For single-value tags, the last match wins.
                        for (Element link : doc.select("id")) {
                            licenceId = link.text();
                        }
                        for (Element link : doc.select("total_licences")) {
                            totalLicences = link.text();
                        }
                        for (Element link : doc.select("used_licences")) {
                            usedLicences = link.text();
                        }
                        // Accumulates every match, one per line, for the details dialog; two tags
                        // "A" and "B" give "A\nB\n".
                        for (Element link : doc.select("device_id_list")) {
                            deviceIdList += (link.text() + "\n");
                        }
                        for (Element link : doc.select("message")) {
                            responseMessage = link.text();
                        }
                    }
                } catch (IOException e) {
                    responsePhoneDetails.add("Exception Caught");
                }
                // With no email tag the list would be empty; one "" entry lets onPostExecute read
                // index 0 and report a failed post.
                if (responsePhoneDetails.size() == 0) {
                    responsePhoneDetails.add("");
                }
                return responsePhoneDetails;
            } else {
                // A task cancelled before it starts returns null.
                return null;
            }
        }

        /**
         * After cancel(), AsyncTask calls this instead of onPostExecute, so a cancelled request
         * shows nothing more.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be cancelled by back or an outside touch, so its button is the
            // only way to stop the request. cancel(true) also interrupts the background thread.
            progressDialog = new ProgressDialog(Enable.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getResources().getString(R.string.dialog_cancel), (DialogInterface.OnClickListener) (dialog, id) -> {
                progressDialog.dismiss();
                if (requestTask != null) {
                    requestTask.cancel(true);
                }
            });
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Outcomes are checked in order: an IO failure, then the lone "" marker for no email
            // tag, then the parsed fields.
            if (result.get(0).equalsIgnoreCase("Exception Caught")) {
                Toast.makeText(Enable.this, getResources().getString(R.string.error_page), Toast.LENGTH_LONG).show();
            } else if (result.get(0).equals("") && result.size() == 1) {
                Toast.makeText(Enable.this, getResources().getString(R.string.error_on_post), Toast.LENGTH_LONG).show();

            } else {
                String systemMessage = "";
                // With neither flag set this is a details request; otherwise add is checked before
                // remove.
                if (responseEmail.equals("1")) {
                    if (addRequested.equals("false") && removeRequested.equals("false")) {
                        // Shows the email the user typed, together with the counts and the device
                        // list from the response.
                        systemMessage = getResources().getString(R.string.licence_info_email) + " " + email + "\n\n" +
                                getResources().getString(R.string.licence_info_total_licences) + " " + totalLicences + "\n\n" +
                                getResources().getString(R.string.licence_info_used_licences) + " " + usedLicences + "\n\n" +
                                getResources().getString(R.string.licence_info_device_id_list) + " " + deviceIdList;
                        showDialog(systemMessage);
                    } else {

                        if (addRequested.equals("true")) {

                            // Only the listed message codes set the text; any other code leaves
                            // systemMessage as "", and the dialog is shown with that text.
                            switch (responseMessage) {
                                case "success-phone-added":
                                    systemMessage = getResources().getString(R.string.success_activate);
                                    // Stores the key and turns on "develop", which onCreate reads
                                    // to show the version status view.
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Enable.this).edit();
                                    editor.putString("key", deviceKey);
                                    editor.putBoolean("develop", true);
                                    editor.apply();
                                    break;
                                case "warning-already-device-id-exist":
                                    systemMessage = getResources().getString(R.string.licence_info_warning_already_device_id_exist);
                                    break;
                                case "warning-remove-licence":
                                    systemMessage = getResources().getString(R.string.licence_info_warning_remove_licence);
                                    break;
                            }
                            showDialog(systemMessage);
                        } else if (removeRequested.equals("true")) {

                            switch (responseMessage) {
                                case "success-phone-removed":
                                    systemMessage = getResources().getString(R.string.licence_info_success_phone_removed);
                                    // Clears the stored key and turns off "develop".
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Enable.this).edit();
                                    editor.putString("key", "");
                                    editor.putBoolean("develop", false);
                                    editor.apply();
                                    break;
                                case "warning-wrong-device-id":
                                    systemMessage = getResources().getString(R.string.licence_info_warning_wrong_device_id);
                                    break;
                                case "warning-no-phone-removed":
                                    systemMessage = getResources().getString(R.string.licence_info_warning_no_phone_removed);
                                    break;
                                case "warning-null-device-id-to-remove":
                                    systemMessage = getResources().getString(R.string.licence_info_warning_null_device_id_to_remove);
                                    break;
                            }
                            showDialog(systemMessage);
                        }
                    }
                } else {
                    // Any email tag value other than "1" shows the not-found message.
                    systemMessage = getResources().getString(R.string.licence_info_email_null);
                    showDialog(systemMessage);
                }
            }
        }
    }
}
