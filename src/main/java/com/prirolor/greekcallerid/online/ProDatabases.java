/*
 * Shows a menu of lookup sources as a list whose labels and icons come from two parallel resource
 * arrays, and routes each tap by its row position. onCreate loads the names and a TypedArray of
 * icons, passes both to IconOptionAdapter, and sets the activity as the click listener.
 * onItemClick then opens a web page, starts the OnlineGR or VIES activity, or shows a links
 * dialog. The TypedArray is kept in a field from onCreate until onDestroy recycles it.
 */
package com.prirolor.greekcallerid.online;

import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.adapters.IconOptionAdapter;

import com.prirolor.greekcallerid.R;

public class ProDatabases extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private ListView listView;

    /**
     * This array runs parallel to icons: entry i of each describes row i. Its order must also
     * match the cases in onItemClick.
     */
    private String[] nameStrings;
    /**
     * The icons are obtained in onCreate and recycled in onDestroy, so they stay held for the
     * activity's whole lifetime.
     */
    private TypedArray icons;

    private void populateList() {

        // Create Adapter
        IconOptionAdapter listAdapter = new IconOptionAdapter(
                this,
                R.layout.adapter_world_whitepages,
                nameStrings,
                icons
        );

        // And initialize ListView's Adapter
        listView.setAdapter(listAdapter);

    }

    // Method to show online links dialog
    private void showOnlineLinksDialog () {

        // Create alert dialog
        AlertDialog.Builder creditsDialog = new AlertDialog.Builder (this);
        // Set message
        creditsDialog.setMessage (getResources().getString(R.string.dialog_online_links));
        // Not being cancelable leaves the Close button, which cancels the dialog, as the only way
        // out.
        creditsDialog.setCancelable (false);
        // Close dialog
        creditsDialog.setPositiveButton (getResources().getString(R.string.dialog_close), (dialog, which) -> dialog.cancel());
        // Show alert dialog
        AlertDialog alertCreditsDialog = creditsDialog.create();
        alertCreditsDialog.show();

    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {

        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_main_fragment_lists);

        // Initialize ListView
        listView = findViewById (R.id.lv_list);

        // Initialize Resources
        Resources res = getApplicationContext().getResources();

        // Any array already in the field is recycled before a new one is obtained. On a fresh
        // instance the field is still null, so this step is skipped.
        if (this.icons != null) {
            this.icons.recycle ();
        }

        // Populate string array
        nameStrings = res.getStringArray (R.array.pro_db_names);

        // Populate icons array
        this.icons = res.obtainTypedArray (R.array.pro_db_icons);

        // Handle ListView onClick events
        listView.setOnItemClickListener (this);

        // Populate list
        populateList();

    }

    @Override
    public void onItemClick (AdapterView<?> parent, View view, int position, long id) {

        // Positions follow the order of the pro_db_names array. Row 0 opens a web page in the
        // browser, 1 and 2 start the OnlineGR and VIES activities, and 3 shows the links dialog;
        // any other row does nothing.
        switch (position) {
            case 0:

                // Open web browser with "foritotita" website
                Uri foritotitaUri = Uri.parse ("http://www.foritotita.gr/?page_id=362");
                Intent foritotitaIntent = new Intent (Intent.ACTION_VIEW, foritotitaUri);
                startActivity (foritotitaIntent);
                break;
            case 1:

                // Open OnlineGR activity
                Intent accessOnlineGr = new Intent (this, OnlineGR.class);
                startActivity (accessOnlineGr);
                break;
            case 2:

                // Open VIES activity
                Intent accessVies = new Intent (this, VIES.class);
                startActivity (accessVies);
                break;
            case 3:

                // Open dialog
                showOnlineLinksDialog();
                break;
            default:
                break;
        }

    }

    // region Toolbar menu settings
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {

        // The up arrow finishes this screen and returns to the previous one.
        switch (item.getItemId()) {
            case android.R.id.home:

                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }
    // endregion

    @Override
    protected void onDestroy () {

        // The icons go with the screen.
        this.icons.recycle ();
        // The icons are recycled before the superclass teardown runs.
        super.onDestroy ();

    }

}
