/*
 * Reads DataLogger rows through Manager's connection source, either all of them or one by id. Each
 * method creates a DAO, runs one query and closes the source quietly; an SQLException propagates
 * and skips the close.
 */
package de.dalvero.leanapps.leanqm.app.data.local.manager;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;

import de.dalvero.leanapps.leanqm.app.data.local.domain.DataLogger;

import java.sql.SQLException;
import java.util.List;

public class DataLoggerManager extends Manager<DataLogger> {

    DataLoggerManager(Context context) {
        super(context);
    }

    public List<DataLogger> getAll() throws SQLException {
        ConnectionSource connectionSource = buildConnectionSource();
        Dao<DataLogger, Long> dao = DaoManager.createDao(connectionSource, DataLogger.class);
        List<DataLogger> dataLoggers = dao.queryForAll();
        connectionSource.closeQuietly();
        return dataLoggers;
    }

    public DataLogger getById(Long id) throws SQLException {
        ConnectionSource connectionSource = buildConnectionSource();
        Dao<DataLogger, Long> dao = DaoManager.createDao(connectionSource, DataLogger.class);
        // queryForId returns null when no row has this id, and that null is passed to the caller.
        DataLogger DataLogger = dao.queryForId(id);
        connectionSource.closeQuietly();
        return DataLogger;
    }
}
