/*
 * Reads a prebuilt, read-only SQLite business catalog and turns the matching rows into one flat
 * list of strings. A caller builds the object with a Context and calls open(). open() creates the
 * inner helper, whose constructor opens the file and stores it in the shared database field. The
 * caller then runs query or queryNameAddressCategory with a complete SQL statement, and finally
 * calls close(). The file path comes from the app's default preferences when the custom-path
 * switch is on. Otherwise it is in app-specific external storage on API 29 and later, or in shared
 * external storage below that. Problems are reported inside the returned list as marker strings:
 * no open database, no matching row, or SQLite corruption.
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
public class BusinessCatalogLookup {

    /**
     * Each cursor row is read by these column names through getColumnIndex, so the SQL passed to
     * the query methods must select columns with exactly these names.
     */
    public static final String KEY_NAME = "business_name";
    public static final String KEY_PHONE = "phone";
    public static final String KEY_CATEGORY = "category";
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_OTHER_PHONES = "other_phones";
    public static final String KEY_FAX = "fax";
    public static final String KEY_WEBSITE = "website";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_BUSINESS_DESC = "business_desc";
    public static final String KEY_PRODUCT_DESC = "product_desc";
    /**
     * Only handed to the helper's super constructor; the file that is actually read is chosen
     * inside the helper constructor, not from this name.
     */
    private static final String DATABASE_NAME = "GreekCallerID/greekbusinesscatalog.db";
    private final Context context;
    //Μεταβλητές
    private BusinessCatalogDbHelper dbHelper;
    /**
     * Set as a side effect of building the helper in open(), and left null if opening failed; the
     * query methods turn a null here into the NO_DATABASE_FOUND marker.
     */
    private SQLiteDatabase database;

    public BusinessCatalogLookup(Context ctx) {

        context = ctx;

    }


    /**
     * Both steps check for null, so calling close() before open(), or after an open that failed,
     * does nothing.
     */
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
     * The file is opened inside the helper constructor, and any SQLiteException there is
     * swallowed, so this returns this even on failure; the caller learns of a failed open only
     * from the marker in the query results.
     */
    public BusinessCatalogLookup open() {

        dbHelper = new BusinessCatalogDbHelper(context, DATABASE_NAME,
                null, 1);

        return this;

    }


    /*
    Το query επιστρέφει τα ενημερωτικά δεδομένα καταλόγου ως ένα ArrayList<String>.
    Το κάθε στοιχείο επιστρέφεται στην ακόλουθη σειρά:
    name, phone, category, address, other phones, fax, website, e-mail, business desc, product desc
     */
    public ArrayList<String> query(String selection, String sortOrder) {

        // selection is run as the whole SQL text with no bind arguments, so filtering and ordering
        // must be written into that statement.
        ArrayList<String> array = new ArrayList<>();

        /*
        Κλήση της μεθόδου rawQuery η οποία επιστρέφει Cursor.
         */

        try {
            Cursor catalog_cursor = null;

            if (database != null) {

                catalog_cursor = database.rawQuery(selection, null);

            }

            // A null cursor here means database was never opened, which gives NO_DATABASE_FOUND;
            // an open database that returns zero rows falls through to NO_RESULT_FOUND below.
            if (catalog_cursor != null) {
                if (catalog_cursor.moveToFirst()) {
                    //Σε κάθε loop, διαβάζει μία εγγραφή στον πίνακα
                    //και αποθηκεύει τα πεδία της σε ένα String
                    do {

                        String name = catalog_cursor
                                .getString(catalog_cursor
                                        .getColumnIndex(KEY_NAME))
                                .trim();

                        String phone = catalog_cursor
                                .getString(catalog_cursor
                                        .getColumnIndex(KEY_PHONE))
                                .trim();

                        String category = catalog_cursor
                                .getString(catalog_cursor
                                        .getColumnIndex(KEY_CATEGORY))
                                .trim();

                        String address = catalog_cursor
                                .getString(catalog_cursor
                                        .getColumnIndex(KEY_ADDRESS))
                                .trim();

                        String other_phones = catalog_cursor
                                .getString(catalog_cursor
                                        .getColumnIndex(KEY_OTHER_PHONES))
                                .trim();

                        String fax = catalog_cursor
                                .getString(catalog_cursor
                                        .getColumnIndex(KEY_FAX))
                                .trim();

                        String website = catalog_cursor
                                .getString(catalog_cursor
                                        .getColumnIndex(KEY_WEBSITE))
                                .trim();

                        String email = catalog_cursor
                                .getString(catalog_cursor
                                        .getColumnIndex(KEY_EMAIL))
                                .trim();

                        String business_desc = catalog_cursor
                                .getString(catalog_cursor
                                        .getColumnIndex(KEY_BUSINESS_DESC))
                                .trim();

                        String product_desc = catalog_cursor
                                .getString(catalog_cursor
                                        .getColumnIndex(KEY_PRODUCT_DESC))
                                .trim();

                        // Each row adds ten trimmed strings in this fixed order, so row i starts
                        // at index 10*i; for example, two matching rows give a list of 20 entries.
                        array.add(name);
                        array.add(phone);
                        array.add(category);
                        array.add(address);
                        array.add(other_phones);
                        array.add(fax);
                        array.add(website);
                        array.add(email);
                        array.add(business_desc);
                        array.add(product_desc);

                        // Μέχρι να φτάσει στο τέλος της βάσης.
                    } while (catalog_cursor.moveToNext());
                }
                catalog_cursor.close();
            } else {
                array.add("NO_DATABASE_FOUND");
            }
            // The list can only be empty here when the cursor had no rows; after NO_DATABASE_FOUND
            // its size is already 1, so the two markers never appear together.
            if (array.size() < 1) {
                array.add("NO_RESULT_FOUND");
            }
        } catch (SQLiteDatabaseCorruptException e) {
            // Corruption can be raised by rawQuery or while stepping through rows, so rows read
            // before the error stay in the list and this marker is appended after them.
            array.add("CORRUPTED_FILE");
        }
        return array;
    }


    /**
     * Same flow and markers as query, but each row adds only three trimmed strings, so row i
     * starts at index 3*i; here address comes before category, while query puts category first.
     */
    public ArrayList<String> queryNameAddressCategory(
            String selection, String sortOrder) {

        ArrayList<String> array = new ArrayList<>();

        /*
        Κλήση της μεθόδου rawQuery η οποία επιστρέφει Cursor.
         */

        try {
            Cursor catalog_cursor = null;

            if (database != null) {

                catalog_cursor = database.rawQuery(selection, null);

            }

            if (catalog_cursor != null) {
                if (catalog_cursor.moveToFirst()) {
                    //Σε κάθε loop, διαβάζει μία εγγραφή στον πίνακα
                    //και αποθηκεύει τα πεδία της σε ένα String
                    do {

                        String name = catalog_cursor
                                .getString(catalog_cursor
                                        .getColumnIndex(KEY_NAME))
                                .trim();

                        String address = catalog_cursor
                                .getString(catalog_cursor
                                        .getColumnIndex(KEY_ADDRESS))
                                .trim();

                        String category = catalog_cursor
                                .getString(catalog_cursor
                                        .getColumnIndex(KEY_CATEGORY))
                                .trim();

                        array.add(name);
                        array.add(address);
                        array.add(category);

                        // Μέχρι να φτάσει στο τέλος της βάσης.
                    } while (catalog_cursor.moveToNext());
                }
                catalog_cursor.close();
            } else {
                array.add("NO_DATABASE_FOUND");
            }
            if (array.size() < 1) {
                array.add("NO_RESULT_FOUND");
            }
        } catch (SQLiteDatabaseCorruptException e) {
            array.add("CORRUPTED_FILE");
        }
        return array;
    }


    /**
     * The class is non-static, so its constructor can assign the outer class's database field.
     */
    class BusinessCatalogDbHelper extends SQLiteOpenHelper {

        BusinessCatalogDbHelper(Context context, String name,
                                SQLiteDatabase.CursorFactory factory, int version) {

            // SQLiteOpenHelper opens nothing until getReadableDatabase or getWritableDatabase is
            // called, and this class calls neither, so the file is opened directly below instead.
            super(context, name, factory, version);

            try {


                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(context);

                // This switch key is the same one PostalCodeLookup reads, while each class reads
                // its own path key.
                boolean isCustomPath = prefs.getBoolean("pref_user_path", false);

                // Used only when the switch is on but no custom path has been stored.
                String defaultPath = "/mnt/sdcard/GreekCallerID/greekbusinesscatalog.db";
                String customPath = prefs.getString(
                        "pref_user_path_url_greek_business_catalog", defaultPath);

                if (isCustomPath) {

                    // OPEN_READONLY fails on a missing file rather than creating an empty one, and
                    // NO_LOCALIZED_COLLATORS stops SQLite from needing the android_metadata locale
                    // table, which a prebuilt file may lack.
                    database = SQLiteDatabase.openDatabase(customPath,
                            null, SQLiteDatabase.OPEN_READONLY
                                    | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

                } else {

                    String databaseFile;

                    // Android 10+ (API 29+) uses app specific storage
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){

                        // getExternalFilesDir(null) is the app's own external files folder, so on
                        // these versions the file is expected in its databases subfolder.
                        databaseFile = context.getExternalFilesDir(null)
                                + "/databases/greekbusinesscatalog.db";

                    } else {

                        // Android 9 and lower uses shared storage
                        databaseFile = Environment.getExternalStorageDirectory()
                                + File.separator + "GreekCallerID/greekbusinesscatalog.db";

                    }

                    // Any SQLiteException from either open call is caught below and leaves
                    // database null, and the query methods report that as NO_DATABASE_FOUND.
                    database = SQLiteDatabase.openDatabase(databaseFile,
                            null, SQLiteDatabase.OPEN_READONLY
                                    | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

                }

            } catch (SQLiteException ignored) {
            }
        }


        /**
         * Left empty; neither onCreate nor onUpgrade runs, because this helper never calls
         * getReadableDatabase or getWritableDatabase.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
