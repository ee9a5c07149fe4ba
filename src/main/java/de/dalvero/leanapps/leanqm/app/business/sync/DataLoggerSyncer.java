/*
 * Pulls the data logger list from the REST data service and mirrors it into the local ORMLite
 * table, then replaces the locally stored controls that are linked to a data logger. start()
 * enqueues the request with this object as its Retrofit callback. onResponse hands the body to a
 * HeavyLoadHandler whose doInBackground saves the loggers first and then fetches done controls
 * with a blocking call, so controls can only link to loggers already stored. Progress goes to the
 * SyncCallback: syncStarted, elementProcessed per saved logger or control, then syncSucceeded
 * after both steps or syncFailed with a localized message.
 */
package de.dalvero.leanapps.leanqm.app.business.sync;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import de.dalvero.leanapps.leanqm.app.R;
import de.dalvero.leanapps.leanqm.app.data.local.domain.DataLogger;
import de.dalvero.leanapps.leanqm.app.data.local.domain.HistoryTask;
import de.dalvero.leanapps.leanqm.app.data.rest.RestServiceFactory;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmDataLogger;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.dto.LeanQmHistoryTask;
import de.dalvero.leanapps.leanqm.app.helpers.StorageUtil;
import de.dalvero.leanapps.leanqm.app.ui.activities.InitActivity;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DataLoggerSyncer implements Callback<List<LeanQmDataLogger>> {

  private final Context context;
  private final SyncCallback callback;

  private DataLoggerSyncer(Context context, SyncCallback callback) {
    this.context = context;
    this.callback = callback;
  }

  /**
   * Instances come only from here, because the constructor is private.
   */
  public static DataLoggerSyncer with(Context context, SyncCallback callback) {
    return new DataLoggerSyncer(context, callback);
  }

  public void start() {
    getCallback().syncStarted();
    try {
      Call<List<LeanQmDataLogger>> call = RestServiceFactory.with(getContext())
        .createDataservice()
        .dataLoggers(true, false);
      // enqueue returns at once; the result arrives later in onResponse or onFailure below.
      call.enqueue(this);
    } catch (RuntimeException e) {
      e.printStackTrace();
      getCallback().syncFailed(e.getMessage());
    }
  }

  @Override
  public void onResponse(Call<List<LeanQmDataLogger>> call, Response<List<LeanQmDataLogger>> response) {
    // When HTTP status is 2xx
    if (response.isSuccessful()) {
      final List<LeanQmDataLogger> dataLoggers = response.body();
      // The database work and the follow-up control request run inside doInBackground; the
      // follow-up uses blocking execute().
      new HeavyLoadHandler() {

        @Override
        protected String doInBackground(String... params) {
          super.doInBackground(params);
          try {
            saveOrUpdateDataLogger(dataLoggers);
          } catch (SQLException | IOException e) {
            e.printStackTrace();
            // syncSucceeded is only called at the end of saveOrUpdateDataLogger, so after an
            // exception the caller gets syncFailed alone.
            getCallback().syncFailed(getContext().getString(R.string.error_sync_failed_exception, e.getMessage()));
          }
          return "LongOperation Sync Done";
        }
      }.execute();
    } else {
      getCallback().syncFailed(getContext().getString(R.string.error_sync_failed_http, response.code(), response.message()));
    }
  }

  private void saveOrUpdateDataLogger(List<LeanQmDataLogger> allDataLoggers) throws SQLException, IOException {
    Dao<DataLogger, Long> dataLoggerDao = DaoManager.createDao(InitActivity.getConnectionSource(), DataLogger.class);
    for (LeanQmDataLogger leanQmDataLogger : allDataLoggers) {
      DataLogger dataLogger;
      // Upsert keyed by the server id: an existing row is reloaded so fields not set here keep
      // their stored values, and a new row takes the server id rather than a generated one.
      if (dataLoggerDao.idExists(leanQmDataLogger.getId()))
        dataLogger = dataLoggerDao.queryForId(leanQmDataLogger.getId());
      else {
        dataLogger = new DataLogger();
        dataLogger.setId(leanQmDataLogger.getId());
      }
      dataLogger.setName(leanQmDataLogger.getName());
      dataLoggerDao.createOrUpdate(dataLogger);
      getCallback().elementProcessed();
    }
    // Runs after every logger is stored, because saveControlWithDataLogger keeps a control only
    // when its logger id is found locally.
    syncAllDoneControlsWithDataLogger();
    getCallback().syncSucceeded();
  }

  private void syncAllDoneControlsWithDataLogger() throws IOException, SQLException {
    // The affiliate filter is stored as a string; -1 marks it unset and becomes an IOException,
    // which the background catch reports through syncFailed.
    Long affiliateId = Long.valueOf(StorageUtil.with(getContext()).getString(StorageUtil.Preference.FILTER_AFFILIATE_ID));
    affiliateId = affiliateId == -1 ? null : affiliateId;
    if (affiliateId == null) {
      throw new IOException("Einsatzort nicht gesetzt");
    }
    // execute() blocks until the server answers; a non-2xx status or an empty list leaves the
    // stored controls untouched.
    Response<List<LeanQmHistoryTask>> response = RestServiceFactory.with(getContext())
      .createDataservice()
      .controlMeasuringDoneWithDataLogger(0L, affiliateId, true)
      .execute();
    // When HTTP status is 2xx and there are done controls to save
    if (response.isSuccessful() && (response.body() != null && !response.body().isEmpty())) {
      // Remove previously stored data logger controls once before saving the new ones
      Dao<HistoryTask, Long> historyTaskDao = DaoManager.createDao(InitActivity.getConnectionSource(), HistoryTask.class);
      // Deletes every history task that currently has a data logger id, so controls the server no
      // longer returns disappear locally.
      historyTaskDao.delete(historyTaskDao.queryBuilder().where().isNotNull("data_logger_id").query());
      for (LeanQmHistoryTask leanQmHistoryTask : response.body())
        saveControlWithDataLogger(leanQmHistoryTask);
    }
  }

  private void saveControlWithDataLogger(LeanQmHistoryTask leanQmHistoryTask) throws SQLException {
    Dao<HistoryTask, Long> historyTaskDao = DaoManager.createDao(InitActivity.getConnectionSource(), HistoryTask.class);

    Dao<DataLogger, Long> dataLoggerDao = DaoManager.createDao(InitActivity.getConnectionSource(), DataLogger.class);

    HistoryTask historyTask;
    // Linked tasks were just deleted, so an existing id here is a task without a logger; it is
    // reloaded and overwritten, otherwise a new row with the server id is built.
    if (historyTaskDao.idExists(leanQmHistoryTask.getId()))
      historyTask = historyTaskDao.queryForId(leanQmHistoryTask.getId());
    else {
      historyTask = new HistoryTask();
      historyTask.setId(leanQmHistoryTask.getId());
    }
    historyTask.setStatus(leanQmHistoryTask.getStatus());
    historyTask.setName(leanQmHistoryTask.getName());
    historyTask.setControlpoint(leanQmHistoryTask.getControlpoint());
    historyTask.setDue(leanQmHistoryTask.getDue());
    historyTask.setCompleted(leanQmHistoryTask.getCompleted());
    historyTask.setUser(leanQmHistoryTask.getUser());

    // A control whose logger is not in the local table is dropped without being saved or counted.
    DataLogger dataLogger = dataLoggerDao.queryForId(leanQmHistoryTask.getDataLoggerId());
    if (dataLogger != null) {
      historyTask.setDataLoggerId(dataLogger.getId());
      historyTaskDao.createOrUpdate(historyTask);
      getCallback().elementProcessed();
    }
  }

  @Override
  public void onFailure(Call<List<LeanQmDataLogger>> call, Throwable t) {
    // Transport errors such as a missing connection land here; the throwable's message fills the
    // exception template.
    getCallback().syncFailed(getContext().getString(R.string.error_sync_failed_exception, t.getMessage()));
  }

  private Context getContext() {
    return context;
  }

  private SyncCallback getCallback() {
    return callback;
  }
}
