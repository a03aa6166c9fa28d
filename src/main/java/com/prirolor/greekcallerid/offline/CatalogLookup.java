package com.prirolor.greekcallerid.offline;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

/**
 * Read-only lookup over a prebuilt catalog SQLite file. Unlike the postal and business lookups, it
 * has no custom-path preference and adds no marker strings.
 */
@SuppressWarnings("unused")
public class CatalogLookup {

    public static final String KEY_NAME = "name";
    public static final String KEY_CATEGORY = "category";
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_PHONE = "phone";
    private static final String DATABASE_NAME = "GreekCallerID/catalog.db";
    private final Context context;
    private CatalogDbHelper dbHelper;
    private SQLiteDatabase database;

    public CatalogLookup(Context ctx) {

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


    public CatalogLookup open() {

        dbHelper = new CatalogDbHelper(context, DATABASE_NAME, null, 1);

        return this;
    }


    /*
    Το query επιστρέφει τα τηλεφωνικά δεδομένα καταλόγου ως ένα ArrayList<String>.
    Το κάθε στοιχείο επιστρέφεται στην ακόλουθη σειρά:
    name, category, address, phone
     */
    public ArrayList<String> query(String selection, String sortOrder) {

        // Each row adds four entries (name, category, address, phone), so row i sits at 4i to
        // 4i+3. A missing database, no rows and a corrupt file all return an empty list.
        ArrayList<String> array = new ArrayList<>();


        /*
        Κλήση της μεθόδου rawQuery η οποία επιστρέφει Cursor.
		 */

        try {
            Cursor catalog_cursor = null;

            if (database != null) {

                // No bind arguments are passed, so selection must be complete SQL that returns
                // these four columns.
                catalog_cursor = database.rawQuery(selection, null);

            }

            if (catalog_cursor != null && catalog_cursor.moveToFirst()) {
                //Σε κάθε loop, διαβάζει μία εγγραφή στον πίνακα
                //και αποθηκεύει τα πεδία της σε ένα String
                do {

                    String name = catalog_cursor.getString(catalog_cursor
                            .getColumnIndex(KEY_NAME));

                    String category = catalog_cursor.getString(catalog_cursor
                            .getColumnIndex(KEY_CATEGORY));

                    String address = catalog_cursor.getString(catalog_cursor
                            .getColumnIndex(KEY_ADDRESS));

                    String phone = catalog_cursor.getString(catalog_cursor
                            .getColumnIndex(KEY_PHONE));

                    //Προσθέτει το κάθε String σε ένα ArraylList
                    //και έτσι δημιουργείται ο πίνακας με τα αποτελέσματα:
                    array.add(name);
                    array.add(category);
                    array.add(address);
                    array.add(phone);

                    // Μέχρι να φτάσει στο τέλος της βάσης.
                } while (catalog_cursor.moveToNext());
            }
            if (catalog_cursor != null) {
                catalog_cursor.close();
            }

        } catch (SQLiteDatabaseCorruptException ignored) {
        }

        return array;
    }


    class CatalogDbHelper extends SQLiteOpenHelper {

        CatalogDbHelper(Context context, String name,
                        SQLiteDatabase.CursorFactory factory, int version) {

            super(context, name, factory, version);

            // A SQLiteException while opening leaves database null, which query() turns into an
            // empty list.
            try {

                // Android 10+ (API 29+) uses app specific storage
                String databaseFile;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){

                    databaseFile = context.getExternalFilesDir(null)
                            + "/databases/catalog.db";

                } else {

                    // Android 9 and lower uses shared storage
                    databaseFile = Environment.getExternalStorageDirectory()
                        + File.separator + "GreekCallerID/catalog.db";

                }

                // Opened read-only with the same flags as the other lookups.
                database = SQLiteDatabase.openDatabase(databaseFile, null,
                        SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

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
