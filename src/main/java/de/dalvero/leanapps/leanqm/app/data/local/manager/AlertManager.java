/*
 * Saves, lists and deletes Alert rows through the connection source InitActivity supplies,
 * creating a DAO per call and closing the source quietly in finally. SQL errors are logged and
 * shown as a toast posted to the main thread. Afterwards save and delete return normally, while
 * getAll throws a RuntimeException because it has no list to return.
 */
package de.dalvero.leanapps.leanqm.app.data.local.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;

import de.dalvero.leanapps.leanqm.app.R;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Alert;
import de.dalvero.leanapps.leanqm.app.ui.activities.InitActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AlertManager {

    private final Context context;

    public AlertManager(Context context) {
        this.context = context;
    }

    public void save(Alert alert) {
        ConnectionSource connectionSource = InitActivity.getConnectionSource();
        try {
            Dao<Alert, Long> dao = DaoManager.createDao(connectionSource, Alert.class);
            // createOrUpdate inserts the alert when no row has its id and updates that row
            // otherwise.
            dao.createOrUpdate(alert);
        } catch (SQLException e) {
            Log.e("AlertManager", "----------------- SQL ERROR -----------------");
            Log.e("AlertManager", e.getMessage());

            errorToast(context, context.getResources().getString(R.string.error_db_save));
        } finally {
            connectionSource.closeQuietly();
        }
    }

    public List<Alert> getAll() {
        ConnectionSource connectionSource = InitActivity.getConnectionSource();
        try {
            Dao<Alert, Long> interviewDao = DaoManager.createDao(connectionSource, Alert.class);
            // The DAO result is copied into a new ArrayList before the finally block closes the
            // source.
            return new ArrayList<>(interviewDao.queryForAll());
        } catch (SQLException e) {
            Log.e("AlertManager", "----------------- SQL ERROR -----------------");
            Log.e("AlertManager", e.getMessage());

            errorToast(context, context.getResources().getString(R.string.error_db_refresh));
        } finally {
            connectionSource.closeQuietly();
        }
        // Reached only after the catch has run, because the try returns on success, so the caller
        // gets an unchecked exception after the toast is queued.
        throw new RuntimeException("de.dalvero.leanapps.leanqm.app.data.local.manager.AlertManager.getAll() failed");
    }

    public void delete(Alert alert) {
        ConnectionSource connectionSource = InitActivity.getConnectionSource();
        try {
            Dao dao = DaoManager.createDao(connectionSource, Alert.class);
            // Deletes by id alone, so an id with no matching row deletes nothing and raises no
            // error.
            dao.deleteById(alert.getId());
        } catch (SQLException e) {
            Log.e("AlertManager", "----------------- SQL ERROR -----------------");
            Log.e("AlertManager", e.getMessage());

            errorToast(context, context.getResources().getString(R.string.error_db_delete));
        } finally {
            connectionSource.closeQuietly();
        }
    }


    /**
     * Posting through a Handler on the main Looper lets the database methods run on any thread
     * while the Toast still appears on the UI thread. The text is the generic error_db string
     * followed by msg, and a null context or message shows nothing.
     */
    private static void errorToast(final Context context, final String msg) {

        if (context != null && msg != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getResources().getString(R.string.error_db) + msg,
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
