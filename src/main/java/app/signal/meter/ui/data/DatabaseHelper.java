/*
 * Creates and opens the SQLite file signal_meter.db at schema version 1, with one profiles table,
 * and hands out one shared helper through getInstance. Callers open readable or writable databases
 * from that shared helper.
 */
package app.signal.meter.ui.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database, which holds the receiver profiles.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Public so that tests can set it back to null; the next getInstance then builds a helper for
     * the current application.
     */
    public static DatabaseHelper instance;

    public DatabaseHelper(Context context) {
        super(context, "signal_meter.db", null, 1);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // Holds the application context, so the shared helper does not keep the calling
            // activity alive.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id column autoincrements, the two flags are stored as INTEGER 0 or 1, and the port
        // is kept as TEXT, so it may be empty.
        db.execSQL("CREATE TABLE profiles (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, ip_address TEXT, "
                + "port_number TEXT, use_https INTEGER, use_login INTEGER, username TEXT, password TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
