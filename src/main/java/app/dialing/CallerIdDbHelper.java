package app.dialing;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The app's own database, greekcallerid.db in the app's databases folder, with the
 * reported_phones and white_pages tables. Nothing in the app inserts rows; they are its input.
 */
public class CallerIdDbHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "greekcallerid.db";

    public CallerIdDbHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE reported_phones (id INTEGER PRIMARY KEY AUTOINCREMENT, phone TEXT, name TEXT)");
        db.execSQL("CREATE TABLE white_pages (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, phone TEXT, address TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /*
    Runs the complete SELECT as given and returns the named columns of every row, in that order.
    The database opens on demand, so a query after close() works. No rows give an empty list.
     */
    ArrayList<String> query(String sql, String... columns) {
        ArrayList<String> array = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                for (String column : columns) {
                    String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
                    array.add(value == null ? "" : value);
                }
            }
        } catch (SQLiteException ignored) {
        }
        return array;
    }
}
