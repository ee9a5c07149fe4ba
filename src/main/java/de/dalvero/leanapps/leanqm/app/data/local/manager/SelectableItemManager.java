package de.dalvero.leanapps.leanqm.app.data.local.manager;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;

import de.dalvero.leanapps.leanqm.app.data.local.domain.Control;
import de.dalvero.leanapps.leanqm.app.data.local.domain.ControlSelectableItem;
import de.dalvero.leanapps.leanqm.app.data.local.domain.SelectableItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Each method uses the manager's one connection source and closes it in finally; closing only marks
 * it closed, so the next call, or a nested one, still reads through it.
 */
public class SelectableItemManager extends Manager<SelectableItem> {

    private final static String TAG = SelectableItemManager.class.getCanonicalName();

    public SelectableItemManager(final Context context) {
        super(context);
    }


    /**
     * createOrUpdate inserts the row or updates the one with the same id. SQL errors are only
     * logged, so callers cannot tell a failed save.
     */
    public void saveControlSelectableItem(ControlSelectableItem controlSelectableItem) {
        ConnectionSource connectionSource = buildConnectionSource();
        try {
            Dao dao = DaoManager.createDao(connectionSource, ControlSelectableItem.class);
            dao.createOrUpdate(controlSelectableItem);
        } catch (SQLException e) {
            Log.e(TAG, "----------------- SQL ERROR -----------------");
        } finally {
            connectionSource.closeQuietly();
        }

    }

    public List<ControlSelectableItem> getControlSelectableItemsFor(long controlSelectionId) {
        ConnectionSource connectionSource = buildConnectionSource();
        try {
            Dao dao = DaoManager.createDao(connectionSource, ControlSelectableItem.class);
            // The connection is closed in finally after this query has run. On an SQL error the
            // caller gets an empty list, never null.
            return dao.queryForEq("control_selection_id", controlSelectionId);
        } catch (SQLException e) {
            Log.e(TAG, "----------------- SQL ERROR -----------------");
        } finally {
            connectionSource.closeQuietly();
        }
        return new ArrayList<>();
    }

    public void deleteControlSelectableItemsForControl(Control control) {
        ConnectionSource connectionSource = buildConnectionSource();
        try {
            Dao dao = DaoManager.createDao(connectionSource, ControlSelectableItem.class);
            // The items are loaded through the same connection source. A lookup failure there
            // yields an empty list rather than an exception.
            dao.delete(getControlSelectableItemsFor(control.getId()));
        } catch (SQLException e) {
            Log.e(TAG, "----------------- SQL ERROR -----------------");
        } finally {
            connectionSource.closeQuietly();
        }
    }
}
