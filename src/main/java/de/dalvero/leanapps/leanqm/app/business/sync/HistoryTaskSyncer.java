/*
 * Downloads the history tasks of the last three months for the stored affiliate, optionally
 * narrowed to one control point, and replaces the local HistoryTask table with them. start checks
 * the inputs and enqueues the Retrofit call with this object as its callback, so onResponse or
 * onFailure continues the work. On success the body goes to a HeavyLoadHandler, whose
 * doInBackground runs updateHistoryTasks. The SyncCallback gets syncStarted, one elementProcessed
 * per stored task, and then syncSucceeded or syncFailed; a missing affiliate fails before
 * syncStarted.
 */
package de.dalvero.leanapps.leanqm.app.business.sync;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import de.dalvero.leanapps.leanqm.app.R;
import de.dalvero.leanapps.leanqm.app.data.local.domain.HistoryTask;
import de.dalvero.leanapps.leanqm.app.data.rest.RestServiceFactory;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.dto.LeanQmHistoryTask;
import de.dalvero.leanapps.leanqm.app.helpers.StorageUtil;
import de.dalvero.leanapps.leanqm.app.ui.activities.InitActivity;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HistoryTaskSyncer implements Callback<List<LeanQmHistoryTask>> {
    private final Context context;
    private final SyncCallback callback;
    /**
     * Not final because start replaces the value "0" with null before the request is built.
     */
    private String controlpointId;

    private HistoryTaskSyncer(Context context, SyncCallback callback, String controlpointId) {
        this.context = context;
        this.callback = callback;
        this.controlpointId = controlpointId;
    }

    public static HistoryTaskSyncer with(Context context, SyncCallback callBack, String controlpointId) {
        return new HistoryTaskSyncer(context, callBack, controlpointId);
    }

    public void start() {
        // "0" is the value for no control point; SyncFactory passes it, and the call is then made
        // with null instead.
        if (controlpointId.equals("0")) {
            controlpointId = null;
        }
        long todayInLong = getDateForParam();
        // The stored affiliate id is a string; a value that Long.valueOf cannot parse throws out
        // of start before syncStarted, since this line sits outside the try.
        Long affiliateId = Long.valueOf(StorageUtil.with(getContext()).getString(StorageUtil.Preference.FILTER_AFFILIATE_ID));
        // -1 marks that no affiliate is chosen and is folded into null, so both cases take the
        // failure branch below.
        if (affiliateId == -1) {
            affiliateId = null;
        }
        if (affiliateId == null) {
            getCallback().syncFailed("Einsatzort nicht gesetzt");
            return;
        }
        getCallback().syncStarted();

        // Only runtime errors while building the service or enqueuing are caught here; network and
        // HTTP errors arrive later in onFailure or onResponse.
        try {
            Call<List<LeanQmHistoryTask>> call = RestServiceFactory.with(getContext()).createDataservice()
                    .historyTask(todayInLong, affiliateId, controlpointId, false);
            call.enqueue(this);
        } catch (RuntimeException e) {
            e.printStackTrace();
            getCallback().syncFailed(e.getMessage());
        }
    }

    /**
     * Returns now minus three calendar months as epoch milliseconds, keeping the time of day;
     * Calendar clamps the day, so day 31 becomes day 30 when the target month has only 30 days.
     */
    private long getDateForParam() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.MONTH, -3);
        return calendar.getTime().getTime();
    }

    @Override
    public void onResponse(Call<List<LeanQmHistoryTask>> call, Response<List<LeanQmHistoryTask>> response) {
        if (response.isSuccessful()) {
            final List<LeanQmHistoryTask> historyTasks = response.body();
            // The database work runs in doInBackground. syncSucceeded is reported from
            // onPostExecute once that work returns; a failed write cancels the task, so that
            // only syncFailed is reported.
            new HeavyLoadHandler() {
                @Override
                protected String doInBackground(String... params) {
                    super.doInBackground(params);
                    try {
                        updateHistoryTasks(historyTasks);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        cancel(false);
                        getCallback().syncFailed(getContext().getString(R.string.error_sync_failed_exception, e.getMessage()));
                    }
                    // The returned string is not read by onPostExecute.
                    return "LongOperation Sync Done";
                }

                @Override
                protected void onPostExecute(String result) {
                    getCallback().syncSucceeded();
                }
            }.execute();
            }else{
                getCallback().syncFailed(getContext().getString(R.string.error_sync_failed_http, response.code(), response.message()));
            }
        }

        /**
         * Deletes every stored history task first, so after a full run the table holds only the
         * received tasks; an empty list leaves it empty and sends no elementProcessed.
         */
        private void updateHistoryTasks(List<LeanQmHistoryTask> historyTasks) throws SQLException {
            Dao<HistoryTask, Long> historyTaskDao = DaoManager.createDao(InitActivity.getConnectionSource(), HistoryTask.class);
            List<HistoryTask> allHistoryTasks = historyTaskDao.queryForAll();
            historyTaskDao.delete(allHistoryTasks);

            for (LeanQmHistoryTask lean_historyTask : historyTasks) {
                HistoryTask historyTask;
                // After the delete, idExists is true only for an id already written earlier from
                // this same list, so a repeated id updates that row and its last copy wins.
                if (!historyTaskDao.idExists(lean_historyTask.getId())) {
                    historyTask = new HistoryTask();
                    historyTask.setId(lean_historyTask.getId());
                } else {
                    historyTask = historyTaskDao.queryForId(lean_historyTask.getId());
                }
                historyTask.setStatus(lean_historyTask.getStatus());
                historyTask.setName(lean_historyTask.getName());
                historyTask.setControlpoint(lean_historyTask.getControlpoint());
                historyTask.setDue(lean_historyTask.getDue());
                historyTask.setCompleted(lean_historyTask.getCompleted());
                historyTask.setUser(lean_historyTask.getUser());
                historyTaskDao.createOrUpdate(historyTask);
                getCallback().elementProcessed();
            }
        }


    @Override
    public void onFailure(Call<List<LeanQmHistoryTask>> call, Throwable t) {
        getCallback().syncFailed(getContext().getString(R.string.error_sync_failed_exception, t.getMessage()));
    }

    private Context getContext() {
        return context;
    }

    private SyncCallback getCallback() {
        return callback;
    }
}
