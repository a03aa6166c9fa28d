/*
 * Shows and edits the app's own contact list, held in one flat list of strings where each contact
 * fills five consecutive entries. The list is read through ListStorage from mycontacts.txt when
 * the screen is created and again on every resume. It is written back only when the save button is
 * pressed, so deletions and edits stay in memory until then. A tap on a row asks to delete that
 * contact, and a long press opens a context menu whose item ids 1 to 10 dial, open a map, hand the
 * contact to the system contacts app, save it as a vcf, or edit one field. The options menu copies
 * the whole list to or from a text file in external storage, clears it, or exports it as one vcf;
 * actions that need the write permission request it first, and onRequestPermissionsResult resumes
 * the matching action by request code.
 */
package com.prirolor.greekcallerid.contacts;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import app.adapters.ContactAdapter;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.general.ListStorage;
import com.prirolor.greekcallerid.general.VcfExporter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

public class AppContacts extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Reassigned, not refilled, whenever the stored list is loaded, so the adapter has to be
     * rebuilt afterwards. Row position p owns indices 5p to 5p+4; for example, row 2 spans indices
     * 10 to 14, with its phone at 13.
     */
    private ArrayList<String> contacts = new ArrayList<>();

    private ListView listView;
    private TextView emptyView;

    /**
     * setupAdapter creates this anew each time contacts is replaced by a loaded list.
     */
    private ContactAdapter adapter;

    /**
     * Row whose vcf save is waiting on the permission answer; it is set when request code 1 is
     * sent and read back in onRequestPermissionsResult.
     */
    private int pendingPosition;

    /**
     * Blocking notice that back or an outside touch cannot dismiss; only its OK button closes it,
     * and that button has no listener.
     */
    private void showMessage(String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setPositiveButton(getResources().getString(R.string.dialog_ok), null);

        dialog.show();
    }

    /**
     * Shows the empty-list label only when the list holds no entries; call it after any change to
     * the list's size.
     */
    private void updateEmptyView() {
        emptyView.setVisibility(contacts.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Empties only the in-memory list, and the stored file keeps its contents until the save
     * button writes the list. With nothing in the list, a toast is shown instead of the dialog.
     */
    private void confirmClearAll() {
        if (contacts.size() > 0) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);

            dialog.setMessage(getResources().getString(R.string.confirm_delete_all_contacts));
            dialog.setCancelable(false);
            dialog.setPositiveButton(getResources().getString(R.string.dialog_delete), (dialogInterface, which) -> {
                contacts.clear();
                Toast.makeText(AppContacts.this, getResources().getString(R.string.success_delete_all_contacts), Toast.LENGTH_SHORT).show();
                adapter.notifyDataSetChanged();
                updateEmptyView();
            });
            dialog.setNegativeButton(getResources().getString(R.string.no), null);

            dialog.show();
        } else {
            Toast.makeText(this, getResources().getString(R.string.no_contacts_exist), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * After a confirmation, appends the lines of mycontacts.txt from external storage to the
     * current list. The file is expected to hold whole groups of five lines, as saveToSdCard
     * writes them, so that the row grouping stays aligned.
     */
    private void loadFromSdCard() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setMessage(getResources().getString(R.string.confirm_load_from_sd_contacts));
        dialog.setCancelable(false);
        dialog.setPositiveButton(getResources().getString(R.string.dialog_load), (dialogInterface, which) -> {
            boolean mExternalStorageAvailable = false;

            final String state;
            // Before Android Q the shared storage state is checked, and a read-only mount is
            // enough for reading. From Q on, the app-specific external directory is used and
            // assumed present.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    mExternalStorageAvailable = true;
                } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    mExternalStorageAvailable = true;
                }
            } else {
                mExternalStorageAvailable = true;
            }

            if ((mExternalStorageAvailable)) {
                try {
                    //Find the directory for the SD Card using the API
                    final File sdcard = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                            getExternalFilesDir(null) :
                            Environment.getExternalStorageDirectory();

                    //Get the text file
                    File file = new File(sdcard, "mycontacts.txt");

                    // A missing or unreadable file throws here and lands in the catch, which only
                    // shows an error toast; any lines read before a failure stay in the list.
                    FileReader fileReader = new FileReader(file);
                    BufferedReader bufferedReader = new BufferedReader(fileReader);

                    String line;

                    // loaded lines are appended to the current list
                    while ((line = bufferedReader.readLine()) != null) {
                        contacts.add(line);
                    }

                    bufferedReader.close();

                    Toast.makeText(AppContacts.this, getResources().getString(R.string.load_from_sd_success), Toast.LENGTH_SHORT).show();

                } catch (Exception e) {
                    Toast.makeText(AppContacts.this, getResources().getString(R.string.error_on_reading_file), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(AppContacts.this, getResources().getString(R.string.sd_state_read_failed), Toast.LENGTH_LONG).show();
            }

            // Runs after success, failure and the unavailable case alike, so the list view and
            // empty label match whatever was appended.
            adapter.notifyDataSetChanged();
            updateEmptyView();
        });
        dialog.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);

        dialog.show();
    }

    /**
     * Replaces the list with the stored one, so unsaved in-memory changes are discarded, then
     * rebuilds the adapter around the new list.
     */
    private void loadContacts() {
        contacts.clear();
        contacts = new ListStorage(AppContacts.this).loadList(AppContacts.this, "mycontacts.txt");
        setupAdapter();
        updateEmptyView();
    }

    /*
     * Asks for confirmation and exports all contacts
     * to a vcf file named mycontacts
     * */
    private void exportVcf() {
        // An empty list gets a toast instead of a dialog, so the exporter is not called without
        // contacts.
        if (contacts.size() > 0) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(getResources().getString(R.string.dialog_prompt_export_my_contacts_to_vcf));
            dialog.setCancelable(true);
            dialog.setPositiveButton(getResources().getString(R.string.dialog_save), (dialogInterface, which) -> {
                // The whole flat list is handed over, five entries per contact, under the base
                // name mycontacts.
                new VcfExporter().exportContactsToVcf(AppContacts.this, "mycontacts", contacts);
                dialogInterface.cancel();
            });
            dialog.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);
            dialog.create().show();
        } else {
            Toast.makeText(this, getResources().getString(R.string.no_contacts_exist), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Offers two ways to save one contact as a vcf, with the file named after the contact's name
     * at index 5*position. Both buttons call the same exporter with the same fields and differ
     * only in the boolean flag: false for the positive button and true for the one labelled save
     * and import.
     */
    private void showVcfPartDialog(final int position) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setMessage(getResources().getString(R.string.dialog_prompt_vcf_part_one) + " " + contacts.get((5 * position)) + ".vcf " + getResources().getString(R.string.dialog_prompt_vcf_part_two));
        dialog.setCancelable(true);
        dialog.setPositiveButton(getResources().getString(R.string.dialog_save_as_vcf), (dialogInterface, which) -> {
            // save as vcf
            new VcfExporter().saveContactAsVcf(AppContacts.this, false, contacts.get((5 * position)), contacts.get(5 * position), "", contacts.get((5 * position) + 3), contacts.get((5 * position) + 4), contacts.get((5 * position) + 2), "", "");
            dialogInterface.cancel();
        });
        dialog.setNegativeButton(getResources().getString(R.string.dialog_save_and_import_as_vcf), (dialogInterface, which) -> {
            // save as vcf
            new VcfExporter().saveContactAsVcf(AppContacts.this, true, contacts.get((5 * position)), contacts.get(5 * position), "", contacts.get((5 * position) + 3), contacts.get((5 * position) + 4), contacts.get((5 * position) + 2), "", "");
            dialogInterface.cancel();
        });

        dialog.create().show();
    }

    /**
     * Overwrites mycontacts.txt in external storage with one entry per line, so each contact
     * becomes five lines that loadFromSdCard can read back. An empty list gets a toast and no
     * dialog.
     */
    private void saveToSdCard() {
        if (contacts.size() > 0) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);

            dialog.setMessage(getResources().getString(R.string.confirm_save_to_sd_contacts));
            dialog.setCancelable(false);
            dialog.setPositiveButton(getResources().getString(R.string.dialog_save), (dialogInterface, which) -> {
                boolean mExternalStorageWriteable = false;
                boolean mExternalStorageAvailable = false;

                final String state;
                // Unlike loading, saving needs a writable mount. Before Q, a read-only state sets
                // only the available flag and so falls through to the failure toast; from Q on,
                // both flags are set.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    state = Environment.getExternalStorageState();
                    if (Environment.MEDIA_MOUNTED.equals(state)) {
                        mExternalStorageAvailable = mExternalStorageWriteable = true;
                    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                        mExternalStorageAvailable = true;
                    }
                } else {
                    mExternalStorageAvailable = mExternalStorageWriteable = true;
                }

                if ((mExternalStorageAvailable && mExternalStorageWriteable)) {
                    try {
                        // Find the directory for the SD Card using the API
                        final File sdcard = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                                getExternalFilesDir(null) :
                                Environment.getExternalStorageDirectory();

                        // Get the text file
                        File file = new File(sdcard, "mycontacts.txt");

                        // FileWriter without the append flag truncates an existing file, so the
                        // previous copy is replaced.
                        FileWriter fileWriter = new FileWriter(file);
                        BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);

                        for (String strToSave : contacts) {
                            bufferedWriter.write(strToSave);
                            bufferedWriter.newLine();
                        }

                        bufferedWriter.flush();
                        bufferedWriter.close();

                        Toast.makeText(AppContacts.this, getResources().getString(R.string.save_to_sd_success), Toast.LENGTH_SHORT).show();

                    } catch (Exception e) {
                        Toast.makeText(AppContacts.this, getResources().getString(R.string.error_on_writing_file), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(AppContacts.this, getResources().getString(R.string.sd_state_failed), Toast.LENGTH_LONG).show();
                }

                adapter.notifyDataSetChanged();
            });
            dialog.setNegativeButton(getResources().getString(R.string.no), null);

            dialog.show();
        } else {
            Toast.makeText(this, getResources().getString(R.string.no_contacts_exist), Toast.LENGTH_SHORT).show();
        }
    }

    private void setupAdapter() {
        // every contact takes 5 entries: name, comment, address, phone, mobile
        adapter = new ContactAdapter(this, contacts, 5);
        listView.setAdapter(adapter);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info gives the long-pressed row position. Each field is read at 5*position plus
        // its offset: 0 name, 1 comment, 2 address, 3 phone, 4 mobile.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        AlertDialog.Builder dialog;
        final AppCompatEditText input;
        String positiveBtnText;
        DialogInterface.OnClickListener clickListener;

        // Ids 1 to 5 act at once and return. Ids 6 to 10 only prepare an edit dialog with its text
        // field and OK listener, then break to the shared code after the switch, which adds the
        // buttons and shows it.
        switch (item.getItemId()) {
            case 1:
                // The menu adds this item only for a non-empty phone; this check still answers an
                // empty one with a toast instead of dialing.
                if (contacts.get((5 * info.position) + 3).equals("")) {
                    Toast.makeText(AppContacts.this, getResources().getString(R.string.null_phone), Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call; if no app handles it, the exception becomes a toast.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contacts.get((5 * info.position) + 3)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (ActivityNotFoundException exc) {
                        Toast.makeText(AppContacts.this, getResources().getString(R.string.error_on_action_dial), Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            case 2:
                if (contacts.get((5 * info.position) + 4).equals("")) {
                    Toast.makeText(AppContacts.this, getResources().getString(R.string.null_mobile), Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contacts.get((5 * info.position) + 4)));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (ActivityNotFoundException exc) {
                        Toast.makeText(AppContacts.this, getResources().getString(R.string.error_on_action_dial), Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            case 3:
                if (contacts.get((5 * info.position) + 2).equals("")) {
                    Toast.makeText(AppContacts.this, getResources().getString(R.string.null_address), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(AppContacts.this, getResources().getString(R.string.searching_on_map_please_wait), Toast.LENGTH_SHORT).show();
                    // The address is URL-encoded into the q parameter so that spaces and other
                    // characters survive; for example, a space becomes %20.
                    Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps" + "?q=" + Uri.encode(contacts.get((5 * info.position) + 2)));
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    startActivity(mapIntent);
                }
                return true;
            case 4:
                try {
                    // Hands the contact's fields to the system contacts app as insert extras, with
                    // the comment at offset 1 going in as notes.
                    Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                    intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                    intent.putExtra(ContactsContract.Intents.Insert.NAME, contacts.get(5 * info.position));
                    intent.putExtra(ContactsContract.Intents.Insert.POSTAL, contacts.get((5 * info.position) + 2));
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, contacts.get((5 * info.position) + 3));
                    intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, contacts.get((5 * info.position) + 4));
                    intent.putExtra(ContactsContract.Intents.Insert.NOTES, contacts.get((5 * info.position) + 1));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(AppContacts.this, getResources().getString(R.string.error_on_create_contact), Toast.LENGTH_LONG).show();
                }
                return true;
            case 5:
                // From Android M the write permission is checked at run time. Without it the
                // request is sent and the dialog appears later from onRequestPermissionsResult;
                // otherwise it opens right away.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // request code 1: save a single contact as vcf
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    // Storing the row here is enough because the permission answer arrives in a
                    // later callback.
                    pendingPosition = info.position;
                } else {
                    showVcfPartDialog(info.position);
                }
                return true;
            case 6:
                dialog = new AlertDialog.Builder(this);

                dialog.setMessage(getResources().getString(R.string.edit_contact_name));

                input = new AppCompatEditText(this);

                input.setText(contacts.get(5 * info.position));
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                dialog.setView(input);

                positiveBtnText = getResources().getString(R.string.dialog_ok);
                clickListener = (dialogInterface, which) -> {
                    // Only the name rejects a blank or whitespace-only entry. The other fields
                    // accept an empty value, which then hides their call or map item in the
                    // context menu.
                    if (input.getText().toString().trim().equals("")) {
                        Toast.makeText(AppContacts.this, getResources().getString(R.string.no_change), Toast.LENGTH_SHORT).show();
                    } else {
                        // The stored value is trimmed and only the in-memory list changes; nothing
                        // is written until the save button.
                        contacts.set((5 * info.position), input.getText().toString().trim());
                        adapter.notifyDataSetChanged();
                        Toast.makeText(AppContacts.this, getResources().getString(R.string.edit_success), Toast.LENGTH_SHORT).show();
                    }
                };
                break;
            case 7:
                dialog = new AlertDialog.Builder(this);

                dialog.setMessage(getResources().getString(R.string.edit_contact_comment));

                input = new AppCompatEditText(this);

                input.setText(contacts.get((5 * info.position) + 1));
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                dialog.setView(input);

                positiveBtnText = getResources().getString(R.string.dialog_ok);
                clickListener = (dialogInterface, which) -> {
                    contacts.set((5 * info.position) + 1, input.getText().toString().trim());
                    adapter.notifyDataSetChanged();
                    Toast.makeText(AppContacts.this, getResources().getString(R.string.edit_success), Toast.LENGTH_SHORT).show();
                };
                break;
            case 8:
                dialog = new AlertDialog.Builder(this);

                dialog.setMessage(getResources().getString(R.string.edit_contact_address));

                input = new AppCompatEditText(this);

                input.setText(contacts.get((5 * info.position) + 2));
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                dialog.setView(input);

                positiveBtnText = getResources().getString(R.string.dialog_ok);
                clickListener = (dialogInterface, which) -> {
                    contacts.set((5 * info.position) + 2, input.getText().toString().trim());
                    adapter.notifyDataSetChanged();
                    Toast.makeText(AppContacts.this, getResources().getString(R.string.edit_success), Toast.LENGTH_SHORT).show();
                };
                break;
            case 9:
                dialog = new AlertDialog.Builder(this);

                dialog.setMessage(getResources().getString(R.string.edit_contact_phone));

                input = new AppCompatEditText(this);

                input.setText(contacts.get((5 * info.position) + 3));
                input.setInputType(InputType.TYPE_CLASS_PHONE);
                dialog.setView(input);

                positiveBtnText = getResources().getString(R.string.dialog_ok);
                clickListener = (dialogInterface, which) -> {
                    contacts.set((5 * info.position) + 3, input.getText().toString().trim());
                    adapter.notifyDataSetChanged();
                    Toast.makeText(AppContacts.this, getResources().getString(R.string.edit_success), Toast.LENGTH_SHORT).show();
                };
                break;
            case 10:
                dialog = new AlertDialog.Builder(this);

                dialog.setMessage(getResources().getString(R.string.edit_contact_mobile));

                input = new AppCompatEditText(this);

                input.setText(contacts.get((5 * info.position) + 4));
                input.setInputType(InputType.TYPE_CLASS_PHONE);
                dialog.setView(input);

                positiveBtnText = getResources().getString(R.string.dialog_ok);
                clickListener = (dialogInterface, which) -> {
                    contacts.set((5 * info.position) + 4, input.getText().toString().trim());
                    adapter.notifyDataSetChanged();
                    Toast.makeText(AppContacts.this, getResources().getString(R.string.edit_success), Toast.LENGTH_SHORT).show();
                };
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Reached only from ids 6 to 10, each of which assigns dialog, positiveBtnText and
        // clickListener before breaking.
        dialog.setPositiveButton(positiveBtnText, clickListener);
        dialog.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);

        dialog.show();

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_contacts);

        listView = findViewById(R.id.lv_contacts);
        emptyView = findViewById(R.id.tv_check_empty_my_numbers);
        FloatingActionButton buttonSave = findViewById(R.id.fb_save);
        FloatingActionButton buttonAdd = findViewById(R.id.fb_new_contact);

        // Loads before the listeners are attached; onResume, which follows onCreate, loads the
        // list once more.
        loadContacts();

        listView.setOnItemClickListener(this);
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        buttonSave.setOnClickListener(v -> {
            // The only place the edited list is written back to storage, and the screen closes
            // right after.
            new ListStorage(AppContacts.this).saveList(AppContacts.this, "mycontacts.txt", contacts); //save the list of contacts

            Toast.makeText(AppContacts.this, getResources().getString(R.string.changes_saved), Toast.LENGTH_SHORT).show(); //toast: saved
            finish();
        });

        // On return, onResume reloads the stored list, so whatever the add screen saved appears
        // and unsaved edits here are replaced.
        buttonAdd.setOnClickListener(v -> startActivity(new Intent(AppContacts.this, AddappContactActivity.class)));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        menu.setHeaderTitle(getResources().getString(R.string.options));
        // Call and map items appear only for a non-empty phone, mobile or address. Each id matches
        // a case in onContextItemSelected, and the order argument equals the id.
        if (!contacts.get((5 * info.position) + 3).equals("")) {
            menu.add(0, 1, 1, getResources().getString(R.string.call_home_phone));
        }
        if (!contacts.get((5 * info.position) + 4).equals("")) {
            menu.add(0, 2, 2, getResources().getString(R.string.call_mobile));
        }
        if (!contacts.get((5 * info.position) + 2).equals("")) {
            menu.add(0, 3, 3, getResources().getString(R.string.google_search));
        }
        menu.add(0, 4, 4, getResources().getString(R.string.add_to_contacts));
        menu.add(0, 5, 5, getResources().getString(R.string.ctx_btn_save_as_vcf));
        menu.add(0, 6, 6, getResources().getString(R.string.edit_name));
        menu.add(0, 7, 7, getResources().getString(R.string.edit_comment));
        menu.add(0, 8, 8, getResources().getString(R.string.edit_address));
        menu.add(0, 9, 9, getResources().getString(R.string.edit_phone));
        menu.add(0, 10, 10, getResources().getString(R.string.edit_mobile));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_app_contacts, menu);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        // A tap deletes the contact rather than opening it; the name goes into the confirmation
        // text.
        dialog.setMessage(getResources().getString(R.string.confirm_delete_contacts_one) + " " + contacts.get(5 * position) + getResources().getString(R.string.questionmark));
        dialog.setCancelable(false);
        dialog.setPositiveButton(getResources().getString(R.string.dialog_delete), (dialogInterface, which) -> {
            // The toast is built first because it reads the name that the removals below drop.
            Toast.makeText(AppContacts.this, getResources().getString(R.string.success_delete_contact_two) + " " + contacts.get(5 * position) + " " + getResources().getString(R.string.success_delete_part_two), Toast.LENGTH_SHORT).show();
            // Five removals at the same index, since each one shifts the rest left; for row 1 they
            // drop indices 5, 6, 7, 8 and 9, which is the whole contact.
            contacts.remove(5 * position);
            contacts.remove(5 * position);
            contacts.remove(5 * position);
            contacts.remove(5 * position);
            contacts.remove(5 * position);
            adapter.notifyDataSetChanged();

            updateEmptyView();
        });
        dialog.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);

        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save and load to external storage both ask for the write permission, with request codes
        // 2 and 3; clear and vcf export ask for nothing here.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_save_to_sd:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // request code 2: save to sd
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                } else {
                    saveToSdCard();
                }
                return true;
            case R.id.action_load_from_sd:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // request code 3: load from sd
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                } else {
                    loadFromSdCard();
                }
                return true;
            case R.id.action_clear_all:
                confirmClearAll();
                return true;
            case R.id.action_create_vcf:
                exportVcf();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each request code asks for a single permission, so only grantResults[0] is checked; a
     * cancelled request gives an empty array.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Codes 1, 2 and 3 match the requests sent from the context menu and the options menu. A
        // refusal shows the blocking notice and drops the action.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showVcfPartDialog(pendingPosition);
                } else {
                    showMessage(getResources().getString(R.string.permission_write_external_storage_needed));
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveToSdCard();
                } else {
                    showMessage(getResources().getString(R.string.permission_write_external_storage_needed));
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadFromSdCard();
                } else {
                    showMessage(getResources().getString(R.string.permission_write_external_storage_needed));
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and each time the screen returns, replacing the in-memory list with
        // the stored one and rebuilding the adapter, so changes not yet saved are replaced.
        contacts.clear();
        contacts = new ListStorage(AppContacts.this).loadList(AppContacts.this, "mycontacts.txt");

        setupAdapter();
        adapter.notifyDataSetChanged();

        updateEmptyView();
    }
}
