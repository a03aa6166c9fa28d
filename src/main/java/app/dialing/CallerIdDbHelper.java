/*
 * Creates the app's SQLite database the first time it is opened and fills it from a tab-separated
 * asset bundled with the app. The constructor only records the file name and version.
 * SQLiteOpenHelper calls onCreate later, on the first getReadableDatabase or getWritableDatabase
 * call when the file does not exist yet. So the tables are built and the asset is imported once
 * per install. ReportedPhonesDb and WhitePagesDb each make their own helper over this same file.
 */
package app.dialing;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The app's own database, greekcallerid.db in the app's databases folder, with the
 * reported_phones and white_pages tables. Their rows ship with the app in the asset
 * greekcallerid.tsv and are read once, when the database is created.
 */
public class CallerIdDbHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "greekcallerid.db";
    private static final String ROWS_FILE = "greekcallerid.tsv";
    /**
     * Kept because onCreate, which opens the asset, runs on the first database access, long after
     * the constructor has returned.
     */
    private final Context context;

    public CallerIdDbHelper(Context context) {
        // Version 1, with no cursor factory; the base class alone decides when onCreate or
        // onUpgrade runs.
        super(context, DATABASE_NAME, null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE reported_phones (id INTEGER PRIMARY KEY AUTOINCREMENT, phone TEXT, name TEXT)");
        db.execSQL("CREATE TABLE white_pages (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, phone TEXT, address TEXT)");

        // Each line is a table name and that table's values, separated by tabs:
        // reported_phones, phone, name or white_pages, name, phone, address.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open(ROWS_FILE), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] row = line.split("\t");
                // A blank line splits into a single empty string, so it matches neither table name
                // and is skipped.
                if (row[0].equals("reported_phones")) {
                    // The values are bound rather than pasted into the SQL, so apostrophes or
                    // quotes in names need no escaping.
                    db.execSQL("INSERT INTO reported_phones (phone, name) VALUES (?, ?)",
                            new Object[]{row[1], row[2]});
                } else if (row[0].equals("white_pages")) {
                    db.execSQL("INSERT INTO white_pages (name, phone, address) VALUES (?, ?, ?)",
                            new Object[]{row[1], row[2], row[3]});
                }
            }
        } catch (IOException e) {
            // Leaves the database uncreated, so the next open tries again.
            throw new IllegalStateException("Cannot read " + ROWS_FILE, e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
