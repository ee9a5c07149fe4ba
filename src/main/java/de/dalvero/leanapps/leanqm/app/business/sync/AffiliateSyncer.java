/*
 * Pulls the affiliate list from the REST service and mirrors it into the local ORMLite table,
 * reporting progress through a SyncCallback. start sends syncStarted and enqueues an asynchronous
 * request with this object as the Retrofit callback. onResponse hands a successful body to a
 * HeavyLoadHandler so the database work runs in a background task. There every stored affiliate is
 * first flagged archived, then each received one is created or updated with the server's name and
 * archived flag. HTTP errors, transport failures and SQL errors all end in syncFailed with a
 * localized message.
 */
package de.dalvero.leanapps.leanqm.app.business.sync;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import de.dalvero.leanapps.leanqm.app.R;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Affiliate;
import de.dalvero.leanapps.leanqm.app.data.rest.RestServiceFactory;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmAffiliate;
import de.dalvero.leanapps.leanqm.app.ui.activities.InitActivity;

import java.sql.SQLException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AffiliateSyncer implements Callback<List<LeanQmAffiliate>> {

    private final Context context;
    private final SyncCallback callback;

    private AffiliateSyncer(Context context, SyncCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Static factory; the constructor is private, so instances come only from here.
     */
    public static AffiliateSyncer with(Context context, SyncCallback callback) {
        return new AffiliateSyncer(context, callback);
    }

    public void start() {

        getCallback().syncStarted();
        try {
            // enqueue returns at once and the result arrives later through onResponse or
            // onFailure. A RuntimeException while building the service or call is reported as
            // syncFailed right after syncStarted.
            RestServiceFactory.with(getContext()).createDataservice().affiliates(true).enqueue(this);
        } catch (RuntimeException e) {
            e.printStackTrace();
            getCallback().syncFailed(e.getMessage());
        }
    }

    public void onResponse(Call<List<LeanQmAffiliate>> call, final Response<List<LeanQmAffiliate>> response) {

        if (response.isSuccessful()) {
            final List<LeanQmAffiliate> affiliates = response.body();

            // The body is captured as a final local so the anonymous background task can read it.
            new HeavyLoadHandler() {
                @Override
                protected String doInBackground(String... params) {
                    super.doInBackground(params);
                    try {
                        // Order matters: archiving every row first and then overwriting from the
                        // response leaves the affiliates the server lists with the server's own
                        // archived value.
                        setAllAffiliatesArchived();
                        updateAffiliates(affiliates);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        // An SQL error stops the loop, so syncSucceeded is not sent, yet the task
                        // still returns its done string.
                        getCallback().syncFailed(getContext().getString(R.string.error_sync_failed_exception, e.getMessage()));
                    }
                    return "LongOperation Sync Done";
                }
            }.execute();
        } else {
            getCallback().syncFailed(getContext().getString(R.string.error_sync_failed_http, response.code(), response.message()));
        }
    }

    private void updateAffiliates(List<LeanQmAffiliate> affiliates) throws SQLException {
        Dao<Affiliate, Long> affiliateDao = DaoManager.createDao(InitActivity.getConnectionSource(), Affiliate.class);

        for (LeanQmAffiliate lqmAffiliate : affiliates) {

            Affiliate affiliate;
            // Existing rows are loaded so fields not set here keep their stored values; new rows
            // take the server id as primary key.
            if (affiliateDao.idExists(lqmAffiliate.getId())) {
                affiliate = affiliateDao.queryForId(lqmAffiliate.getId());
            } else {
                affiliate = new Affiliate();
                affiliate.setId(lqmAffiliate.getId());
            }
            affiliate.setName(lqmAffiliate.getName());
            affiliate.setArchvied(lqmAffiliate.isArchived());
            affiliateDao.createOrUpdate(affiliate);

            // One elementProcessed per received affiliate, then a single syncSucceeded after the
            // loop.
            getCallback().elementProcessed();
        }
        getCallback().syncSucceeded();
    }

    public void onFailure(Call<List<LeanQmAffiliate>> call, Throwable t) {
        // Called by Retrofit on transport failure such as no connection; there is no HTTP status,
        // so only the throwable's message is reported.
        getCallback().syncFailed(getContext().getString(R.string.error_sync_failed_exception, t.getMessage()));
    }


    //isArchived == syncing_archived == removed remotely

    private void setAllAffiliatesArchived() throws SQLException {
        // Each archived row is written back with its own update, one statement per affiliate.
        Dao<Affiliate, Long> affiliateDao = DaoManager.createDao(InitActivity.getConnectionSource(), Affiliate.class);
        List<Affiliate> allAffiliates = affiliateDao.queryForAll();
        for (Affiliate affiliate : allAffiliates) {
            affiliate.setArchvied(true);
            affiliateDao.update(affiliate);
        }
    }


    private Context getContext() {
        return context;
    }

    private SyncCallback getCallback() {
        return callback;
    }
}
