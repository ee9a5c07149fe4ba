/*
 * Checks that the database built by DatabaseHelper.createDatabase fits the ORMLite mappings of 20
 * listed domain classes. For each class it creates a DAO on the app's connection source, inserts a
 * default-constructed row and expects exactly one row back. A table or column the schema lacks
 * makes the insert or the query fail.
 */
package de.dalvero.leanapps.leanqm.app;

import static org.junit.Assert.assertEquals;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import de.dalvero.leanapps.leanqm.app.data.local.domain.*;
import de.dalvero.leanapps.leanqm.app.helpers.DatabaseHelper;
import de.dalvero.leanapps.leanqm.app.ui.activities.InitActivity;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    /** ORMLite writes and reads every column it maps, so a column the migration lacks fails here. */
    @Test
    public void everyTableStoresAndReadsBackARowAfterTheMigration() throws Exception {
        DatabaseHelper.createDatabase(RuntimeEnvironment.getApplication());
        for (Class<?> table : Arrays.asList(Affiliate.class, Alert.class, AlertFile.class, Controlpoint.class,
                ControlDecision.class, ControlMeasuring.class, ControlSelection.class, ControlSelectableItem.class,
                ControlFileupload.class, DataLogger.class, Fileupload.class, HistoryTask.class, Identity.class,
                InboxNotification.class, SelectableItem.class, StandardMessage.class, TaskDecision.class,
                TaskMeasuring.class, TaskSelection.class, Tasktemplate.class)) {
            @SuppressWarnings("unchecked")
            Dao<Object, ?> dao = (Dao<Object, ?>) DaoManager.createDao(InitActivity.getConnectionSource(), table);
            Object row = table.getDeclaredConstructor().newInstance();
            // InboxNotification and Controlpoint get an explicit id 7; the other rows keep their
            // constructor defaults.
            if (row instanceof InboxNotification) {
                ((InboxNotification) row).setId(7);
            } else if (row instanceof Controlpoint) {
                ((Controlpoint) row).setId(7L);
            }
            dao.create(row);
            // The simple class name is the assertion message, so a failure names the table.
            assertEquals(table.getSimpleName(), 1, dao.queryForAll().size());
        }
    }
}
