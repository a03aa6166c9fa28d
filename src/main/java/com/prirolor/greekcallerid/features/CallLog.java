/*
 * Loads the saved call-log file through ListStorage and hands the flat list to CallLogAdapter,
 * which is told that each call spans four entries. The toolbar's up arrow closes the screen.
 */
package com.prirolor.greekcallerid.features;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.adapters.CallLogAdapter;

import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.general.ListStorage;

/**
 * Shows the call history that IncomingCallService keeps in calllog.txt: four entries per call
 * (name, address, number, date), newest first.
 */
public class CallLog extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_log);

        ListView callLogList = findViewById(R.id.lv_call_log);

        ListStorage listStorage = new ListStorage(this);
        callLogList.setAdapter(new CallLogAdapter(this, listStorage.loadList(this, "calllog.txt"), 4));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the toolbar's up arrow; finishing returns to the previous screen
        // instead of starting another one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
