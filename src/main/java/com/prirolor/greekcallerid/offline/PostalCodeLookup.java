/*
 * Looks up postal-code rows in a read-only SQLite file and returns them as one flat list of
 * strings. The lifecycle is: construct, then open(), which creates the helper whose constructor
 * stores the opened file in the shared database field, then query with full SQL text, then
 * close(). The file path comes from a preference when the custom-path switch is on. Otherwise it
 * depends on the API level: app-specific external storage or shared external storage. A missing
 * database, an empty result or corruption is reported as a marker string inside the returned list.
 */
package com.prirolor.greekcallerid.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;

@SuppressWarnings("unused")
public class PostalCodeLookup {

    /**
     * Column names looked up by getColumnIndex; the postal code itself is read under the literal
     * name code further down.
     */
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_NUMBER = "number";
    public static final String KEY_MUNICIPALITY = "municipality";
    public static final String KEY_AREA = "area";
    private static final String DATABASE_NAME = "GreekCallerID/greekpostalcodes.db";
    private final Context context;
    private PostalCodeDbHelper dbHelper;
    /**
     * Assigned only inside the helper constructor and null if opening failed, which query reports
     * as NO_DATABASE_FOUND.
     */
    private SQLiteDatabase database;

    public PostalCodeLookup(Context ctx) {

        context = ctx;

    }


    public void close() {

        if (dbHelper != null) {

            dbHelper.close();

        }

        // The helper never opens a database of its own, so the file opened in its constructor is
        // closed here.
        if (database != null) {

            database.close();

        }

    }


    /**
     * Any open failure is swallowed in the helper constructor, so this returns this even when no
     * database could be opened.
     */
    public PostalCodeLookup open() {

        dbHelper = new PostalCodeDbHelper(context, DATABASE_NAME,
                null, 1);

        return this;
    }


    /*
    Το query επιστρέφει τα δεδομένα του Ελληνικού Ταχυδρομείου ως ένα ArrayList<String>.
    Το κάθε στοιχείο επιστρέφεται στην ακόλουθη σειρά:
    address, number, municipality, area, code
     */
    public ArrayList<String> query(String selection, String sortOrder) {

        ArrayList<String> array = new ArrayList<>();

        /*
        Κλήση της μεθόδου rawQuery η οποία επιστρέφει Cursor.
         */

        try {

            Cursor postal_cursor = null;

            if (database != null) {

                // selection is the complete SQL statement, run without bind arguments.
                postal_cursor = database.rawQuery(selection, null);

            }


            // A null cursor means no database was open; zero rows from an open database fall
            // through to NO_RESULT_FOUND below.
            if (postal_cursor != null) {
                if (postal_cursor.moveToFirst()) {
                    //Σε κάθε loop, διαβάζει μία εγγραφή στον πίνακα
                    //και αποθηκεύει τα πεδία της σε ένα String
                    do {
                        String address = postal_cursor
                                .getString(postal_cursor
                                        .getColumnIndex(KEY_ADDRESS));

                        // A range stored with a double hyphen is shown with the Greek word for
                        // "to" and no added spaces; for example, 10--20 becomes 10έως20.
                        String number = postal_cursor
                                .getString(postal_cursor
                                        .getColumnIndex(KEY_NUMBER))
                                .replace("--", "έως");

                        String municipality = postal_cursor
                                .getString(postal_cursor
                                        .getColumnIndex(KEY_MUNICIPALITY));

                        String area = postal_cursor
                                .getString(postal_cursor
                                        .getColumnIndex(KEY_AREA));

                        String code = postal_cursor
                                .getString(postal_cursor
                                        .getColumnIndex("code"));

                        //Προσθέτει το κάθε String σε ένα ArrayList<String>
                        //και έτσι δημιουργείται ο πίνακας με τα αποτελέσματα:
                        array.add(address);
                        array.add(number);
                        array.add(municipality);
                        array.add(area);
                        // Values are not trimmed, and each row adds five strings, so row i starts
                        // at index 5*i.
                        array.add(code);

                        // Μέχρι να φτάσει στο τέλος της βάσης.
                    } while (postal_cursor.moveToNext());
                }
                postal_cursor.close();
            } else {
                array.add("NO_DATABASE_FOUND");
            }
            if (array.size() < 1) {
                array.add("NO_RESULT_FOUND");
            }
        } catch (SQLiteDatabaseCorruptException e) {
            // Rows read before the corruption surfaced stay in the list, and this marker is
            // appended after them.
            array.add("CORRUPTED_FILE");
        }
        return array;
    }


    class PostalCodeDbHelper extends SQLiteOpenHelper {

        PostalCodeDbHelper(Context context, String name,
                           SQLiteDatabase.CursorFactory factory, int version) {

            super(context, name, factory, version);

            try {

                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(context);

                // This switch key is the one BusinessCatalogLookup also reads, but this class
                // takes its path from pref_user_path_url.
                boolean isCustomPath = prefs.getBoolean("pref_user_path", false);

                String defaultPath = "/mnt/sdcard/GreekCallerID/greekpostalcodes.db";
                String customPath = prefs.getString("pref_user_path_url", defaultPath);

                if (isCustomPath) {

                    // OPEN_READONLY fails on a missing file instead of creating it; any
                    // SQLiteException is caught below and leaves database null.
                    database = SQLiteDatabase.openDatabase(customPath,
                            null, SQLiteDatabase.OPEN_READONLY
                                    | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

                } else {

                    String databaseFile;

                    // Android 10+ (API 29+) uses app specific storage
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){

                        databaseFile = context.getExternalFilesDir(null)
                                + "/databases/greekpostalcodes.db";


                    } else {

                    // Android 9 and lower uses shared storage
                    databaseFile = Environment.getExternalStorageDirectory()
                            + File.separator + "GreekCallerID/greekpostalcodes.db";

                    }

                    database = SQLiteDatabase.openDatabase(databaseFile, null,
                            SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

                }

            } catch (SQLiteException ignored) {
            }
        }


        @Override
        public void onCreate(SQLiteDatabase db) {

        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
