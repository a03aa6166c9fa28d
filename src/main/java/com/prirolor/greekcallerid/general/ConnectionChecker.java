/*
 * Decides whether the app should treat the device as online, using the active network and two user
 * preferences. When the application's getLicenceValid flag is set, each step appends a CODE CD_n
 * line through ReportedPhoneChecker.writeDebugLog, so the debug file shows how far the check got.
 */
package com.prirolor.greekcallerid.general;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

public class ConnectionChecker {

    private final Context context;

    public ConnectionChecker(Context context) {
        this.context = context;
    }

    public boolean isOnline() {

        final ReportedPhoneChecker reportedPhoneChecker = new ReportedPhoneChecker(context);
        final boolean debugLog = ((Global) context.getApplicationContext()).getLicenceValid();

        final ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (debugLog) {
            reportedPhoneChecker.writeDebugLog(context, "CODE CD_1: PASS");
        }
        // A missing ConnectivityManager or no active network falls through to the false return
        // below.
        if (cm != null) {
            if (debugLog) {
                reportedPhoneChecker.writeDebugLog(context, "CODE CD_2: PASS");
            }

            final NetworkInfo network = cm.getActiveNetworkInfo();

            if (network != null) {
                if (debugLog) {
                    reportedPhoneChecker.writeDebugLog(context, "CODE CD_3: PASS");
                }

                final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
                final boolean onlyWiFi = SP.getBoolean("pref_only_on_wifi", false);
                final boolean disableInternetCheck = SP.getBoolean("pref_disable_internet_check", false);

                // pref_disable_internet_check wins over pref_only_on_wifi; with it set, any active
                // network counts as online, even one that is neither connected nor connecting.
                if (disableInternetCheck) {
                    return true;
                } else if (onlyWiFi) {

                    final boolean wifiConnected =
                            network.getType() == ConnectivityManager.TYPE_WIFI;

                    final boolean mobileConnected =
                            network.getType() == ConnectivityManager.TYPE_MOBILE;

                    final boolean isConnected = network != null && network.isConnectedOrConnecting();

                    if (debugLog) {
                        reportedPhoneChecker.writeDebugLog(context, "CODE CD_4: " + wifiConnected + ", " + mobileConnected);
                    }

                    // A network has one type, so wifiConnected and mobileConnected are never both
                    // true; the result is true only for a Wi-Fi network that is connected or
                    // connecting, and false for mobile data.
                    return (isConnected && wifiConnected && !mobileConnected)
                            || (isConnected && wifiConnected && mobileConnected);
                } else {
                    if (debugLog) {
                        reportedPhoneChecker.writeDebugLog(context, "CODE CD_6: " + network.isConnectedOrConnecting());
                    }

                    // Without either preference, any network type counts as long as it is
                    // connected or connecting.
                    return network.isConnectedOrConnecting();
                }
            }
        }

        if (debugLog) {
            reportedPhoneChecker.writeDebugLog(context, "CODE CD_7: PASS");
        }

        return false;
    }
}
