/*
 * Stores and reads Control records, which come as ControlDecision, ControlMeasuring and
 * ControlSelection, each in its own table, through InitActivity's connection source. save writes
 * the control and then marks its owning Task as completed, while savePartially writes only the
 * control. getAll merges the three tables into one list, delete removes a row by id from the given
 * subclass table, and the three ByTaskId methods filter one table on task_id. Errors are logged
 * and toasted on the main thread, and the two save methods also rethrow them.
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
import de.dalvero.leanapps.leanqm.app.data.local.domain.Control;
import de.dalvero.leanapps.leanqm.app.data.local.domain.ControlDecision;
import de.dalvero.leanapps.leanqm.app.data.local.domain.ControlMeasuring;
import de.dalvero.leanapps.leanqm.app.data.local.domain.ControlSelection;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Task;
import de.dalvero.leanapps.leanqm.app.ui.activities.InitActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ControlManager {

    private final Context context;

    public ControlManager(Context context) {
        this.context = context;
    }

    /**
     * The Class argument picks the table, because ORMLite builds the DAO from a concrete class and
     * cannot recover it from T.
     */
    public <T extends Control> T save(T control, Class<T> clazz) throws SQLException {
        ConnectionSource connectionSource = InitActivity.getConnectionSource();
        try {

            DaoManager.createDao(connectionSource, clazz)
                    .createOrUpdate(control);

            // mark the task belonging to this control as completed
            Dao taskDao = DaoManager.createDao(connectionSource, control.getTaskClass());
            // The task's class and id come from the control itself, so one path completes any kind
            // of task. The raw DAO returns Object, hence the cast to Task.
            Task task = (Task) taskDao.queryForId(control.getTaskId());
            task.setCompleted(true);
            // No transaction wraps this update and the earlier control write. If the update
            // throws, the control row stays saved while the task stays uncompleted.
            taskDao.update(task);

        } catch (SQLException e) {
            Log.e("ControlManager", "----------------- SQL ERROR -----------------");
            Log.e("ControlManager", e.getMessage());

            errorToast(context, context.getResources().getString(R.string.error_db_save));
            // Rethrown after the toast is queued, so the caller both shows a message and must
            // still handle the failure.
            throw e;
        } finally {
            connectionSource.closeQuietly();
        }
        return control;
    }

    /**
     * Writes the control the same way save does but leaves the owning task's completed flag as it
     * was.
     */
    public <T extends Control> T savePartially(T control, Class<T> clazz) throws SQLException {
        ConnectionSource connectionSource = InitActivity.getConnectionSource();
        try {
            Dao<T, ?> dao = DaoManager.createDao(InitActivity.getConnectionSource(), clazz);
            dao.createOrUpdate(control);
        } catch (SQLException e) {
            Log.e("ControlManager", "----------------- SQL ERROR -----------------");
            Log.e("ControlManager", e.getMessage());

            errorToast(context, context.getResources().getString(R.string.error_db_save));
            throw e;
        } finally {
            connectionSource.closeQuietly();
        }
        return control;
    }

    public List<Control> getAll() {
        ConnectionSource connectionSource = InitActivity.getConnectionSource();
        try {
            List<Control> result = new ArrayList<>();

            Dao<ControlDecision, ?> controlDecisionDao = DaoManager.createDao(connectionSource, ControlDecision.class);
            Dao<ControlMeasuring, ?> controlMeasuringDao = DaoManager.createDao(connectionSource, ControlMeasuring.class);
            Dao<ControlSelection, ?> controlSelectionDao = DaoManager.createDao(connectionSource, ControlSelection.class);
            // The merged list holds all decisions first, then all measurings, then all selections.
            result.addAll(controlDecisionDao.queryForAll());
            result.addAll(controlMeasuringDao.queryForAll());
            result.addAll(controlSelectionDao.queryForAll());

            return result;
        } catch (SQLException e) {
            Log.e("ControlManager", "----------------- SQL ERROR -----------------");
            e.printStackTrace();

            errorToast(context, context.getResources().getString(R.string.error_db_refresh));
        } finally {
            connectionSource.closeQuietly();
        }
        // Reached only after a caught SQLException, because the try returns the list on success.
        throw new RuntimeException("de.dalvero.leanapps.leanqm.app.data.local.manager.ControlManager.getAll() failed");
    }

    public <T extends Control> void delete(T control, Class<T> clazz) {
        ConnectionSource connectionSource = InitActivity.getConnectionSource();
        try {
            Dao dao = DaoManager.createDao(connectionSource, clazz);
            dao.deleteById(control.getId());
        } catch (SQLException e) {
            Log.e("ControlManager", "----------------- SQL ERROR -----------------");
            Log.e("ControlManager", e.getMessage());

            errorToast(context, context.getResources().getString(R.string.error_db_delete));
        } finally {
            connectionSource.closeQuietly();
        }
    }


    /**
     * The toast is posted to the main Looper so it appears on the UI thread whichever thread
     * failed; a null context or message shows nothing.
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


    /**
     * Unlike the methods above, these three lookups pass an SQLException straight to the caller
     * with no toast, and the source is closed only when the query succeeds.
     */
    public List<ControlMeasuring> getControlMeasuringByTaskId(long taskId) throws SQLException {
        ConnectionSource connectionSource = InitActivity.getConnectionSource();
        Dao<ControlMeasuring, Long> dao = DaoManager.createDao(InitActivity.getConnectionSource(),
                ControlMeasuring.class);
        // "task_id" must match the column name the control classes declare for their task
        // reference.
        List<ControlMeasuring> controlMeasurings = dao.queryForEq("task_id", taskId);
        connectionSource.closeQuietly();
        return controlMeasurings;
    }

    public List<ControlDecision> getControlDecisionByTaskId(long taskId) throws SQLException {
        ConnectionSource connectionSource = InitActivity.getConnectionSource();
        Dao<ControlDecision, Long> dao = DaoManager.createDao(InitActivity.getConnectionSource(),
                ControlDecision.class);
        List<ControlDecision> controlMeasurings = dao.queryForEq("task_id", taskId);
        connectionSource.closeQuietly();
        return controlMeasurings;
    }

    public List<ControlSelection> getControlSelectionByTaskId(long taskId) throws SQLException {
        ConnectionSource connectionSource = InitActivity.getConnectionSource();
        Dao<ControlSelection, Long> dao = DaoManager.createDao(InitActivity.getConnectionSource(),
                ControlSelection.class);
        List<ControlSelection> controlMeasurings = dao.queryForEq("task_id", taskId);
        connectionSource.closeQuietly();
        return controlMeasurings;
    }
}
