/*
 * Lets the user keep a list of phone numbers. At creation it loads the list from mynumbers.txt
 * through ListStorage and shows it in a ListView through an ArrayAdapter backed by the same
 * ArrayList. It writes the list back with ListStorage only when the floating button is pressed.
 * Enter in the text field adds a number, a tap deletes one, a long-press context menu edits one,
 * and the options menu clears all; each change mutates my_numbers and then calls
 * notifyDataSetChanged. The options menu can also export or import a plain file in external
 * storage, first asking for the storage permission on Android M and later.
 */
package com.prirolor.greekcallerid.features;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.general.GreekCallerIdUtils;
import com.prirolor.greekcallerid.general.ListStorage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

public class MyNumbers extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Field where new numbers are typed; addNumber reads it and then clears it.
     */
    private static EditText my_numbers_add_number_text;
    private ListView lv_my_numbers;
    /**
     * Single list shared by the adapter, the dialogs and both save paths; onCreate replaces this
     * initial empty list with the loaded one before setUpList runs.
     */
    private ArrayList<String> my_numbers = new ArrayList<>();
    /**
     * Created in setUpList; every mutation of my_numbers must be followed by notifyDataSetChanged
     * on it, or the ListView keeps showing stale rows.
     */
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_numbers);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);                                                          // do NOT show keyboard when starting

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // The hint view below is shown when this preference is false or was never stored.
        boolean isFileSaved = sharedPref.getBoolean("pref_saved_numbers", false);

        TextView tv_check_numbers_option = findViewById(R.id.tv_check_numbers_option);

        my_numbers_add_number_text = findViewById(R.id.et_add_phone_number);             // Text input

        lv_my_numbers = findViewById(R.id.lv_my_numbers);

        FloatingActionButton fab_save_phones = findViewById(R.id.floating_button); // Button save numbers and close

        if (!isFileSaved)
            tv_check_numbers_option.setVisibility(View.VISIBLE);

        // Enter on key-down adds the typed number; the key-up event is ignored, and returning
        // false lets the field handle the key as well.
        my_numbers_add_number_text.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    addNumber();
                }
                return false;
            }
        });

        // Clearing only empties the initial list; the next line replaces the reference with the
        // list ListStorage returns, and all later edits use that one.
        my_numbers.clear();
        ListStorage listStorage = new ListStorage(this);
        my_numbers = listStorage.loadList(this, "mynumbers.txt");

        lv_my_numbers.setOnItemClickListener(this);

        // Must run after loading, so the adapter wraps the loaded list and not the discarded empty
        // one.
        setUpList();

        // A long-press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(lv_my_numbers);

        fab_save_phones.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Only here is the list persisted through ListStorage; the Home button in
                // onOptionsItemSelected ends the activity without this save.
                ListStorage listStorage = new ListStorage(MyNumbers.this);
                listStorage.saveList(MyNumbers.this, "mynumbers.txt", my_numbers);
                finish();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_my_numbers, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both storage actions check the write permission at runtime on Android M and later. If it
        // is missing they request it with code 2 (load) or 1 (save) and resume in
        // onRequestPermissionsResult; otherwise they run at once.
        switch (item.getItemId()) {
            case (android.R.id.home):                                           // Home button
                finish();
                return true;
            case (R.id.action_clear_all):
                confirmClearAll();
                return true;
            case (R.id.action_load_from_sd):                                    // Load from local SD Card
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!(checkSelfPermission(
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED)) {

                        requestPermissions(new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                    } else {
                        loadFromSd();
                    }
                } else {
                    loadFromSd();
                }
                return true;
            case (R.id.action_save_to_sd):                                      // Save to local SD Card
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!(checkSelfPermission(
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED)) {

                        requestPermissions(new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    } else {
                        saveToSd();
                    }
                } else {
                    saveToSd();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Codes match the requests made in onOptionsItemSelected: 1 resumes saveToSd and 2 resumes
        // loadFromSd. A denied request, or an empty grantResults, shows an explanatory dialog
        // instead.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveToSd();

                } else {
                    showMessage(getResources().getString(R.string.permission_write_external_storage_needed));
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadFromSd();

                } else {
                    showMessage(getResources().getString(R.string.permission_write_external_storage_needed));
                }
                break;
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(getResources().getString(R.string.options));
        // Item id 1 is the value onContextItemSelected switches on to open the edit dialog.
        menu.add(0, 1, 1, getResources().getString(R.string.edit_number));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position is the long-pressed row; it is used both to prefill the dialog and to
        // overwrite that entry.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case 1:

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(this.getResources().getString(R.string.ad_edit_number));

                final AppCompatEditText et_edit_phone_number = new AppCompatEditText(this);
                et_edit_phone_number.setText(my_numbers.get(info.position));
                et_edit_phone_number.setInputType(InputType.TYPE_CLASS_PHONE);
                builder.setView(et_edit_phone_number);

                builder.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        if (et_edit_phone_number.getText().toString().trim().equals(""))        // if empty just show error message and quit
                            Toast.makeText(MyNumbers.this, getResources().getString(R.string.no_phone_number_no_change)
                                    , Toast.LENGTH_SHORT).show();
                        else {
                            // Replaces the entry in place with the trimmed text, so " 6912 " is
                            // stored as "6912".
                            my_numbers.set(info.position, et_edit_phone_number.getText().toString().trim());
                            adapter.notifyDataSetChanged();
                            Toast.makeText(MyNumbers.this, getResources().getString(R.string.edit_success)
                                    , Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);

                builder.show();
                return true;

        }
        return super.onContextItemSelected(item);
    }


    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Tapping a row asks before deleting; setCancelable(false) means only the dialog's buttons
        // close it.
        builder.setMessage(getResources().getString(R.string.confirm_delete1) + " " + my_numbers.get(position) + getResources().getString(R.string.questionmark));
        builder.setCancelable(false);

        builder.setPositiveButton(getResources().getString(R.string.dialog_delete), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // The number is read for the toast before remove, because after removal this index
                // holds the next entry or is out of range.
                Toast.makeText(MyNumbers.this, getResources().getString(R.string.success_delete_part_one) + " " + my_numbers.get(position)
                        + " " + getResources().getString(R.string.success_delete_part_two), Toast.LENGTH_SHORT).show();
                my_numbers.remove(position);
                adapter.notifyDataSetChanged();
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.no), null);

        builder.show();
    }

    private void addNumber() {

        // Only the exact empty string is rejected here; text made only of spaces passes this check
        // and is added as typed.
        String phone = my_numbers_add_number_text.getText().toString();

        if (phone.equals("")) {
            my_numbers_add_number_text.setError(getResources().getString(R.string.empty_text));
            return;
        }

        GreekCallerIdUtils greekCallerIdUtils = new GreekCallerIdUtils();
        // Duplicate lookup is delegated to GreekCallerIdUtils.listContains; on a match the field
        // is cleared and nothing is added.
        boolean existInList = greekCallerIdUtils.listContains(my_numbers, my_numbers_add_number_text.getText().toString());

        if (existInList) {
            my_numbers_add_number_text.setText("");
            Toast.makeText(this, getResources().getString(R.string.duplicate), Toast.LENGTH_SHORT).show();
            return;
        }

        // Appended at the end, so it shows as the last row.
        my_numbers.add(phone);
        adapter.notifyDataSetChanged();
        Toast.makeText(this, getResources().getString(R.string.success_add), Toast.LENGTH_SHORT).show();
        my_numbers_add_number_text.setText("");
    }

    private void showMessage(String msg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setCancelable(false);

        builder.setPositiveButton(getResources().getString(R.string.dialog_ok), null);
        builder.show();
    }

    private void confirmClearAll() {

        // With an empty list no dialog appears, only a toast.
        if (my_numbers.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.confirm_delete_all_phones));
            builder.setCancelable(false);

            builder.setPositiveButton(getResources().getString(R.string.dialog_delete), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    my_numbers.clear();
                    Toast.makeText(MyNumbers.this, getResources().getString(R.string.success_delete_all_phones)
                            , Toast.LENGTH_SHORT).show();
                    adapter.notifyDataSetChanged();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);

            builder.show();
        } else
            Toast.makeText(this, getResources().getString(R.string.no_numbers_exist), Toast.LENGTH_SHORT).show();
    }

    /**
     * After confirmation, reads mynumbers.txt from external storage and appends its lines to
     * my_numbers. Existing entries stay and no duplicate check runs.
     */
    private void loadFromSd() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.confirm_load_from_sd));
        builder.setCancelable(false);

        builder.setPositiveButton(getResources().getString(R.string.dialog_load), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String state;
                boolean mExternalStorageAvailable = false;

                // Before Android Q the shared storage state is checked, and either mounted or
                // read-only allows reading. From Q on, the app-specific directory is used and
                // treated as available.
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    state = Environment.getExternalStorageState();

                    if (Environment.MEDIA_MOUNTED.equals(state)) {
                        // We can read and write the media
                        mExternalStorageAvailable = true;
                    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                        mExternalStorageAvailable = true;                       // We can only read the media
                    }
                } else {
                    mExternalStorageAvailable = true;
                }

                if (mExternalStorageAvailable) {
                    try {
                        File f;

                        // Same directory choice as saveToSd, so on the same Android version the
                        // file written there is found here.
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            f = getExternalFilesDir(null);
                        } else {
                            f = Environment.getExternalStorageDirectory();
                        }

                        File file = new File(f, "mynumbers.txt");
                        FileReader filereader = new FileReader(file);
                        BufferedReader bufferedReader = new BufferedReader(filereader);
                        String line;
                        // The first character of the file is the count written on save
                        bufferedReader.read();

                        // Each remaining line becomes one entry. A missing or unreadable file
                        // lands in the catch and shows an error toast, and any lines already added
                        // stay.
                        while ((line = bufferedReader.readLine()) != null) {
                            my_numbers.add(line);
                        }

                        bufferedReader.close();
                        Toast.makeText(MyNumbers.this, getResources().getString(R.string.load_from_sd_success)
                                , Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(MyNumbers.this, getResources().getString(R.string.error_on_reading_file)
                                , Toast.LENGTH_SHORT).show();
                    }
                } else
                    Toast.makeText(MyNumbers.this, getResources().getString(R.string.sd_state_read_failed)
                            , Toast.LENGTH_LONG).show();

                // Runs on every outcome, so the list shows whatever was appended before a failure.
                adapter.notifyDataSetChanged();
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);

        builder.show();
    }

    /**
     * Exports only a non-empty list. Before Q, writing needs MEDIA_MOUNTED, because the read-only
     * state leaves mExternalStorageWriteable false and shows the failure toast.
     */
    private void saveToSd() {

        if (my_numbers.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.confirm_save_to_sd));
            builder.setCancelable(false);

            builder.setPositiveButton(getResources().getString(R.string.dialog_save), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String state;
                    boolean mExternalStorageAvailable = false;
                    boolean mExternalStorageWriteable = false;

                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        state = Environment.getExternalStorageState();

                        if (Environment.MEDIA_MOUNTED.equals(state)) {
                            // We can read and write the media
                            mExternalStorageAvailable = mExternalStorageWriteable = true;
                        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                            mExternalStorageAvailable = true;                       // We can only read the media
                        }
                    } else {
                        mExternalStorageAvailable = mExternalStorageWriteable = true;
                    }

                    if (mExternalStorageAvailable && mExternalStorageWriteable) {
                        try {
                            File f;

                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                f = getExternalFilesDir(null);
                            } else {
                                f = Environment.getExternalStorageDirectory();
                            }

                            File file = new File(f, "mynumbers.txt");
                            // FileWriter without the append flag replaces any earlier file.
                            FileWriter fileWriter = new FileWriter(file);
                            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);

                            // write(int) emits one character whose code is the list size, not its
                            // decimal digits. For example, 3 numbers give the character with code
                            // 3 followed by three newline-terminated lines. loadFromSd skips this
                            // single character.
                            bufferedWriter.write(my_numbers.size());

                            for (String number : my_numbers) {
                                bufferedWriter.write(number);
                                bufferedWriter.newLine();
                            }

                            bufferedWriter.flush();
                            bufferedWriter.close();
                            Toast.makeText(MyNumbers.this, getResources().getString(R.string.save_to_sd_success)
                                    , Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Toast.makeText(MyNumbers.this, getResources().getString(R.string.error_on_writing_file)
                                    , Toast.LENGTH_SHORT).show();
                        }
                    } else
                        Toast.makeText(MyNumbers.this, getResources().getString(R.string.sd_state_failed)
                                , Toast.LENGTH_LONG).show();

                    adapter.notifyDataSetChanged();
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);

            builder.show();
        } else
            Toast.makeText(this, getResources().getString(R.string.no_numbers_exist), Toast.LENGTH_SHORT).show();

    }

    private void setUpList() {

        // The adapter holds this very list instance, so set, add, remove and clear on my_numbers
        // appear after notifyDataSetChanged; reassigning my_numbers after this would leave the
        // adapter on the old list.
        adapter = new ArrayAdapter<String>(this, R.layout.adapter_my_numbers, my_numbers);
        lv_my_numbers.setAdapter(adapter);
    }

}
