package app.dialing;

import android.content.Context;

import java.util.ArrayList;

/**
 * Lookups in the reported_phones(id, phone, name) table of the app database.
 */
public class ReportedPhonesDb {

    private final CallerIdDbHelper dbHelper;

    public ReportedPhonesDb(Context context) {
        dbHelper = new CallerIdDbHelper(context);
    }

    /*
    nameOnly true: one entry per row, the name. false: two per row, phone then name.
     */
    public ArrayList<String> queryReportedPhones(String sql, boolean nameOnly) {
        return nameOnly ? dbHelper.query(sql, "name") : dbHelper.query(sql, "phone", "name");
    }

    // Safe to call more than once; the next query opens the database again.
    public void close() {
        dbHelper.close();
    }
}
