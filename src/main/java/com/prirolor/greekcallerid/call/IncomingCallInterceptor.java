/*
 * Receives phone-state broadcasts and, when the needed permissions are held, starts
 * IncomingCallService with the ringing number in the "INCOMING_NUMBER" extra. On Android 8.0+
 * every ringing broadcast that carries a number starts the service through startForegroundService.
 * Older versions keep the last seen state in a static field, ignore broadcasts that repeat it, and
 * call startService. Debug log entries mark each step, but only when the application reports a
 * valid licence.
 */
package com.prirolor.greekcallerid.call;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.prirolor.greekcallerid.general.Global;
import com.prirolor.greekcallerid.general.ReportedPhoneChecker;

public class IncomingCallInterceptor extends BroadcastReceiver {
    /**
     * Static, so the previous call state outlives a single receiver object and survives between
     * broadcasts in the same process.
     */
    private static String lastState;

    /**
     * From Android 6.0 it needs the phone state permission and overlay permission, and from
     * Android 9 also call log access. Below 6.0 it returns true without checking.
     */
    private Boolean hasCallPermissions(Context context) {
        //On Android M and above check the needed permissions and the overlay permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                        context.checkSelfPermission(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED &&
                        Settings.canDrawOverlays(context);
            } else {
                return context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                        Settings.canDrawOverlays(context);
            }
        }
        return Boolean.TRUE;
    }

    //handle incoming call
    @Override
    public void onReceive(Context context, Intent intent) {
        //DEBUG LOGGER
        ReportedPhoneChecker debugLogger = new ReportedPhoneChecker(context);
        boolean licenceValid = ((Global) context.getApplicationContext()).getLicenceValid();
        if (licenceValid) {
            debugLogger.writeDebugLog(context, "CODE ICI_1: PASS");
        }

        //Check if the needed permissions are granted
        if (hasCallPermissions(context)) {
            // Read before the version split because both branches need it to detect ringing.
            String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (licenceValid) {
                debugLogger.writeDebugLog(context, "CODE ICI_2: PASS");
            }
            // There is no repeat check here, so each ringing broadcast with a number starts the
            // service again. Foreground start is used to meet background service limits on Android
            // 8.0+.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    if (licenceValid) {
                        debugLogger.writeDebugLog(context, "CODE ICI_7: PASS");
                    }
                    String phoneNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    // Broadcasts that carry no number are ignored.
                    if (phoneNumber != null) {
                        if (licenceValid) {
                            debugLogger.writeDebugLog(context, "CODE ICI_8: PASS");
                        }
                        // Only the ringing state starts the service; other states end here.
                        if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateStr)) {
                            if (licenceValid) {
                                debugLogger.writeDebugLog(context, "CODE ICI_9: PASS");
                            }
                            Intent serviceIntent = new Intent(context, IncomingCallService.class);
                            serviceIntent.putExtra("INCOMING_NUMBER", phoneNumber);
                            ContextCompat.startForegroundService(context, serviceIntent);
                        }
                    }
                }
            } else {
                //Only react when the call state has changed
                if (stateStr.equals(lastState)) {
                    // A broadcast with the same state as the previous one is dropped, so two
                    // ringing broadcasts in a row start the service only once.
                    return;
                }

                if (licenceValid) {
                    debugLogger.writeDebugLog(context, "CODE ICI_3: PASS");
                }

                // Stored before the bundle checks, so a state change counts even when that
                // broadcast carries no number.
                lastState = stateStr;

                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    if (licenceValid) {
                        debugLogger.writeDebugLog(context, "CODE ICI_4: PASS");
                    }
                    String phoneNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    if (phoneNumber != null) {
                        if (licenceValid) {
                            debugLogger.writeDebugLog(context, "CODE ICI_5: PASS");
                        }
                        if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateStr)) {
                            if (licenceValid) {
                                debugLogger.writeDebugLog(context, "CODE ICI_6: PASS");
                            }
                            Intent serviceIntent = new Intent(context, IncomingCallService.class);
                            serviceIntent.putExtra("INCOMING_NUMBER", phoneNumber);
                            // Before Android 8.0 a plain service start is enough.
                            context.startService(serviceIntent);
                        }
                    }
                }
            }
        }
    }

}
