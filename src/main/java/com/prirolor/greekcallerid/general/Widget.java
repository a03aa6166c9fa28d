/*
 * Home-screen widget provider with six buttons, each of which sends a broadcast back to this class
 * carrying its own action string. onReceive maps that action to an activity and starts it.
 * onUpdate builds one RemoteViews that wires every button and pushes it to all placed widgets.
 * Other broadcasts go to the superclass.
 */
package com.prirolor.greekcallerid.general;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.areacodes.FragmentMainAreaCodes;
import com.prirolor.greekcallerid.contacts.AppContacts;
import com.prirolor.greekcallerid.features.CallLog;
import com.prirolor.greekcallerid.features.EmergencyCalls;
import com.prirolor.greekcallerid.greekcalleridsite.NewPhone;
import com.prirolor.greekcallerid.main.MainActivity;

public class Widget extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Each comparison puts the constant first, so a null action reaches the else branch
        // without an exception.
        Intent intentOpen;
        if ("com.prirolor.greekcallerid.ACTION_WIDGET_BUTTON_GCID".equals(intent.getAction())) {
            intentOpen = new Intent(context, MainActivity.class);
        } else if ("com.prirolor.greekcallerid.ACTION_WIDGET_BUTTON_HISTORY_CALL".equals(intent.getAction())) {
            intentOpen = new Intent(context, CallLog.class);
        } else if ("com.prirolor.greekcallerid.ACTION_WIDGET_BUTTON_EMERGENCY_CALLS".equals(intent.getAction())) {
            intentOpen = new Intent(context, EmergencyCalls.class);
        } else if ("com.prirolor.greekcallerid.ACTION_WIDGET_BUTTON_APP_CONTACTS".equals(intent.getAction())) {
            intentOpen = new Intent(context, AppContacts.class);
        } else if ("com.prirolor.greekcallerid.ACTION_WIDGET_BUTTON_REPORT_NUMBERS".equals(intent.getAction())) {
            intentOpen = new Intent(context, NewPhone.class);
        } else if ("com.prirolor.greekcallerid.ACTION_WIDGET_BUTTON_AREA_CODES".equals(intent.getAction())) {
            intentOpen = new Intent(context, FragmentMainAreaCodes.class);
        }else {
            // Actions not listed here, including the system's widget update broadcast, go to
            // AppWidgetProvider, which calls onUpdate.
            super.onReceive(context, intent);
            return;
        }

        // A receiver's context is not an activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intentOpen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intentOpen);

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Replaces the given ids with every instance of this widget, so all placed widgets receive
        // the same views.
        appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, Widget.class));

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

        // The explicit class sends the broadcast to this receiver, and the action string tells
        // onReceive which button was pressed.
        Intent intentGreekCallerId = new Intent("com.prirolor.greekcallerid.ACTION_WIDGET_BUTTON_GCID");
        intentGreekCallerId.setClass(context, Widget.class);
        // All six use request code 0 but remain distinct PendingIntents because their actions
        // differ; FLAG_UPDATE_CURRENT reuses an existing one and refreshes its extras.
        PendingIntent greekCallerIdActivityPendingIntent = PendingIntent.getBroadcast(context, 0, intentGreekCallerId, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.button_greek_caller_id, greekCallerIdActivityPendingIntent);

        Intent intentHistoryCall = new Intent("com.prirolor.greekcallerid.ACTION_WIDGET_BUTTON_HISTORY_CALL");
        intentHistoryCall.setClass(context, Widget.class);
        PendingIntent historyCallActivityPendingIntent = PendingIntent.getBroadcast(context, 0, intentHistoryCall, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.button_history_call, historyCallActivityPendingIntent);

        Intent intentEmergencyCalls = new Intent("com.prirolor.greekcallerid.ACTION_WIDGET_BUTTON_EMERGENCY_CALLS");
        intentEmergencyCalls.setClass(context, Widget.class);
        PendingIntent emergencyCallsActivityPendingIntent = PendingIntent.getBroadcast(context, 0, intentEmergencyCalls, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.button_emergency_calls, emergencyCallsActivityPendingIntent);

        Intent intentAppContacts = new Intent("com.prirolor.greekcallerid.ACTION_WIDGET_BUTTON_APP_CONTACTS");
        intentAppContacts.setClass(context, Widget.class);
        PendingIntent greekCallerIdContactsActivityPendingIntent = PendingIntent.getBroadcast(context, 0, intentAppContacts, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.button_app_contacts, greekCallerIdContactsActivityPendingIntent);

        Intent intentReportNumbers = new Intent("com.prirolor.greekcallerid.ACTION_WIDGET_BUTTON_REPORT_NUMBERS");
        intentReportNumbers.setClass(context, Widget.class);
        PendingIntent reportNumbersActivityPendingIntent = PendingIntent.getBroadcast(context, 0, intentReportNumbers, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.button_report_numbers, reportNumbersActivityPendingIntent);

        Intent intentAreaCodes = new Intent("com.prirolor.greekcallerid.ACTION_WIDGET_BUTTON_AREA_CODES");
        intentAreaCodes.setClass(context, Widget.class);
        PendingIntent areaCodesActivityPendingIntent = PendingIntent.getBroadcast(context, 0, intentAreaCodes, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.button_area_codes, areaCodesActivityPendingIntent);

        // One call applies the same RemoteViews to every widget id.
        appWidgetManager.updateAppWidget(appWidgetIds, views);

    }

}
