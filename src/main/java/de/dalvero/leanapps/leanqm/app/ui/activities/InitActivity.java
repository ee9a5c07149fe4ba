/*
 * Base activity whose static helpers hand out the shared SQLite database held in
 * DatabaseHelper.database, either directly or wrapped as an ORMLite ConnectionSource. It also
 * holds the directory names used for alert and control image uploads.
 */
package de.dalvero.leanapps.leanqm.app.ui.activities;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.support.ConnectionSource;

import de.dalvero.leanapps.leanqm.app.helpers.DatabaseHelper;

/**
 * Base activity giving access to the local database.
 */
public class InitActivity extends AppCompatActivity {
    public static final String ALERT_IMAGEUPLOAD_DIRECTORY = "alert_images";
    public static final String CONTROL_IMAGEUPLOAD_DIRECTORY = "control_images";
    private static final String TAG = InitActivity.class.getName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    /**
     * Throws IllegalStateException until DatabaseHelper.database has been set, so callers must run
     * after the helper has opened the database.
     */
    public static SQLiteDatabase getDatabase() {
        if (DatabaseHelper.database == null) {
            throw new IllegalStateException("local database uninitialised");
        }
        return DatabaseHelper.database;
    }

    public static ConnectionSource getConnectionSource() {
        // Builds a new AndroidConnectionSource on each call, all over the same database.
        return new AndroidConnectionSource(getDatabase());
    }


}
