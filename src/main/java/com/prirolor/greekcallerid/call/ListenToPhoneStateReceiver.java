/*
 * Broadcast receiver that, on each phone state broadcast, asks TelephonyManager for the current
 * call state and stops FlashToastService when a call that rang is answered or ends. Outgoing call
 * broadcasts are skipped, and the static wasRinging flag limits the stop logic to calls that
 * passed through RINGING. Preferences are read again on every broadcast. In dual-SIM mode the
 * static dualSimToggle lets only every second qualifying event stop the service.
 */
package com.prirolor.greekcallerid.call;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.prirolor.greekcallerid.general.Global;
import com.prirolor.greekcallerid.general.ReportedPhoneChecker;

public class ListenToPhoneStateReceiver extends BroadcastReceiver {

    /**
     * Static, so both flags carry over between onReceive calls even when each broadcast reaches a
     * different receiver instance. They are reset only in the branches below.
     */
    private static Boolean wasRinging = false, dualSimToggle = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        ReportedPhoneChecker reportedPhoneChecker = new ReportedPhoneChecker(context);
        boolean licenceValid = ((Global) context.getApplicationContext()).getLicenceValid();

        if (licenceValid) reportedPhoneChecker.writeDebugLog(context, "CODE LTPSR_1: PASS");

        // Permissions
        if (hasPhoneStatePermission(context)) {

            // Outgoing call broadcasts are ignored, so only an incoming ring can set wasRinging.
            if (!intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {

                if (licenceValid) reportedPhoneChecker.writeDebugLog(context, "CODE LTPSR_2: PASS");

                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                boolean enable_dual_sim = sharedPrefs.getBoolean("pref_dual_sim_phone", false);
                boolean hide_flash_toast_on_end_call = sharedPrefs.getBoolean("pref_hide_on_end_call", false);

                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // The state is taken from TelephonyManager when the broadcast is delivered, not
                // from the intent extras.
                int state = tm.getCallState();

                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:

                        if (licenceValid) reportedPhoneChecker.writeDebugLog(context, "CODE LTPSR_7: PASS");

                        // An IDLE with no RINGING before it, such as the end of an outgoing call,
                        // leaves every flag and the service untouched.
                        if (wasRinging) {

                            if (!enable_dual_sim) {

                                if (licenceValid)
                                    reportedPhoneChecker.writeDebugLog(context, "CODE LTPSR_9: PASS");

                                ((Global) context.getApplicationContext()).setDialogShown(true);
                                wasRinging = false;
                                context.stopService(new Intent(context, FlashToastService.class));
                            } else {

                                if (dualSimToggle) {

                                    if (licenceValid)
                                        reportedPhoneChecker.writeDebugLog(context, "CODE LTPSR_8: PASS");

                                    dualSimToggle = false;
                                    ((Global) context.getApplicationContext()).setDialogShown(true);
                                    wasRinging = false;
                                    context.stopService(new Intent(context, FlashToastService.class));
                                } else {
                                    // Dual-SIM example: RINGING sets wasRinging. The first IDLE
                                    // only flips the toggle to true and leaves wasRinging set, so
                                    // a second IDLE resets the toggle, clears wasRinging and stops
                                    // the service.
                                    dualSimToggle = true;
                                }
                            }
                        }
                        break;

                    case TelephonyManager.CALL_STATE_RINGING:

                        if (licenceValid)
                            reportedPhoneChecker.writeDebugLog(context, "CODE LTPSR_3: PASS");

                        wasRinging = true;
                        ((Global) context.getApplicationContext()).setDialogShown(false);
                        break;

                    case TelephonyManager.CALL_STATE_OFFHOOK:

                        if (licenceValid)
                            reportedPhoneChecker.writeDebugLog(context, "CODE LTPSR_4: PASS");

                        // With hide-on-end set, answering leaves the service running and
                        // wasRinging stays true, so the later IDLE broadcast does the stop.
                        if (!hide_flash_toast_on_end_call) {

                            if (wasRinging) {
                                if (!enable_dual_sim) {

                                    if (licenceValid)
                                        reportedPhoneChecker.writeDebugLog(context, "CODE LTPSR_6: PASS");

                                    ((Global) context.getApplicationContext()).setDialogShown(true);
                                    wasRinging = false;
                                    context.stopService(new Intent(context, FlashToastService.class));
                                } else {
                                    if (dualSimToggle) {

                                        if (licenceValid)
                                            reportedPhoneChecker.writeDebugLog(context, "CODE LTPSR_5: PASS");

                                        dualSimToggle = false;
                                        ((Global) context.getApplicationContext()).setDialogShown(true);
                                        wasRinging = false;
                                        context.stopService(new Intent(context, FlashToastService.class));
                                    } else {
                                        dualSimToggle = true;
                                    }
                                }
                            }
                        }
                        break;
                }
            }
        }
    }

    // PERMISSIONS
    private Boolean hasPhoneStatePermission(Context context) {

        // Runtime permission checks exist only from API 23. Older versions grant READ_PHONE_STATE
        // at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            return context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        }

        return true;
    }
}
