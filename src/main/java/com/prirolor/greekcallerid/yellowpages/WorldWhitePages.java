package com.prirolor.greekcallerid.yellowpages;

import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.adapters.IconOptionAdapter;

import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.comments.WhoCallsMeGR;
import com.prirolor.greekcallerid.greekcalleridsite.YellowPages;

/**
 * Lists the directory sources from the country_names and country_icons arrays. Tapping a row opens
 * the matching search screen.
 */
public class WorldWhitePages extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private ListView listView;

    private TypedArray iconsArray;

    private String[] countryNames;

    /**
     * Executed in onCreate() method. Setup the adapter.
     */
    private void setupAdapter(){
        IconOptionAdapter adapter = new IconOptionAdapter(this, R.layout.adapter_world_whitepages, countryNames, iconsArray);
        listView.setAdapter(adapter);
    }

    /**
     * Initialization of the activity. Setting view and load resources. Finally, instantiate and setup Adapter.
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the content view
        setContentView(R.layout.activity_main_fragment_lists);

        // Load the ListView
        listView = findViewById(R.id.lv_list);

        // Load the country names and icons for the adapter
        Resources resources = getApplicationContext().getResources();

		if (iconsArray != null)
        	 iconsArray.recycle();
        // Each position in this array selects an activity in onItemClick. Reordering the entries
        // means changing the switch as well.
        countryNames = resources.getStringArray(R.array.country_names);
        iconsArray = resources.obtainTypedArray(R.array.country_icons);

        // Assign the listener for the items
        listView.setOnItemClickListener(this);

        // Execute the adapter
        setupAdapter();
    }

    /**
     * Start the selected activity if the user clicked on an item
     * (setOnItemClickListener assigned on the initialization).
     * @param parent AdapterView<?>
     * @param v View
     * @param position int
     * @param id long
     */
    @Override
    public void onItemClick(AdapterView<?> parent, @NonNull View v, int position, long id) {
        Intent intent;
        // Case numbers follow the order of R.array.country_names. Positions beyond 3 do nothing.
        switch (position) {
            case 0:
                intent = new Intent(WorldWhitePages.this, YellowPages.class);
                break;
            case 1:
                intent = new Intent(WorldWhitePages.this, YpGreece11888.class);
                break;
            case 2:
                intent = new Intent(WorldWhitePages.this, WhoCallsMeGR.class);
                break;
            case 3:
                intent = new Intent(WorldWhitePages.this, YpWorldWide.class);
                break;
            default: return;
        }
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // The icons go with the screen.
        iconsArray.recycle();
        super.onDestroy();
    }
}
