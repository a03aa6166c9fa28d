/*
 * Lists the comment triples passed in the "Result" extra, shows a header with the number of
 * comments, and opens the details of a tapped comment. The menu can start contact creation with
 * the number already filled in.
 */
package com.prirolor.greekcallerid.comments;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.adapters.WhoCallsMeAdapter;

import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.contacts.AddappContactActivity;

import java.util.ArrayList;

public class WhoCallsMeGRResult extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private ListView resultList;
    private String phoneNumber = "";
    private ArrayList<String> results = new ArrayList<>();

    private void setupAdapter() {
        // The adapter receives the flat list itself, so its rows and the index arithmetic in
        // onItemClick rely on the same triple layout.
        WhoCallsMeAdapter adapter = new WhoCallsMeAdapter(WhoCallsMeGRResult.this, results,3);
        resultList.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whocallsme_comments);

        TextView tvNumberOfResults = findViewById(R.id.tv_number_of_results);
        resultList = findViewById(R.id.lv_results);

        Bundle extras;
        // Without extras there is nothing to show, so the screen shows a toast and finishes.
        if ((extras = getIntent().getExtras()) != null) {

            results = extras.getStringArrayList("Result");
            phoneNumber = extras.getString("PHONE_NUMBER");
            // Each comment takes three entries; six entries give 2 comments.
            int numOfResults = results.size() / 3;

            resultList.setOnItemClickListener(this);
            setupAdapter();
            String str = getResources().getString(R.string.for_the_number) + " " + phoneNumber + " " +
                    getResources().getString(R.string.found_lowcase) + " " +
                    numOfResults + " " + getResources().getString(R.string.comments);
            tvNumberOfResults.setText(str);
        } else {

            Toast.makeText(this, getResources().getString(R.string.error_on_extras), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_comments, menu);

        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Intent intent = new Intent(WhoCallsMeGRResult.this, DetailActivityWhoCallsMeGR.class);
        // Row p reads entries 3p, 3p+1 and 3p+2; for row 1 these are entries 3, 4 and 5.
        intent.putExtra("User", results.get(position * 3));
        intent.putExtra("Date", results.get(position * 3 + 1));
        intent.putExtra("Comments", results.get(position * 3 + 2));
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_create_app_contact:
                // Passes the searched number so the new contact form starts with it filled in.
                Intent intent = new Intent(WhoCallsMeGRResult.this, AddappContactActivity.class);
                intent.putExtra("PHONE_NUMBER", phoneNumber);
                startActivity(intent);
                return true;

            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
