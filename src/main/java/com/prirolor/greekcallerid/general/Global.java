/*
 * Application class that applies the stored night-mode theme when the process starts. It also
 * holds two in-memory flags, licence validity and whether a dialog was shown, for activities to
 * read and set; both start false and are lost when the process ends.
 */
package com.prirolor.greekcallerid.general;

import android.app.Application;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;

public class Global extends Application {

    private Boolean licenceValid = false;
    private Boolean dialogShown = false;

    /**
     * Maps the "theme" preference, "light" by default, to an AppCompat night mode; any other value
     * leaves the mode unchanged.
     */
    private void applyTheme() {
        String theme = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("theme", "light");
        switch (theme) {
            case "light":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case "dark":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case "system":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
            case "auto":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
                break;
        }
    }

    public Boolean getLicenceValid() {
        return licenceValid;
    }

    public Boolean getDialogShown() {
        return dialogShown;
    }

    public void setLicenceValid(Boolean valid) {
        licenceValid = valid;
    }

    public void setDialogShown(Boolean value) {
        dialogShown = value;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity is created, so every screen starts in the chosen mode.
        applyTheme();
    }

}
