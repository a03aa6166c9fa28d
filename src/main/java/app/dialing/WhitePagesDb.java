/*
 * Runs caller-supplied SQL against white_pages through its own CallerIdDbHelper and flattens each
 * row into consecutive strings, so callers read the list in strides of two or three. The first
 * query opens the database, and on a fresh install also creates and fills it.
 */
package app.dialing;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * Lookups in the white_pages(id, name, phone, address) table of the app database.
 */
public class WhitePagesDb {

    public static final String KEY_NAME = "name";
    public static final String KEY_PHONE = "phone";
    public static final String KEY_ADDRESS = "address";
    private final CallerIdDbHelper dbHelper;

    public WhitePagesDb(Context context) {
        dbHelper = new CallerIdDbHelper(context);
    }

    /*
    The query returns the white pages entries as an ArrayList<String>.
    withPhone false: two entries per row, name then address. true: three, name, phone, address.
    The database opens on demand, so a query after close() works. No rows give an empty list.
     */
    public ArrayList<String> queryWhitePages(String selection, boolean withPhone) {

        ArrayList<String> array = new ArrayList<>();

        // No bind arguments are passed, so selection must be complete SQL that returns these
        // columns.
        Cursor white_pages_cursor = dbHelper.getReadableDatabase().rawQuery(selection, null);

        // An empty result makes moveToFirst false, which skips the loop entirely.
        if (white_pages_cursor.moveToFirst()) {
            do {

                // The order is always name, then phone if requested, then address; columns are
                // found by name. Two rows with withPhone false give name1, address1, name2,
                // address2.
                array.add(white_pages_cursor.getString(white_pages_cursor.getColumnIndex(KEY_NAME)));
                if (withPhone) {
                    array.add(white_pages_cursor.getString(white_pages_cursor.getColumnIndex(KEY_PHONE)));
                }
                array.add(white_pages_cursor.getString(white_pages_cursor.getColumnIndex(KEY_ADDRESS)));

            } while (white_pages_cursor.moveToNext());
        }
        // Only the cursor is closed here; the database stays open until close().
        white_pages_cursor.close();

        return array;
    }

    // Safe to call more than once; the next query opens the database again.
    public void close() {
        dbHelper.close();
    }
}
