/*
 * Reads Affiliate rows through the connection source inherited from Manager. One method returns
 * every row and the other only rows whose archived column is false. Each call creates a DAO, runs
 * one query and then closes the source quietly; an SQLException skips the close and goes to the
 * caller.
 */
package de.dalvero.leanapps.leanqm.app.data.local.manager;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;

import de.dalvero.leanapps.leanqm.app.data.local.domain.Affiliate;

import java.sql.SQLException;
import java.util.List;

public class AffiliateManager extends Manager<Affiliate> {

    AffiliateManager(Context context) {
        super(context);
    }

    public List<Affiliate> getAll() throws SQLException {
        ConnectionSource connectionSource = buildConnectionSource();
        Dao<Affiliate, Long> dao = DaoManager.createDao(connectionSource, Affiliate.class);
        List<Affiliate> affiliates = dao.queryForAll();
        connectionSource.closeQuietly();
        return affiliates;
    }

    public List<Affiliate> getUnarchived() throws SQLException {
        ConnectionSource connectionSource = buildConnectionSource();
        Dao<Affiliate, Long> dao = DaoManager.createDao(connectionSource, Affiliate.class);
        List<Affiliate> affiliates = dao.queryBuilder().where().eq("archived", false).query();
        connectionSource.closeQuietly();
        return affiliates;
    }
}
