/*
 * Downloads all identities and merges them into the local Identity table by id. start reports
 * syncStarted and enqueues the Retrofit call with this object as its callback; a successful
 * response is written by updateIdentities inside a HeavyLoadHandler's doInBackground, which also
 * reports syncSucceeded after the last row. Nothing is deleted, so local identities missing from
 * the response stay.
 */
package de.dalvero.leanapps.leanqm.app.business.sync;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import de.dalvero.leanapps.leanqm.app.R;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Identity;
import de.dalvero.leanapps.leanqm.app.data.rest.RestServiceFactory;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmIdentity;
import de.dalvero.leanapps.leanqm.app.ui.activities.InitActivity;

import java.sql.SQLException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IdentitySyncer implements Callback<List<LeanQmIdentity>> {
    private final Context context;
    private final SyncCallback callback;

    private IdentitySyncer(Context context, SyncCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public static IdentitySyncer with(Context context, SyncCallback callBack) {
        return new IdentitySyncer(context, callBack);
    }

    /**
     * syncStarted fires before the request is built, so a failure while building the call is
     * reported after it.
     */
    public void start() {
        getCallback().syncStarted();

        try {
            Call<List<LeanQmIdentity>> call = RestServiceFactory.with(getContext()).createDataservice().identities();
            call.enqueue(this);
        } catch (RuntimeException e) {
            e.printStackTrace();
            getCallback().syncFailed(e.getMessage());
        }
    }

    @Override
    public void onResponse(Call<List<LeanQmIdentity>> call, Response<List<LeanQmIdentity>> response) {
        if (response.isSuccessful()) {
            final List<LeanQmIdentity> identities = response.body();
            new HeavyLoadHandler() {
                @Override
                protected String doInBackground(String... params) {
                    super.doInBackground(params);
                    try {
                        updateIdentities(identities);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        // syncSucceeded is not reached in this case because it sits at the end of
                        // updateIdentities, which the exception has left; rows written before the
                        // failing one stay stored.
                        getCallback().syncFailed(getContext().getString(R.string.error_sync_failed_exception, e.getMessage()));
                    }
                    return "LongOperation Sync Done";
                }
            }.execute();
        } else {
            getCallback().syncFailed(getContext().getString(R.string.error_sync_failed_http, response.code(), response.message()));
        }
    }

    /**
     * Upserts each received identity: an unknown id gets a new row with that id, a known id is
     * loaded so columns not set below keep their stored values. One elementProcessed is sent per
     * identity; an empty list writes nothing and still reports success.
     */
    private void updateIdentities(List<LeanQmIdentity> identities) throws SQLException {
        Dao<Identity, Integer> identityDao = DaoManager.createDao(InitActivity.getConnectionSource(), Identity.class);
        for (LeanQmIdentity lean_identity : identities) {
            Identity identity;
            if (!identityDao.idExists(lean_identity.getId())) {
                identity = new Identity();
                identity.setId(lean_identity.getId());
            } else {
                identity = identityDao.queryForId(lean_identity.getId());
            }
            identity.setFirstName(lean_identity.getFirstName());
            identity.setLastName(lean_identity.getLastName());
            identity.setStaffNumber(lean_identity.getStaffNumber());
            identity.setEmail(lean_identity.getEmail());
            identityDao.createOrUpdate(identity);
            getCallback().elementProcessed();
        }
        // Runs on the same thread as doInBackground, not in a post-execute step.
        getCallback().syncSucceeded();
    }

    @Override
    public void onFailure(Call<List<LeanQmIdentity>> call, Throwable t) {
        getCallback().syncFailed(getContext().getString(R.string.error_sync_failed_exception, t.getMessage()));
    }

    private Context getContext() {
        return context;
    }

    private SyncCallback getCallback() {
        return callback;
    }
}
