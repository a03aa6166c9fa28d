package com.prirolor.greekcallerid.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.prirolor.greekcallerid.R;

/**
 * This class creates the preferences for the application
 * using the class PreferencesFragment
 */

public class AppSettings extends AppCompatActivity
        implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    /**
     * Called when a nested PreferenceScreen is tapped. The screen's key is passed as
     * ARG_PREFERENCE_ROOT, so the new fragment inflates only that branch of the same XML. The back
     * stack entry lets Back return to the parent screen, and returning true tells the library the
     * navigation is handled.
     */
    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        // Instantiate the new Fragment
        Fragment fragment = new PreferencesFragment();
        Bundle args = new Bundle();
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, pref.getKey());
        fragment.setArguments(args);

        // Show the nested preference screen and keep it on the back stack
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, pref.getKey()).addToBackStack(pref.getKey()).commit();
        return true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the layout
        setContentView(R.layout.activity_settings);

        Fragment fragment = null;
        // Only on first creation. After recreation the FragmentManager restores the shown fragment
        // and its back stack by itself.
        if (savedInstanceState == null) {
            fragment = getSupportFragmentManager().findFragmentByTag(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT);
            if(fragment==null)
            {
                fragment = new PreferencesFragment();
            }

            // Show the root preference screen
            getSupportFragmentManager().beginTransaction().replace(R.id.container,fragment,PreferenceFragmentCompat.ARG_PREFERENCE_ROOT).commit();
        }
    }

    // Preferences Fragment with override methods to create the preferences
    public static class PreferencesFragment extends PreferenceFragmentCompat {

        /**
         * rootKey is null for the top screen, so the whole file loads. Nested screens pass their
         * own key.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Load the Preferences from the XML file
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }
    }
}
