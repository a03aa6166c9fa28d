/*
 * Reacts to call state changes by stopping FlashToastService and setting the Global dialogShown
 * flag when a call ends or, unless the hide-on-end preference is set, when it is answered. RINGING
 * clears that flag, so a ring followed by OFFHOOK or IDLE marks it shown again. The dual-SIM and
 * hide-on-end preferences are read once in the constructor. In dual-SIM mode the dualSimToggle
 * field lets only every second qualifying event stop the service, and the OFFHOOK and IDLE
 * branches share that one toggle. Each step passes a debug code to writeDebugLog only while the
 * licence is valid.
 */
package com.prirolor.greekcallerid.call;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.prirolor.greekcallerid.general.Global;
import com.prirolor.greekcallerid.general.ReportedPhoneChecker;

class CallStateListener extends PhoneStateListener {

    private final Context context;
    /**
     * Boxed Booleans that all start false. Without the phone state permission they stay false, so
     * the listener then behaves as single-SIM with hide-on-end off.
     */
    private Boolean dualSimEnabled = false, hideOnEndCall = false, dualSimToggle = false;

    public CallStateListener(Context context) {

        this.context = context;

        // PERMISSIONS
        if (hasPhoneStatePermission(context)) {

            // Preferences are read only here, so a settings change affects only listeners built
            // afterwards.
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            dualSimEnabled = sharedPrefs.getBoolean("pref_dual_sim_phone", false);
            hideOnEndCall = sharedPrefs.getBoolean("pref_hide_on_end_call", false);
        }
    }

    // PERMISSIONS
    private Boolean hasPhoneStatePermission(Context context) {

        // Before API 23 permissions are granted at install time, so the runtime check is made only
        // from API 23 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            return context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        }

        return true;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {

        ReportedPhoneChecker reportedPhoneChecker = new ReportedPhoneChecker(context);
        boolean licenceValid = ((Global) context.getApplicationContext()).getLicenceValid();

        // Permissions
        if (hasPhoneStatePermission(context)) {

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:

                    if (licenceValid)
                        reportedPhoneChecker.writeDebugLog(context, "CODE LTPS_2: PASS");

                    if (!dualSimEnabled) {

                        if (licenceValid)
                            reportedPhoneChecker.writeDebugLog(context, "CODE LTPS_5: PASS");

                        ((Global) context.getApplicationContext()).setDialogShown(true);
                        context.stopService(new Intent(context, FlashToastService.class));

                    } else {

                        // Dual-SIM example with hide-on-end off: the toggle starts false and
                        // OFFHOOK flips it to true without stopping anything. Then IDLE sees true,
                        // resets it to false and stops the service.
                        if (dualSimToggle) {

                            if (licenceValid)
                                reportedPhoneChecker.writeDebugLog(context, "CODE LTPS_3: PASS");

                            dualSimToggle = false;
                            ((Global) context.getApplicationContext()).setDialogShown(true);
                            context.stopService(new Intent(context, FlashToastService.class));

                        } else {

                            dualSimToggle = true;

                            if (licenceValid)
                                reportedPhoneChecker.writeDebugLog(context, "CODE LTPS_4: PASS");
                        }
                    }
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:

                    if (licenceValid)
                        reportedPhoneChecker.writeDebugLog(context, "CODE LTPS_6: PASS");

                    // With hide-on-end set, answering does nothing here and the service keeps
                    // running until the IDLE branch handles the end of the call.
                    if (!hideOnEndCall) {

                        if (!dualSimEnabled) {

                            ((Global) context.getApplicationContext()).setDialogShown(true);

                            if (licenceValid)
                                reportedPhoneChecker.writeDebugLog(context, "CODE LTPS_7: PASS");

                            context.stopService(new Intent(context, FlashToastService.class));

                        } else {

                            if (dualSimToggle) {

                                dualSimToggle = false;
                                ((Global) context.getApplicationContext()).setDialogShown(true);
                                context.stopService(new Intent(context, FlashToastService.class));

                            } else {
                                dualSimToggle = true;
                            }
                        }
                    }
                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                    ((Global) context.getApplicationContext()).setDialogShown(false);

                    if (licenceValid)
                        reportedPhoneChecker.writeDebugLog(context, "CODE LTPS_1: PASS");
                    break;
            }
        }
    }
}
