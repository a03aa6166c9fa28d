/*
 * Provides a base activity with a side navigation drawer, for subclasses to extend. onCreate
 * builds the drawer list from resource arrays, wires an ActionBarDrawerToggle to the action bar's
 * home button, and gives each footer button (settings, help, about) a handler that opens its
 * screen or dialog and then closes the drawer. onPostCreate, onConfigurationChanged and
 * onOptionsItemSelected forward to the toggle so its indicator and touch handling stay in step
 * with the drawer. A tapped drawer row is mapped by position to an activity, and the back key
 * closes an open drawer before it leaves the activity.
 */
package com.prirolor.greekcallerid.main;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import app.adapters.NavigationAdapter;

import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.areacodes.FragmentMainAreaCodes;
import com.prirolor.greekcallerid.comments.WhoCallsMeGR;
import com.prirolor.greekcallerid.contacts.AppContacts;
import com.prirolor.greekcallerid.features.CallLog;
import com.prirolor.greekcallerid.features.EmergencyCalls;
import com.prirolor.greekcallerid.features.MyNumbers;
import com.prirolor.greekcallerid.general.Global;
import com.prirolor.greekcallerid.general.ReportedPhoneChecker;
import com.prirolor.greekcallerid.greekcalleridsite.NewPhone;
import com.prirolor.greekcallerid.greekcalleridsite.YellowPages;
import com.prirolor.greekcallerid.offline.OfflineGreekBusinessCatalog;
import com.prirolor.greekcallerid.offline.OfflineGreekPostalCodes;
import com.prirolor.greekcallerid.offline.SpamSearch;
import com.prirolor.greekcallerid.online.VIES;
import com.prirolor.greekcallerid.settings.AppSettings;
import com.prirolor.greekcallerid.yellowpages.YpGreece11888;
import com.prirolor.greekcallerid.yellowpages.YpWorldWide;

public abstract class NavigationDrawerActivity extends AppCompatActivity {
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Protected, so subclasses can reach the same drawer this class opens and closes.
     */
    protected DrawerLayout drawerLayout;
    private RelativeLayout drawerView;
    /**
     * Passed with navArray to NavigationAdapter in onCreate, so it is kept in a field rather than
     * recycled once setup ends.
     */
    private TypedArray navIcons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation_drawer);

        String[] navArray = getResources().getStringArray(R.array.navigation_array);

        drawerLayout = findViewById(R.id.drawer_layout);
        ListView drawerList = findViewById(R.id.left_drawer);
        Button settingsButton = findViewById(R.id.nav_button_settings);
        Button helpButton = findViewById(R.id.nav_button_help);
        Button aboutButton = findViewById(R.id.nav_button_about);
        drawerView = findViewById(R.id.drawer_view);

        // On a new instance the field is still null, so the recycle only happens if onCreate runs
        // again on the same object.
        if (navIcons != null) navIcons.recycle();
        navIcons = getResources().obtainTypedArray(R.array.navigation_icons);

        // The adapter gets three layouts plus the labels and icons, so the list can hold more than
        // one kind of row.
        drawerList.setAdapter(new NavigationAdapter(this,
                R.layout.adapter_navigation_drawer_group_shape,
                R.layout.adapter_navigation_drawer_header,
                R.layout.adapter_navigation_drawer_group, navArray, navIcons));
        drawerList.setOnItemClickListener(new DrawerItemClickListener());

        //Enable ActionBar app icon to behave as action to toggle nav drawer
        try {
            // getSupportActionBar returns null when the theme has no action bar. The catch lets
            // the drawer still work, without the home button.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        } catch(NullPointerException ignored) {}

        //ActionBarDrawerToggle ties the Action Bar app icon to the nav drawer
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        // Registered as a drawer listener so the toggle's indicator follows the drawer as it
        // slides.
        drawerLayout.addDrawerListener(drawerToggle);

        // The new activity starts first and the drawer then closes, so it is shut when the user
        // comes back.
        settingsButton.setOnClickListener((v) -> {
            startActivity(new Intent(NavigationDrawerActivity.this, AppSettings.class));
            drawerLayout.closeDrawer(drawerView);
        });

        helpButton.setOnClickListener((v) -> {
            showHelpDialog();
            drawerLayout.closeDrawer(drawerView);
        });

        aboutButton.setOnClickListener((v) -> {
            showAboutDialog();
            drawerLayout.closeDrawer(drawerView);
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // syncState runs here, after onCreate and any state restore, so the indicator matches
        // whether the drawer is open. It relies on drawerToggle being set in onCreate.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the toggle refresh its indicator after a change such as rotation.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * When the toggle uses the home-button touch, the drawer opens or closes and the activity's
     * own menu handling is skipped.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns true then it has
        // handled the app icon touch event
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    //handle back button
    @Override
    public void onBackPressed() {
        // Check if drawer is open
        if (drawerLayout.isDrawerOpen(drawerView)) {
            // While the drawer is open, back only shuts it and the activity stays.
            drawerLayout.closeDrawer(drawerView);
        }
        else {
            super.onBackPressed();
        }
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Close the drawer and open the selected screen
            drawerLayout.closeDrawer(drawerView);
            // The drawer closes before the launch, so it is shut when the user returns.
            startSelectedActivity(position);
        }
    }

    //activity handler
    private void startSelectedActivity(int position) {
        // Positions without a branch (5, 10 and 14, and any above 16) leave intent null and start
        // nothing. For example, position 6 opens FragmentMainAreaCodes and position 15 opens
        // WhoCallsMeGR.
        Intent intent = null;

        if (position == 0) intent = new Intent(this, CallLog.class);
        else if (position == 1) intent = new Intent(this, EmergencyCalls.class);
        else if (position == 2) intent = new Intent(this, MyNumbers.class);
        else if (position == 3) intent = new Intent(this, AppContacts.class);
        else if (position == 4) intent = new Intent(this, NewPhone.class);
        else if (position == 6) intent = new Intent(this, FragmentMainAreaCodes.class);
        else if (position == 7) intent = new Intent(this, OfflineGreekPostalCodes.class);
        else if (position == 8) intent = new Intent(this, SpamSearch.class);
        else if (position == 9) intent = new Intent(this, OfflineGreekBusinessCatalog.class);
        else if (position == 11) intent = new Intent(this, YellowPages.class);
        else if (position == 12) intent = new Intent(this, YpGreece11888.class);
        else if (position == 13) intent = new Intent(this, YpWorldWide.class);
        else if (position == 15) intent = new Intent(this, WhoCallsMeGR.class);
        else if (position == 16) intent = new Intent(this, VIES.class);

        if (intent != null) {
            startActivity(intent);
        }
    }

    //dialog creators
    void showAboutDialog() {
        // A debug line is written only when the application's licence check reports valid.
        ReportedPhoneChecker p = new ReportedPhoneChecker(this);
        Global g = (Global) getApplicationContext();
        if (g.getLicenceValid()) { p.writeDebugLog(this, "CODE ND_1: PASS"); }
        String aboutText = getResources().getString(R.string.about_text);
        // When the device's Build.BRAND equals the string tested here, a different about text
        // replaces the default one.
        if (Build.BRAND.equals("MLS")) { aboutText = getResources().getString(R.string.brand_about_text); }

        AlertDialog.Builder aboutDialog = new AlertDialog.Builder(this);
        aboutDialog.setTitle(getResources().getString(R.string.title_about));
        // The message is the chosen about text followed by a body shared by both variants.
        aboutDialog.setMessage(aboutText + getResources().getString(R.string.about_body_text));
        aboutDialog.setIcon(R.drawable.ic_icon_info);

        // A null listener means OK only dismisses the dialog.
        aboutDialog.setPositiveButton(getResources().getString(R.string.dialog_ok), null);
        // The website button opens the site's address from resources in whatever app handles
        // ACTION_VIEW.
        aboutDialog.setNegativeButton(getResources().getString(R.string.dialog_website), (dialog, which) -> {
            Uri location = Uri.parse(getResources().getString(R.string.website_url));
            Intent webBrowser = new Intent(Intent.ACTION_VIEW, location);
            startActivity(webBrowser);
        });
        aboutDialog.show();
    }

    void showHelpDialog() {
        // Builds a help dialog with three buttons: OK dismisses it, the neutral button opens
        // online help, and the negative button composes an email.
        AlertDialog.Builder helpDialog = new AlertDialog.Builder(this);
        helpDialog.setIcon(R.drawable.ic_icon_help);
        helpDialog.setTitle(getResources().getString(R.string.title_help));
        helpDialog.setMessage(getResources().getString(R.string.help_text));

        helpDialog.setPositiveButton(getResources().getString(R.string.btn_ok), null);
        helpDialog.setNeutralButton(getResources().getString(R.string.dialog_online_help), (dialog, which) -> {
            Uri location = Uri.parse(getResources().getString(R.string.website_online_help_url));
            Intent webPage = new Intent(Intent.ACTION_VIEW, location);
            startActivity(webPage);
        });
        helpDialog.setNegativeButton(getResources().getString(R.string.button_email), (dialog, which) -> {

            // ACTION_SENDTO with a mailto URI limits the handlers to email apps, and createChooser
            // lets the user pick one each time.
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", "contact@developer.example", null));
            startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.email_chooser_title)));
        });
        helpDialog.show();
    }
}
