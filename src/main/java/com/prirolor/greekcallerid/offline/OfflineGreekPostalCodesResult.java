package com.prirolor.greekcallerid.offline;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.adapters.PostalCodeAdapter;

import com.prirolor.greekcallerid.R;

import java.util.ArrayList;

//Class that list all the results from the db search request
//Users can long click on items for searching on map
public class OfflineGreekPostalCodesResult extends AppCompatActivity {

    /**
     * Five strings per entry, in the order address, number, municipality, area, code, as
     * PostalCodeLookup.query returns them.
     */
    private ArrayList<String> results = new ArrayList<>();
    private ListView resultsList;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ote_result);

        resultsList = findViewById(R.id.lv_results); //  the view that contains the listed results
        final TextView tvNumberOfResults = findViewById(R.id.tv_number_of_results);
        Bundle extras = getIntent().getExtras(); //to get the ArrayList from last activity

        if (extras != null) {

            // Must match the "Result" key put by OfflineGreekPostalCodes. The business screen uses
            // "RESULT", a different key.
            results = extras.getStringArrayList("Result");

            // Integer division, so for example 25 strings give 5 entries.
            int numberOfFoundResults = results.size()/5;
            tvNumberOfResults.setText(getResources().getString(R.string.found) + " " + numberOfFoundResults + " " +
                    getResources().getString(R.string.results));

            resultsList.setLongClickable(true); //Enable long clicks for the ListView
            initAdapter();

            resultsList.setOnItemLongClickListener((adapterView, view, i, l) -> {
                //Search on google maps
                Toast.makeText(OfflineGreekPostalCodesResult.this,
                        getResources().getString(R.string.searching_on_map_please_wait),
                        Toast.LENGTH_SHORT).show();
                // 5 * (i + 1) - 5 equals 5i. For row 2 the query uses index 10 (address), 12
                // (municipality) and 13 (area), and leaves out number and code.
                Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?q="
                        + Uri.encode(results.get((5 * (i + 1)) - 5) + " "  // 5 items per entry
                        + results.get((5 * (i + 1)) - 3) + " "
                        + results.get((5 * (i + 1)) - 2)));
                Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                startActivity(intent);
                return true; //This tells the system to not to call other listeners
            });

        } else { //If we can't get the Extras something was wrong. Close the activity.
            Toast.makeText(OfflineGreekPostalCodesResult.this, getResources().getString(R.string.error_on_extras),
                    Toast.LENGTH_SHORT).show();
            finish();
        }
    }
////-------------------------------------------------------------------------------------------------

    private void initAdapter(){

        PostalCodeAdapter adapter = new PostalCodeAdapter(this, results, 5);
        resultsList.setAdapter(adapter);
    }
////-------------------------------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
