/*
 * Opens the app's private SQLite file, updates its schema with Flyway and keeps the handle in a
 * static field. resetDatabase empties the tables through that same handle, so createDatabase has
 * to run first.
 */
package de.dalvero.leanapps.leanqm.app.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.android.ContextHolder;

public class DatabaseHelper {
    public static final String LEANQM_LOCAL_STORAGE_NAME = "LEANQM_LOCAL_STORAGE";
    public static SQLiteDatabase database;

    public static SQLiteDatabase createDatabase(Context context) {
        // The handle is stored before migrating, so it is set even if migration fails.
        database = context.openOrCreateDatabase(LEANQM_LOCAL_STORAGE_NAME, Context.MODE_PRIVATE, null);
        ContextHolder.setContext(context);
        Flyway flyway = new Flyway();
        // Flyway reaches the same file over JDBC through its path, with an empty user and
        // password.
        flyway.setDataSource("jdbc:sqlite:" + database.getPath(), "", "");
        try {
            // A migration failure is logged and swallowed. The database is still returned, with
            // whatever schema it had.
            flyway.migrate();
        } catch (Exception e) {
            Log.w(DatabaseHelper.class.getCanonicalName(), "could not migrate (no database was found)");
            Log.i(DatabaseHelper.class.getCanonicalName(), "exception was caught: " , e);
        }
        return database;
    }

    public static void resetDatabase() {
        // Android's android_metadata table and Flyway's schema_version history are kept; every
        // other table is emptied.
        List<String> tablesToIgnore = Arrays.asList("android_metadata", "schema_version");
        Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String tablename = cursor.getString(cursor.getColumnIndex("name"));
                if (!tablesToIgnore.contains(tablename)) {
                    // A null where clause deletes every row but leaves the table and its columns
                    // in place.
                    database.delete(tablename, null, null);
                    Log.d(DatabaseHelper.class.getCanonicalName(), "removing data from table \"" + tablename + "\"");
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
    }

}
