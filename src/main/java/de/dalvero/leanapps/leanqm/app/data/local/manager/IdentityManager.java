/*
 * Reads Identity rows through Manager's connection source, either all of them or one by id. Each
 * call creates a DAO, runs one query and closes the source quietly, while an SQLException
 * propagates and skips the close.
 */
package de.dalvero.leanapps.leanqm.app.data.local.manager;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;

import de.dalvero.leanapps.leanqm.app.data.local.domain.Identity;

import java.sql.SQLException;
import java.util.List;

public class IdentityManager extends Manager<Identity> {

    IdentityManager(Context context) {
        super(context);
    }

    public List<Identity> getAll() throws SQLException {
        ConnectionSource connectionSource = buildConnectionSource();
        Dao<Identity, Long> dao = DaoManager.createDao(connectionSource, Identity.class);
        List<Identity> identities = dao.queryForAll();
        connectionSource.closeQuietly();
        return identities;
    }

    public Identity getById(Long id) throws SQLException {
        ConnectionSource connectionSource = buildConnectionSource();
        Dao<Identity, Long> dao = DaoManager.createDao(connectionSource, Identity.class);
        // Null when no Identity row has this id.
        Identity identity = dao.queryForId(id);
        connectionSource.closeQuietly();
        return identity;
    }
}
