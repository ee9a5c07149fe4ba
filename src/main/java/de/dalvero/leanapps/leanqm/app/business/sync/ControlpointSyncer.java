/*
 * Downloads the control point list from the REST service, stores each point locally and fetches
 * its image when the server gives one. start only enqueues the asynchronous request with this
 * object as the Retrofit callback. onResponse moves a non-null successful body into a
 * HeavyLoadHandler. There updateControlpoints creates or updates each row by server id, sets uuid
 * and name, and records where the image file is saved. Progress goes to the SyncCallback as one
 * elementProcessed per point followed by syncSucceeded; HTTP errors, transport failures and SQL
 * errors end in syncFailed.
 */
package de.dalvero.leanapps.leanqm.app.business.sync;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import de.dalvero.leanapps.leanqm.app.R;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Controlpoint;
import de.dalvero.leanapps.leanqm.app.data.rest.RestServiceFactory;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmControlpoint;
import de.dalvero.leanapps.leanqm.app.ui.activities.InitActivity;

import java.sql.SQLException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ControlpointSyncer implements Callback<List<LeanQmControlpoint>> {

    private final Context context;
    private final SyncCallback callback;

    private ControlpointSyncer(Context context, SyncCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public static ControlpointSyncer with(Context context, SyncCallback callback) {
        return new ControlpointSyncer(context, callback);
    }

    public void start() {

        try {
            // A RuntimeException while building the call is reported at once, before any
            // syncStarted has been sent.
            RestServiceFactory.with(getContext()).createDataservice().controlpoints(true).enqueue(this);
        } catch (RuntimeException e) {
            e.printStackTrace();
            getCallback().syncFailed(e.getMessage());
        }
    }

    public void onResponse(Call<List<LeanQmControlpoint>> call, final Response<List<LeanQmControlpoint>> response) {
        // syncStarted is sent before the response is handled. The background update may still be
        // running when onResponse returns.
        getCallback().syncStarted();
        if (response.isSuccessful()) {
            final List<LeanQmControlpoint> controlpoints = response.body();
            // A successful response with a null body schedules no work and sends neither success
            // nor failure.
            if (controlpoints != null) {
                new HeavyLoadHandler() {
                    @Override
                    protected String doInBackground(String... params) {
                        super.doInBackground(params);
                        try {
                            updateControlpoints(controlpoints);
                        } catch (SQLException e) {
                            e.printStackTrace();
                            getCallback().syncFailed(getContext().getString(R.string.error_sync_failed_exception, e.getMessage()));
                        }
                        return "HeavyLoadOperation Done";
                    }
                }.execute();
            }
        } else {
            getCallback().syncFailed(getContext().getString(R.string.error_sync_failed_http, response.code(), response.message()));
        }
    }

    private void updateControlpoints(List<LeanQmControlpoint> controlpoints) throws SQLException {
        Dao<Controlpoint, Long> controlpointDao = DaoManager.createDao(InitActivity.getConnectionSource(), Controlpoint.class);

        for (LeanQmControlpoint lqmControlpoint : controlpoints) {

            Controlpoint controlpoint;
            // Existing rows are reloaded so only uuid, name and image path are overwritten; new
            // rows take the server id.
            if (controlpointDao.idExists(lqmControlpoint.getId())) {
                controlpoint = controlpointDao.queryForId(lqmControlpoint.getId());
            } else {
                controlpoint = new Controlpoint();
                controlpoint.setId(lqmControlpoint.getId());
            }
            controlpoint.setUuid(lqmControlpoint.getUuid());
            controlpoint.setName(lqmControlpoint.getName());

            if (lqmControlpoint.getImageUrl() != null && !lqmControlpoint.getImageUrl().isEmpty()) {
                String fileName;
                // Takes the part after the last slash as the file name, e.g. "a/b/p.png" has its
                // last slash at index 3 and gives "p.png". With no slash, or a last slash at index
                // 0 or 1, the whole URL is used, so "/p.png" stays "/p.png".
                if (lqmControlpoint.getImageUrl().lastIndexOf("/") > 1) {
                    fileName = lqmControlpoint.getImageUrl().substring(lqmControlpoint.getImageUrl().lastIndexOf("/") + 1);
                } else {
                    fileName = lqmControlpoint.getImageUrl();
                }

                // Images are kept per control point in a folder named after its id, e.g.
                // /controlpoints/7 for id 7. The same folder and file name go to getSavePath, so
                // the stored path names the downloaded file.
                FileDownloader.with(getContext()).download(fileName, "/controlpoints/" + lqmControlpoint.getId(), lqmControlpoint.getImageUrl());
                controlpoint.setFileuploadPath(FileDownloader.getSavePath("/controlpoints/" + lqmControlpoint.getId(), fileName, getContext()));
            }

            controlpointDao.createOrUpdate(controlpoint);
            // One elementProcessed per point, sent only after its row was written.
            getCallback().elementProcessed();

        }
        // Sent once after all points; an SQL error earlier in the loop skips it.
        getCallback().syncSucceeded();
    }

    public void onFailure(Call<List<LeanQmControlpoint>> call, Throwable t) {
        // Transport failures carry no HTTP status, so only the throwable's message is reported.
        getCallback().syncFailed(getContext().getString(R.string.error_sync_failed_exception, t.getMessage()));
    }

    private Context getContext() {
        return context;
    }

    private SyncCallback getCallback() {
        return callback;
    }

}
