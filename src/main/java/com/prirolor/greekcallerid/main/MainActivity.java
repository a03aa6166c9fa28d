/*
 * Builds the main screen by inserting its layout into the navigation drawer from
 * NavigationDrawerActivity and attaching a four-tab pager whose starting tab comes from the
 * default_screen preference. onCreate reads every preference the other methods use, then in order
 * prompts for missing permissions, shows the first-run licence or the upgrade changelog based on
 * the stored AppVersion, sets the title in developer mode, and creates the notification channel.
 * The version dialogs write the current version string only when one of their buttons is tapped,
 * so an unanswered dialog appears again on the next launch. Permission prompts use request codes
 * 1–3, which onRequestPermissionsResult maps back to explanation messages.
 */
package com.prirolor.greekcallerid.main;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.online.ProDatabases;
import com.prirolor.greekcallerid.settings.AppSettings;

public class MainActivity extends NavigationDrawerActivity {
    /**
     * Loaded in onCreate before any helper runs; checkVersionChange and its dialog lambdas depend
     * on it being set.
     */
    private SharedPreferences prefs;
    /**
     * Shared by checkVersionChange and the button lambdas it creates, so values staged before a
     * dialog are written by that dialog's commit.
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * From the "develop" preference; it picks both the title and which menu is inflated.
     */
    private Boolean devMode = false;
    private Boolean appEnabled;
    private Boolean skipContacts;
    private String savedVersion;

    /**
     * A non-cancelable dialog with a single OK button, used to explain a denied permission.
     */
    private void showMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.dialog_ok), null);
        builder.show();
    }

    /**
     * Positions 0–3. Position 0 falls to the default branch in both switches, so titles and
     * fragments must be changed together to stay aligned.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        TabPagerAdapter() {
            super(MainActivity.this.getSupportFragmentManager());
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 1:
                    return getResources().getString(R.string.tab_gcid_comments);
                case 2:
                    return getResources().getString(R.string.tab_world_white_pages);
                case 3:
                    return getResources().getString(R.string.tab_offline_databases);
                default:
                    return getResources().getString(R.string.tab_whitepages);
            }
        }

        @Override
        public int getCount() {
            // Must match the highest case in getItem plus one; default_screen can select up to
            // index 3.
            return 4;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 1:
                    return PhoneSearchFragment.newInstance();
                case 2:
                    return DirectoryListFragment.newInstance();
                case 3:
                    return DatabaseListFragment.newInstance();
                default:
                    return MainSearchFragment.newInstance();
            }
        }
    }

    /**
     * Three cases: the "0.0" default means nothing is stored yet (first run), any other value
     * except "6.1" means an upgrade, and "6.1" does nothing. On devices other than the special
     * brand, the version is saved only from a button handler, and the dialogs are non-cancelable,
     * so each launch shows the dialog until a button is tapped.
     */
    private void checkVersionChange() {
        prefsEditor = prefs.edit();

        if (savedVersion.equals("0.0")) {
            // On devices whose Build.BRAND matches this value, the dialog is skipped, brand_mode
            // is set and the version is saved at once.
            if (Build.BRAND.equals("MLS")) {
                prefsEditor.putBoolean("brand_mode", true);
                prefsEditor.putString("AppVersion", "6.1");
                prefsEditor.apply();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.eula_text));
                builder.setTitle(getResources().getString(R.string.dialog_title_eula));
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(R.string.dialog_ok), (dialog, whichButton) -> {
                    prefsEditor.putString("AppVersion", "6.1");
                    prefsEditor.commit();
                    dialog.cancel();
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
            // Staged on the shared editor; in the licence path the OK handler's commit on the same
            // editor writes it along with the version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    if (telephonyManager.getPhoneCount() == 2) {
                        prefsEditor.putBoolean("pref_dual_sim_phone", true);
                    }
                }
            }
        } else if (!savedVersion.equals("6.1")) {
            if (Build.BRAND.equals("MLS")) {
                prefsEditor.putBoolean("brand_mode", true);
                prefsEditor.putString("AppVersion", "6.1");
                prefsEditor.commit();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.changelog_text));
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(R.string.dialog_ok), (dialog, whichButton) -> {
                    prefsEditor.putString("AppVersion", "6.1");
                    prefsEditor.commit();
                    dialog.cancel();
                });
                // The website button also records the version before opening the site, so the
                // changelog is not shown again.
                builder.setNegativeButton(getResources().getString(R.string.dialog_website), (dialog, whichButton) -> {
                    prefsEditor.putString("AppVersion", "6.1");
                    prefsEditor.commit();
                    Uri uri = Uri.parse(getResources().getString(R.string.website_url));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    dialog.cancel();
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }
    }

    // requestPermissions requires api 23+ (Android 6.0)
    @TargetApi(Build.VERSION_CODES.M)
    private void requestMissingPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED && appEnabled) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.permission_read_phone_state_automatic));
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(R.string.dialog_ok), (dialog, whichButton) ->
                        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1));
                builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);
                builder.show();
            }

            // Call-log access is asked only on API 28 and above; below that, this prompt never
            // appears.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (checkSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED && appEnabled) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getResources().getString(R.string.permission_call_log_automatic));
                    builder.setCancelable(false);
                    builder.setPositiveButton(getResources().getString(R.string.dialog_ok), (dialog, whichButton) ->
                            requestPermissions(new String[]{Manifest.permission.READ_CALL_LOG}, 3));
                    builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);
                    builder.show();
                }
            }

            // Overlay access has no runtime request; the user is sent to the system settings page
            // for this package, and no result comes back to this activity.
            if (!Settings.canDrawOverlays(this) && appEnabled) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.permission_system_alert_window_needed_automatic));
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(R.string.dialog_ok),
                        (dialog, whichButton) -> startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()))));
                builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);
                builder.show();
            }

            // Shown only while pref_skip_contacts is true, which is its default.
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED && skipContacts && appEnabled) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.permission_read_contacts_automatic));
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(R.string.dialog_ok), (dialog, whichButton) ->
                        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 2));
                builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);
                builder.show();
            }
        }
    }

    private void updateTitle() {
        if (devMode) {
            setTitle(getResources().getString(R.string.app_name_pro));
        }
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Runs on every creation; Android treats creating a channel with an existing id as an
            // update, not a duplicate.
            NotificationChannel channel = new NotificationChannel("1", name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so it is attached to the drawer explicitly on the next line.
        View rootView = inflater.inflate(R.layout.activity_main, null, false);
        // Inserted at index 0, so this layout comes first among drawerLayout's children.
        drawerLayout.addView(rootView, 0);
        ViewPager viewPager = findViewById(R.id.view_pager);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        devMode = prefs.getBoolean("develop", false);
        prefs.getBoolean("brand_mode", false);
        // The "0.0" default is the value checkVersionChange treats as a first run.
        savedVersion = prefs.getString("AppVersion", "0.0");
        // Unknown values and "default" leave the pager on tab 0.
        String defaultScreen = prefs.getString("default_screen", "default");
        appEnabled = prefs.getBoolean("pref_enable_app", true);
        skipContacts = prefs.getBoolean("pref_skip_contacts", true);
        viewPager.setAdapter(new MainActivity.TabPagerAdapter());

        switch (defaultScreen) {
            case "comments":
                viewPager.setCurrentItem(1);
                break;
            case "worldwide":
                viewPager.setCurrentItem(2);
                break;
            case "offline_db":
                viewPager.setCurrentItem(3);
                break;
            default:
                break;
        }

        // Permission dialogs are shown before the version dialog, so the licence or changelog
        // appears on top of them.
        requestMissingPermissions();
        checkVersionChange();
        updateTitle();
        createNotificationChannel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Developer mode swaps in a different menu resource; onOptionsItemSelected handles the
        // item ids from both.
        if (devMode) {
            getMenuInflater().inflate(R.menu.menu_main_dev, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_main, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_pro:
                Intent proIntent = new Intent(this, ProDatabases.class);
                startActivity(proIntent);
                return true;

            case R.id.action_settings:
                Intent settingsIntent = new Intent(this, AppSettings.class);
                startActivity(settingsIntent);
                return true;

            case R.id.action_help:
                showHelpDialog();
                return true;

            case R.id.action_about:
                showAboutDialog();
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is interrupted, is ignored. Only index 0 is
        // checked because each request asks for a single permission.
        if (grantResults.length > 0) {
            switch (requestCode) {
                case 1:
                    if (!(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        showMessageDialog(getResources().getString(R.string.permission_read_phone_state_needed_automatic));
                    }
                    break;
                case 2:
                    if (!(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        showMessageDialog(getResources().getString(R.string.permission_read_contacts_needed_automatic));
                    }
                    break;
                case 3:
                    if (!(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        showMessageDialog(getResources().getString(R.string.permission_read_call_log_needed_automatic));
                    }
                    break;
            }
        }
    }
}
