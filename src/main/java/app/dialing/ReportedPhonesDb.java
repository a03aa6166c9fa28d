/*
 * Runs caller-supplied SQL against reported_phones through its own CallerIdDbHelper and flattens
 * the rows into one string list. The first query opens the database, and on a fresh install also
 * creates and fills it.
 */
package app.dialing;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * Lookups in the reported_phones(id, phone, name) table of the app database.
 */
public class ReportedPhonesDb {

    public static final String KEY_PHONE = "phone";
    public static final String KEY_NAME = "name";
    private final CallerIdDbHelper dbHelper;

    public ReportedPhonesDb(Context context) {
        dbHelper = new CallerIdDbHelper(context);
    }

    /*
    The query returns the reported numbers as an ArrayList<String>.
    nameOnly true: one entry per row, the name. false: two per row, phone then name.
    The database opens on demand, so a query after close() works. No rows give an empty list.
     */
    public ArrayList<String> queryReportedPhones(String selection, boolean nameOnly) {

        ArrayList<String> array = new ArrayList<>();

        // No bind arguments are passed, so selection must be complete SQL that returns these
        // columns.
        Cursor reported_cursor = dbHelper.getReadableDatabase().rawQuery(selection, null);

        // moveToFirst returns false for an empty result, so the do-while body never runs and the
        // list stays empty.
        if (reported_cursor.moveToFirst()) {
            do {

                if (!nameOnly) {
                    // Columns are found by name, so their position in the selection does not
                    // matter. Two rows give phone1, name1, phone2, name2.
                    array.add(reported_cursor.getString(reported_cursor.getColumnIndex(KEY_PHONE)));
                }
                array.add(reported_cursor.getString(reported_cursor.getColumnIndex(KEY_NAME)));

            } while (reported_cursor.moveToNext());
        }
        reported_cursor.close();

        return array;
    }

    // Safe to call more than once; the next query opens the database again.
    public void close() {
        dbHelper.close();
    }
}
