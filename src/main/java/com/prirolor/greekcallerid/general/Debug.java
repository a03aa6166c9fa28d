/*
 * Shows the app's private file named debug, prefixed with a version string. It lets the user
 * delete that file through ReportedPhoneChecker, copy the text to the clipboard, and toggle the
 * licence flag held by the Global application object. onCreate binds the views, sets the checkbox
 * from Global, installs the listeners and then loads the file. fileContent is the state that the
 * delete and copy actions share.
 */
package com.prirolor.greekcallerid.general;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.prirolor.greekcallerid.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class Debug extends AppCompatActivity {
    private TextView debugText;
    private Button deleteButton, copyButton;
    private CheckBox debugCheckBox;
    private String fileContent = "", versionHeader;

    private void setUpListeners() {
        // Every click writes the checkbox's new checked state straight into Global.
        debugCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(debugCheckBox.isChecked()) {
                    ((Global) getApplicationContext()).setLicenceValid(true);
                } else {
                    ((Global) getApplicationContext()).setLicenceValid(false);
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReportedPhoneChecker reportedPhoneChecker = new ReportedPhoneChecker(Debug.this);

                // On success the cached fileContent is emptied, so a later copy holds only the
                // version header.
                if(reportedPhoneChecker.clearDebugFile()) {
                    showToast(getResources().getString(R.string.debug_success_delete));
                    debugText.setText(getResources().getString(R.string.no_debug_file_exist));
                    fileContent = "";
                } else {
                    showToast(getResources().getString(R.string.debug_failed_delete));
                }
            }
        });

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Copies the header plus the cached text, not the TextView contents, so after a
                // failed load only the header is copied.
                ClipData clip = ClipData.newPlainText(getResources().getString(R.string.debug_clipboard), versionHeader + fileContent);

                // When the clipboard service is unavailable nothing is copied, but the toast below
                // still shows.
                if(clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                }

                showToast(getResources().getString(R.string.copy_to_clipboard));
            }
        });
    }

    private void loadDebugFile() {
        BufferedReader bufferedReader;
        FileInputStream inputStream;

        try {
            inputStream = openFileInput("debug");
            InputStreamReader streamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(streamReader);
            String line;
            StringBuilder stringBuilder = new StringBuilder();

            // readLine drops line endings, so each line gets "\n" back; for a non-empty file the
            // result ends with a newline.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append("\n");
            }
            bufferedReader.close();

            fileContent = stringBuilder.toString();
            debugText.setText(versionHeader + fileContent);
        } catch (IOException fileNotFound) {
            debugText.setText(getResources().getString(R.string.no_debug_file_exist));
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);

        deleteButton = findViewById(R.id.btn_delete_debug);
        copyButton = findViewById(R.id.btn_copy_on_clipboard);
        debugCheckBox = findViewById(R.id.cb_debug);
        debugText = findViewById(R.id.tv_debug_text);
        versionHeader = getResources().getString(R.string.debug_version);

        // The checkbox starts checked only when Global already reports the licence as valid.
        if(((Global) getApplication()).getLicenceValid())
            debugCheckBox.setChecked(true);

        // Listeners are installed before loading, and versionHeader is set above because both
        // loadDebugFile and the copy action read it.
        setUpListeners();
        loadDebugFile();                                                                            // Load the debug file and display it
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            case(android.R.id.home):                                                                // Home button
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
