package app.dialing;

import android.content.Context;

import java.util.ArrayList;

/**
 * Lookups in the white_pages(id, name, phone, address) table of the app database.
 */
public class WhitePagesDb {

    private final CallerIdDbHelper dbHelper;

    public WhitePagesDb(Context context) {
        dbHelper = new CallerIdDbHelper(context);
    }

    /*
    withPhone false: two entries per row, name then address. true: three, name, phone, address.
     */
    public ArrayList<String> queryWhitePages(String sql, boolean withPhone) {
        return withPhone ? dbHelper.query(sql, "name", "phone", "address") : dbHelper.query(sql, "name", "address");
    }

    // Safe to call more than once; the next query opens the database again.
    public void close() {
        dbHelper.close();
    }
}
