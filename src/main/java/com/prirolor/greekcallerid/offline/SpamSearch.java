/*
 * Searches a local table of user-reported phone numbers and shows what was reported for a number.
 * The search button normalises the typed number, queries the reported_phones table through
 * ReportedPhonesDb and shows one alert per matching row, optionally transliterated. The options
 * menu lists all entries in a filterable dialog, exports them to a CSV file, or asks
 * ReportedPhoneChecker for a spam message. The developer-mode preference picks which menu resource
 * is inflated. A floating button opens the NewPhone screen. Preferences are read once in onCreate
 * and kept in fields that the handlers consult later.
 */
package com.prirolor.greekcallerid.offline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import app.dialing.ReportedPhonesDb;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.general.GreekCallerIdUtils;
import com.prirolor.greekcallerid.general.ReportedPhoneChecker;
import com.prirolor.greekcallerid.greekcalleridsite.NewPhone;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

public class SpamSearch extends AppCompatActivity {

    private Button search_btn;
    private Button info_btn;
    private EditText phone_input;
    private ArrayAdapter<String> filter_adapter;
    /**
     * Read from "pref_convert_to_greeklish" in onCreate; when true, each search result goes
     * through transliterateGreek before it is shown.
     */
    private Boolean convertGreeklish;
    private String phone_number;
    /**
     * Chooses between the developer and the normal options menu in onCreateOptionsMenu.
     */
    private Boolean developer_mode = false;
    private FloatingActionButton new_entry_button;
    /**
     * Holds the text of the last shown result, or the no-result message, from the most recent
     * search.
     */
    private String last_message;

    /**
     * Rows of the "all entries" dialog in the form "phone: comment"; cleared and refilled every
     * time that dialog opens.
     */
    private final ArrayList<String> entries = new ArrayList<>();

    /**
     * Applies the same normalisation as the search button, then shows whatever message
     * ReportedPhoneChecker returns for the number.
     */
    private void guessNumbers() {
        ReportedPhoneChecker reportedPhoneChecker = new ReportedPhoneChecker(this);
        String reply = reportedPhoneChecker.getSpamMessage(this.phone_input.getText().toString().replace("+30", "").replace(" ", "").trim());

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(reply);

        dialog.setPositiveButton(this.getResources().getString(R.string.dialog_ok), null);
        dialog.show();
    }

    private void setupClickListeners() {
        search_btn.setOnClickListener(v -> {
            // Removes the "+30" prefix and all spaces, so "+30 697 1234567" is searched as
            // "6971234567".
            phone_number = phone_input.getText().toString().replace("+30", "").replace(" ", "").trim();
            if (phone_number.equals("")) {
                phone_input.setError(getResources().getString(R.string.error_empty_phone_number));
            } else {
                // Reset on every search, so text from an earlier search does not carry over.
                last_message = "";

                // A leading international "00" is rewritten as "+"; "00441234" becomes "+441234".
                if (phone_number.startsWith("00")) {
                    phone_number = "+" + phone_number.substring(2);
                }

                // Quotes are doubled so the input stays inside the SQL string literal
                String query = "SELECT id, phone, name FROM reported_phones WHERE phone like '" + phone_number.replace("'", "''") + "'";

                // The database is opened and closed around this single query, so no handle
                // outlives the click.
                ReportedPhonesDb reportedPhonesDb = new ReportedPhonesDb(this);
                ArrayList<String> res = reportedPhonesDb.queryReportedPhones(query, true);
                reportedPhonesDb.close();

                int counter = res.size();

                // Each matching row gets its own non-cancelable alert, so several matches stack up
                // and are dismissed one by one.
                if (counter > 0) {
                    for (int i = 0; i < counter; i++) {
                        last_message = res.get(i);

                        if (convertGreeklish) {
                            GreekCallerIdUtils greekCallerIdUtils = new GreekCallerIdUtils();
                            last_message = greekCallerIdUtils.transliterateGreek(last_message);
                        }

                        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                        dialog.setMessage(last_message);
                        dialog.setCancelable(false);

                        dialog.setPositiveButton(getResources().getString(R.string.dialog_ok), null);
                        dialog.show();
                    }
                } else {
                    // With no match the user gets a long toast instead of a dialog.
                    last_message = this.getResources().getString(R.string.no_result_found_cad);

                    Toast.makeText(this, last_message, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Describes the offline database; the negative button opens the wrong-data report page in
        // a browser.
        info_btn.setOnClickListener(v -> {
            AlertDialog.Builder dialog = new AlertDialog.Builder(SpamSearch.this);
            dialog.setMessage(SpamSearch.this.getResources().getString(R.string.offline_info_cad));

            dialog.setPositiveButton(SpamSearch.this.getResources().getString(R.string.dialog_ok), null);

            dialog.setNegativeButton(SpamSearch.this.getResources().getString(R.string.dialog_report_wrong_data), (dialogInterface, which) -> {
                Uri uri = Uri.parse(SpamSearch.this.getResources().getString(R.string.website_report_wrong_data_url));
                Intent websiteIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(websiteIntent);

                dialogInterface.cancel();
            });

            dialog.show();
        });

        // Opens NewPhone with no extras.
        this.new_entry_button.setOnClickListener(v -> {
            Intent offline_new_entry = new Intent(SpamSearch.this, NewPhone.class);
            startActivity(offline_new_entry);
        });
    }

    /**
     * Writes every reported_phones row to GreekCallerID_UserReportedPhones.csv, with a
     * "Phone,Comment" header line followed by one line per entry.
     */
    private void exportCsv() {
        boolean mExternalStorageAvailable;
        boolean mExternalStorageWriteable;

        // Before API 29 the shared external storage state decides; from API 29 the app-specific
        // external directory is used and treated as writable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            String state = Environment.getExternalStorageState();

            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can read and write the media
                mExternalStorageAvailable = mExternalStorageWriteable = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                // We can only read the media
                mExternalStorageAvailable = true;
                mExternalStorageWriteable = false;
            } else {
                // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
                mExternalStorageAvailable = mExternalStorageWriteable = false;
            }
        } else {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        }

        // Only a mounted, writable medium passes this check; read-only or missing media end in the
        // sd_state_failed toast.
        if (mExternalStorageAvailable && mExternalStorageWriteable) {
            try {
                // Save spam db as CSV file
                ArrayList<String> spam_phones = new ArrayList<>();
                ArrayList<String> spam_names = new ArrayList<>();

                ReportedPhonesDb reportedPhonesDb = new ReportedPhonesDb(this);

                String query = "SELECT * FROM reported_phones";

                ArrayList<String> res = reportedPhonesDb.queryReportedPhones(query, false);
                reportedPhonesDb.close();

                // The query result is a flat list that alternates phone and comment, so even
                // indexes become phones and odd indexes comments. For ["6971", "spam", "2101",
                // "ads"] the phones are 6971 and 2101.
                boolean nextIsPhone = true;

                for (int i = 0; i < res.size(); i++) {

                    if (nextIsPhone) {
                        spam_phones.add(res.get(i));
                        nextIsPhone = false;
                    } else {
                        spam_names.add(res.get(i));
                        nextIsPhone = true;
                    }

                }

                File root;

                // The API level picks the folder: the app-specific external files directory from
                // API 29, the shared external storage root below it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    root = this.getExternalFilesDir(null);
                } else {
                    root = Environment.getExternalStorageDirectory();
                }

                File file = new File(root, "GreekCallerID_UserReportedPhones.csv");
                // Creates the file, or overwrites an existing one of the same name.
                FileWriter fileWriter = new FileWriter(file);

                BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);

                //  Add headers
                bufferedWriter.append("Phone");
                bufferedWriter.append(',');
                bufferedWriter.append("Comment");

                bufferedWriter.append('\n');

                // Add reported phones
                for (int i = 0; i < spam_phones.size(); i++) {
                    bufferedWriter.append(spam_phones.get(i));
                    bufferedWriter.append(',');

                    bufferedWriter.append(spam_names.get(i));
                    bufferedWriter.append('\n');
                }

                // Any exception while querying or writing lands in the catch below and shows the
                // file error toast.
                bufferedWriter.flush();
                bufferedWriter.close();

                Toast.makeText(this, this.getResources().getString(R.string.save_csv_to_sd_success), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(SpamSearch.this, this.getResources().getString(R.string.error_on_writing_file), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(SpamSearch.this, this.getResources().getString(R.string.sd_state_failed), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_spam);

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // These preferences are read only here, and the handlers use the cached values afterwards.
        this.convertGreeklish = sp.getBoolean("pref_convert_to_greeklish", false);
        Boolean search_offline_cad = sp.getBoolean("pref_search_offline_cad", true);
        this.developer_mode = sp.getBoolean("develop", false);

        this.search_btn = findViewById(R.id.btn_search_phone);
        this.info_btn = findViewById(R.id.btn_database_info);
        this.phone_input = findViewById(R.id.et_input_phone_number);
        TextView offline_info = findViewById(R.id.tv_offline_info);
        this.new_entry_button = findViewById(R.id.fb_new_entry);

        // The offline info text is shown only when "pref_search_offline_cad" is off; that
        // preference defaults to on.
        if (!search_offline_cad) {
            offline_info.setVisibility(View.VISIBLE);
        }

        // The listeners use the views found above, so this call must come after the findViewById
        // calls.
        this.setupClickListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // developer_mode is already set in onCreate, which runs before the menu is created.
        if (this.developer_mode) {
            this.getMenuInflater().inflate(R.menu.menu_offline_spam_dev, menu);
        } else {
            this.getMenuInflater().inflate(R.menu.menu_offline_spam, menu);
        }

        return true;
    }

    @SuppressLint("InflateParams")
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.action_all_entries:
                // Cleared first so that reopening the dialog does not duplicate rows.
                this.entries.clear();

                ReportedPhonesDb reportedPhonesDb = new ReportedPhonesDb(this);

                String query = "SELECT * FROM reported_phones";

                ArrayList<String> res = reportedPhonesDb.queryReportedPhones(query, false);
                reportedPhonesDb.close();

                // Save spam db as array list
                ArrayList<String> spam_phones = new ArrayList<>();
                ArrayList<String> spam_names = new ArrayList<>();

                // Uses the same alternating phone/comment split as exportCsv, and each pair
                // becomes one row such as "6971: spam".
                boolean nextIsPhone = true;

                for (int i = 0; i < res.size(); i++) {

                    if (nextIsPhone) {
                        spam_phones.add(res.get(i));
                        nextIsPhone = false;
                    } else {
                        spam_names.add(res.get(i));
                        nextIsPhone = true;
                    }

                }

                for (int i = 0; i < spam_phones.size(); i++) {
                    this.entries.add(spam_phones.get(i) + ": " + spam_names.get(i));
                }

                AppCompatDialog dialog = new AppCompatDialog(this);
                dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listview_offline_spam, null, false));
                dialog.setCancelable(true);

                EditText et_filter = dialog.findViewById(R.id.et_filter);
                ListView listView = dialog.findViewById(R.id.listview);

                // Kept in a field so the TextWatcher below can reach its filter.
                this.filter_adapter = new ArrayAdapter<>(this, R.layout.adapter_row_offline_spam, this.entries);

                listView.setOnItemClickListener((parent, row, pos, id) -> {
                    // Reads the tapped row's text view, so the toast shows that row's full "phone:
                    // comment" text.
                    TextView tv_phone_name = row.findViewById(R.id.tv_phone_names);
                    String selected_item = tv_phone_name.getText().toString();

                    Toast.makeText(SpamSearch.this, selected_item, Toast.LENGTH_LONG).show();
                });

                listView.setAdapter(this.filter_adapter);
                listView.setTextFilterEnabled(true);

                et_filter.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every change filters the adapter with the field's whole current text; an
                    // empty text shows all rows again.
                    SpamSearch.this.filter_adapter.getFilter().filter(s);
                    }
                });

                dialog.show();

                return true;

            case R.id.action_export_to_csv:
                AlertDialog.Builder exportDialog = new AlertDialog.Builder(this);
                exportDialog.setMessage(this.getResources().getString(R.string.dialog_export_to_csv));
                // Export runs only after the user confirms with the save button.
                exportDialog.setPositiveButton(this.getResources().getString(R.string.dialog_save), (dialogInterface, which) -> SpamSearch.this.exportCsv());
                exportDialog.setNegativeButton(this.getResources().getString(R.string.dialog_cancel), null);
                exportDialog.show();
                return true;

            case R.id.action_guess_numbers:
                // The field is checked before the confirmation dialog, so an empty field gets an
                // inline error and no dialog opens.
                String phone_number = this.phone_input.getText().toString().replace("+30", "").replace(" ", "").trim();

                if (phone_number.equals("")) {
                    this.phone_input.setError(this.getResources().getString(R.string.error_empty_phone_number));

                    return true;
                }

                AlertDialog.Builder guessDialog = new AlertDialog.Builder(this);
                guessDialog.setMessage(this.getResources().getString(R.string.dialog_guess_number_message));
                // Once the user confirms, guessNumbers reads and normalises the field again
                // itself.
                guessDialog.setPositiveButton(this.getResources().getString(R.string.dialog_search), (dialogInterface, which) -> SpamSearch.this.guessNumbers());
                guessDialog.setNegativeButton(this.getResources().getString(R.string.dialog_cancel), null);
                guessDialog.show();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
