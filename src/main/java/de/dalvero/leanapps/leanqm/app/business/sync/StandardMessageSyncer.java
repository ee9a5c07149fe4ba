/*
 * Downloads the standard messages and replaces the local StandardMessage table with them. start
 * reports syncStarted and enqueues the Retrofit call with this object as its callback; a
 * successful body is written by updateStandardMessages inside a HeavyLoadHandler's doInBackground,
 * which reports syncSucceeded once every message is inserted. HTTP errors, transport failures and
 * SQLExceptions each end in syncFailed.
 */
package de.dalvero.leanapps.leanqm.app.business.sync;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import de.dalvero.leanapps.leanqm.app.R;
import de.dalvero.leanapps.leanqm.app.data.local.domain.StandardMessage;
import de.dalvero.leanapps.leanqm.app.data.rest.RestServiceFactory;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.dto.LeanQmStandardMessageDto;
import de.dalvero.leanapps.leanqm.app.ui.activities.InitActivity;

import java.sql.SQLException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StandardMessageSyncer implements Callback<List<LeanQmStandardMessageDto>> {

    private final Context context;
    private final SyncCallback callback;

    private Context getContext() {
        return context;
    }

    private SyncCallback getCallback() {
        return callback;
    }

    private StandardMessageSyncer(Context context, SyncCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public static StandardMessageSyncer with(Context context, SyncCallback callback) {
        return new StandardMessageSyncer(context, callback);
    }

    public void start() {
        getCallback().syncStarted();

        try {
            Call<List<LeanQmStandardMessageDto>> call = RestServiceFactory.with(getContext()).createDataservice().standardMessages(false);
            call.enqueue(this);
        } catch (RuntimeException e) {
            e.printStackTrace();
            getCallback().syncFailed(e.getMessage());
        }
    }

    private void updateStandardMessages(List<LeanQmStandardMessageDto> standardMessages) throws SQLException {
        Dao<StandardMessage, Integer> standardMessageDao = DaoManager.createDao(InitActivity.getConnectionSource(), StandardMessage.class);
        // One raw DELETE empties the table without loading its rows, so after a full run the table
        // holds only this response's messages, and an empty response leaves it empty.
        standardMessageDao.executeRaw("DELETE FROM " + standardMessageDao.getTableName() + ";");

        for (LeanQmStandardMessageDto lean_standardMessageDto : standardMessages) {
            // Each DTO becomes a fresh row with only title and text copied; duplicates in the
            // response become duplicate rows, and one elementProcessed is sent per row.
            StandardMessage standardMessage = new StandardMessage();
            standardMessage.setTitle(lean_standardMessageDto.getTitle());
            standardMessage.setText(lean_standardMessageDto.getText());
            standardMessageDao.create(standardMessage);
            getCallback().elementProcessed();
        }
        // Reached only when every insert succeeded; an SQLException skips it, the catch in
        // onResponse reports syncFailed instead, and the table stays partly filled.
        getCallback().syncSucceeded();
    }

    @Override
    public void onResponse(Call<List<LeanQmStandardMessageDto>> call, Response<List<LeanQmStandardMessageDto>> response) {
        // A non-2xx status takes the else branch with the HTTP code and message; only a successful
        // response touches the database.
        if (response.isSuccessful()) {
            final List<LeanQmStandardMessageDto> standardMessageDtos = response.body();
            new HeavyLoadHandler() {
                @Override
                protected String doInBackground(String... params) {
                    super.doInBackground(params);
                    try {
                        updateStandardMessages(standardMessageDtos);
                    } catch (SQLException e) {
                        e.printStackTrace();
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
     * Called by Retrofit when no response arrived; the throwable's message is formatted into the
     * sync error string.
     */
    @Override
    public void onFailure(Call<List<LeanQmStandardMessageDto>> call, Throwable t) {
        getCallback().syncFailed(getContext().getString(R.string.error_sync_failed_exception, t.getMessage()));
    }
}
