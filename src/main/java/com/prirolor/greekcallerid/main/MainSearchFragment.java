/*
 * Runs the caller-ID search screen: the user types a phone number, or a name and/or location, and
 * the search button picks an offline or online lookup. A phone search first tries the local white
 * pages database, then fetches a catalog page with jsoup in CatalogSearchTask, turns its embedded
 * JSON into a flat list of five strings per entry, and hands that list to the Result activity.
 * When the page fails or finds nothing, it falls back to the reported-phones database and an
 * area-code lookup. A long click opens dialogs of extra searches, among them GcidSearchTask, which
 * posts the number to a comments service. The static fields phoneInput, appContext,
 * greeklishEnabled, whitePagesFound and offlineResult are shared with the static
 * queryLocalDatabases, so onCreateView must set them before any listener or task runs.
 */
package com.prirolor.greekcallerid.main;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.Fragment;

import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.comments.WhoCallsMeGR;
import com.prirolor.greekcallerid.contacts.AppContacts;
import com.prirolor.greekcallerid.features.CallLog;
import com.prirolor.greekcallerid.features.EmergencyCalls;
import com.prirolor.greekcallerid.features.MyNumbers;
import com.prirolor.greekcallerid.general.Debug;
import com.prirolor.greekcallerid.general.Enable;
import com.prirolor.greekcallerid.general.GreekCallerIdUtils;
import com.prirolor.greekcallerid.general.ReportedPhoneChecker;
import com.prirolor.greekcallerid.general.ConnectionChecker;
import com.prirolor.greekcallerid.general.ListStorage;
import com.prirolor.greekcallerid.greekcalleridsite.Comments;
import com.prirolor.greekcallerid.greekcalleridsite.YellowPages;
import com.prirolor.greekcallerid.offline.OfflineGreekBusinessCatalog;
import com.prirolor.greekcallerid.offline.OfflineWPYPResult;
import com.prirolor.greekcallerid.offline.OfflineCallsDialog;
import com.prirolor.greekcallerid.yellowpages.YpGreece11888;

import app.dialing.PhoneCodeTables;
import app.dialing.ReportedPhonesDb;
import app.dialing.WhitePagesDb;

import org.jsoup.Connection;
import org.jsoup.nodes.Element;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the search screen. Its fields carry one search's state from the click handler into
 * the background tasks and their result callbacks.
 */
@SuppressWarnings("ConstantConditions")
public class MainSearchFragment extends Fragment {

    /**
     * Static so that the static queryLocalDatabases can read the typed number directly. It is
     * assigned in onCreateView.
     */
    private static EditText phoneInput;
    /**
     * Text of a reported-phones hit, or "" when there is none. queryLocalDatabases resets it on
     * every call, and callers test it for "" afterwards to choose a fallback.
     */
    private static String offlineResult = "";
    /**
     * greeklishEnabled has no initial value and is unboxed as a boolean in many places, so
     * onCreateView must load it from preferences first. whitePagesFound is set by both offline
     * white-pages lookups and tells the click handler and onPostExecute that a result screen has
     * already been started.
     */
    private static Boolean greeklishEnabled, whitePagesFound = false;
    /**
     * The container's context, captured in onCreateView. Dialogs, toasts, database helpers and
     * activity starts all use it.
     */
    private static Context appContext;
    private EditText whoInput, whereInput;
    /**
     * Kept in a field so the Cancel button of the task's progress dialog can reach the running
     * task and cancel it.
     */
    private MainSearchFragment.CatalogSearchTask catalogTask;
    /**
     * Same role as catalogTask, for the comments lookup that the more-searches dialog starts.
     */
    private MainSearchFragment.GcidSearchTask searchTask;
    private Button searchButton, offlinePhonesButton, callLogButton,
            sosButton, appContactsButton, appNumbersButton;
    /**
     * phoneQuery, whoQuery and whereQuery are normalized and then URL-encoded in place by the
     * click handler. searchUrl is read later by CatalogSearchTask and passed on to Result.
     * areaName is filled by lookupArea. resultCount has the form "<count> null".
     */
    private String phoneQuery = "", whoQuery, whereQuery, searchUrl,
            areaName = "", resultCount;
    @SuppressWarnings("FieldCanBeLocal")
    private View rootView;
    /**
     * 0 while the query is usable. The click handler sets it to 1 when URL encoding throws, which
     * stops the catalog task from starting.
     */
    private Integer urlErrorCode;
    /**
     * phoneSearch chooses which JSON layout CatalogSearchTask parses and which fallback
     * onPostExecute uses. checkLater holds the "check later" preference and controls whether the
     * offline phones button is filled.
     */
    private Boolean phoneSearch = false, checkLater;
    /**
     * Numbers stored for a later check, loaded from file by loadOfflinePhones and counted on the
     * offline phones button.
     */
    private ArrayList<String> offlinePhones = new ArrayList<>();

    /**
     * Factory with no arguments. The fragment reads everything it needs from its own views and the
     * default preferences.
     */
    public static MainSearchFragment newInstance() {
        return new MainSearchFragment();
    }

    // Set a listener to handle long clicks
    private void setupLongClick() {
        // A long click never starts the online catalog search. With a number it offers the extra
        // phone searches, and with only name or location text it offers the extra name searches.
        searchButton.setOnLongClickListener(view -> {
            phoneQuery = phoneInput.getText().toString().trim();
            // The same normalization as the normal click. "+30 210-123 4567" becomes "2101234567".
            // A leading "00" reads as "+", as in queryLocalDatabases, so "0030..." does the same.
            // "+30" is removed wherever it appears, not only at the start.
            phoneQuery = phoneQuery.replace(" ", "").replace("-", "");
            // The length check keeps a short input such as "00" or "0012" as it is. Only longer
            // inputs have the leading "00" turned into "+".
            if (phoneQuery.length() > 4 && phoneQuery.startsWith("00"))
                phoneQuery = "+" + phoneQuery.substring(2);
            phoneQuery = phoneQuery.replace("+30", "");
            // The name and location fields are read here so the name-search dialog receives the
            // current text.
            whoQuery = whoInput.getText().toString().trim();
            whereQuery = whereInput.getText().toString().trim();

            if (!phoneQuery.equals("")) {
                showMoreSearchesDialog();
            } else {
                // When all three fields are empty, the error is attached to the phone field.
                if (whereQuery.equals("") && whoQuery.equals(""))
                    phoneInput.setError(getResources().getString(R.string.error_empty_phone_number));
                else
                    showNameSearchDialog();
            }

            // Returning true marks the long click as handled, so Android does not also deliver a
            // normal click that would start a search.
            return true;
        });
    }

    // Set listeners to handle button clicks
    @SuppressLint("SetTextI18n")
    private void setupClickListeners() {
        // The main search flow. Two exact codes open hidden screens; a number goes to the local
        // database and then the catalog site; otherwise a name/location search runs online, or
        // against the offline database when there is no connection.
        searchButton.setOnClickListener(view -> {
            // Both flags are reset before every search because they are static and stay set from
            // the previous one. queryLocalDatabases and onPostExecute read them.
            whitePagesFound = phoneSearch = false;
            phoneQuery = phoneInput.getText().toString().trim();
            whoQuery = whoInput.getText().toString().trim();
            whereQuery = whereInput.getText().toString().trim();
            // A failure from an earlier search must not block this one, so the error code is
            // cleared here.
            urlErrorCode = 0;
            // A leading "00" reads as "+", as in queryLocalDatabases, so "0030" is removed too.
            phoneQuery = phoneQuery.replace(" ", "").replace("-", "");
            // Worked example: "0030 210-123 4567" becomes "00302101234567" once spaces and dashes
            // are removed, then "+302101234567", then "2101234567".
            if (phoneQuery.length() > 4 && phoneQuery.startsWith("00"))
                phoneQuery = "+" + phoneQuery.substring(2);
            phoneQuery = phoneQuery.replace("+30", "");
            Intent i;

            // These are compared after normalization, so spaces or dashes typed inside the code
            // make no difference. Either match opens an activity and no search runs.
            if (phoneQuery.equals("*338*")) {
                i = new Intent(appContext, Enable.class);
                startActivity(i);

            } else if (phoneQuery.equals("*33284*")) {
                i = new Intent(appContext, Debug.class);
                startActivity(i);

            } else if (!phoneQuery.equals("")) {
                // Marks this as a phone search. CatalogSearchTask then parses the "yp"/"wp" result
                // layout, and onPostExecute falls back to the reported-phones database.
                phoneSearch = true;

                // First check for a result in the offline white pages
                queryLocalDatabases(false, true);
                // On a local white pages hit, queryLocalDatabases has already opened
                // OfflineWPYPResult, so the online search is skipped.
                if (!whitePagesFound) {
                    try {
                        // Encoding replaces phoneQuery itself. For plain digits the value stays
                        // the same, and a "+" that is still present becomes "%2B".
                        phoneQuery = URLEncoder.encode(phoneQuery, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        Toast.makeText(appContext, appContext.getResources().getString(R.string.error_encoding), Toast.LENGTH_LONG).show();
                        urlErrorCode = 1;
                    }

                    // The encoded number forms one path segment of the catalog's phone URL.
                    searchUrl = "https://www.11888.gr/phone_catalog/" + phoneQuery + "/";

                    // Now that all is ready, search 11888 !
                    ConnectionChecker connectionChecker = new ConnectionChecker(appContext);

                    // Offline, no task starts. Online, the task starts only when encoding
                    // succeeded.
                    if (connectionChecker.isOnline()) {
                        if (urlErrorCode == 0) {
                            // A fresh task is made each time because an AsyncTask instance can be
                            // executed only once.
                            catalogTask = null;
                            catalogTask = new CatalogSearchTask();
                            catalogTask.execute();
                        }
                    } else {
                        // Without a connection the number is checked against the reported-phones
                        // database, which shows its own dialog on a hit. whitePagesFound stays
                        // false here, because this call skips the white pages.
                        queryLocalDatabases(true, false);
                        if (offlineResult.equals("") && !whitePagesFound) {
                            Toast.makeText(appContext,
                                    appContext.getResources()
                                            .getString(R.string.no_internet),
                                    Toast.LENGTH_LONG).show();
                            // Last fallback: name the area that the number's prefix belongs to, as
                            // a toast.
                            lookupArea(true);
                        }
                    }
                }

            } else {
                // The URL takes one of three shapes: the who text as a path segment with an empty
                // location parameter, only the location parameter, or both. Each part is encoded
                // on its own.
                if (!whereQuery.equals("") || !whoQuery.equals("")) {
                    // Make the search query URL
                    if (whereQuery.equals("")) {
                        try {
                            whoQuery = URLEncoder.encode(whoQuery, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            Toast.makeText(appContext, appContext.getResources()
                                            .getString(R.string.error_encoding),
                                    Toast.LENGTH_LONG).show();
                            urlErrorCode = 1;
                        }
                        // Who-only form, with the location parameter left empty.
                        searchUrl = "https://www.11888.gr/white-pages/"
                                + whoQuery + "/?location=";

                    } else if (whoQuery.equals("")) {
                        try {
                            whereQuery = URLEncoder.encode(whereQuery, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            Toast.makeText(appContext, appContext.getResources()
                                            .getString(R.string.error_encoding),
                                    Toast.LENGTH_LONG).show();
                            urlErrorCode = 1;
                        }
                        // Location-only form: the white-pages path with just the location
                        // parameter.
                        searchUrl = "https://www.11888.gr/white-pages/?location="
                                + whereQuery;

                    } else {
                        try {
                            whereQuery = URLEncoder.encode(whereQuery, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            Toast.makeText(appContext, appContext.getResources()
                                            .getString(R.string.error_encoding),
                                    Toast.LENGTH_LONG).show();
                            urlErrorCode = 1;
                        }
                        try {
                            whoQuery = URLEncoder.encode(whoQuery, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            Toast.makeText(appContext, appContext.getResources()
                                            .getString(R.string.error_encoding),
                                    Toast.LENGTH_LONG).show();
                            urlErrorCode = 1;
                        }
                        // Both parts filled: the who text in the path and the where text as the
                        // location parameter.
                        searchUrl = "https://www.11888.gr/white-pages/"
                                + whoQuery + "/?location=" + whereQuery;
                    }

                    // Now that all is ready, search 11888 !
                    ConnectionChecker connectionChecker = new ConnectionChecker(appContext);
                    // Online, the same catalog task runs as for a phone search, but with
                    // phoneSearch false, so it parses the name-search layout.
                    if (connectionChecker.isOnline()) {
                        if (urlErrorCode == 0) {
                            catalogTask = null;
                            catalogTask = new CatalogSearchTask();
                            catalogTask.execute();
                        }
                    } else {
                        Toast.makeText(appContext, appContext.getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                        // The offline name search opens a result screen only when it finds a
                        // match. Its return value is ignored here, so a miss shows nothing beyond
                        // the toast above.
                        searchOfflineWhitePages();
                    }

                } else {
                    // Reached only when all three fields are empty after trimming.
                    Toast.makeText(appContext,
                            appContext.getResources().getString(R.string.error_empty_search),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The four shortcut buttons below open their screens with no extras.
        callLogButton.setOnClickListener(view -> {
            Intent i = new Intent(appContext, CallLog.class);
            startActivity(i);
        });

        sosButton.setOnClickListener(view -> {
            Intent i = new Intent(appContext, EmergencyCalls.class);
            startActivity(i);
        });

        appContactsButton.setOnClickListener(view -> {
            Intent i = new Intent(appContext, AppContacts.class);
            startActivity(i);
        });

        appNumbersButton.setOnClickListener(view -> {
            Intent i = new Intent(appContext, MyNumbers.class);
            startActivity(i);
        });
    }

    // Convert the \\uXXXX escapes of the result to greek characters
    @SuppressWarnings("StringConcatenationMissingWhitespace")
    private static String decodeUnicodeEscapes(String aString) {
        final String pattern = "\\\\u([0-9a-f]{4})";
        final Pattern unicodePattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher m = unicodePattern.matcher(aString);
        // Matcher.appendReplacement takes a StringBuffer here. It is sized to the input, because
        // each escape shrinks from six characters to one.
        StringBuffer buffer = new StringBuffer(aString.length());

        while (m.find()) {
            // The four hex digits give a value of at most 0xFFFF, so the cast to char never
            // truncates. Characters outside that range arrive as two escapes, and the two halves
            // join again in the output.
            int cp = Integer.parseInt(m.group(1), 16);
            // quoteReplacement is needed because a decoded "$" or "\" would otherwise be read as a
            // group reference or an escape by appendReplacement.
            m.appendReplacement(buffer, Matcher.quoteReplacement(Character.toString((char) cp)));
        }
        // Copies the text after the last escape. Without it, the end of the string would be lost.
        m.appendTail(buffer);

        return buffer.toString();
    }

    // Show the association dialog
    private void showAssociationDialog() {
        // The message comes from ReportedPhoneChecker for phoneQuery as it currently stands. It is
        // shown with a single OK button and no follow-up action.
        ReportedPhoneChecker checker = new ReportedPhoneChecker(appContext);
        String message = checker.getSpamMessage(phoneQuery);

        // Display the association message
        AlertDialog.Builder aDialog = new AlertDialog.Builder(appContext);
        aDialog.setMessage(message);
        aDialog.setPositiveButton(getResources().getString(R.string.dialog_ok), null);
        aDialog.show();
    }

    // Show the dialog containing the extra name search options
    private void showNameSearchDialog() {
        // A title-less dialog with three buttons. Each opens a name search screen with an empty
        // PHONE extra and the current who/where text.
        final AppCompatDialog nameDialog = new AppCompatDialog(appContext);
        // The title feature must be requested before setContentView, or the window rejects the
        // request.
        nameDialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        //noinspection ConstantConditions
        LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressWarnings("ConstantConditions") View contentView = inflater.inflate(R.layout.dialog_more_name_searches, null, false);
        nameDialog.setContentView(contentView);
        nameDialog.setCancelable(true);

        // These ids must exist in dialog_more_name_searches, because the listeners below are set
        // without null checks.
        Button yellowPagesButton = nameDialog.findViewById(R.id.btn_search_yellow_pages);
        Button yellowPages11888Button = nameDialog.findViewById(R.id.btn_search_yellow_pages_11888);
        Button offlineDbButton = nameDialog.findViewById(R.id.btn_search_extra_offline_db);

        // The PHONE, WHO and WHERE extras form the interface that YellowPages, YpGreece11888 and
        // OfflineGreekBusinessCatalog read.
        yellowPagesButton.setOnClickListener(view -> {
            Intent i = new Intent(appContext, YellowPages.class);
            i.putExtra("PHONE", "");
            i.putExtra("WHO", whoQuery);
            i.putExtra("WHERE", whereQuery);
            startActivity(i);
        });

        yellowPages11888Button.setOnClickListener(view -> {
            Intent i = new Intent(appContext, YpGreece11888.class);
            i.putExtra("PHONE", "");
            i.putExtra("WHO", whoQuery);
            i.putExtra("WHERE", whereQuery);
            startActivity(i);
        });

        offlineDbButton.setOnClickListener(view -> {
            Intent i = new Intent(appContext, OfflineGreekBusinessCatalog.class);
            i.putExtra("PHONE", "");
            i.putExtra("WHO", whoQuery);
            i.putExtra("WHERE", whereQuery);
            startActivity(i);
        });

        nameDialog.show();
    }

    // Show the dialog containing the more search options
    private void showMoreSearchesDialog() {
        // A title-less dialog offering further lookups for phoneQuery: the reported-number
        // message, two comment sources, yellow pages, the offline catalog, a web search and the
        // dialer.
        final AppCompatDialog moreDialog = new AppCompatDialog(appContext);
        moreDialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        //noinspection ConstantConditions
        LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressWarnings("ConstantConditions") View contentView = inflater.inflate(R.layout.dialog_more_searches, null, false);
        moreDialog.setContentView(contentView);
        moreDialog.setCancelable(true);

        // All seven ids must be present in dialog_more_searches, because each button gets a
        // listener without a null check.
        Button associationButton = moreDialog.findViewById(R.id.btn_search_association);
        Button gcidCommentsButton = moreDialog.findViewById(R.id.btn_search_comments_gcid);
        Button whoCallsMeButton = moreDialog.findViewById(R.id.btn_search_comments_whocallsme);
        Button yellowPagesButton = moreDialog.findViewById(R.id.btn_search_yellow_pages);
        Button offlineDbButton = moreDialog.findViewById(R.id.btn_search_extra_offline_db);
        Button searchEngineButton = moreDialog.findViewById(R.id.btn_search_on_search_engine);
        Button callPhoneButton = moreDialog.findViewById(R.id.btn_call_phone);

        // Shows the reported-number message in its own dialog on top of this one.
        associationButton.setOnClickListener(view -> showAssociationDialog());

        offlineDbButton.setOnClickListener(view -> {
            Intent i = new Intent(appContext, OfflineGreekBusinessCatalog.class);
            i.putExtra("PHONE", phoneQuery);
            startActivity(i);
        });

        // The comments lookup needs a connection. Offline it only shows a toast. Online it
        // replaces searchTask so the progress dialog's Cancel button stops the current run.
        gcidCommentsButton.setOnClickListener(view -> {
            ConnectionChecker connectionChecker = new ConnectionChecker(appContext);
            if (connectionChecker.isOnline()) {
                searchTask = null;
                searchTask = new GcidSearchTask();
                searchTask.execute();
            } else {
                Toast.makeText(appContext, appContext.getResources()
                        .getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            }
        });

        // WhoCallsMeGR receives only the number, under PHONE.
        whoCallsMeButton.setOnClickListener(view -> {
            Intent i = new Intent(appContext, WhoCallsMeGR.class);
            i.putExtra("PHONE", phoneQuery);
            startActivity(i);
        });

        // A phone search on YellowPages, with empty WHO and WHERE so that screen searches by
        // number only.
        yellowPagesButton.setOnClickListener(view -> {
            Intent i = new Intent(appContext, YellowPages.class);
            i.putExtra("PHONE", phoneQuery);
            i.putExtra("WHO", "");
            i.putExtra("WHERE", "");
            startActivity(i);
        });

        // Opens the offline business catalog searching by the number alone.
        offlineDbButton.setOnClickListener(view -> {
            Intent i = new Intent(appContext, OfflineGreekBusinessCatalog.class);
            i.putExtra("PHONE", phoneQuery);
            i.putExtra("WHO", "");
            i.putExtra("WHERE", "");
            startActivity(i);
        });

        searchEngineButton.setOnClickListener(view -> {
            // The number is added to the query without encoding, and the browser or any app that
            // handles the link opens it.
            Uri url = Uri.parse("https://www.google.gr/?gws_rd=ssl#q=" + phoneQuery);
            startActivity(new Intent(Intent.ACTION_VIEW, url));
        });

        callPhoneButton.setOnClickListener(view -> {
            try {
                // ACTION_DIAL only fills in the dialer. The user still presses call, so the
                // fragment needs no call permission.
                Intent i = new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:" + phoneQuery));
                // NEW_TASK starts the dialer in a task of its own. The catch shows an error toast
                // when no app can handle tel: links.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(appContext, appContext.getResources()
                        .getString(R.string.error_on_action_dial), Toast.LENGTH_LONG).show();
            }

        });

        moreDialog.show();
    }

    // Find the area name that the phone number belongs to
    private void lookupArea(Boolean showToast) {
        // Cleared first so that a miss leaves "" behind, which callers test to decide whether to
        // mention an area.
        areaName = "";

        // At least seven characters are required, which is more than the substrings below need
        // (indexes up to 5), so shorter inputs leave areaName empty.
        if (phoneQuery.length() > 6) {
            // For "2101234567", countryCode is "21", areaCode is "2101" and areaCodeCY is "12".
            // For "2310123456", areaCode is "2310".
            String countryCode = phoneQuery.substring(0, 2),
                    areaCode = phoneQuery.substring(0, 4),
                    areaCodeCY = phoneQuery.substring(3, 5);

            // Numbers starting "21" are matched on their 4th and 5th digits against the first
            // column of getGreekCodeNames, and the name is taken from its third column. The loop
            // does not break, so the last matching row wins.
            if (countryCode.equals("21")) {
                for (String[] item : new PhoneCodeTables().getGreekCodeNames()) {
                    if (item[0].equals(areaCodeCY)) {
                        areaName = item[2];
                        if (greeklishEnabled)
                            areaName = new GreekCallerIdUtils().transliterateGreek(areaName);
                    }
                }
            } else {
                // Other numbers are matched on their first four digits against the first column of
                // getGreekCodes, and the name is taken from its second column.
                for (String[] item : new PhoneCodeTables().getGreekCodes()) {
                    if (item[0].equals(areaCode)) {
                        areaName = item[1];
                        if (greeklishEnabled)
                            areaName = new GreekCallerIdUtils().transliterateGreek(areaName);
                    }
                }
            }

            // The toast is optional because onPostExecute puts the area inside its result dialog
            // instead.
            if (showToast && !areaName.equals(""))
                Toast.makeText(appContext, getResources().getString(R.string.area) + " " + areaName, Toast.LENGTH_LONG).show();
        }
    }

    // Query the local databases: reported phones and white pages
    private static void queryLocalDatabases(Boolean checkReported, Boolean checkWhitePages) {
        // Static, with two effects shared with callers: it resets and may fill offlineResult, and
        // it resets and may set whitePagesFound. It shows its own dialog or starts
        // OfflineWPYPResult as it finds things.
        offlineResult = "";
        whitePagesFound = false;
        String query;
        ArrayList<String> output, resultList = new ArrayList<>();

        // First read the phone number from the search field
        String userInput = phoneInput.getText().toString().trim();
        // Reads the field itself rather than phoneQuery, so a phoneQuery that was already
        // URL-encoded does not affect the database match.
        userInput = userInput.replace(" ", "");

        // If number starts with 00 replace it with +
        if (userInput.length() > 4 && userInput.startsWith("00"))
            userInput = "+" + userInput.substring(2);
        userInput = userInput.replace("-", "").replace("+30", "");

        // The reported-phones check runs first. A hit there also stops the white pages lookup
        // below, because that lookup requires offlineResult to be empty.
        if (checkReported) {
            // Query the local database to find out if
            // the phone number is reported
            query = "SELECT id, phone, name FROM reported_phones WHERE phone like '"
                    + userInput.replace("'", "''") + "'";
            // Doubling each single quote keeps the typed text inside the SQL string literal; for
            // example, a'b becomes a''b. Each helper is closed right after its query.
            ReportedPhonesDb reportedDb = new ReportedPhonesDb(appContext);
            output = reportedDb.queryReportedPhones(query, true);
            reportedDb.close();
            // Each row overwrites the message, so when several rows match only the last one is
            // shown.
            for (int k = 0; k < output.size(); k++)
                offlineResult = appContext.getResources().getString(R.string.the_phone_reported_as) + " " + output.get(k);
        }

        // Reached only when the number was not reported, or when the reported check was skipped.
        if (checkWhitePages && offlineResult.equals("")) {
            // Now query the white pages offline db
            query = "SELECT id, name, phone, address FROM white_pages WHERE phone like '"
                    + userInput.replace("'", "''") + "'";

            // With the second argument false, the code expects the helper to return the name and
            // the address of a hit.
            WhitePagesDb whitePagesDb = new WhitePagesDb(appContext);
            output = whitePagesDb.queryWhitePages(query, false);
            whitePagesDb.close();

            // User got a result from the offline white pages!
            if (output.size() == 2) {
                // A list of exactly two entries counts as a hit. Index 0 is the name and index 1
                // is the address; any other size is treated as no result.
                whitePagesFound = true;
                query = output.get(0);
                String address = output.get(1);
                if (greeklishEnabled) {
                    GreekCallerIdUtils utils = new GreekCallerIdUtils();
                    query = utils.transliterateGreek(query);
                    address = utils.transliterateGreek(address);
                }

                // These five entries follow the same order as one online result row: name,
                // address, phone, category and other phones. Categories and extra phones are left
                // empty.
                resultList.add(query);
                resultList.add(address);
                resultList.add(userInput);
                resultList.add("");
                resultList.add("");
            }
        }

        // Transliteration happens after the message is built, so the prefix from the string
        // resources is converted too.
        if (greeklishEnabled && !offlineResult.equals(""))
            offlineResult = new GreekCallerIdUtils().transliterateGreek(offlineResult);

        // The reported-number dialog cannot be cancelled by tapping outside; the user must press
        // OK.
        if (!offlineResult.equals("")) {
            // Display the offline result dialog
            AlertDialog.Builder aDialog = new AlertDialog.Builder(appContext);
            aDialog.setTitle(appContext.getResources().getString(R.string.offline_db_result));
            aDialog.setMessage(offlineResult);
            aDialog.setCancelable(false);
            aDialog.setPositiveButton(appContext.getResources().getString(R.string.dialog_ok), null);
            aDialog.show();
        }

        // The offline result screen receives the five-entry list under RESULT, just as
        // OfflineWPYPResult does from searchOfflineWhitePages.
        if (whitePagesFound) {
            Intent i = new Intent(appContext, OfflineWPYPResult.class);
            i.putStringArrayListExtra("RESULT", resultList);
            appContext.startActivity(i);
        }
    }

    // Update the offline phones button
    @SuppressLint("SetTextI18n")
    private void updateOfflinePhonesButton() {
        // Without the "check later" preference the file is not read and the button is left as the
        // layout defines it. The same happens when the list is empty.
        if (checkLater) {
            loadOfflinePhones();
            int listSize = offlinePhones.size();

            // The singular resource text is used for exactly one number; for example, 1 gives the
            // singular label and 3 gives "3 " plus the plural label.
            if (listSize > 0) {
                if (listSize == 1)
                    offlinePhonesButton.setText(listSize + " " + getResources().getString(R.string.offline_phones_counter_single));
                else
                    offlinePhonesButton.setText(listSize + " " + getResources().getString(R.string.offline_phones_counter));

                offlinePhonesButton.setVisibility(View.VISIBLE);
                offlinePhonesButton.setOnClickListener(view -> showOfflinePhones());
            }
        }
    }

    // Search the white pages offline db
    private boolean searchOfflineWhitePages() {
        // Rereads both fields from the inputs, so the query uses the raw text even after the click
        // handler has URL-encoded whoQuery and whereQuery.
        whoQuery = whoInput.getText().toString().trim();
        whereQuery = whereInput.getText().toString().trim();
        String query;
        ArrayList<String> output, resultList = new ArrayList<>();
        boolean found = false;

        // An empty who field searches by address, an empty where field searches by name, and both
        // filled requires both to match. There are no added wildcards, so the whole stored value
        // must match.
        if (whoQuery.equals(""))
            query = "SELECT id, name, phone, address FROM white_pages WHERE address like '" + whereQuery.replace("'", "''") + "'";
        else if (whereQuery.equals(""))
            query = "SELECT id, name, phone, address FROM white_pages WHERE name like '" + whoQuery.replace("'", "''") + "'";
        else
            query = "SELECT id, name, phone, address FROM white_pages WHERE name like '" + whoQuery.replace("'", "''") + "' AND address like '" + whereQuery.replace("'", "''") + "'";
        // With the second argument true, the code expects name, phone and address back, in that
        // order.
        WhitePagesDb whitePagesDb = new WhitePagesDb(appContext);
        output = whitePagesDb.queryWhitePages(query, true);
        whitePagesDb.close();

        // User got a result from the offline white pages!
        if (output.size() == 3) {
            whitePagesFound = true;
            found = true;
            query = output.get(0);
            String phoneNo = output.get(1),
                    address = output.get(2);

            if (greeklishEnabled) {
                GreekCallerIdUtils utils = new GreekCallerIdUtils();
                query = utils.transliterateGreek(query);
                phoneNo = utils.transliterateGreek(phoneNo);
                address = utils.transliterateGreek(address);
            }

            // Reordered to the shared five-entry layout, so the address comes before the phone,
            // unlike the database's order.
            resultList.add(query);
            resultList.add(address);
            resultList.add(phoneNo);
            resultList.add("");
            resultList.add("");

            // The result screen opens from here, so callers only need the returned flag to decide
            // whether to show a no-result dialog.
            Intent i = new Intent(appContext, OfflineWPYPResult.class);
            i.putStringArrayListExtra("RESULT", resultList);
            appContext.startActivity(i);
        }

        // true only when the result screen was started.
        return found;
    }

    // Load the phones that were checked while offline
    private void loadOfflinePhones() {
        // Clearing the old list is followed by replacing the field with the list loaded from file,
        // so later reads see only the file's contents.
        offlinePhones.clear();
        ListStorage listStorage = new ListStorage(appContext);
        // The numbers are read from the app's file "offlinecalls.txt" through ListStorage.
        offlinePhones = listStorage.loadList(appContext, "offlinecalls.txt");
    }

    // Show the dialog with the offline phones list
    private void showOfflinePhones() {
        // The dialog object is not kept. It gets the context, the fragment's root view and true.
        new OfflineCallsDialog(appContext, rootView, true);
    }

    // Define a dialog to show the result
    private void showResultDialog(String result, int dialogType) {
        // Type 1 follows a phone search, and its second button opens the more-searches dialog. Any
        // other type follows a name search and opens the name-search dialog.
        final String moreSearchesButtonText = getResources().getString(R.string.button_snackbar_more_searches);

        // Both branches build the same cancelable dialog; they differ only in what the negative
        // button opens.
        if (dialogType == 1) {
            AlertDialog.Builder aDialog = new AlertDialog.Builder(appContext);
            aDialog.setMessage(result);
            aDialog.setCancelable(true);
            aDialog.setPositiveButton(getResources().getString(R.string.dialog_ok), null);
            aDialog.setNegativeButton(moreSearchesButtonText, (dialogInterface, i) -> showMoreSearchesDialog());
            aDialog.show();
        } else {
            AlertDialog.Builder aDialog = new AlertDialog.Builder(appContext);
            aDialog.setMessage(result);
            aDialog.setCancelable(true);
            aDialog.setPositiveButton(getResources().getString(R.string.dialog_ok), null);
            aDialog.setNegativeButton(moreSearchesButtonText, (dialogInterface, i) -> showNameSearchDialog());
            aDialog.show();
        }
    }

    // Here comes the magic! Parse the html and locate the useful data
    @SuppressLint("StaticFieldLeak")
    private class CatalogSearchTask extends AsyncTask<String, Void, ArrayList<String>> {
        /**
         * Created in onPreExecute on the UI thread and dismissed either by the Cancel button or at
         * the start of onPostExecute.
         */
        ProgressDialog progressDialog;

        /**
         * Shows a blocking progress dialog whose only way out is its Cancel button, since back and
         * outside taps are disabled.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(appContext);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources()
                    .getString(R.string.please_wait));
            // Cancel dismisses the dialog and cancels the task with interruption. After a cancel,
            // AsyncTask calls the empty onCancelled instead of onPostExecute, so no result is
            // shown.
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.dialog_cancel), (dialog, which) -> {
                progressDialog.dismiss();
                if (catalogTask != null)
                    catalogTask.cancel(true);
            });
            progressDialog.show();
        }

        @Override
        protected ArrayList<String> doInBackground(String... params) {
            // The result follows a small protocol: [""] means nothing found, a first entry of
            // "Exception Caught" means a network or parse failure, null means cancelled before
            // start, and otherwise the list holds five strings per entry.
            ArrayList<String> result = new ArrayList<>();

            // A task cancelled before the background work starts returns null. onPostExecute does
            // not run for cancelled tasks, so the null is never read.
            if (!isCancelled()) {
                try {
                    // A GET of searchUrl with an 8000 ms timeout. jsoup parses the response into a
                    // document.
                    Connection connection = org.jsoup.Jsoup.connect(searchUrl);
                    connection.timeout(8000);
                    Element doc = connection.get();

                    if (doc != null) {
                        String jsonText = "";
                        // The data sits in an inline script that assigns window.vueData from
                        // JSON.parse of a quoted string. Two regexes strip the JSON.parse prefix
                        // and the trailing _pageData statement, whose exact spacing and line break
                        // must match the page. If they do not, leftover text makes the JSON parse
                        // below throw.
                        for (Element data : doc.select("script[type=application/javascript]")) {
                            if (data.data() != null && data.data().startsWith("window.vueData")) {
                                // When several scripts start this way, the last one overwrites
                                // jsonText.
                                jsonText = data.data().replaceAll("window.vueData = JSON.parse\\('", "")
                                        .replaceAll("'\\);\n          window._pageData = JSON.parse\\('\\{\\}'\\);", "");
                                // The literal text u005C is deleted before escapes are decoded, so
                                // it never becomes part of an escape.
                                jsonText = jsonText.replaceAll("u005C", "");
                                jsonText = decodeUnicodeEscapes(jsonText);
                            }
                        }

                        // No matching script means nothing to parse, which is reported the same
                        // way as an empty search.
                        if (jsonText == null || jsonText.equals("")) {
                            result.add("");
                            return result;
                        }

                        try {
                            ArrayList<String> dName, dAddress, dPhone, dCat, dHighlight;
                            dName = new ArrayList<>();
                            dCat = new ArrayList<>();
                            dAddress = new ArrayList<>();
                            dPhone = new ArrayList<>();
                            dHighlight = new ArrayList<>();
                            String name, address, phoneList;
                            boolean nAvailable, cAvailable, aAvailable, pAvailable, hAvailable;
                            int j;

                            // Any JSON error outside the per-row try blocks, such as a malformed
                            // document or a missing "results" or "resultsCount", falls to the
                            // outer catch and yields "Exception Caught".
                            JSONObject jsonObj = new JSONObject(jsonText);
                            JSONArray jsonData;
                            resultCount = "";

                            // A phone search starts the count at "1 null", and the "wp" loop later
                            // overwrites it with the real number of entries. A name search takes
                            // the site's own resultsCount.
                            if (phoneSearch) {
                                resultCount = 1 + " null";
                            } else {
                                resultCount = jsonObj.getString("resultsCount") + " null";
                            }

                            // If user did a phone search, parse the yellow and white
                            // pages results and add them to arrays which will be returned
                            if (phoneSearch) {
                                // A phone result holds optional "yp" (business) and "wp" (private)
                                // arrays. Both are parsed into the same flat list, businesses
                                // first.
                                JSONObject resultsObj = jsonObj.getJSONObject("results");
                                // Each parsed row adds exactly one entry to each of the five
                                // lists, with an empty string when a field is empty; a row that
                                // lacks a field is left out. The lists are cleared after every
                                // row, so the copy loop below emits exactly five strings per row:
                                // name, address, first phone, category, other phones.
                                nAvailable = cAvailable = aAvailable = pAvailable = hAvailable = false;

                                // Without "yp" this block is skipped and only white-pages rows can
                                // contribute.
                                if (resultsObj.has("yp")) {
                                    jsonData = resultsObj.getJSONArray("yp");

                                    for (int i = 0; i < jsonData.length(); i++) {
                                        try {
                                            JSONObject dataRow = jsonData.getJSONObject(i);
                                            // getString throws when "displayName" is missing,
                                            // which drops the whole row through the catch below.
                                            name = dataRow.getString("displayName");
                                            if (!name.equals("")) {
                                                if (greeklishEnabled)
                                                    name = new GreekCallerIdUtils().transliterateGreek(name);
                                                dName.add(name);
                                                nAvailable = true;
                                            }

                                            // Every non-empty subcategory name is collected. The
                                            // copy loop runs dName.size() times, which is once per
                                            // row, so only the first category reaches the result.
                                            JSONArray verticals = dataRow.getJSONArray("verticals");
                                            JSONObject tempObj;
                                            for (j = 0; j < verticals.length(); j++) {
                                                tempObj = verticals.getJSONObject(j);
                                                name = tempObj.getJSONObject("subcategory").getString("name");

                                                if (!name.equals("")) {
                                                    if (greeklishEnabled)
                                                        name = new GreekCallerIdUtils().transliterateGreek(name);

                                                    dCat.add(name);
                                                    cAvailable = true;
                                                }
                                            }

                                            // A missing "address" object or "description" also
                                            // drops the row.
                                            address = dataRow.getJSONObject("address").getString("description");
                                            if (!address.equals("")) {
                                                // The bracketed marker is removed from the address
                                                // in its accented and unaccented spellings before
                                                // transliteration.
                                                address = address.replace(" [Δήμος]", "").replace
                                                        (" [Δημος]", "").replace
                                                        (" [Δημος],", ",");

                                                if (greeklishEnabled)
                                                    address = new GreekCallerIdUtils().transliterateGreek(address);

                                                dAddress.add(address);
                                                aAvailable = true;
                                            }

                                            // The first number becomes the entry's phone. Each
                                            // number after it is appended to phoneList as "number
                                            // (provider ), ". With phones A, B and C that gives
                                            // dPhone "A" and a highlight of "B (x ), C (y ),".
                                            JSONArray phoneArray = dataRow.getJSONArray("phones");
                                            phoneList = "";
                                            j = 0;
                                            while (j < phoneArray.length()) {
                                                tempObj = phoneArray.getJSONObject(j);
                                                String phone = tempObj.getString("number");

                                                // Only the first phone is added to dPhone, so the
                                                // list of phones keeps one entry per row.
                                                if (j == 0) {
                                                    dPhone.add(phone);
                                                    pAvailable = true;
                                                }
                                                j++;
                                                // j has already been incremented, so j > 1 means the
                                                // number at index 1 or later. The provider is read
                                                // only for these extra numbers.
                                                if (j > 1)
                                                    phoneList += phone + " (" + tempObj.getString("provider") + " ), ";
                                            }

                                            // trim removes only the trailing space, so the
                                            // highlight text ends with a comma.
                                            if (!phoneList.equals("")) {
                                                dHighlight.add(phoneList.trim());
                                                hAvailable = true;
                                            }

                                            // Any field that added nothing gets an empty string,
                                            // so all five lists have at least one entry at the
                                            // same index.
                                            if (!nAvailable)
                                                dName.add("");
                                            if (!cAvailable)
                                                dCat.add("");
                                            if (!aAvailable)
                                                dAddress.add("");
                                            if (!pAvailable)
                                                dPhone.add("");
                                            if (!hAvailable)
                                                dHighlight.add("");

                                            // Emits the row's five fields in the fixed order that
                                            // Result reads: name, address, phone, category, other
                                            // phones.
                                            for (j = 0; j < dName.size(); j++) {
                                                result.add(dName.get(j));
                                                result.add(dAddress.get(j));
                                                result.add(dPhone.get(j));
                                                result.add(dCat.get(j));
                                                result.add(dHighlight.get(j));
                                            }

                                        } catch (JSONException e) {
                                            // A row that lacks a field is left out. Either way the
                                            // lists and flags are cleared for the next row.
                                        } finally {
                                            // Runs whether the row succeeded or failed, so a
                                            // partly parsed row never leaks values into the next
                                            // one.
                                            nAvailable = cAvailable = aAvailable = pAvailable = hAvailable = false;
                                            dName.clear();
                                            dCat.clear();
                                            dAddress.clear();
                                            dPhone.clear();
                                            dHighlight.clear();
                                        }
                                    }
                                }

                                // White-pages rows describe people: a structured name and address
                                // instead of displayName and verticals, and no categories.
                                if (resultsObj.has("wp")) {
                                    jsonData = resultsObj.getJSONArray("wp");

                                    for (int i = 0; i < jsonData.length(); i++) {
                                        try {
                                            JSONObject dataRow = jsonData.getJSONObject(i);

                                            // First get the name
                                            JSONObject nameObj = dataRow.getJSONObject("name");
                                            // org.json's getString turns a JSON null into the text
                                            // "null". For first "A", a null middle and last "B",
                                            // this builds "A null B", which the lines below turn
                                            // into "A  B".
                                            name = nameObj.getString("first") + " " +
                                                    nameObj.getString("middle") + " " + nameObj.getString("last");

                                            if (!name.equals("")) {
                                                // Removing "null" and then trimming drops absent
                                                // name parts; an absent middle name leaves a double
                                                // space between the others.
                                                name = name.replace("null", "");
                                                if (greeklishEnabled)
                                                    name = new GreekCallerIdUtils().transliterateGreek(name);
                                                name = name.trim();
                                                dName.add(name);
                                                nAvailable = true;
                                            }

                                            // Now parse the address
                                            JSONObject addressObj = dataRow.getJSONObject("address");
                                            // Built as "street1 number1, subregion, postal_code".
                                            // A missing "subregion" object throws and drops the
                                            // row.
                                            address = addressObj.getString("street1") + " " +
                                                    addressObj.getString("number1");

                                            JSONObject tempObj = addressObj.getJSONObject("subregion");
                                            address += ", " + tempObj.getString("name") + ", " +
                                                    addressObj.getString("postal_code");

                                            if (!address.equals("")) {
                                                address = address.replace(" [Δήμος]", "").replace
                                                        (" [Δημος]", "").replace
                                                        (" [Δημος],", ",");
                                                // JSON nulls in the address become "null" text and
                                                // are removed here, after the marker cleanup.
                                                address = address.replace("null", "");
                                                if (greeklishEnabled)
                                                    address = new GreekCallerIdUtils().transliterateGreek(address);

                                                dAddress.add(address);
                                                aAvailable = true;
                                            }

                                            // Now parse the phones
                                            JSONArray phoneArray = dataRow.getJSONArray("phones");
                                            phoneList = "";
                                            j = 0;
                                            while (j < phoneArray.length()) {
                                                tempObj = phoneArray.getJSONObject(j);
                                                String phone = tempObj.getString("number");

                                                if (j == 0) {
                                                    dPhone.add(phone);
                                                    pAvailable = true;
                                                }
                                                j++;
                                                if (j > 1)
                                                    phoneList += phone + " (" + tempObj.getString("provider") + " ), ";
                                            }

                                            if (!phoneList.equals("")) {
                                                dHighlight.add(phoneList.trim());
                                                hAvailable = true;
                                            }

                                            if (!nAvailable)
                                                dName.add("");
                                            if (!cAvailable)
                                                dCat.add("");
                                            if (!aAvailable)
                                                dAddress.add("");
                                            if (!pAvailable)
                                                dPhone.add("");
                                            if (!hAvailable)
                                                dHighlight.add("");

                                            for (j = 0; j < dName.size(); j++) {
                                                result.add(dName.get(j));
                                                result.add(dAddress.get(j));
                                                result.add(dPhone.get(j));
                                                result.add(dCat.get(j));
                                                result.add(dHighlight.get(j));
                                            }

                                            // Recounted after each white-pages row from everything
                                            // emitted so far. One "yp" row plus two "wp" rows
                                            // gives 15 strings, so the count is "3 null".
                                            resultCount = result.size() / 5 + " null";
                                        } catch (JSONException e) {
                                            // A row that lacks a field is left out. Either way the
                                            // lists and flags are cleared for the next row.
                                        } finally {
                                            nAvailable = cAvailable = aAvailable = pAvailable = hAvailable = false;
                                            dName.clear();
                                            dCat.clear();
                                            dAddress.clear();
                                            dPhone.clear();
                                            dHighlight.clear();
                                        }
                                    }
                                }
                            } else {
                                // If user did a white pages search, parse the results
                                JSONArray jsonArray = jsonObj.getJSONArray("results");
                                // In the name-search layout "results" is the array itself. Each
                                // row is parsed the same way as a "wp" row.
                                nAvailable = cAvailable = aAvailable = pAvailable = hAvailable = false;

                                // A row that fails is skipped, so the entry count can be lower
                                // than the site's resultsCount.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    try {
                                        JSONObject dataRow = jsonArray.getJSONObject(i);

                                        // First get the name
                                        JSONObject nameObj = dataRow.getJSONObject("name");
                                        name = nameObj.getString("first") + " " +
                                                nameObj.getString("middle") + " " + nameObj.getString("last");

                                        if (!name.equals("")) {
                                            name = name.replace("null", "");
                                            if (greeklishEnabled)
                                                name = new GreekCallerIdUtils().transliterateGreek(name);
                                            name = name.trim();
                                            dName.add(name);
                                            nAvailable = true;
                                        }

                                        // Now parse the address
                                        JSONObject addressObj = dataRow.getJSONObject("address");
                                        address = addressObj.getString("street1") + " " +
                                                addressObj.getString("number1");

                                        JSONObject tempObj = addressObj.getJSONObject("subregion");
                                        address += ", " + tempObj.getString("name") + ", " +
                                                addressObj.getString("postal_code");

                                        if (!address.equals("")) {
                                            address = address.replace(" [Δήμος]", "").replace
                                                    (" [Δημος]", "").replace
                                                    (" [Δημος],", ",");
                                            address = address.replace("null", "");
                                            if (greeklishEnabled)
                                                address = new GreekCallerIdUtils().transliterateGreek(address);

                                            dAddress.add(address);
                                            aAvailable = true;
                                        }

                                        // Now parse the phones
                                        JSONArray phoneArray = dataRow.getJSONArray("phones");
                                        phoneList = "";

                                        j = 0;
                                        while (j < phoneArray.length()) {
                                            tempObj = phoneArray.getJSONObject(j);
                                            String phone = tempObj.getString("number");
                                            if (j == 0) {
                                                dPhone.add(phone);
                                                pAvailable = true;
                                            }
                                            j++;
                                            if (j > 1)
                                                phoneList += phone + " (" + tempObj.getString("provider") + " ), ";
                                        }

                                        if (!phoneList.equals("")) {
                                            dHighlight.add(phoneList.trim());
                                            hAvailable = true;
                                        }
                                        if (!nAvailable)
                                            dName.add("");
                                        if (!cAvailable)
                                            dCat.add("");
                                        if (!aAvailable)
                                            dAddress.add("");
                                        if (!pAvailable)
                                            dPhone.add("");
                                        if (!hAvailable)
                                            dHighlight.add("");

                                        for (j = 0; j < dName.size(); j++) {
                                            result.add(dName.get(j));
                                            result.add(dAddress.get(j));
                                            result.add(dPhone.get(j));
                                            result.add(dCat.get(j));
                                            result.add(dHighlight.get(j));
                                        }

                                    } catch (JSONException e) {
                                        // A row that lacks a field is left out. Either way the
                                        // lists and flags are cleared for the next row.
                                    } finally {
                                        nAvailable = cAvailable = aAvailable = pAvailable = hAvailable = false;

                                        dName.clear();
                                        dCat.clear();
                                        dAddress.clear();
                                        dPhone.clear();
                                        dHighlight.clear();
                                    }
                                }
                            }

                            // If nothing was found, return a list with an empty entry
                            if (result.size() == 0) {
                                // An empty list becomes [""], the marker that onPostExecute reads
                                // as nothing found.
                                result.add("");
                            }

                        } catch (Exception e) {
                            // Catches any other exception from parsing, so a page with a changed
                            // layout is reported like a network failure.
                            result.add("Exception Caught");
                        }
                    } else {
                        // A missing document is reported as no result.
                        result.add("");
                    }
                } catch (IOException | org.jsoup.UncheckedIOException e) {
                    // jsoup reports timeouts and HTTP error statuses as IOException, so they all
                    // lead to the offline fallbacks in onPostExecute.
                    result.add("Exception Caught");
                }
            } else {
                // Reached only when the task was cancelled before it started working.
                result = null;
            }

            return result;
        }

        /**
         * Runs on the UI thread. It dismisses the progress dialog, then either falls back to
         * offline sources or opens the result screen.
         */
        @SuppressLint("SetTextI18n")
        @Override
        protected void onPostExecute(ArrayList<String> result) {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // On failure, a name search tries the offline white pages and shows an error dialog
            // only if they miss. A phone search checks reported phones, then adds the area name to
            // the error message when one is known.
            if (result.get(0).equalsIgnoreCase("Exception Caught")) {
                offlineResult = "";
                // searchOfflineWhitePages opens the result screen itself on a hit, so a dialog is
                // shown only when it returns false.
                if (!phoneSearch) {
                    if (!searchOfflineWhitePages())
                        showResultDialog(getResources().getString(R.string.error_page), 2);

                } else {
                    // Only reported phones are checked here, because the white pages were already
                    // checked before the online search.
                    queryLocalDatabases(true, false);
                    if (offlineResult.equals("") && !whitePagesFound) {
                        // The area goes into the dialog instead of a toast. The message reads:
                        // error text, a blank line, the area label and the name.
                        lookupArea(false);
                        if (areaName.equals(""))
                            showResultDialog(getResources().getString(R.string.error_page), 1);
                        else
                            showResultDialog(getResources().getString(R.string.error_page) + "\n\n" +
                                    getResources().getString(R.string.tv_static_area) + " " + areaName, 1);
                    }
                }

            } else if (result.get(0).equals("") && result.size() == 1) {
                // A single "" means the page parsed but held no entries. The same fallbacks run,
                // but the dialogs say no result was found instead of reporting an error.
                offlineResult = "";
                if (!phoneSearch) {
                    if (!searchOfflineWhitePages())
                        showResultDialog(getResources().getString(R.string.no_result_found), 2);

                } else {
                    queryLocalDatabases(true, false);
                    if (offlineResult.equals("") && !whitePagesFound) {
                        lookupArea(false);
                        if (areaName.equals(""))
                            showResultDialog(getResources().getString(R.string.no_result_found), 1);
                        else
                            showResultDialog(getResources().getString(R.string.no_result_found) + "\n\n" +
                                    getResources().getString(R.string.tv_static_area) + " " + areaName, 1);
                    }
                }
            } else {
                //Start the next Activity
                Intent i = new Intent(appContext, com.prirolor.greekcallerid.online.Result.class);
                // Result receives the flat five-per-entry list, the "<count> null" string, page 1,
                // the search URL and YP false.
                i.putStringArrayListExtra("Result", result);
                i.putExtra("NumberofResults", resultCount);
                i.putExtra("CurrentPage", 1);
                i.putExtra("URL", searchUrl);
                i.putExtra("YP", false);
                appContext.startActivity(i);
            }
        }

        /**
         * Left empty: the Cancel button has already dismissed the progress dialog, and nothing
         * else needs undoing.
         */
        @Override
        protected void onCancelled() {

        }
    }

    // Parse the metadata in the search page from GCID to extract comments
    // data about the phone number searched
    @SuppressLint("StaticFieldLeak")
    private class GcidSearchTask extends AsyncTask<String, Void, ArrayList<String>> {
        /**
         * Owned by this task run and dismissed by its Cancel button or in onPostExecute.
         */
        ProgressDialog progressDialog;
        /**
         * Each list collects the text of one tag from the response. doInBackground fills them, and
         * onPostExecute passes them all to Comments, so their indexes line up only as far as the
         * response lists the tags in the same order.
         */
        private ArrayList<String> resultCodes = new ArrayList<>(), allowComments = new ArrayList<>(),
                phones = new ArrayList<>(), names = new ArrayList<>(), comments = new ArrayList<>(),
                commentNames = new ArrayList<>(), commentDate = new ArrayList<>(),
                commentText = new ArrayList<>(), phoneIds = new ArrayList<>();

        /**
         * Same blocking progress dialog as the catalog search, with a Cancel button as the only
         * way to stop.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(appContext);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(appContext.getResources().getString(R.string.please_wait));
            // Cancelling makes AsyncTask call the empty onCancelled instead of onPostExecute, so
            // no toast or screen follows.
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.dialog_cancel), (dialog, which) -> {
                progressDialog.dismiss();
                if (searchTask != null)
                    searchTask.cancel(true);
            });
            progressDialog.show();
        }

        /**
         * Returns the texts of the result tags, [""] when there are none, "Exception Caught" on a
         * network error, or null if cancelled before start.
         */
        @Override
        protected ArrayList<String> doInBackground(String... params) {
            ArrayList<String> results = new ArrayList<>();
            if (!isCancelled()) {
                // The number is posted as form field "phone", with an 8000 ms timeout.
                String apiUrl = "https://www.lookup-service.example/api/search.php", postKey = "phone";
                try {
                    Connection connection = org.jsoup.Jsoup.connect(apiUrl);
                    connection.timeout(8000);
                    connection.data(postKey, phoneQuery);
                    // jsoup parses the response as HTML, so the service's custom tags can be
                    // selected by name below.
                    Element doc = connection.post();

                    if (doc != null) {
                        int resultSize = 0;
                        String tagName = "result";

                        // The lists are cleared before filling, so nothing from an earlier
                        // response is mixed in.
                        resultCodes.clear();
                        allowComments.clear();
                        phones.clear();
                        names.clear();
                        comments.clear();
                        commentNames.clear();
                        commentDate.clear();
                        commentText.clear();
                        phoneIds.clear();

                        // Only the result tags are counted. Their texts become the returned list
                        // that onPostExecute inspects.
                        for (Element data : doc.select(tagName)) {
                            resultCodes.add(data.text());
                            resultSize++;
                        }

                        // The remaining tags are collected into the field lists only and are
                        // passed to Comments on success.
                        tagName = "allow_comments";
                        for (Element data : doc.select(tagName))
                            allowComments.add(data.text());

                        tagName = "phone";
                        for (Element data : doc.select(tagName))
                            phones.add(data.text());

                        tagName = "name";
                        for (Element data : doc.select(tagName))
                            names.add(data.text());

                        tagName = "comments";
                        for (Element data : doc.select(tagName))
                            comments.add(data.text());

                        tagName = "comment_name";
                        for (Element data : doc.select(tagName))
                            commentNames.add(data.text());

                        tagName = "comment_date";
                        for (Element data : doc.select(tagName))
                            commentDate.add(data.text());

                        tagName = "comment_text";
                        for (Element data : doc.select(tagName))
                            commentText.add(data.text());

                        tagName = "phone_id";
                        for (Element data : doc.select(tagName))
                            phoneIds.add(data.text());

                        // The first result text decides the outcome in onPostExecute.
                        results.addAll(resultCodes);
                        // No result tag at all yields [""], which onPostExecute treats as no
                        // result.
                        if (resultSize == 0)
                            results.add("");

                    } else {
                        results.add("");
                    }
                } catch (IOException | org.jsoup.UncheckedIOException e) {
                    // Network failures are reported through the first entry; onPostExecute shows
                    // an error toast for it.
                    results.add("Exception Caught");
                }
            } else {
                // Reached only when cancelled before the work began. onPostExecute is not called
                // then.
                results = null;
            }

            return results;
        }

        /**
         * "Exception Caught" shows an error toast, and a first code of "" or "0" shows a no-result
         * toast. Anything else opens Comments with all eight lists.
         */
        @Override
        protected void onPostExecute(ArrayList<String> result) {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // Compared case-insensitively, so the marker matches in any case.
            if (result.get(0).equalsIgnoreCase("Exception Caught"))
                Toast.makeText(appContext, appContext.getResources().getString(R.string.error_page), Toast.LENGTH_LONG).show();
            else if (result.get(0).equals("") || result.get(0).equals("0"))
                Toast.makeText(appContext, appContext.getResources().getString(R.string.gcid_no_result_found_), Toast.LENGTH_LONG).show();
            else {
                //Start the next Activity
                Intent i = new Intent(appContext, Comments.class);
                // The extras keys map to the tags: comment_name goes under COMMENT, comment_date
                // under DATE, comment_text under TEXT and phone_id under PHONE_ID.
                i.putStringArrayListExtra("PHONE", phones);
                i.putStringArrayListExtra("NAME", names);
                i.putStringArrayListExtra("COMMENTS", comments);
                i.putStringArrayListExtra("COMMENT", commentNames);
                i.putStringArrayListExtra("DATE", commentDate);
                i.putStringArrayListExtra("TEXT", commentText);
                i.putStringArrayListExtra("PHONE_ID", phoneIds);
                i.putStringArrayListExtra("ALLOW_COMMENTS", allowComments);
                appContext.startActivity(i);
            }
        }

        /**
         * Empty, as in CatalogSearchTask, so a cancelled lookup ends silently.
         */
        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Sets the shared static context and input field, reads the preferences and wires the
     * listeners. All of this must happen before any search, since the listeners, tasks and
     * queryLocalDatabases depend on these fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Initialize the variables and set the layout
        appContext = container.getContext();
        // The layout is inflated without being attached; the fragment manager adds the returned
        // view to the container.
        rootView = inflater.inflate(R.layout.activity_main_fragment_catalog, container, false);
        // Keeps the soft keyboard hidden when the screen opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Initialize the required fields
        phoneInput = rootView.findViewById(R.id.et_input_phone_search);
        whoInput = rootView.findViewById(R.id.et_input_who_search);
        whereInput = rootView.findViewById(R.id.et_input_where_search);
        searchButton = rootView.findViewById(R.id.btn_search);
        offlinePhonesButton = rootView.findViewById(R.id.btn_offline_phones);
        callLogButton = rootView.findViewById(R.id.btn_call_log);
        sosButton = rootView.findViewById(R.id.btn_sos);
        appContactsButton = rootView.findViewById(R.id.btn_app_contacts);
        appNumbersButton = rootView.findViewById(R.id.btn_app_numbers);

        // Read the Shared Preferences
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        // When true, names, addresses, areas and reported-number messages are transliterated
        // before display, both online and offline.
        greeklishEnabled = sharedPreferences.getBoolean("pref_convert_to_greeklish", false);
        // Read before updateOfflinePhonesButton, which does nothing unless it is true.
        checkLater = sharedPreferences.getBoolean("pref_check_later", false);

        // Set the click listeners
        setupClickListeners();
        setupLongClick();

        // If the app was opened through a link,
        // set its scheme-specific part as input
        Uri data = getActivity().getIntent().getData();
        // When the activity was opened with a data URI, its scheme-specific part is placed in the
        // phone field; for example, "tel:2101234567" becomes "2101234567". The search does not
        // start until the user presses the button.
        if (data != null)
            phoneInput.setText(data.getSchemeSpecificPart());

        // Update the offline phones button
        updateOfflinePhonesButton();

        return rootView;
    }
}
