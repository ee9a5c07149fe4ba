/*
 * Keeps the local inbox table in step with the server. getAndCreateNotifications reads the stored
 * affiliate filter and enqueues a Retrofit request with this object as its callback. onResponse
 * then clears the InboxNotification table and inserts one row per returned DTO in a
 * HeavyLoadHandler background task, reporting progress and outcome through the optional
 * SyncCallback. deleteNotification removes one notification on the server and then starts the same
 * reload, while getAll reads the local rows through Manager's connection source.
 */
package de.dalvero.leanapps.leanqm.app.data.local.manager;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;

import de.dalvero.leanapps.leanqm.app.R;
import de.dalvero.leanapps.leanqm.app.business.sync.HeavyLoadHandler;
import de.dalvero.leanapps.leanqm.app.business.sync.SyncCallback;
import de.dalvero.leanapps.leanqm.app.data.local.domain.InboxNotification;
import de.dalvero.leanapps.leanqm.app.data.rest.RestServiceFactory;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.dto.LeanQmInboxNotificationDto;
import de.dalvero.leanapps.leanqm.app.helpers.StorageUtil;
import de.dalvero.leanapps.leanqm.app.ui.activities.InitActivity;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InboxManager extends Manager<InboxNotification> implements Callback<List<LeanQmInboxNotificationDto>> {

    private final SyncCallback callback;

    public InboxManager(Context context, SyncCallback callback) {
        super(context);
        this.callback = callback;
    }

    private SyncCallback getCallback() {
        return this.callback;
    }

    public void getAndCreateNotifications() {
        final SyncCallback callback = getCallback();

        // The preference stores the affiliate id as text, with -1 meaning none is chosen; text
        // that is not numeric makes Long.valueOf throw NumberFormatException.
        Long affiliateId = Long.valueOf(StorageUtil.with(getContext()).getString(StorageUtil.Preference.FILTER_AFFILIATE_ID));
        // Comparing with a long literal unboxes affiliateId, so this is a numeric test and not a
        // reference comparison.
        if (affiliateId == -1L) {
            affiliateId = null;
        }

        if (affiliateId == null) {
            // This runs before syncStarted, so a callback can receive syncFailed with no
            // syncStarted before it.
            getCallback().syncFailed("Einsatzort nicht gesetzt");
            return;
        }

        if (callback != null) {
            callback.syncStarted();
        }


        try {
            // enqueue returns at once and the result arrives later in onResponse or onFailure; a
            // RuntimeException thrown while building the service or the call is reported as
            // syncFailed.
            RestServiceFactory.with(getContext()).createDataservice().getInboxNotifications(affiliateId).enqueue(this);
        } catch (RuntimeException e) {
            e.printStackTrace();
            getCallback().syncFailed(e.getMessage());
        }
    }

    @Override
    public void onResponse(Call<List<LeanQmInboxNotificationDto>> call, final Response<List<LeanQmInboxNotificationDto>> response) {
        // A non-success status skips the rewrite and is reported with its HTTP code and message.
        if (response.isSuccessful()) {
            // The body is held in a final local so the anonymous background task can read it.
            final List<LeanQmInboxNotificationDto> inboxNotificationDtos = response.body();
            // The database rewrite runs in doInBackground. An SQLException there is reported as
            // syncFailed.
            new HeavyLoadHandler() {
                @Override
                protected String doInBackground(String... params) {
                    super.doInBackground(params);
                    try {
                        updateInboxNotifications(inboxNotificationDtos);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        if (getCallback() != null) {
                            getCallback().syncFailed(getContext().getString(R.string.error_sync_failed_exception, e.getMessage()));
                        }
                    }
                    // The string is only a fixed marker, because success or failure has already
                    // been reported through the callback.
                    return "LongOperation Sync Done";
                }
            }.execute();
        } else if (getCallback() != null) {
            getCallback().syncFailed(getContext().getString(R.string.error_sync_failed_http, response.code(), response.message()));
        }
    }

    @Override
    public void onFailure(Call<List<LeanQmInboxNotificationDto>> call, Throwable t) {
        if (getCallback() != null) {
            getCallback().syncFailed(getContext().getString(R.string.error_sync_failed_exception, t.getMessage()));
        }
    }

    private void updateInboxNotifications(List<LeanQmInboxNotificationDto> inboxNotificationDtos) throws SQLException {
        Dao<InboxNotification, Long> dao = DaoManager.createDao(InitActivity.getConnectionSource(), InboxNotification.class);
        // All existing rows are removed before any insert, so the table ends up mirroring the
        // server list exactly. An empty list leaves it empty, and an insert that throws midway
        // leaves only the rows written so far.
        dao.executeRaw("DELETE FROM " + dao.getTableName() + ";");
        final SyncCallback callback = getCallback();
        // For example, three DTOs give three inserted rows and three elementProcessed calls,
        // followed by one syncSucceeded.
        for (LeanQmInboxNotificationDto inboxNotificationDto : inboxNotificationDtos) {
            InboxNotification inboxNotification = new InboxNotification();
            inboxNotification.setText(inboxNotificationDto.getText());
            // The server's id is copied into the row instead of being generated locally.
            inboxNotification.setId(inboxNotificationDto.getId());
            dao.create(inboxNotification);
            if (callback != null) {
                callback.elementProcessed();
            }
        }
        if (callback != null) {
            getCallback().syncSucceeded();
        }
    }

    public List<InboxNotification> getAll() throws SQLException {
        ConnectionSource connectionSource = buildConnectionSource();
        // This uses Manager's own connection source, not InitActivity's source that the sync
        // writes through.
        Dao<InboxNotification, Long> dao = DaoManager.createDao(connectionSource, InboxNotification.class);
        List<InboxNotification> notifications = dao.queryForAll();
        connectionSource.closeQuietly();
        return notifications;
    }

    /**
     * The server delete runs synchronously inside doInBackground, and an IOException is only
     * printed. The reload starts there once the delete has returned.
     */
    public void deleteNotification(final InboxNotification notification) throws IOException {

        new HeavyLoadHandler() {
            @Override
            protected String doInBackground(String... params) {
                super.doInBackground(params);
                try {
                    // execute() blocks this background thread until the server answers. An HTTP
                    // error status does not throw, so the reload below runs in that case as well.
                    RestServiceFactory.with(InboxManager.this.getContext()).createDataservice().deleteInboxNotification(notification.getId()).execute();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                //Reload data from server after delete
                getAndCreateNotifications();
                return "LongOperation Delete Done";
            }
        }.execute();
    }
}
