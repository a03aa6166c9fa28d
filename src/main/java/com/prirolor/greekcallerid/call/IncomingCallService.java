/*
 * Identifies the caller of each number passed in the INCOMING_NUMBER extra and shows the answer as
 * a floating result started through FlashToastService, with optional notifications and a call
 * history. onStart reads the preferences and normalises the number. It drops the number when it is
 * short, private, in the user's skip list, in the phone's contacts or in the app's own contact
 * list. It then picks a country branch by prefix to build area-code text, and on the Greek branch
 * checks the offline reported, white-pages and business databases. When no offline name wins and
 * web search is allowed, startDelayedSearch starts a chain of AsyncTasks (offline catalogue,
 * custom URL, then the online sources), where each task falls back to the next on an error or an
 * empty answer and the last task to run calls stopSelf.
 */
package com.prirolor.greekcallerid.call;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import app.dialing.AreaCodeTable;
import app.dialing.AreaCodes;
import app.dialing.CountryDialingCodes;
import app.dialing.GermanyTownCodes;
import app.dialing.NorthAmericaAreaCodes;
import app.dialing.PhoneCodeTables;
import app.dialing.ReportedPhonesDb;
import app.dialing.WhitePagesDb;

import com.prirolor.greekcallerid.R;
import com.prirolor.greekcallerid.comments.WhoCallsMeGRResult;
import com.prirolor.greekcallerid.general.ConnectionChecker;
import com.prirolor.greekcallerid.general.Global;
import com.prirolor.greekcallerid.general.ListStorage;
import com.prirolor.greekcallerid.general.ReportedPhoneChecker;
import com.prirolor.greekcallerid.offline.BusinessCatalogLookup;
import com.prirolor.greekcallerid.offline.CatalogLookup;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.UncheckedIOException;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * One started instance carries a lookup from onStart to stopSelf. The fields are the only link
 * between onStart, the Handler callback and each AsyncTask, so a field must be set before the step
 * that reads it runs. The tasks run one after another, each started from the previous task's
 * onPostExecute, so no two of them write the shared fields at the same time.
 */
public class IncomingCallService extends Service {
    /**
     * Holds the last SQL text built by searchYellowPages or OfflineCatalogTask; each of them
     * rebuilds it before querying, so no value carries over between the two.
     */
    private String sqlQuery = "";
    /**
     * Working form of the number. It starts as the raw extra, loses spaces, dashes, a +30 or 0030
     * prefix and any SIP prefix, and the country branches later rewrite it to a national form
     * (with a leading 0 for Germany and Australia). Online lookups put whatever value it holds at
     * that moment into their URL or POST body.
     */
    private String phoneNumber;
    /**
     * Rows in positional form: index 0 is the name or result text, 1 the address, 2 the phone, and
     * sometimes 3 an extra value. showIncomingNotification reads indexes 0 to 2, so every caller
     * adds three rows before calling it. The background tasks clear and refill this same list, and
     * the list each task returns is this object, so the onPostExecute parameter and the field are
     * the same list.
     */
    private ArrayList<String> results = new ArrayList<String>();
    /**
     * Text shown when no name is found. It starts as the no-area-code message for the chosen
     * country, and the area, country-prefix and reported-number steps overwrite it in that order,
     * so the last matching step decides what is shown.
     */
    private String resultText = "";
    /**
     * Address of the current web lookup; startOnlineSearch sets it for the Australian lookup and
     * each Greek task sets its own before connecting.
     */
    private String lookupUrl;
    /**
     * Set to "c_australia" only by the Australian branch of onStart; startOnlineSearch then sends
     * the lookup to AustraliaLookupTask instead of the Greek sources.
     */
    private String lookupMode = "none";
    /**
     * Bracketed subcategory such as " (type)" from the last business entry parsed by
     * Catalog11888Task; that task's toast appends it straight after the name.
     */
    private String subcategoryLabel = "";
    /**
     * Category passed to the result notification; when it is empty, showIncomingNotification uses
     * yellowPagesCategory instead.
     */
    private String category = "";
    /**
     * Category from the offline business catalogue; shown in brackets after the name in the toast,
     * or empty for white-pages matches.
     */
    private String yellowPagesCategory = "";
    /**
     * Either empty or a space plus a country name, appended to names and area texts when the
     * number's country differs from phoneCountry or abortDomestic is on.
     */
    private String countrySuffix = "";
    /**
     * Status lines that explain why a search stopped, fell back or was skipped. Each step appends
     * "\n" plus a message, and showResultToast trims the result before sending it as
     * INFO_FLASH_TEXT.
     */
    private String infoText = "";
    /**
     * Chooses the large icon of the result notification. The code sets "OFFLINE" (the default),
     * "UNWANTED" for reported numbers and "ONLINE" after a web match; "ONLINE" falls to the
     * generic icon branch.
     */
    private String resultType = "OFFLINE";
    /**
     * Provider value of the last phone entry read by Catalog11888Task; forwarded to both the toast
     * and the result notification.
     */
    private String provider = "";
    /**
     * Snapshot of the normalised number taken before the country branches rewrite phoneNumber.
     * Notification titles use it, and searchGreece reads the Greek area prefixes from it.
     */
    private String displayNumber;
    /**
     * Label of the source behind the shown result, sent as DB_USED. It starts as the area-database
     * label, and each matching source overwrites it, so the last source to match names it.
     */
    private String databaseUsed = "";
    /**
     * Number exactly as received. Country-prefix detection, notification tags, history records and
     * the phone row of offline results all use this raw form.
     */
    private String incomingNumber;
    /**
     * Set when company-phone skipping is on and the normalised number has fewer than six
     * characters; such numbers get no lookup at all.
     */
    private Boolean isShortNumber = false;
    // Internal controls
    private Boolean userReported = false;
    /**
     * Cleared by searchGreece when the number still starts with 00 or +. startOnlineSearch then
     * shows the held offline result through showCallerResult instead of querying Greek web
     * sources.
     */
    private Boolean onlineSearchEnabled = true;
    /**
     * Set when the offline business catalogue matches; name, address and yellowPagesCategory then
     * hold that row.
     */
    private Boolean yellowPagesFound = false;
    /**
     * Set when the offline white-pages table returns exactly a name and an address for the number.
     */
    private Boolean whitePagesFound = false;
    /**
     * Lets only the first call to showIncomingNotification in a lookup post the notification and
     * write history; later calls, even with more rows, do nothing.
     */
    private Boolean notificationSent = false;
    /**
     * Sent to the floating result as WARNING_ICON. Only a reported-number match sets it, and while
     * it is set searchOfflineGreek skips the association check.
     */
    private Boolean warningIcon = false;
    /**
     * Set when showIncomingNotification posts its notification; showFlashNotification then does
     * nothing, so the flash notification is skipped once the main one is up.
     */
    private Boolean flashNotificationShown = false;
    /**
     * Result of ReportedPhoneChecker.isReportedPhone for numbers not already reported offline;
     * forwarded to the toast and to the flash notification.
     */
    private Boolean associationIcon = false;
    /**
     * Set when WhoCallsMeTask finds comments. Its comments notification is already posted, so
     * showResultToast then skips the flash notification.
     */
    private Boolean whoCallsMeFound = false;
    private Boolean onlineIcon = false;
    private Boolean offlineIcon = false;
    /**
     * True only when Global reports a valid licence; every writeDebugLog call in this class checks
     * it first.
     */
    private boolean debugEnabled;
    // App's settings
    private String delaySeconds = "4000";
    /**
     * Keeps its previous value, 4000 at first, when delaySeconds does not parse as an integer.
     */
    private Integer delayMillis = 4000;
    /**
     * User's home country. The code tests it against "greece" and "australia" to decide whether
     * country suffixes appear, which prefix is stripped from contacts, and whether "+61" numbers
     * take the Australian branch.
     */
    private String phoneCountry = "greece";
    /**
     * When set, a number whose lookup failed, ran without network or ran without web search is
     * stored in offlinecalls.txt by saveOfflineCall.
     */
    private Boolean checkLater = false;
    private Boolean delaySearch = false;
    private Boolean convertToGreeklish = false;
    private Boolean saveHistory = false;
    private Boolean noNotification = false;
    /**
     * Besides adding country suffixes, it turns on the prefix check in onStart that skips numbers
     * written without one of the handled country codes.
     */
    private Boolean abortDomestic = false;
    private Boolean enableTts = false;
    private Boolean searchOteGrWp = true;
    private Boolean allNotifications = false;
    private Boolean searchWhoCallsMeGr = false;
    private Boolean customCallerId = false;
    private String customCallerIdUrl = "";
    private Boolean offlineCallerId = false;
    private Boolean searchGreekCallerIdSite = false;
    private Boolean searchOnlineGreekBusinessCatalog = false;
    /**
     * Sent as COUNTRY_USED: "GREECE" or "AUSTRALIA" when a source matched, and reset to empty by
     * an app-contact match.
     */
    private String country = "";
    private Boolean onlineDbUsed = false;
    private Boolean offlineDbUsed = false;
    /**
     * Writes the CODE ICS_n debug lines. onStart creates it before any helper can log, and every
     * use is behind debugEnabled.
     */
    ReportedPhoneChecker logger;
    /**
     * Overwritten at the top of most helpers with the Context they receive; every call in this
     * class passes the service itself or a task's copy of it.
     */
    private Context context;
    private final WindowManager mWindowManager;
    private View mChatHeadView;
    /**
     * Name and address from the offline white-pages or business match, shown when one of those
     * flags is set.
     */
    private String name = "";
    private String address = "";
    /**
     * Name and address from the app's own contact list. showResultToast uses them for the spoken
     * text when results has fewer than two rows and no offline flag is set.
     */
    private String contactName = "";
    private String contactAddress = "";

    public IncomingCallService() {
        mWindowManager = null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // A null intent skips the whole lookup and goes straight to stopSelf.
        if (intent != null) {
            // Since Android 8 a service started as a foreground service must call startForeground
            // soon after it starts, so this posts the ongoing notification on channel "1111" with
            // id 1 before any lookup work.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID = "1111";
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, getResources().getString(R.string.foreground_service_channel), NotificationManager.IMPORTANCE_DEFAULT);
                NotificationManager service = getSystemService(NotificationManager.class);
                service.createNotificationChannel(mChannel);
                Intent notificationIntent = new Intent(this, FlashToastService.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
                NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle(getResources().getString(R.string.notification_service_title))
                        .setContentText(getResources().getString(R.string.notification_service_content))
                        .setSmallIcon(R.drawable.ic_notification_service)
                        .setContentIntent(pendingIntent);
                startForeground(1, notification.build());
            }
            // Debug logging is reset on every start and turned on again only by a valid licence.
            // The logger is created here, before any helper that may log.
            debugEnabled = false;
            logger = new ReportedPhoneChecker(this);
            Global currentLicenceStatus = (Global) getApplicationContext();
            if (currentLicenceStatus.getLicenceValid()) {
                debugEnabled = true;
            }
            phoneNumber = intent.getStringExtra("INCOMING_NUMBER");
            Context context = this;
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            final boolean enableApp = sharedPref.getBoolean("pref_enable_app", true);
            final boolean noWeb = sharedPref.getBoolean("pref_no_web", false);
            final boolean noMobileSearch = sharedPref.getBoolean("pref_no_mobile_search", false);
            saveHistory = sharedPref.getBoolean("pref_save_history", false);
            convertToGreeklish = sharedPref.getBoolean("pref_convert_to_greeklish", false);
            phoneCountry = sharedPref.getString("PhoneCountry", "greece");
            noNotification = sharedPref.getBoolean("pref_no_notification", false);
            final boolean myContacts = sharedPref.getBoolean("pref_saved_numbers", false);
            final boolean skipContacts = sharedPref.getBoolean("pref_skip_contacts", true);
            checkLater = sharedPref.getBoolean("pref_check_later", false);
            delaySearch = sharedPref.getBoolean("pref_delay_search", false);
            delaySeconds = sharedPref.getString("pref_delay_seconds", "4000");
            final boolean abortCompanyPhones = sharedPref.getBoolean("pref_abort_company_phones", true);
            final boolean searchOfflineCad = sharedPref.getBoolean("pref_search_offline_cad", true);
            final boolean sipEnabled = sharedPref.getBoolean("pref_sip", false);
            abortDomestic = sharedPref.getBoolean("pref_abort_domestic", false);
            enableTts = sharedPref.getBoolean("pref_enable_tts", false);
            final boolean searchOfflineGreekBusinessCatalog = sharedPref.getBoolean("pref_search_offline_greek_business_catalog", false);
            searchOnlineGreekBusinessCatalog = sharedPref.getBoolean("pref_search_online_greek_business_catalog", false);
            searchOteGrWp = sharedPref.getBoolean("pref_search_ote_gr_wp", true);
            allNotifications = sharedPref.getBoolean("pref_all_notifications", false);
            searchWhoCallsMeGr = sharedPref.getBoolean("pref_search_whocallsme_gr", false);
            boolean myContactsApp = sharedPref.getBoolean("pref_app_contacts_search", false);
            Boolean offlinePrioritySearch = sharedPref.getBoolean("pref_offline_result_priority", true);
            customCallerId = sharedPref.getBoolean("pref_custom_caller_id", false);
            customCallerIdUrl = sharedPref.getString("pref_custom_caller_id_text", "");
            offlineCallerId = sharedPref.getBoolean("pref_offline_caller_id", false);
            searchGreekCallerIdSite = sharedPref.getBoolean("pref_search_greekcallerid_site_spam", false);
            // End of getting SharedPreferences
            incomingNumber = phoneNumber;
            databaseUsed = getResources().getString(R.string.icon_db_used_area_db);
            // Example: "+30 210-123 4567" becomes "+302101234567" and then "2101234567". The
            // length guard leaves short numbers of six characters or fewer untouched.
            phoneNumber = phoneNumber.replace(" ", "");
            phoneNumber = phoneNumber.replace("-", "");
            if (phoneNumber.length() > 6) {
                if (phoneNumber.startsWith("+30")) {
                    phoneNumber = phoneNumber.substring(3);
                } else if (phoneNumber.startsWith("0030")) {
                    phoneNumber = phoneNumber.substring(4);
                }
            }
            // SIP handling removes every occurrence of the user's prefix and then keeps the last
            // ten characters. With prefix "999", "9990302101234567" becomes "0302101234567" (13
            // characters) and then "2101234567".
            if (sipEnabled) {
                String usePrefix = sharedPref.getString("pref_sip_text", "");
                phoneNumber = phoneNumber.replace(usePrefix, "");
                if (phoneNumber.length() > 10) {
                    int originalNumberLength = phoneNumber.length();
                    phoneNumber = phoneNumber.substring(originalNumberLength - 10, originalNumberLength);
                }
            }
            // Fixed here so notification titles show the normalised number even after a country
            // branch rewrites phoneNumber.
            displayNumber = phoneNumber;
            // Clears rows left from an earlier start on the same instance, so index 0 belongs to
            // this call.
            results.clear();
            // With company-phone skipping on, a four-digit service number such as "1234" is marked
            // short and gets no lookup.
            if (abortCompanyPhones && phoneNumber.length() < 6) {
                isShortNumber = true;
            }
            // Search app's contacts list
            Boolean myContactsListNameFound = false;
            boolean isInternational = false;
            // Under abortDomestic, a raw number longer than six characters that starts with none
            // of +30, 0030, +357, 00357, +1, 011, +49, 0049, +61 or 0061 (for example "2101234567"
            // written without a country code) is flagged. Only the app's own contact list is
            // searched for it, and the main lookup below is skipped.
            if (abortDomestic) {
                if (incomingNumber.length() > 6 && !incomingNumber.startsWith("+30") && !incomingNumber.startsWith("0030") && !incomingNumber.startsWith("+357")
                        && !incomingNumber.startsWith("00357") && !incomingNumber.startsWith("+1") && !incomingNumber.startsWith("011") && !incomingNumber.startsWith("+49")
                        && !incomingNumber.startsWith("0049") && !incomingNumber.startsWith("+61") && !incomingNumber.startsWith("0061")) {
                    if (myContactsApp) {
                        ListStorage search = new ListStorage(this);
                        ArrayList<String> appContacts = search.loadList(this, "mycontacts.txt");
                        myContactsListNameFound = searchAppContacts(this, appContacts, phoneNumber, incomingNumber);
                    }
                    isInternational = true;
                }
            }
            // The main lookup runs only when the app is enabled and neither the short-number nor
            // the prefix check above flagged the number.
            if (enableApp && !isShortNumber && !isInternational) {
                // The values "-1", "-2" and "-3" skip every lookup, and only the private-number
                // message is appended.
                if (!incomingNumber.equals("-1") && !incomingNumber.equals("-2") && !incomingNumber.equals("-3")) {
                    Boolean findOnline = true;
                    // Check user's skipped phone numbers
                    if (myContacts) {
                        ListStorage loadContacts = new ListStorage(this);
                        ArrayList<String> myContactsList = loadContacts.loadList(this, "mynumbers.txt");
                        Boolean normalizedNumberFound = matchesNumberPattern(myContactsList, phoneNumber);
                        Boolean rawNumberFound = matchesNumberPattern(myContactsList, incomingNumber);
                        if (normalizedNumberFound || rawNumberFound) {
                            findOnline = false;
                        }
                    }
                    // Get phone Contacts
                    if (skipContacts) {
                        if (checkPermission(this, true)) {
                            ArrayList<String> myContactsList = new ArrayList<String>();
                            ArrayList<String> myContactsListStripped = new ArrayList<String>();
                            Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
                            if (phones != null) {
                                while (phones.moveToNext()) {
                                    String currentNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                    if (currentNumber != null) {
                                        //special characters
                                        myContactsList.add(currentNumber.replaceAll("[\\s\\-()]", ""));
                                        // The stripped list also removes the home country code
                                        // anywhere in the text: "+30 69 1234 5678" becomes
                                        // "+306912345678" in the first list and "6912345678" in
                                        // the stripped one. For Australia, "+61" is removed
                                        // instead.
                                        String strip = "\\+30";
                                        switch (phoneCountry) {
                                            case "australia":
                                                strip = "\\+61";
                                                break;
                                        }
                                        myContactsListStripped.add(currentNumber.replaceAll("[\\s\\-()]", "").replaceAll(strip, ""));
                                    }
                                }
                                phones.close();
                            } else {
                                // A null cursor leaves both lists empty, so the matching below
                                // finds nothing and the lookup continues.
                                infoText = infoText + "\n" + getResources().getString(R.string.contact_cursor_null);
                            }
                            // The normalised number is compared with the stripped contacts and the
                            // raw number with the unstripped ones, so both "+30..." and local
                            // forms match.
                            Boolean normalizedNumberFound = containsNumber(myContactsListStripped, phoneNumber);
                            Boolean rawNumberFound = containsNumber(myContactsList, incomingNumber);
                            if (normalizedNumberFound || rawNumberFound) {
                                findOnline = false;
                            }
                        }
                    }
                    // A match here has already posted the notification and the floating result
                    // inside searchAppContacts, so the lookup below is skipped.
                    if (myContactsApp) {
                        ListStorage search = new ListStorage(this);
                        ArrayList<String> appContacts = search.loadList(this, "mycontacts.txt");
                        myContactsListNameFound = searchAppContacts(this, appContacts, phoneNumber, incomingNumber);
                    }
                    // If number not found on Contacts or SkippedContacts or MyContacts continue caler id check
                    if (findOnline && !myContactsListNameFound) {
                        // Area code checking
                        String firstDigit = "";
                        String firstTwoDigits = "";
                        String firstThreeDigits = "";
                        // Prefix digits for the mobile-skip checks are taken only for raw numbers
                        // longer than seven characters, after removing a Cypriot, German or
                        // Australian country code. Example: "+61412345678" gives "412345678", so
                        // firstDigit is "4". For shorter numbers they stay empty and the mobile
                        // checks never match.
                        if (noMobileSearch && incomingNumber.length() > 7) {
                            String numberToUse = phoneNumber;
                            if (incomingNumber.startsWith("+357")) {
                                numberToUse = numberToUse.substring(4);
                            }
                            if (incomingNumber.startsWith("00357")) {
                                numberToUse = numberToUse.substring(5);
                            }
                            if (incomingNumber.startsWith("+49")) {
                                numberToUse = numberToUse.substring(3);
                            }
                            if (incomingNumber.startsWith("0049")) {
                                numberToUse = numberToUse.substring(4);
                            }
                            if (incomingNumber.startsWith("+61")) {
                                numberToUse = numberToUse.substring(3);
                            }
                            if (incomingNumber.startsWith("0061")) {
                                numberToUse = numberToUse.substring(4);
                            }
                            firstDigit = numberToUse.substring(0, 1);
                            firstTwoDigits = numberToUse.substring(0, 2);
                            firstThreeDigits = numberToUse.substring(0, 3);
                        }
                        // Default text for numbers that get no country or area match; the branches
                        // below replace it with their own defaults.
                        resultText = getResources().getString(R.string.no_area_code_found);
                        // Country and area text is built only when the normalised number has more
                        // than six characters and the raw one more than seven; shorter numbers
                        // keep the default message.
                        if (phoneNumber.length() > 6 && incomingNumber.length() > 7) {
                            // Taken for raw numbers starting with +357 or 00357. The Cypriot
                            // national part, such as "22123456" from "+35722123456", is handed to
                            // searchCyprus through phoneNumber.
                            if (!incomingNumber.startsWith("+30") && !incomingNumber.startsWith("0030") && !incomingNumber.startsWith("+49") && !incomingNumber.startsWith("0049")
                                    && !incomingNumber.startsWith("+1") && !incomingNumber.startsWith("011") && !incomingNumber.startsWith("+61") && !incomingNumber.startsWith("0061")
                                    && incomingNumber.startsWith("+357") || incomingNumber.startsWith("00357")) {
                                if (incomingNumber.startsWith("+357")) {
                                    phoneNumber = incomingNumber.substring(4);
                                }
                                if (incomingNumber.startsWith("00357")) {
                                    phoneNumber = incomingNumber.substring(5);
                                }
                                searchCyprus(this);
                            } else if (!incomingNumber.startsWith("+30") && !incomingNumber.startsWith("0030") && !incomingNumber.startsWith("+357") && !incomingNumber.startsWith("00357")
                                    && !incomingNumber.startsWith("+49") && !incomingNumber.startsWith("0049") && !incomingNumber.startsWith("+61") && !incomingNumber.startsWith("0061")
                                    && incomingNumber.startsWith("+1") || incomingNumber.startsWith("011")) {
                                if (incomingNumber.startsWith("+1")) {
                                    phoneNumber = incomingNumber.substring(2);
                                }
                                if (incomingNumber.startsWith("011")) {
                                    phoneNumber = incomingNumber.substring(3);
                                }
                                resultText = getResources().getString(R.string.no_area_code_found_usa);
                                searchUsa(this);
                            } else if (!incomingNumber.startsWith("+30") && !incomingNumber.startsWith("0030") && !incomingNumber.startsWith("+357") && !incomingNumber.startsWith("00357")
                                    && !incomingNumber.startsWith("+1") && !incomingNumber.startsWith("011") && !incomingNumber.startsWith("+61") && !incomingNumber.startsWith("0061")
                                    && incomingNumber.startsWith("+49") || incomingNumber.startsWith("0049")) {
                                if (incomingNumber.startsWith("+49")) {
                                    phoneNumber = incomingNumber.substring(3);
                                }
                                if (incomingNumber.startsWith("0049")) {
                                    phoneNumber = incomingNumber.substring(4);
                                }
                                resultText = getResources().getString(R.string.no_area_code_found_germany);
                                searchGermany(this);
                            } else if (!incomingNumber.startsWith("+30") && !incomingNumber.startsWith("0030") && !incomingNumber.startsWith("+357") && !incomingNumber.startsWith("00357")
                                    && !incomingNumber.startsWith("+1") && !incomingNumber.startsWith("011") && !incomingNumber.startsWith("+49") && !incomingNumber.startsWith("0049")
                                    && (phoneCountry.equalsIgnoreCase("australia") && incomingNumber.startsWith("+61") || incomingNumber.startsWith("0061"))) {
                                if (incomingNumber.startsWith("+61")) {
                                    phoneNumber = incomingNumber.substring(3);
                                }
                                if (incomingNumber.startsWith("0061")) {
                                    phoneNumber = incomingNumber.substring(4);
                                }
                                if (!phoneNumber.startsWith("0")) {
                                    phoneNumber = "0" + phoneNumber;
                                }
                                lookupMode = "c_australia";
                                resultText = getResources().getString(R.string.no_area_code_found_australia);
                                checkAustraliaNumber(this);
                            } else {
                                searchGreece(this);
                                if (searchOfflineCad) {
                                    searchOfflineGreek(this);
                                }
                                if (searchOfflineGreekBusinessCatalog) {
                                    searchYellowPages(this);
                                }
                            }
                        }
                        // Search Greek online
                        if (!noWeb) {
                            // These mobile-skip exits stop the service without any floating result
                            // or notification; the offline checks above have already run, but
                            // their result is not shown.
                            if (noMobileSearch && firstTwoDigits.equals("69") && phoneCountry.equals("greece")) {
                                infoText = infoText + "\n" + getResources().getString(R.string.no_mobile_is_true);
                                stopSelf();
                                return;
                            }
                            if (noMobileSearch && firstDigit.equals("4") && phoneCountry.equals("australia")) {
                                infoText = infoText + "\n" + getResources().getString(R.string.no_mobile_is_true);
                                stopSelf();
                                return;
                            }
                            if (noMobileSearch && firstTwoDigits.equals("04") && phoneCountry.equals("australia")) {
                                infoText = infoText + "\n" + getResources().getString(R.string.no_mobile_is_true);
                                stopSelf();
                                return;
                            }
                            // An offline result ends the lookup here: a white-pages or reported
                            // match always does, and a business match only when offline results
                            // have priority. Otherwise startDelayedSearch runs the remote and
                            // catalogue lookups.
                            if ((offlinePrioritySearch && yellowPagesFound) || whitePagesFound || userReported) {
                                ConnectionChecker check = new ConnectionChecker(this);
                                // The priority note is added only when a network is available,
                                // since only then did the offline result replace a possible web
                                // search.
                                if (check.isOnline()) {
                                    infoText = infoText + "\n" + getResources().getString(R.string.warning_offline_priority);
                                }
                                // When both an offline name and a report exist, results gets six
                                // rows, but notificationSent lets only the first three (the name)
                                // reach the notification.
                                if (yellowPagesFound || whitePagesFound) {
                                    results.add(name);
                                    results.add(address);
                                    results.add(incomingNumber);
                                    showIncomingNotification(this);
                                }
                                if (userReported) {
                                    results.add(resultText);
                                    results.add("");
                                    results.add(incomingNumber);
                                    showIncomingNotification(this);
                                }
                                // The floating result prefers the report text over a name; with
                                // neither, it shows the area or country text held in resultText.
                                if (userReported) {
                                    showResultToast(this, resultText + "\n" + "");
                                } else if (yellowPagesFound || whitePagesFound) {
                                    String categoryWithBrackets = "";
                                    if (!yellowPagesCategory.equals("")) {
                                        categoryWithBrackets = " (" + yellowPagesCategory + ")";
                                    }
                                    showResultToast(this, name + categoryWithBrackets + countrySuffix + "\n" + address);
                                } else {
                                    showResultToast(this, resultText);
                                }
                            } else {
                                // The return skips the stopSelf at the end of onStart, so the
                                // service stays alive while the Handler delay and the tasks run;
                                // the last task stops it.
                                startDelayedSearch(this);
                                return;
                            }
                        } else {
                            if (yellowPagesFound || whitePagesFound) {
                                results.add(name);
                                results.add(address);
                                results.add(incomingNumber);
                                showIncomingNotification(this);
                            }
                            if (userReported) {
                                results.add(resultText);
                                results.add("");
                                results.add(incomingNumber);
                                showIncomingNotification(this);
                            }
                            // The no-web note is appended before the toast is started, so it
                            // reaches INFO_FLASH_TEXT.
                            infoText = infoText + "\n" + getResources().getString(R.string.no_web_is_true);
                            if (userReported) {
                                showResultToast(this, resultText + "\n" + "");
                            } else if (yellowPagesFound || whitePagesFound) {
                                String categoryWithBrackets = "";
                                if (!yellowPagesCategory.equals("")) {
                                    categoryWithBrackets = " (" + yellowPagesCategory + ")";
                                }
                                showResultToast(this, name + categoryWithBrackets + countrySuffix + "\n" + address);
                            } else {
                                showResultToast(this, resultText);
                            }
                            // Without web search the number is queued in offlinecalls.txt when
                            // checkLater is on.
                            if (checkLater) {
                                saveOfflineCall(this);
                            }
                        }
                    }
                } else {
                    infoText = infoText + "\n" + getResources().getString(R.string.is_private_number);
                }
            }
        }
        // Reached after every branch that does not hand work to startDelayedSearch.
        stopSelf();
    }

    /**
     * Exact string comparison over the whole list; an empty list gives false, and duplicates
     * change nothing.
     */
    private static boolean containsNumber(ArrayList<String> phoneNumberList, String number) {
        boolean containsNumber = false;
        for (int i = 0; i < phoneNumberList.size(); i++) {
            if (number.equals(phoneNumberList.get(i))) {
                containsNumber = true;
            }
        }
        return containsNumber;
    }

    /**
     * An entry starting with "*" matches as a prefix: "*2310" matches "2310123456". Any other
     * entry must equal the number exactly. An empty list gives false.
     */
    private static boolean matchesNumberPattern(ArrayList<String> listOfNumberPatterns, String number) {
        boolean findInNumbers = false;
        for (int i = 0; i < listOfNumberPatterns.size(); i++) {
            if (listOfNumberPatterns.get(i).startsWith("*")) {
                String tempNumber = listOfNumberPatterns.get(i).substring(1);
                if (number.startsWith(tempNumber)) {
                    findInNumbers = true;
                }
            } else {
                if (number.equals(listOfNumberPatterns.get(i))) {
                    findInNumbers = true;
                }
            }
        }
        return findInNumbers;
    }

    // Doubles single quotes so a number cannot break out of the SQL string literal
    private static String escapeSql(String value) {
        // Example: "12'3" becomes "12''3", so the quote stays inside the LIKE literal.
        return value.replace("'", "''");
    }

    // Method to check android 23 run time permissions
    private Boolean checkPermission(Context context, Boolean contact) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.context = context;
            if (contact) {
                int hasReadContactsPermission = this.context.checkSelfPermission(Manifest.permission.READ_CONTACTS);
                return hasReadContactsPermission == PackageManager.PERMISSION_GRANTED;
            } else {
                int hasWritePermission = this.context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return hasWritePermission == PackageManager.PERMISSION_GRANTED;
            }
        } else {
            return true;
        }
    }

    /**
     * Shown by the online tasks when their chain ends without a match. It repeats the offline
     * display of showCallerResult without the category brackets and without saving to
     * offlinecalls.txt; callers that need the save do it themselves.
     */
    private void showFallbackResult(Context context) {
        this.context = context;
        if (yellowPagesFound || whitePagesFound) {
            results.add(name);
            results.add(address);
            results.add(incomingNumber);
            showIncomingNotification(this.context);
        }
        if (userReported) {
            results.add(resultText);
            results.add("");
            results.add(incomingNumber);
            showIncomingNotification(this.context);
        }
        if (userReported) {
            showResultToast(this.context, resultText + "\n" + "");
        } else if (yellowPagesFound || whitePagesFound) {
            showResultToast(this.context, name + countrySuffix + "\n" + address);
        } else {
            showResultToast(this.context, resultText);
        }
    }

    /**
     * Returns true on the first contact whose phone or mobile pattern matches either form of the
     * number, and shows that contact right away. Returns false when none matches or the list has
     * fewer than five entries.
     */
    private Boolean searchAppContacts(Context context, ArrayList<String> myContactsList, String phoneNumber, String incomingNumber) {
        this.context = context;
        // Each app contact takes 5 entries: 0 is the name, 2 the address, 3 and 4 phone patterns
        int loops = myContactsList.size() / 5;
        if (myContactsList.size() >= 5) {
            for (int i = 0; i < loops; i++) {
                int currentPointer = i * 5;
                String phonePattern = myContactsList.get(currentPointer + 3);
                String mobilePattern = myContactsList.get(currentPointer + 4);
                Boolean wildcardSearchMatch = false;
                // A "*" pattern matches as a prefix: "*210" matches "2101234567". The stripped
                // pattern is also used in the exact comparison below, so "*210" matches a bare
                // "210" too.
                if (phonePattern.startsWith("*")) {
                    phonePattern = phonePattern.substring(1);
                    if (phoneNumber.startsWith(phonePattern) || incomingNumber.startsWith(phonePattern)) {
                        wildcardSearchMatch = true;
                    }
                }
                if (mobilePattern.startsWith("*")) {
                    mobilePattern = mobilePattern.substring(1);
                    if (phoneNumber.startsWith(mobilePattern) || incomingNumber.startsWith(mobilePattern)) {
                        wildcardSearchMatch = true;
                    }
                }
                // Compare user's added numbers with phoneNumber and IncomingNumber
                if (phoneNumber.equals(phonePattern) || phoneNumber.equals(mobilePattern) || incomingNumber.equals(phonePattern) || incomingNumber.equals(mobilePattern) || wildcardSearchMatch) {
                    // An app-contact match clears the country label and stores the contact's name
                    // and address, so the TTS extras in showResultToast can fall back to them.
                    country = "";
                    databaseUsed = getResources().getString(R.string.icon_db_used_app_contacts);
                    contactName = myContactsList.get(currentPointer);
                    contactAddress = myContactsList.get(currentPointer + 2);
                    results.add(contactName);
                    results.add(contactAddress);
                    results.add(phoneNumber);
                    showIncomingNotification(this.context);
                    showResultToast(this.context, contactName + "\n" + contactAddress);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shown when startOnlineSearch runs with onlineSearchEnabled cleared. It uses the same offline
     * priority as onStart and queues the number when checkLater is on.
     */
    private void showCallerResult(Context context) {
        String categoryWithBrackets;
        this.context = context;
        if (yellowPagesFound || whitePagesFound) {
            results.add(name);
            results.add(address);
            results.add(incomingNumber);
            showIncomingNotification(this.context);
        }
        if (userReported) {
            results.add(resultText);
            results.add("");
            results.add(incomingNumber);
            showIncomingNotification(this.context);
        }
        if (userReported) {
            showResultToast(this.context, resultText + "\n" + "");
        } else if (yellowPagesFound || whitePagesFound) {
            categoryWithBrackets = "";
            if (!yellowPagesCategory.equals("")) {
                categoryWithBrackets = " (" + yellowPagesCategory + ")";
            }
            showResultToast(this.context, name + categoryWithBrackets + countrySuffix + "\n" + address);
        } else {
            showResultToast(this.context, resultText);
        }
        if (checkLater) {
            saveOfflineCall(this.context);
        }
    }

    /**
     * Posts a short notification carrying resultText when the main notification has not been
     * posted. It uses tag "GCID.FLASH" plus the raw number with id 0, so a new flash for the same
     * number replaces the old one. The time-based request code and the tag used as action keep the
     * PendingIntents of different calls apart.
     */
    private void showFlashNotification(Context context, String resultText) {
        this.context = context;
        if (!flashNotificationShown) {
            int tempNotificationID = (int) System.currentTimeMillis();
            String TAG = "GCID.FLASH" + incomingNumber;
            String title = this.context.getResources().getString(R.string.new_call_noti) + ": " + displayNumber;
            String NOTIFICATION_CHANNEL_ID = "1";
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, NOTIFICATION_CHANNEL_ID);
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setTicker(resultText);
            builder.setContentTitle(title);
            builder.setContentText(resultText);
            builder.setAutoCancel(true);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_notification_info));
            Intent notificationIntent = new Intent(this.context, NotificationClickSimple.class);
            notificationIntent.putExtra("TEXT", resultText);
            notificationIntent.putExtra("INCOMING_NUMBER", incomingNumber);
            notificationIntent.putExtra("PHONE", phoneNumber);
            notificationIntent.putExtra("INFO_FLASH_TEXT", infoText);
            notificationIntent.putExtra("ASSOCIATION_ICON", associationIcon);
            notificationIntent.putExtra("TAG", TAG);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.setAction(TAG);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.context);
            stackBuilder.addParentStack(NotificationClickSimple.class);
            stackBuilder.addNextIntent(notificationIntent);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this.context, tempNotificationID, notificationIntent, 0);
            notificationIntent.setData((Uri.parse(TAG)));
            builder.setContentIntent(resultPendingIntent);
            NotificationManager mNotificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(TAG, 0, builder.build());
        }
    }

    /**
     * Posts the comment list as a notification that opens WhoCallsMeGRResult, with the list passed
     * as "Result" in name, date, comment order. The tag "GCID.COMMENTS" plus the raw number makes
     * a new list for the same number replace the old one, and nothing is posted when notifications
     * are off.
     */
    private void showCommentsNotification(Context context, String title, ArrayList<String> commentsResult) {
        if (!noNotification) {
            this.context = context;
            int tempNotificationID = (int) System.currentTimeMillis();
            Intent notificationIntent = new Intent(this.context, WhoCallsMeGRResult.class);
            String title_displayNumber = this.context.getResources().getString(R.string.new_call_noti) + ": " + displayNumber;
            String NOTIFICATION_CHANNEL_ID = "1";
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, NOTIFICATION_CHANNEL_ID);
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setTicker(title);
            builder.setContentTitle(title_displayNumber);
            builder.setContentText(title);
            builder.setAutoCancel(true);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_notification_comment));
            notificationIntent.putExtra("Result", commentsResult);
            notificationIntent.putExtra("PHONE_NUMBER", displayNumber);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.setAction("GCID.COMMENTS" + incomingNumber);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.context);
            stackBuilder.addParentStack(NotificationClickSimple.class);
            stackBuilder.addNextIntent(notificationIntent);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this.context, tempNotificationID, notificationIntent, 0);
            notificationIntent.setData((Uri.parse("GCID.COMMENTS" + incomingNumber)));
            builder.setContentIntent(resultPendingIntent);
            NotificationManager mNotificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify("GCID.COMMENTS" + incomingNumber, 0, builder.build());
        }
    }

    private static String decodeUnicodeEscapes(String string) {
        Pattern ptr = Pattern.compile("\\\\u([0-9a-f]{4})", Pattern.CASE_INSENSITIVE);
        Matcher matcher = ptr.matcher(string);
        StringBuffer buffer = new StringBuffer(string.length());
        while (matcher.find()) {
            // quoteReplacement is needed because a decoded "$" or "\" would otherwise be read as a
            // group reference or escape by appendReplacement.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(Character.toString((char) Integer.parseInt(matcher.group(1), 16))));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    /**
     * Starts FlashToastService with the text and all the icon, source and info extras. It may also
     * post a flash notification. Each path that shows a result ends here.
     */
    private void showResultToast(Context context, String notificationText) {
        this.context = context;
        if (debugEnabled) {
            logger.writeDebugLog(context, "CODE ICS_25: PASS");
        }
        if (mWindowManager != null) {
            mWindowManager.removeView(mChatHeadView);
        }
        Intent in = new Intent(this.context, FlashToastService.class);
        // Runs of newlines collapse to one and the ends are trimmed, so "Name\n\nAddr\n" is sent
        // as "Name\nAddr".
        in.putExtra("THE_FINAL_RESULT", notificationText.replaceAll("\n+", "\n").trim());
        in.putExtra("WARNING_ICON", warningIcon);
        in.putExtra("ASSOCIATION_ICON", associationIcon);
        in.putExtra("ONLINE_ICON", onlineIcon);
        in.putExtra("OFFLINE_ICON", offlineIcon);
        in.putExtra("INFO_FLASH_TEXT", infoText.trim());
        in.putExtra("PROVIDER", provider);
        in.putExtra("DB_USED", databaseUsed);
        // The spoken NAME and ADDRESS come from results when it has two or more rows, then from
        // the offline match, then from an app contact. With TTS off both are empty.
        if (enableTts) {
            if (results.size() > 1) {
                in.putExtra("NAME", results.get(0).trim());
                in.putExtra("ADDRESS", results.get(1).trim());
            } else if (yellowPagesFound || whitePagesFound) {
                in.putExtra("NAME", name.trim());
                in.putExtra("ADDRESS", address.trim());
            } else {
                if (!contactName.equals("")) {
                    in.putExtra("NAME", contactName);
                    in.putExtra("ADDRESS", contactAddress);
                } else {
                    in.putExtra("NAME", "");
                    in.putExtra("ADDRESS", "");
                }
            }
        } else {
            in.putExtra("NAME", "");
            in.putExtra("ADDRESS", "");
        }
        in.putExtra("PHONE", phoneNumber);
        // From Android 8 a service started from the background must be started as a foreground
        // service, so ContextCompat.startForegroundService is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(this.context, in);
        } else {
            this.context.startService(in);
        }
        // The flash notification is added only when the user wants all notifications,
        // notifications are on and no comments notification was posted.
        if (allNotifications && !noNotification && !whoCallsMeFound) {
            showFlashNotification(this.context, notificationText);
        }
    }

    /**
     * Transliterates Greek letters one by one with fixed replacements; θ and ψ become two letters,
     * and every non-Greek character passes through. Example: "Αθήνα" becomes "Athina" (Α→A, θ→th,
     * ή→i, ν→n, α→a).
     */
    private String toGreeklish(String greekText) {
        String greekLishText;
        greekLishText = greekText.replace("α", "a");
        greekLishText = greekLishText.replace("β", "b");
        greekLishText = greekLishText.replace("γ", "g");
        greekLishText = greekLishText.replace("δ", "d");
        greekLishText = greekLishText.replace("ε", "e");
        greekLishText = greekLishText.replace("ζ", "z");
        greekLishText = greekLishText.replace("η", "i");
        greekLishText = greekLishText.replace("θ", "th");
        greekLishText = greekLishText.replace("ι", "i");
        greekLishText = greekLishText.replace("κ", "k");
        greekLishText = greekLishText.replace("λ", "l");
        greekLishText = greekLishText.replace("μ", "m");
        greekLishText = greekLishText.replace("ν", "n");
        greekLishText = greekLishText.replace("ξ", "x");
        greekLishText = greekLishText.replace("ο", "o");
        greekLishText = greekLishText.replace("π", "p");
        greekLishText = greekLishText.replace("ρ", "r");
        greekLishText = greekLishText.replace("σ", "s");
        greekLishText = greekLishText.replace("τ", "t");
        greekLishText = greekLishText.replace("υ", "i");
        greekLishText = greekLishText.replace("φ", "f");
        greekLishText = greekLishText.replace("χ", "x");
        greekLishText = greekLishText.replace("ψ", "ps");
        greekLishText = greekLishText.replace("ω", "o");
        greekLishText = greekLishText.replace("Α", "A");
        greekLishText = greekLishText.replace("Β", "B");
        greekLishText = greekLishText.replace("Γ", "G");
        greekLishText = greekLishText.replace("Δ", "D");
        greekLishText = greekLishText.replace("Ε", "E");
        greekLishText = greekLishText.replace("Ζ", "Z");
        greekLishText = greekLishText.replace("Η", "I");
        greekLishText = greekLishText.replace("Θ", "TH");
        greekLishText = greekLishText.replace("Ι", "I");
        greekLishText = greekLishText.replace("Κ", "K");
        greekLishText = greekLishText.replace("Λ", "L");
        greekLishText = greekLishText.replace("Μ", "M");
        greekLishText = greekLishText.replace("Ν", "N");
        greekLishText = greekLishText.replace("Ξ", "X");
        greekLishText = greekLishText.replace("Ο", "O");
        greekLishText = greekLishText.replace("Π", "P");
        greekLishText = greekLishText.replace("Ρ", "R");
        greekLishText = greekLishText.replace("Σ", "S");
        greekLishText = greekLishText.replace("Τ", "T");
        greekLishText = greekLishText.replace("Υ", "I");
        greekLishText = greekLishText.replace("Φ", "F");
        greekLishText = greekLishText.replace("Χ", "X");
        greekLishText = greekLishText.replace("Ψ", "PS");
        greekLishText = greekLishText.replace("Ω", "O");
        // Accents
        greekLishText = greekLishText.replace("έ", "e");
        greekLishText = greekLishText.replace("Έ", "E");
        greekLishText = greekLishText.replace("ύ", "i");
        greekLishText = greekLishText.replace("Ύ", "I");
        greekLishText = greekLishText.replace("ί", "i");
        greekLishText = greekLishText.replace("Ί", "I");
        greekLishText = greekLishText.replace("ό", "o");
        greekLishText = greekLishText.replace("Ό", "O");
        greekLishText = greekLishText.replace("ά", "a");
        greekLishText = greekLishText.replace("Ά", "A");
        greekLishText = greekLishText.replace("ή", "i");
        greekLishText = greekLishText.replace("Ή", "H");
        greekLishText = greekLishText.replace("ώ", "o");
        greekLishText = greekLishText.replace("Ώ", "O");
        // Various Characters
        greekLishText = greekLishText.replace("ς", "s");
        greekLishText = greekLishText.replace("ΐ", "i");
        greekLishText = greekLishText.replace("Ϊ", "I");
        greekLishText = greekLishText.replace("Ϋ", "Y");
        greekLishText = greekLishText.replace("ΰ", "u");
        greekLishText = greekLishText.replace("ϊ", "i");
        greekLishText = greekLishText.replace("ϋ", "u");
        return greekLishText;
    }

    /**
     * Builds the Australian area text. It starts from the default message, lets
     * resolveCountryPrefix name the country, and then replaces that with an area or mobile label
     * when the national number matches.
     */
    private void checkAustraliaNumber(Context context) {
        String aus;
        this.context = context;
        // The " Australia" suffix is added when the user's country is not Australia or
        // abortDomestic is on.
        if (!phoneCountry.equals("australia") || abortDomestic) {
            aus = " " + this.context.getResources().getString(R.string.australia);
        } else {
            aus = "";
        }
        resultText = this.context.getResources().getString(R.string.no_area_code_found) + aus;
        resolveCountryPrefix(this.context);
        // Rebuilds the national form with its leading 0: "+61298765432" becomes "0298765432".
        if (incomingNumber.length() > 6) {
            if (incomingNumber.startsWith("+61")) {
                phoneNumber = "0" + incomingNumber.substring(3);
            }
            if (incomingNumber.startsWith("0061")) {
                phoneNumber = "0" + incomingNumber.substring(4);
            }
        }
        String calling = this.context.getResources().getString(R.string.calling_you_from);
        AreaCodes auCodes = new AreaCodes();
        String[][] list = auCodes.getAreaCodes();
        // Every matching prefix overwrites resultText, so the last matching row in table order
        // wins.
        for (String[] anArea : list) {
            if (phoneNumber.startsWith(anArea[0])) {
                resultText = calling + " " + anArea[1] + aus;
            }
        }
        // Numbers starting with 04 get the mobile label whatever the area table matched.
        if (phoneNumber.startsWith("04")) {
            resultText = calling + " " + this.context.getResources().getString(R.string.mobile_number) + aus;
        }
    }

    /**
     * Checks the offline reported-phones and white-pages tables and sets the match flags, texts
     * and icons that onStart's display code reads. The association check runs only when no report
     * was found.
     */
    private void searchOfflineGreek(Context context) {
        this.context = context;
        countrySuffix = "";
        if (!phoneCountry.equals("greece") || abortDomestic) {
            countrySuffix = " " + this.context.getResources().getString(R.string.greece);
        }
        ArrayList<String> mainResult;
        String tempPhoneNumber = phoneNumber;
        // Numbers dialled with 00 and a foreign code are looked up in "+" form: "00441234567" is
        // searched as "+441234567".
        if (incomingNumber.startsWith("00") && !incomingNumber.startsWith("0030")) {
            tempPhoneNumber = "+" + incomingNumber.substring(2);
        }
        // LIKE without wildcards matches the whole stored phone, so this is an exact lookup;
        // escapeSql keeps quotes inside the literal.
        String tempSqlQuery = "SELECT id, phone, name FROM reported_phones WHERE phone like '" + escapeSql(tempPhoneNumber) + "'";
        ReportedPhonesDb reportedPhonesDatabase = new ReportedPhonesDb(this.context);
        mainResult = reportedPhonesDatabase.queryReportedPhones(tempSqlQuery, true);
        reportedPhonesDatabase.close();
        // Each returned report overwrites resultText, so the last row wins; any row marks the
        // number as unwanted and reported.
        for (int i = 0; i < mainResult.size(); i++) {
            resultText = this.context.getResources().getString(R.string.offline_cad) + " " + mainResult.get(i);
            userReported = true;
            warningIcon = true;
            country = "GREECE";
            offlineDbUsed = true;
            offlineIcon = true;
            databaseUsed = getResources().getString(R.string.icon_db_used_offline_user_supplied);
            resultType = "UNWANTED";
            if (convertToGreeklish) {
                resultText = toGreeklish(resultText);
            }
        }
        String whitePagesSearchQuery = "SELECT id, name, phone, address FROM white_pages WHERE phone like '" + escapeSql(tempPhoneNumber) + "'";
        ArrayList<String> whitePagesResult;
        WhitePagesDb whitePagesDatabase = new WhitePagesDb(this.context);
        whitePagesResult = whitePagesDatabase.queryWhitePages(whitePagesSearchQuery, false);
        whitePagesDatabase.close();
        // Only a result of exactly two entries (name and address) counts as a white-pages match.
        if (whitePagesResult.size() == 2) {
            name = whitePagesResult.get(0);
            address = whitePagesResult.get(1);
            yellowPagesCategory = "";
            whitePagesFound = true;
            country = "GREECE";
            offlineDbUsed = true;
            offlineIcon = true;
            if (convertToGreeklish) {
                name = toGreeklish(name);
                address = toGreeklish(address);
                yellowPagesCategory = toGreeklish(yellowPagesCategory);
            }
        }
        if (!warningIcon) {
            ReportedPhoneChecker reportedPhoneChecker = new ReportedPhoneChecker(this.context);
            associationIcon = reportedPhoneChecker.isReportedPhone(tempPhoneNumber);
        }
    }

    /**
     * Replaces resultText with "calling from <country>" when the raw number starts with 00 or +.
     * Callers reach it only with raw numbers longer than seven characters, so the substrings below
     * are in range.
     */
    private void resolveCountryPrefix(Context context) {
        this.context = context;
        String calling = this.context.getResources().getString(R.string.calling_you_from);
        if (incomingNumber.startsWith("00")) {
            int useSingle = 1;  // Boolean
            // Example: "0035722123456" gives code1 "3", code2 "35" and code3 "357", each compared
            // with the code column of the country table.
            String code1 = incomingNumber.substring(2, 3);
            String code2 = incomingNumber.substring(2, 4);
            String code3 = incomingNumber.substring(2, 5);
            CountryDialingCodes dialingCodes = new CountryDialingCodes();
            String[][] list = dialingCodes.getCountries();
            // Rows whose code equals the one-, two- or three-digit prefix all match. With
            // convertToGreeklish off every match overwrites resultText, so the last matching row
            // wins; with it on, the first match sets useSingle to 0 and later rows are ignored.
            for (String[] aCountry : list) {
                if (aCountry[1].equals(code1) && useSingle == 1) {
                    if (convertToGreeklish) {
                        useSingle = 0;
                    }
                    resultText = calling + " " + aCountry[0];
                    // Code "1" is shared by several countries, so it gets the joint USA-Canada
                    // label instead of one table name.
                    if (code1.equals("1")) {
                        resultText = calling + " " + this.context.getResources().getString(R.string.usa_canada);
                    }
                } else if (aCountry[1].equals(code2) && useSingle == 1) {
                    if (convertToGreeklish) {
                        useSingle = 0;
                    }
                    resultText = calling + " " + aCountry[0];
                } else if (aCountry[1].equals(code3) && useSingle == 1) {
                    if (convertToGreeklish) {
                        useSingle = 0;
                    }
                    resultText = calling + " " + aCountry[0];
                }
            }
        }
        if (incomingNumber.startsWith("+")) {
            int useSingle = 1;  // Boolean
            // Example: "+35722123456" gives code1 "3", code2 "35" and code3 "357".
            String code1 = incomingNumber.substring(1, 2);
            String code2 = incomingNumber.substring(1, 3);
            String code3 = incomingNumber.substring(1, 4);
            CountryDialingCodes dialingCodes = new CountryDialingCodes();
            String[][] list = dialingCodes.getCountries();
            for (String[] aCountry : list) {
                if (aCountry[1].equals(code1) && useSingle == 1) {
                    if (convertToGreeklish) {
                        useSingle = 0;
                    }
                    resultText = calling + " " + aCountry[0];
                    if (code1.equals("1") && useSingle >= 1) {
                        resultText = calling + " " + this.context.getResources().getString(R.string.usa_canada);
                    }
                } else if (aCountry[1].equals(code2) && useSingle == 1) {
                    if (convertToGreeklish) {
                        useSingle = 0;
                    }
                    resultText = calling + " " + aCountry[0];
                } else if (aCountry[1].equals(code3) && useSingle == 1) {
                    if (convertToGreeklish) {
                        useSingle = 0;
                    }
                    resultText = calling + " " + aCountry[0];
                }
            }
        }
    }

    /**
     * Looks up the first two digits of the Cypriot national number in the Cyprus table. Example:
     * "22123456" is looked up as "22". The label of the last matching row replaces the country
     * text.
     */
    private void searchCyprus(Context context) {
        this.context = context;
        resultText = this.context.getResources().getString(R.string.no_result_found) + countrySuffix;
        resolveCountryPrefix(this.context);
        PhoneCodeTables cyprusTables = new PhoneCodeTables();
        String[][] list = cyprusTables.getCyprusCodes();
        String first2chars = phoneNumber.substring(0, 2);
        for (String[] anArea : list) {
            if (anArea[0].equals(first2chars)) {
                resultText = this.context.getResources().getString(R.string.calling_you_from) + " " + anArea[1] + countrySuffix;
            }
        }
        if (convertToGreeklish) {
            resultText = toGreeklish(resultText);
        }
    }

    /**
     * Builds German area text from two prefix tables: area codes first, then town codes. A town
     * match overwrites an area match because its loop runs second.
     */
    private void searchGermany(Context context) {
        this.context = context;
        resultText = this.context.getResources().getString(R.string.no_area_code_found) + countrySuffix;
        resolveCountryPrefix(this.context);
        // Example: "+4930123456" becomes "030123456", the form the tables are matched against.
        if (incomingNumber.length() > 6) {
            if (incomingNumber.startsWith("+49")) {
                phoneNumber = "0" + incomingNumber.substring(3);
            }
            if (incomingNumber.startsWith("0049")) {
                phoneNumber = "0" + incomingNumber.substring(4);
            }
        }
        String calling = this.context.getResources().getString(R.string.calling_you_from);
        AreaCodeTable deCodes = new AreaCodeTable();
        GermanyTownCodes deTownCodes = new GermanyTownCodes();
        String[][] list = deCodes.getAreaCodes();
        String[][] listTown = deTownCodes.getTownCodes();
        for (String[] anArea : list) {
            if (phoneNumber.startsWith(anArea[0])) {
                resultText = calling + " " + anArea[1] + countrySuffix;
            }
        }
        for (String[] anArea : listTown) {
            if (phoneNumber.startsWith(anArea[0])) {
                resultText = calling + " " + anArea[1] + countrySuffix;
            }
        }
    }

    /**
     * Builds Greek area text from displayNumber: 69 numbers get a mobile label, 21 numbers the
     * Athens table, and everything else the four-digit area table. resolveCountryPrefix runs
     * first, so a 00 or + number keeps its country text unless a Greek prefix also matches.
     */
    private void searchGreece(Context context) {
        this.context = context;
        String phoneNumberAreaCode = "";
        String fourDigitAreaCode = "";
        String athensAreaCode = "";
        String greeceSuffix;
        // The " Greece" suffix is added when the user's country is not Greece or abortDomestic is
        // on.
        if (!phoneCountry.equals("greece") || abortDomestic) {
            greeceSuffix = " " + this.context.getResources().getString(R.string.greece);
        } else {
            greeceSuffix = "";
        }
        resultText = this.context.getResources().getString(R.string.no_area_code_found) + greeceSuffix;
        resolveCountryPrefix(this.context);
        // Example: "2106543210" gives "21", "2106" and "65"; the last value is the part compared
        // with the Athens table.
        if (displayNumber.length() > 6) {
            phoneNumberAreaCode = displayNumber.substring(0, 2);
            fourDigitAreaCode = displayNumber.substring(0, 4);
            athensAreaCode = displayNumber.substring(3, 5);
        }
        String calling = this.context.getResources().getString(R.string.calling_you_from);
        // The third digit picks a carrier label; any other 69x number keeps the plain mobile text
        // without the Greece suffix.
        if (phoneNumberAreaCode.equals("69")) {
            resultText = calling + " " + this.context.getResources().getString(R.string.mobile_number);
            switch (displayNumber.substring(0, 3)) {
                case "693":
                case "690":
                case "699":
                    resultText = resultText + " (WIND)" + greeceSuffix;
                    break;
                case "697":
                case "698":
                    resultText = resultText + " (COSMOTE)" + greeceSuffix;
                    break;
                case "694":
                case "695":
                    resultText = resultText + " (Vodafone)" + greeceSuffix;
                    break;
            }
        } else if (phoneNumberAreaCode.equals("21")) {
            PhoneCodeTables athensCodes = new PhoneCodeTables();
            String[][] list = athensCodes.getGreekCodeNames();
            for (String[] anArea : list) {
                if (anArea[0].equals(athensAreaCode)) {
                    resultText = calling + " " + anArea[1] + anArea[2] + greeceSuffix;
                }
            }
        } else {
            PhoneCodeTables greekCodes = new PhoneCodeTables();
            String[][] list = greekCodes.getGreekCodes();
            for (String[] anArea : list) {
                if (anArea[0].equals(fourDigitAreaCode)) {
                    resultText = calling + " " + anArea[1] + greeceSuffix;
                }
            }
        }
        // A number still starting with 00 or + here came from an unhandled country code, so the
        // Greek web sources are skipped for it.
        if (phoneNumber.startsWith("00") || phoneNumber.startsWith("+")) {
            onlineSearchEnabled = false;
        }
        if (convertToGreeklish) {
            resultText = toGreeklish(resultText);
        }
    }

    /**
     * Searches the offline business catalogue, which is read only with WRITE_EXTERNAL_STORAGE
     * granted. A match fills name, address and yellowPagesCategory and sets the business flags.
     */
    private void searchYellowPages(Context context) {
        this.context = context;
        ArrayList<String> ypResult;
        if (checkPermission(context, false)) {
            countrySuffix = "";
            if (!phoneCountry.equals("greece") || abortDomestic) {
                countrySuffix = " " + this.context.getResources().getString(R.string.greece);
            }
            // Numbers longer than nine characters match anywhere inside phone or other_phones:
            // "2101234567" matches a stored "+302101234567" or a list of numbers. Shorter numbers
            // must match a whole field.
            if (phoneNumber.length() > 9) {
                sqlQuery = "SELECT business_name, phone, category, address, other_phones FROM yellow_pages WHERE phone like '%"
                        + escapeSql(phoneNumber) + "%' OR other_phones LIKE '%" + escapeSql(phoneNumber) + "%' LIMIT 1";
            } else {
                sqlQuery = "SELECT business_name, phone, category, address, other_phones FROM yellow_pages WHERE phone like '"
                        + escapeSql(phoneNumber) + "' OR other_phones LIKE '" + escapeSql(phoneNumber) + "' LIMIT 1";
            }
            BusinessCatalogLookup ypDb = new BusinessCatalogLookup(this.context);
            ypDb.open();
            ypResult = ypDb.queryNameAddressCategory(sqlQuery, null);
            ypDb.close();
            // The row is read by position as name, address and category, and more than one entry
            // counts as a match.
            if (ypResult.size() > 1) {
                name = ypResult.get(0);
                address = ypResult.get(1).trim();
                yellowPagesCategory = ypResult.get(2);
                if (convertToGreeklish) {
                    name = toGreeklish(name);
                    address = toGreeklish(address);
                    yellowPagesCategory = toGreeklish(yellowPagesCategory);
                }
                yellowPagesFound = true;
                country = "GREECE";
                offlineDbUsed = true;
                offlineIcon = true;
                databaseUsed = getResources().getString(R.string.icon_db_used_offline_add_yp);
            }
        }
    }

    /**
     * Builds North American area text from the first three digits of the national number, which
     * are compared with the code column of the table. Example: "+12125551234" gives "2125551234"
     * and area "212".
     */
    private void searchUsa(Context context) {
        this.context = context;
        resultText = this.context.getResources().getString(R.string.no_area_code_found) + countrySuffix;
        resolveCountryPrefix(this.context);
        String phoneNumberAreaCode = "";
        if (incomingNumber.length() > 6) {
            if (incomingNumber.startsWith("+1")) {
                phoneNumber = incomingNumber.substring(2);
            }
            if (incomingNumber.startsWith("011")) {
                phoneNumber = incomingNumber.substring(3);
            }
            phoneNumberAreaCode = phoneNumber.substring(0, 3);
        }
        String calling = this.context.getResources().getString(R.string.calling_you_from);
        NorthAmericaAreaCodes usaCodes = new NorthAmericaAreaCodes();
        String[][] list = usaCodes.getAreaCodes();
        for (String[] anArea : list) {
            if (anArea[1].equals(phoneNumberAreaCode)) {
                resultText = calling + " " + anArea[0] + countrySuffix;
            }
        }
    }

    /**
     * Needs a network connection. With none, showAbortedResult shows the offline result.
     * Australian numbers go to AustraliaLookupTask, Greek ones to the first enabled source in this
     * order: the 11888 catalogue task, then GreekCallerIdSiteTask, YellowPagesSearchTask and
     * WhoCallsMeTask. Each return leaves stopSelf to the task that was started.
     */
    private void startOnlineSearch(Context context) {
        this.context = context;
        ConnectionChecker check = new ConnectionChecker(context);
        if (check.isOnline()) {
            if (onlineSearchEnabled) {
                if (lookupMode.equals("c_australia")) {
                    lookupUrl = "https://www.reverseaustralia.com/lookup/" + phoneNumber;
                    new AustraliaLookupTask(this.context).execute();
                    return;
                } else {
                    if (searchOteGrWp) {
                        new Catalog11888Task(this.context).execute();
                        return;
                    } else if (searchGreekCallerIdSite) {
                        new GreekCallerIdSiteTask(this.context).execute();
                        return;
                    } else if (searchOnlineGreekBusinessCatalog) {
                        new YellowPagesSearchTask(this.context).execute();
                        return;
                    } else if (searchWhoCallsMeGr) {
                        new WhoCallsMeTask(this.context).execute();
                        return;
                    } else {
                        // With every Greek source disabled, the area or country text is shown and
                        // a warning is added to infoText.
                        showResultToast(this.context, resultText);
                        infoText = infoText + "\n" + getResources().getString(R.string.warning_all_greek_online_disabled);
                    }
                }
            } else {
                showCallerResult(this.context);
            }
        } else {
            showAbortedResult(this.context);
        }
        stopSelf();
    }

    /**
     * Chooses the first lookup by preference: the offline catalogue, then the custom URL, then
     * startOnlineSearch. With delaySearch on the choice runs after the delay. Each of those starts
     * later falls back along the same order.
     */
    private void startDelayedSearch(Context context) {
        this.context = context;
        if (delaySearch) {
            try {
                // Example: "2500" waits 2.5 seconds; "abc" keeps the previous delay and adds the
                // not-a-number message.
                delayMillis = Integer.parseInt(delaySeconds);
            } catch (NumberFormatException notNumber) {
                infoText = infoText + "\n" + getResources().getString(R.string.error_not_number);
            }
            // Handler() binds to the Looper of the thread running onStart, so the delayed lambda
            // and the AsyncTask starts run on that thread.
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                if (offlineCallerId) {
                    new OfflineCatalogTask(this.context).execute();
                } else if (customCallerId) {
                    new CustomCallerIdTask(this.context).execute();
                } else {
                    startOnlineSearch(this.context);
                }
            }, delayMillis);
        } else {
            if (offlineCallerId) {
                new OfflineCatalogTask(this.context).execute();
            } else if (customCallerId) {
                new CustomCallerIdTask(this.context).execute();
            } else {
                startOnlineSearch(this.context);
            }
        }
    }

    /**
     * Posts the result notification and, when history is on, writes the call to calllog.txt.
     * Callers must have added at least three rows to results; it does its work only once per
     * lookup.
     */
    private void showIncomingNotification(Context context) {
        this.context = context;
        if (!notificationSent) {
            notificationSent = true;
            if (saveHistory) {
                DateFormat dateFormat = DateFormat.getDateTimeInstance();
                Calendar cal = Calendar.getInstance();
                String dateTime = dateFormat.format(cal.getTime());
                // Each add at index 0 pushes the earlier items back, giving [name, address,
                // number, time], with "-" for an empty name or address.
                ArrayList<String> temp = new ArrayList<String>();
                temp.add(0, dateTime);
                temp.add(0, incomingNumber);
                if (results.get(1).equals("")) {
                    temp.add(0, "-");
                } else {
                    temp.add(0, results.get(1));
                }
                if (results.get(0).equals("")) {
                    temp.add(0, "-");
                } else {
                    temp.add(0, results.get(0));
                }
                // calllog.txt is read as a count followed by that many UTF strings. The new record
                // goes first and the older entries follow, so the newest call leads the file.
                if (this.context.getFileStreamPath("calllog.txt").exists()) {
                    ArrayList<String> list = new ArrayList<String>();
                    FileInputStream fis;
                    DataInputStream inputStream;
                    try {
                        fis = this.context.openFileInput("calllog.txt");
                        inputStream = new DataInputStream(fis);
                        int size = inputStream.readInt();
                        for (int i = 0; i < size; i++) {
                            String history;
                            history = inputStream.readUTF();
                            list.add(history);
                        }
                        inputStream.close();
                    } catch (IOException IOExceptionError) {
                        if (debugEnabled) {
                            logger.writeDebugLog(this.context, "CODE ICS_15: ERROR= " + IOExceptionError.toString());
                        }
                    }
                    for (int i = 0; i < list.size(); i++) {
                        temp.add(list.get(i));
                    }
                    ListStorage write = new ListStorage(this.context);
                    write.saveList(this.context, "calllog.txt", temp);
                } else {
                    ListStorage write = new ListStorage(this.context);
                    write.saveList(this.context, "calllog.txt", temp);
                }
            }
            if (!noNotification) {
                flashNotificationShown = true;
                int tempNotificationID = (int) System.currentTimeMillis();
                // Tagging by raw number with id 0 makes a later call from the same number replace
                // its earlier notification.
                String TAG = "GCID" + incomingNumber;
                String title = this.context.getResources().getString(R.string.new_call_noti) + ": " + displayNumber;
                String tempResults;
                // The body joins name and address with " - ", or shows the name alone when the
                // address is empty.
                if (results.get(1).equals("")) {
                    tempResults = results.get(0);
                } else {
                    tempResults = results.get(0) + " - " + results.get(1);
                }
                String NOTIFICATION_CHANNEL_ID = "1";
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, NOTIFICATION_CHANNEL_ID);
                builder.setSmallIcon(R.drawable.ic_notification);
                builder.setTicker(results.get(0));
                builder.setContentTitle(title);
                builder.setContentText(tempResults);
                builder.setAutoCancel(true);
                builder.setPriority(NotificationCompat.PRIORITY_MAX);
                if (resultType.equals("OFFLINE")) {
                    builder.setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_notification_offline));
                } else if (resultType.equals("UNWANTED")) {
                    builder.setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_notification_caution));
                } else {
                    builder.setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_notification_big));
                }
                Intent notificationIntent = new Intent(this.context, NotificationClick.class);
                // The category from the web catalogue wins, and the offline business category is
                // used only when that is empty.
                String notificationCategory = category;
                if (!yellowPagesCategory.equals("") && category.equals("")) {
                    notificationCategory = yellowPagesCategory;
                }
                notificationIntent.putExtra("NAME", results.get(0));
                notificationIntent.putExtra("CATEGORY", notificationCategory);
                notificationIntent.putExtra("ADDRESS", results.get(1));
                notificationIntent.putExtra("PHONE", results.get(2));
                notificationIntent.putExtra("INCOMING_NUMBER", incomingNumber);
                notificationIntent.putExtra("COUNTRY_USED", country);
                notificationIntent.putExtra("DB_ONLINE_USED", onlineDbUsed);
                notificationIntent.putExtra("DB_OFFLINE_USED", offlineDbUsed);
                notificationIntent.putExtra("TAG", TAG);
                notificationIntent.putExtra("PROVIDER", provider);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notificationIntent.setAction(TAG);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.context);
                stackBuilder.addParentStack(NotificationClick.class);
                stackBuilder.addNextIntent(notificationIntent);
                PendingIntent resultPendingIntent = PendingIntent.getActivity(this.context, tempNotificationID, notificationIntent, 0);
                notificationIntent.setData((Uri.parse(TAG)));
                builder.setContentIntent(resultPendingIntent);
                NotificationManager mNotificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(TAG, 0, builder.build());
            }
        }
    }

    /**
     * Adds phoneNumber to the front of offlinecalls.txt, so numbers checked without a result are
     * newest first. A number already in the list is not added again. When the file does not exist,
     * a one-number list is written.
     */
    private void saveOfflineCall(Context context) {
        this.context = context;
        ArrayList<String> list = new ArrayList<String>();
        FileInputStream fis;
        DataInputStream inputStream;
        if (this.context.getFileStreamPath("offlinecalls.txt").exists()) {
            try {
                fis = this.context.openFileInput("offlinecalls.txt");
                inputStream = new DataInputStream(fis);
                String contact;
                int read = inputStream.readInt();
                for (int i = 0; i < read; i++) {
                    contact = inputStream.readUTF();
                    list.add(contact);
                }
                inputStream.close();
            } catch (IOException IOExceptionError) {
                if (debugEnabled) {
                    logger.writeDebugLog(this.context, "CODE ICS_16: ERROR= " + IOExceptionError.toString());
                }
            }
            if (!containsNumber(list, phoneNumber)) {
                list.add(0, phoneNumber);
            }
            ListStorage write = new ListStorage(this.context);
            write.saveList(this.context, "offlinecalls.txt", list);
        } else {
            list.add(phoneNumber);
            ListStorage write = new ListStorage(this.context);
            write.saveList(this.context, "offlinecalls.txt", list);
        }
    }

    /**
     * Shown when no network is available. It adds the abort message with the number to infoText,
     * shows the offline result with the same priority as onStart, and queues the number when
     * checkLater is on.
     */
    private void showAbortedResult(Context context) {
        this.context = context;
        String tempAbortText = this.context.getResources().getString(R.string.abort_checking) + " " + phoneNumber;
        String categoryWithBrackets;
        if (yellowPagesFound || whitePagesFound) {
            results.add(name);
            results.add(address);
            results.add(incomingNumber);
            showIncomingNotification(this.context);
        }
        if (userReported) {
            results.add(resultText);
            results.add("");
            results.add(incomingNumber);
            showIncomingNotification(this.context);
        }
        infoText = infoText + "\n" + tempAbortText;
        if (userReported) {
            showResultToast(this.context, resultText + "\n" + "");
        } else if (yellowPagesFound || whitePagesFound) {
            categoryWithBrackets = "";
            if (!yellowPagesCategory.equals("")) {
                categoryWithBrackets = " (" + yellowPagesCategory + ")";
            }
            showResultToast(this.context, name + categoryWithBrackets + countrySuffix + "\n" + address);
        } else {
            showResultToast(this.context, resultText);
        }
        if (checkLater) {
            saveOfflineCall(this.context);
        }
    }


    // Not using binding here
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }


    // Called when created
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Reads a name and address for an Australian number from the lookup page in lookupUrl. Results
     * are [name, address, raw number], plus an empty fourth row when no address was found; [""]
     * means no match, and "Exception Caught" means the page failed.
     */
    class AustraliaLookupTask extends AsyncTask<String, Void, ArrayList<String>> {
        private final Context context;

        AustraliaLookupTask(Context context) {
            this.context = context;
        }

        @Override
        protected ArrayList<String> doInBackground(String... params) {
            results.clear();
            ArrayList<String> allYellowPages = new ArrayList<String>();
            ArrayList<String> businessAddress = new ArrayList<String>();
            try {
                Connection connect = Jsoup.connect(lookupUrl).timeout(9000);
                Document doc = connect.get();
                if (doc != null) {
                    boolean hasPages = false;
                    boolean hasAddress = false;
                    int businessAddressCounter = 0;
                    int counter = 0;
                    // Only divs whose class attribute is exactly "margin-bottom-20" are read. The
                    // first one holding an li gives the name from its first li, the next div gives
                    // the whole address text, and any later div is ignored because counter reaches
                    // 2.
                    for (Element element : doc.select("div[class=margin-bottom-20]")) {
                        if (counter == 0) {
                            for (Element element1 : element.select("li")) {
                                if (!hasPages) {
                                    allYellowPages.add(element1.text());
                                    counter++;
                                    hasPages = true;
                                    break;
                                }
                            }
                        } else if (counter == 1) {
                            businessAddress.add(element.text());
                            counter++;
                            businessAddressCounter++;
                            hasAddress = true;
                        }
                    }
                    if (!hasPages) {
                        allYellowPages.add("");
                    }
                    if (!hasAddress) {
                        businessAddress.add("");
                    }
                    // The loop runs once, since allYellowPages has a single entry when hasPages is
                    // set.
                    for (int i = 0; hasPages && i < allYellowPages.size(); i++) {
                        results.add(allYellowPages.get(i).trim());
                        results.add(businessAddress.get(0).trim());
                        results.add(incomingNumber);
                    }
                    if (businessAddressCounter == 0) {
                        results.add("");
                    }
                } else {
                    results.add("");
                }
            } catch (IOException IOExceptionError) {
                if (debugEnabled) {
                    logger.writeDebugLog(context, "CODE ICS_13: ERROR= " + IOExceptionError.toString());
                }
                results.add("Exception Caught");
            } catch (UncheckedIOException uncheckedIOExceptionError) {
                if (debugEnabled) {
                    logger.writeDebugLog(context, "CODE ICS_14: ERROR= " + uncheckedIOExceptionError.toString());
                }
                results.add("Exception Caught");
            }
            return results;
        }

        @Override
        protected void onPostExecute(ArrayList<String> results) {
            if (debugEnabled) {
                logger.writeDebugLog(context, "CODE ICS_24: PASS");
            }
            // A failure shows the area text and may queue the number. No match shows it with a
            // no-result note. A match posts the notification and shows the name and address.
            if (results != null && results.size() > 0) {
                if (results.get(0).equalsIgnoreCase("Exception Caught")) {
                    IncomingCallService.this.results.clear();
                    infoText = infoText + "\n" + context.getResources().getString(R.string.error_page_australia);
                    showResultToast(context, resultText);
                    if (checkLater) {
                        saveOfflineCall(context);
                    }
                } else if (results.get(0).equals("") && results.size() == 1) {
                    IncomingCallService.this.results.clear();
                    infoText = infoText + "\n" + getResources().getString(R.string.no_online_result_found);
                    showResultToast(context, resultText);
                } else {
                    country = "AUSTRALIA";
                    onlineDbUsed = true;
                    resultType = "ONLINE";
                    onlineIcon = true;
                    databaseUsed = context.getResources().getString(R.string.icon_db_used_australia);
                    showIncomingNotification(context);
                    showResultToast(context, results.get(0).trim() + "\n" + results.get(1).trim());
                }
            }
            stopSelf();
        }

        @Override
        protected void onCancelled() {
            stopSelf();
        }
    }

    /**
     * Scrapes user comments for the number. When names, dates and comments are all present, it
     * posts a comments notification and returns the first comment as the result text. An empty
     * page gives [""], and a failure gives "Exception Caught".
     */
    class WhoCallsMeTask extends AsyncTask<String, Void, ArrayList<String>> {
        private final Context context;

        WhoCallsMeTask(Context context) {
            this.context = context;
        }

        @Override
        protected ArrayList<String> doInBackground(String... params) {
            results.clear();
            ArrayList<String> allWhoCallsMe = new ArrayList<String>();
            ArrayList<String> commentsDate = new ArrayList<String>();
            ArrayList<String> allComments = new ArrayList<String>();
            lookupUrl = "https://www.whocallsme.gr/el/master/lookup/" + phoneNumber;
            try {
                Connection connect = Jsoup.connect(lookupUrl).timeout(8000).followRedirects(true);
                Document doc = connect.get();
                if (doc != null) {
                    boolean hasName = false;
                    boolean hasCommentsDate = false;
                    boolean hasNumberComments = false;
                    int counter = 0;
                    for (Element element : doc.select("span.uname")) {
                        // The " says:" suffix is removed from each user name so only the name is
                        // kept.
                        allWhoCallsMe.add(element.text().replace(" says:", ""));
                        hasName = true;
                    }
                    for (Element element : doc.select("span.udate")) {
                        commentsDate.add(element.text());
                        hasCommentsDate = true;
                    }
                    for (Element element : doc.select("span.ucomments")) {
                        String allLinks = "";
                        // Link targets inside a comment are appended to its text, separated by
                        // spaces.
                        for (Element element1 : element.select("a[class=dynLink]")) {
                            if (!element1.attr("href").equals("")) {
                                allLinks = allLinks + " " + element1.attr("href");
                            }
                        }
                        allComments.add(element.text() + allLinks);
                        counter++;
                        hasNumberComments = true;
                    }
                    if (!hasName) {
                        allWhoCallsMe.add("");
                    }
                    if (!hasCommentsDate) {
                        commentsDate.add("");
                    }
                    if (!hasNumberComments) {
                        allComments.add("");
                    }
                    if (hasNumberComments && hasCommentsDate && hasName) {
                        results.add(context.getResources().getString(R.string.comment) + " (" + commentsDate.get(0) + ") " + allComments.get(0));
                        ArrayList<String> send = new ArrayList<String>();
                        // The list is built as repeated triplets (name, date, comment), one per
                        // user name, in the order showCommentsNotification passes on.
                        for (int i = 0; i < allWhoCallsMe.size(); i++) {
                            send.add(allWhoCallsMe.get(i).trim());
                            send.add(commentsDate.get(i).trim());
                            send.add(allComments.get(i).trim());
                        }
                        showCommentsNotification(context, context.getResources().getString(R.string.found) + " " + allWhoCallsMe.size() + " " + context.getResources().getString(R.string.comments), send);
                    }
                    if (counter == 0) {
                        results.add("");
                    }
                } else {
                    results.add("");
                }
            } catch (IOException IOExceptionError) {
                if (debugEnabled) {
                    logger.writeDebugLog(context, "CODE ICS_9: ERROR= " + IOExceptionError.toString());
                }
                results.add("Exception Caught");
            } catch (UncheckedIOException uncheckedIOExceptionError) {
                if (debugEnabled) {
                    logger.writeDebugLog(context, "CODE ICS_10: ERROR= " + uncheckedIOExceptionError.toString());
                }
                results.add("Exception Caught");
            }
            return results;
        }

        @Override
        protected void onPostExecute(ArrayList<String> results) {
            if (debugEnabled) {
                logger.writeDebugLog(context, "CODE ICS_22: PASS");
            }
            if (results != null && results.size() > 0) {
                // A failure or an empty answer shows the held offline or area result through
                // showFallbackResult; only a failure queues the number.
                if (results.get(0).equalsIgnoreCase("Exception Caught")) {
                    IncomingCallService.this.results.clear();
                    infoText = infoText + "\n" + context.getResources().getString(R.string.error_page_whocallsme_gr);
                    showFallbackResult(context);
                    if (checkLater) {
                        saveOfflineCall(context);
                    }
                } else if (results.get(0).equals("") && results.size() == 1) {
                    IncomingCallService.this.results.clear();
                    showFallbackResult(context);
                } else {
                    whoCallsMeFound = true;
                    databaseUsed = context.getResources().getString(R.string.icon_db_used_whocallsme);
                    String shortResult = results.get(0);
                    // Results over 100 characters are cut to their first 99 plus "...": a
                    // 150-character comment becomes 102 characters.
                    if (results.get(0).length() > 100) {
                        shortResult = shortResult.substring(0, 99) + "...";
                    }
                    showResultToast(context, shortResult);
                }
            }
            stopSelf();
        }

        @Override
        protected void onCancelled() {
            stopSelf();
        }
    }

    /**
     * Posts the number as the "phone" form field and reads business_name, category and address
     * elements from the reply. For each tag the last element wins. A match becomes [name, address,
     * number, category]. Any exception becomes "Exception Caught", and an empty reply becomes
     * [""].
     */
    class YellowPagesSearchTask extends AsyncTask<String, Void, ArrayList<String>> {
        private final Context context;

        YellowPagesSearchTask(Context context) {
            this.context = context;
        }

        @Override
        protected ArrayList<String> doInBackground(String... params) {
            results.clear();
            lookupUrl = "https://www.number-lookup.example/api/search-yp.php";
            try {
                Connection connect = org.jsoup.Jsoup.connect(lookupUrl).timeout(8000);
                connect.data("phone", phoneNumber);
                Document doc = connect.post();
                if (doc != null) {
                    int counter = 0;
                    String BUSINESS_NAME = "";
                    String ADDRESS = "";
                    String CATEGORY = "";
                    for (Element element : doc.select("business_name")) {
                        BUSINESS_NAME = element.text();
                        counter++;
                    }
                    for (Element element : doc.select("category")) {
                        CATEGORY = element.text();
                    }
                    for (Element element : doc.select("address")) {
                        ADDRESS = element.text();
                    }
                    if (counter > 0) {
                        results.add(BUSINESS_NAME.trim());
                        results.add(ADDRESS.trim());
                        results.add(phoneNumber);
                        results.add(CATEGORY.trim());
                    }
                }
            } catch (Exception Error) {
                if (debugEnabled) {
                    logger.writeDebugLog(context, "CODE ICS_26: ERROR= " + Error.toString());
                }
                results.add("Exception Caught");
            }
            if (results.size() == 0) {
                results.add("");
            }
            return results;
        }

        @Override
        protected void onPostExecute(ArrayList<String> results) {
            if (debugEnabled) {
                logger.writeDebugLog(context, "CODE ICS_27: PASS");
            }
            if (results != null && results.size() > 0) {
                // On failure or no match the chain moves to WhoCallsMeTask when it is enabled;
                // otherwise the held offline or area result is shown.
                if (results.get(0).equalsIgnoreCase("Exception Caught")) {
                    if (searchWhoCallsMeGr) {
                        new WhoCallsMeTask(context).execute();
                        return;
                    }
                    IncomingCallService.this.results.clear();
                    infoText = infoText + "\n" + context.getResources().getString(R.string.error_page_greekcallerid);
                    showFallbackResult(context);
                    if (checkLater) {
                        saveOfflineCall(context);
                    }
                } else if (results.get(0).equals("") && results.size() == 1) {
                    if (searchWhoCallsMeGr) {
                        new WhoCallsMeTask(context).execute();
                        return;
                    }
                    IncomingCallService.this.results.clear();
                    showFallbackResult(context);
                } else {
                    country = "GREECE";
                    onlineDbUsed = true;
                    resultType = "ONLINE";
                    onlineIcon = true;
                    databaseUsed = context.getResources().getString(R.string.icon_db_used_gcid_site);
                    showIncomingNotification(context);
                    // The category is shown in brackets after the name, and the address goes on
                    // the second line.
                    showResultToast(context, results.get(0).trim() + " (" + results.get(3).trim() + ")\n" + results.get(1).trim());
                }
            }
            stopSelf();
        }

        @Override
        protected void onCancelled() {
            stopSelf();
        }
    }

    /**
     * Posts the number as the "phone" form field and reads name elements. The last non-empty one,
     * with the reported-number label in front, becomes [text, "", number, ""]. Any exception
     * becomes "Exception Caught", and an empty reply becomes [""].
     */
    class GreekCallerIdSiteTask extends AsyncTask<String, Void, ArrayList<String>> {
        private final Context context;

        GreekCallerIdSiteTask(Context context) {
            this.context = context;
        }

        @Override
        protected ArrayList<String> doInBackground(String... params) {
            results.clear();
            lookupUrl = "https://www.number-lookup.example/api/search.php";
            try {
                Connection connect = org.jsoup.Jsoup.connect(lookupUrl).timeout(8000);
                connect.data("phone", phoneNumber);
                Document doc = connect.post();
                if (doc != null) {
                    int counter = 0;
                    String NAME = "";
                    for (Element element : doc.select("name")) {
                        String reportedName = element.text();
                        if (!reportedName.equals("")) {
                            NAME = context.getResources().getString(R.string.offline_cad) + " " + reportedName;
                            counter++;
                        }
                    }
                    if (counter > 0) {
                        results.add(NAME.trim());
                        results.add("");
                        results.add(phoneNumber);
                        results.add("");
                    }
                }
            } catch (Exception Error) {
                if (debugEnabled) {
                    logger.writeDebugLog(context, "CODE ICS_8: ERROR= " + Error.toString());
                }
                results.add("Exception Caught");
            }
            if (results.size() == 0) {
                results.add("");
            }
            return results;
        }

        @Override
        protected void onPostExecute(ArrayList<String> results) {
            if (debugEnabled) {
                logger.writeDebugLog(context, "CODE ICS_21: PASS");
            }
            if (results != null && results.size() > 0) {
                if (results.get(0).equalsIgnoreCase("Exception Caught")) {
                    // On failure or no match the chain moves to YellowPagesSearchTask when the
                    // online business catalogue is enabled.
                    if (searchOnlineGreekBusinessCatalog) {
                        new YellowPagesSearchTask(context).execute();
                        return;
                    }
                    IncomingCallService.this.results.clear();
                    infoText = infoText + "\n" + context.getResources().getString(R.string.error_page_greekcallerid);
                    showFallbackResult(context);
                    if (checkLater) {
                        saveOfflineCall(context);
                    }
                } else if (results.get(0).equals("") && results.size() == 1) {
                    if (searchOnlineGreekBusinessCatalog) {
                        new YellowPagesSearchTask(context).execute();
                        return;
                    }
                    IncomingCallService.this.results.clear();
                    showFallbackResult(context);
                } else {
                    country = "GREECE";
                    onlineDbUsed = true;
                    resultType = "ONLINE";
                    onlineIcon = true;
                    databaseUsed = context.getResources().getString(R.string.icon_db_used_gcid_site);
                    showIncomingNotification(context);
                    showResultToast(context, results.get(0).trim() + results.get(3).trim() + "\n" + results.get(1).trim());
                }
            }
            stopSelf();
        }

        @Override
        protected void onCancelled() {
            stopSelf();
        }
    }

    /**
     * Loads the catalogue page for the number and reads the JSON data embedded in one of its
     * scripts. Business entries are used first; personal entries are used only when no business
     * name was found. The first name, address and phone become results, [""] means no match, and
     * "Exception Caught" means any part failed.
     */
    class Catalog11888Task extends AsyncTask<String, Void, ArrayList<String>> {
        private final Context context;

        Catalog11888Task(Context context) {
            this.context = context;
        }

        @Override
        protected ArrayList<String> doInBackground(String... params) {
            results.clear();
            try {
                lookupUrl = "https://www.11888.gr/phone_catalog/" + phoneNumber + "/";
                Connection connect = Jsoup.connect(lookupUrl).timeout(9000);
                Document doc = connect.get();
                if (doc != null) {
                    ArrayList<String> wpNames = new ArrayList<String>();
                    ArrayList<String> wpAddresses = new ArrayList<String>();
                    ArrayList<String> wpPhones = new ArrayList<>();
                    String vueData = "";
                    boolean hasName = false;
                    boolean hasAddress = false;
                    boolean hasPhones = false;
                    for (Element element : doc.select("script[type=application/javascript]")) {
                        if (element.data() != null) {
                            if (element.data().startsWith("window.vueData")) {
                                vueData = element.data().replaceAll("window.vueData = JSON.parse\\('", "").replaceAll("'\\);\n          window._pageData = JSON.parse\\('\\{\\}'\\);", "").replaceAll("u005C", "");
                                vueData = decodeUnicodeEscapes(vueData);
                            }
                        }
                    }
                    if (vueData != null && !vueData.equals("")) {
                        try {
                            // A JSON error outside the per-entry blocks is caught by the outer
                            // catch below and adds the failure marker.
                            JSONObject jObjectResults = new JSONObject(vueData).getJSONObject("results");
                            // Business (yellow pages) results come first
                            if (jObjectResults.has("yp")) {
                                JSONArray jArrayYp = jObjectResults.getJSONArray("yp");
                                // An error in one entry adds the marker and the loop goes on.
                                // Because the marker is then results[0], the personal section is
                                // skipped and onPostExecute treats the whole lookup as failed,
                                // even if names were found.
                                for (int i = 0; i < jArrayYp.length(); i++) {
                                    try {
                                        JSONObject jObjectYp = jArrayYp.getJSONObject(i);
                                        String displayName = jObjectYp.getString("displayName");

                                        if (!displayName.equals("")) {
                                            if (convertToGreeklish) {
                                                displayName = toGreeklish(displayName);
                                            }
                                            wpNames.add(displayName);
                                            hasName = true;
                                        }
                                        JSONArray jArrayYpVerticals = jObjectYp.getJSONArray("verticals");
                                        // Every non-empty subcategory overwrites the label, so the
                                        // label shown comes from the last entry that has one,
                                        // which may differ from the first name shown.
                                        for (int j = 0; j < jArrayYpVerticals.length(); j++) {
                                            JSONObject jObjectYpVertical = jArrayYpVerticals.getJSONObject(j);
                                            JSONObject jObjectYpSubcategory = jObjectYpVertical.getJSONObject("subcategory");
                                            String type = jObjectYpSubcategory.getString("name");
                                            if (!type.equals("")) {
                                                if (convertToGreeklish) {
                                                    type = toGreeklish(type);
                                                }
                                                subcategoryLabel = " (" + type + ")";
                                                category = subcategoryLabel;
                                            }
                                        }
                                        JSONObject jObjectYpAddress = jObjectYp.getJSONObject("address");
                                        String address = jObjectYpAddress.getString("description");
                                        if (!address.equals("")) {
                                            // Removes the bracketed municipality marker from the
                                            // address, with or without the accent.
                                            address = address.replace(" [Δήμος]", "").replace(" [Δημος]", "").replace(" [Δημος],", ",");

                                            if (convertToGreeklish) {
                                                address = toGreeklish(address);
                                            }
                                            wpAddresses.add(address);
                                            hasAddress = true;
                                        }
                                        JSONArray jArrayYpPhones = jObjectYp.getJSONArray("phones");
                                        int firstPrinted = 0;
                                        // Only the first number of each entry is kept, while
                                        // provider is overwritten for every phone, so it ends with
                                        // the last phone of the last entry.
                                        for (int j = 0; j < jArrayYpPhones.length(); j++) {
                                            JSONObject jObjectWpPhones = jArrayYpPhones.getJSONObject(j);
                                            String phone = jObjectWpPhones.getString("number");
                                            provider = jObjectWpPhones.getString("provider");

                                            if (firstPrinted == 0) {
                                                wpPhones.add(phone);
                                                hasPhones = true;
                                            }
                                            firstPrinted++;
                                        }
                                    } catch (JSONException Error) {
                                        if (debugEnabled) {
                                            logger.writeDebugLog(context, "CODE ICS_1: ERROR= " + Error.toString());
                                        }
                                        results.add("Exception Caught");
                                    }
                                }
                            }
                            // Personal (white pages) results only when no business was found
                            if (wpNames.size() == 0 && results.size() == 0) {
                                if (jObjectResults.has("wp")) {
                                    JSONArray jArrayWp = jObjectResults.getJSONArray("wp");
                                    hasName = false;
                                    hasAddress = false;
                                    hasPhones = false;
                                    for (int i = 0; i < jArrayWp.length(); i++) {
                                        try {
                                            JSONObject jObjectWp = jArrayWp.getJSONObject(i);
                                            JSONObject jObjectWpName = jObjectWp.getJSONObject("name");
                                            // A JSON null comes back as the text "null", which the
                                            // replace below removes: first A, middle null, last B
                                            // gives "A  B" with a double space.
                                            String tempAllNames = jObjectWpName.getString("first") + " ";
                                            tempAllNames = tempAllNames + jObjectWpName.getString("middle") + " ";
                                            tempAllNames = tempAllNames + jObjectWpName.getString("last");
                                            if (convertToGreeklish) {
                                                tempAllNames = toGreeklish(tempAllNames);
                                            }
                                            wpNames.add(tempAllNames.replace("null", ""));
                                            hasName = true;
                                            JSONObject jObjectWpAddress = jObjectWp.getJSONObject("address");
                                            String address = jObjectWpAddress.getString("street1") + " " + jObjectWpAddress.getString("number1");
                                            JSONObject jObjectSubregion = jObjectWpAddress.getJSONObject("subregion");
                                            address += ", " + jObjectSubregion.getString("name");
                                            address += ", " + jObjectWpAddress.getString("postal_code");
                                            if (!address.equals("")) {
                                                address = address.replace(" [Δήμος]", "").replace(" [Δημος]", "").replace(" [Δημος],", ",");
                                                address = address.replace("null", "");

                                                if (convertToGreeklish) {
                                                    address = toGreeklish(address);
                                                }
                                                wpAddresses.add(address);
                                                hasAddress = true;
                                            }
                                            JSONArray jArrayWpPhones = jObjectWp.getJSONArray("phones");
                                            int firstPrinted = 0;
                                            for (int j = 0; j < jArrayWpPhones.length(); j++) {
                                                JSONObject jObjectWpPhones = jArrayWpPhones.getJSONObject(j);
                                                String phone = jObjectWpPhones.getString("number");
                                                provider = jObjectWpPhones.getString("provider");
                                                if (firstPrinted == 0) {
                                                    wpPhones.add(phone);
                                                    hasPhones = true;
                                                }
                                                firstPrinted++;
                                            }
                                        } catch (JSONException Error) {
                                            if (debugEnabled) {
                                                logger.writeDebugLog(context, "CODE ICS_2: ERROR= " + Error.toString());
                                            }
                                            results.add("Exception Caught");
                                        }
                                    }
                                }
                            }
                        } catch (Exception Error) {
                            if (debugEnabled) {
                                logger.writeDebugLog(context, "CODE ICS_3: ERROR= " + Error.toString());
                            }
                            results.add("Exception Caught");
                        }
                    }
                    // The empty address and the search number stand in for missing parts, so
                    // results always gets three rows at indexes 0 to 2.
                    if (wpNames.size() > 0) {
                        if (!hasName) {
                            wpNames.add("");
                        }
                        if (!hasAddress) {
                            wpAddresses.add("");
                        }
                        if (!hasPhones) {
                            wpPhones.add(phoneNumber);
                        }
                        results.add(wpNames.get(0).trim());
                        results.add(wpAddresses.get(0).trim());
                        results.add(wpPhones.get(0).trim());
                    } else {
                        results.add("");
                    }
                } else {
                    results.add("");
                }
            } catch (IOException IOExceptionError) {
                if (debugEnabled) {
                    logger.writeDebugLog(context, "CODE ICS_4: ERROR= " + IOExceptionError.toString());
                }
                results.add("Exception Caught");
            } catch (UncheckedIOException uncheckedIOExceptionError) {
                if (debugEnabled) {
                    logger.writeDebugLog(context, "CODE ICS_5: ERROR= " + uncheckedIOExceptionError.toString());
                }
                results.add("Exception Caught");
            }
            return results;
        }

        @Override
        protected void onPostExecute(ArrayList<String> results) {
            if (debugEnabled) {
                logger.writeDebugLog(context, "CODE ICS_20: PASS");
            }
            if (results != null && results.size() > 0) {
                // On failure or no match the chain moves to GreekCallerIdSiteTask, or else to
                // WhoCallsMeTask, before giving up. Only a failure that reaches the fallback
                // queues the number.
                if (results.get(0).equalsIgnoreCase("Exception Caught")) {
                    IncomingCallService.this.results.clear();
                    if (searchGreekCallerIdSite) {
                        new GreekCallerIdSiteTask(context).execute();
                        return;
                    } else if (searchWhoCallsMeGr) {
                        new WhoCallsMeTask(context).execute();
                        return;
                    } else {
                        infoText = infoText + "\n" + context.getResources().getString(R.string.error_page_11888_wp);
                        showFallbackResult(context);
                    }
                    if (checkLater) {
                        saveOfflineCall(context);
                    }
                } else if (results.get(0).equals("") && results.size() == 1) {
                    IncomingCallService.this.results.clear();
                    if (searchGreekCallerIdSite) {
                        new GreekCallerIdSiteTask(context).execute();
                        return;
                    } else if (searchWhoCallsMeGr) {
                        new WhoCallsMeTask(context).execute();
                        return;
                    } else {
                        showFallbackResult(context);
                    }
                } else {
                    country = "GREECE";
                    onlineDbUsed = true;
                    resultType = "ONLINE";
                    onlineIcon = true;
                    databaseUsed = context.getResources().getString(R.string.icon_db_used_11888);
                    showIncomingNotification(context);
                    // The subcategory label from the parse goes straight after the name, and the
                    // address goes on the second line.
                    showResultToast(context, results.get(0).trim() + subcategoryLabel + "\n" + results.get(1).trim());
                }
            }
            stopSelf();
        }

        @Override
        protected void onCancelled() {
            stopSelf();
        }
    }

    /**
     * Queries the user's custom URL and reads a contacts array from the JSON reply. Each contact
     * with a non-empty name adds [name, address, phone, other]. An empty URL or any error gives
     * "Exception Caught", and no named contact gives [""].
     */
    class CustomCallerIdTask extends AsyncTask<String, Void, ArrayList<String>> {
        private final Context context;

        CustomCallerIdTask(Context context) {
            this.context = context;
        }

        @Override
        protected ArrayList<String> doInBackground(String... params) {
            results.clear();
            if (!customCallerIdUrl.equals("")) {
                // The number is appended to the stored text as is, so the URL must end where the
                // number belongs, for example at a trailing query parameter.
                lookupUrl = customCallerIdUrl + phoneNumber;
                try {
                    URL connectToUrl = new URL(lookupUrl);
                    URLConnection connectToResult = connectToUrl.openConnection();
                    BufferedInputStream inputStreamResult = new BufferedInputStream(connectToResult.getInputStream());
                    BufferedReader readResult = new BufferedReader(new InputStreamReader(inputStreamResult, StandardCharsets.UTF_8), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = readResult.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    readResult.close();
                    String StringResult = sb.toString();
                    String resultName = "";
                    String resultAddress = "";
                    String resultPhone = "";
                    String resultOther = "";
                    // The reply must be an object with a "contacts" array whose items carry name,
                    // address, phone and other strings; only the first named contact is displayed.
                    JSONObject jObject = new JSONObject(StringResult);
                    JSONArray jArray = jObject.getJSONArray("contacts");
                    for (int i = 0; i < jArray.length(); i++) {
                        try {
                            JSONObject oneObject = jArray.getJSONObject(i);
                            resultName = oneObject.getString("name");
                            resultAddress = oneObject.getString("address");
                            resultPhone = oneObject.getString("phone");
                            resultOther = oneObject.getString("other");
                            if (!resultName.equals("")) {
                                results.add(resultName);
                                results.add(resultAddress);
                                results.add(resultPhone);
                                results.add(resultOther);
                            }
                        } catch (JSONException jsonError) {
                            if (debugEnabled) {
                                logger.writeDebugLog(context, "CODE ICS_6: ERROR= " + jsonError.toString());
                            }
                            results.add("Exception Caught");
                        }
                    }
                } catch (Exception Error) {
                    if (debugEnabled) {
                        logger.writeDebugLog(context, "CODE ICS_7: ERROR= " + Error.toString());
                    }
                    results.add("Exception Caught");
                }
                if (results.size() == 0) {
                    results.add("");
                }
            } else {
                results.add("Exception Caught");
            }
            return results;
        }

        @Override
        protected void onPostExecute(ArrayList<String> results) {
            if (debugEnabled) {
                logger.writeDebugLog(context, "CODE ICS_19: PASS");
            }
            if (results != null && results.size() > 0) {
                // A failure or an empty answer falls back to the normal web chain through
                // startOnlineSearch.
                if (results.get(0).equalsIgnoreCase("Exception Caught") || (results.get(0).equals("") && results.size() == 1)) {
                    IncomingCallService.this.results.clear();
                    startOnlineSearch(context);
                    return;
                }
                country = "GREECE";
                onlineDbUsed = true;
                resultType = "ONLINE";
                onlineIcon = true;
                databaseUsed = context.getResources().getString(R.string.icon_db_used_online_caller_id);
                showIncomingNotification(context);
                // The "other" value is joined straight onto the name, and the address goes on the
                // second line.
                showResultToast(context, results.get(0) + results.get(3) + "\n" + results.get(1));
            }
            stopSelf();
        }

        @Override
        protected void onCancelled() {
            stopSelf();
        }
    }

    /**
     * Looks the number up in the offline catalogue database on a background thread. A match is
     * shown as an offline result; no match falls back to CustomCallerIdTask when it is enabled,
     * otherwise to startOnlineSearch.
     */
    class OfflineCatalogTask extends AsyncTask<String, Void, ArrayList<String>> {
        private final Context context;

        OfflineCatalogTask(Context context) {
            this.context = context;
        }

        @Override
        protected ArrayList<String> doInBackground(String... params) {
            if (debugEnabled) {
                logger.writeDebugLog(context, "CODE ICS_17: PASS");
            }
            results.clear();
            // The lookup returns name, category, address, phone. onPostExecute takes the category
            // out, so the notification reads name and address at 0 and 1, and the toast adds the
            // category to the name.
            sqlQuery = "SELECT name, category, address, phone FROM catalog WHERE phone like '" + escapeSql(phoneNumber) + "' LIMIT 1";
            CatalogLookup dbcatalog = new CatalogLookup(context);
            dbcatalog.open();
            // The field is pointed at the list returned by the query, so the field and the
            // returned list stay the same object for onPostExecute.
            results = dbcatalog.query(sqlQuery, null);
            dbcatalog.close();
            if (results.size() == 0) {
                results.add("");
            }
            return results;
        }

        @Override
        protected void onPostExecute(ArrayList<String> results) {
            if (debugEnabled) {
                logger.writeDebugLog(context, "CODE ICS_18: PASS");
            }
            if (results != null && results.size() > 0) {

                if (results.get(0).equalsIgnoreCase("Exception Caught")) {
                    IncomingCallService.this.results.clear();
                    if (customCallerId) {
                        new CustomCallerIdTask(context).execute();
                        return;
                    }
                    startOnlineSearch(context);
                    return;
                } else if (results.get(0).equals("") && results.size() == 1) {
                    IncomingCallService.this.results.clear();
                    if (customCallerId) {
                        new CustomCallerIdTask(context).execute();
                        return;
                    }
                    startOnlineSearch(context);
                    return;
                } else {
                    country = "GREECE";
                    offlineDbUsed = true;
                    resultType = "OFFLINE";
                    // Unlike the other offline matches, this one leaves the offline icon off.
                    offlineIcon = false;
                    databaseUsed = context.getResources().getString(R.string.icon_db_used_offline_caller_id);
                    // Example: rows ["N", "C", "A", "P"] give catalogCategory "C" and results
                    // ["N", "A", "P"]; the toast then reads "NC\nA".
                    String catalogCategory = results.remove(1);
                    showIncomingNotification(context);
                    showResultToast(context, results.get(0) + catalogCategory + "\n" + results.get(1));
                }
            }
            stopSelf();
        }

        @Override
        protected void onCancelled() {
            stopSelf();
        }
    }
}
