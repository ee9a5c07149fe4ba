/*
 * Saves, lists and deletes HistoryTask rows through InitActivity's connection source, creating a
 * DAO per call and closing the source in finally. On SQLException each method logs and posts an
 * error toast to the main thread, then signals failure in its own way: save returns null, getAll
 * throws a RuntimeException and delete returns normally. The constructor is package-private, so
 * code outside this package gets instances through ManagerFactory.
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
import de.dalvero.leanapps.leanqm.app.data.local.domain.HistoryTask;
import de.dalvero.leanapps.leanqm.app.ui.activities.InitActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class HistoryTaskManager {

    private final Context context;

    HistoryTaskManager(Context context) {
        this.context = context;
    }

    /**
     * On success it returns the same object it was given, so a null result is how callers detect a
     * failed write.
     */
    public HistoryTask save(HistoryTask historyTask) {
        ConnectionSource connectionSource = InitActivity.getConnectionSource();
        try {
            Dao<HistoryTask, Long> dao = DaoManager.createDao(connectionSource, HistoryTask.class);
            dao.createOrUpdate(historyTask);
        } catch (SQLException e) {
            Log.e("AlertManager", "----------------- SQL ERROR -----------------");
            Log.e("AlertManager", e.getMessage());

            errorToast(context, context.getResources().getString(R.string.error_db_save));
            // The finally block still closes the source before this null reaches the caller.
            return null;
        } finally {
            connectionSource.closeQuietly();
        }
        return historyTask;
    }

    public List<HistoryTask> getAll() {
        ConnectionSource connectionSource = InitActivity.getConnectionSource();
        try {
            Dao<HistoryTask, Long> taskDao = DaoManager.createDao(connectionSource, HistoryTask.class);
            // The result is copied into a new list before the finally block closes the source.
            return new ArrayList<>(taskDao.queryForAll());
        } catch (SQLException e) {
            Log.e("AlertManager", "----------------- SQL ERROR -----------------");
            Log.e("AlertManager", e.getMessage());
            errorToast(context, context.getResources().getString(R.string.error_db_refresh));
        } finally {
            connectionSource.closeQuietly();
        }
        // Reached only after the catch, because success returns from inside the try.
        throw new RuntimeException("de.dalvero.leanapps.leanqm.app.data.local.manager.AlertManager.getAll() failed");
    }

    public void delete(HistoryTask historyTask) {
        ConnectionSource connectionSource = InitActivity.getConnectionSource();
        try {
            Dao dao = DaoManager.createDao(connectionSource, HistoryTask.class);
            // Deletes by id only, so an id with no row deletes nothing and does not count as an
            // error.
            dao.deleteById(historyTask.getId());
        } catch (SQLException e) {
            Log.e("AlertManager", "----------------- SQL ERROR -----------------");
            Log.e("AlertManager", e.getMessage());

            errorToast(context, context.getResources().getString(R.string.error_db_delete));
        } finally {
            connectionSource.closeQuietly();
        }
    }


    /**
     * Posted to the main Looper so the toast appears on the UI thread whichever thread hit the
     * error; a null context or message shows nothing.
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
