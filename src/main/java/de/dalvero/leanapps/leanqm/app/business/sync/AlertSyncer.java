/*
 * Uploads every locally stored alert to the REST service together with its attached files and
 * removes it locally once the server accepts it. startSync, the hook of the shared file-upload
 * base class, walks all alerts in order. For each alert, uploadImagesOfAlert sends the files
 * through the inherited uploadImage, and uploadAlert posts the alert carrying the returned file
 * infos. On success it deletes the alert, its AlertFile rows and the files on external storage,
 * then refreshes inbox notifications. Failures are reported per alert and the loop moves on, so
 * syncSucceeded is sent only when no alert failed.
 */
package de.dalvero.leanapps.leanqm.app.business.sync;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import de.dalvero.leanapps.leanqm.app.R;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Alert;
import de.dalvero.leanapps.leanqm.app.data.local.domain.AlertFile;
import de.dalvero.leanapps.leanqm.app.data.local.manager.AlertManager;
import de.dalvero.leanapps.leanqm.app.data.local.manager.InboxManager;
import de.dalvero.leanapps.leanqm.app.data.rest.RestServiceFactory;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmAlert;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmFile;
import de.dalvero.leanapps.leanqm.app.ui.activities.InitActivity;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Response;

class AlertSyncer extends EnitityWithFileuploadSyncer {

    private static final String TAG = AlertSyncer.class.getCanonicalName();

    /**
     * Reads all pending alerts and deletes each uploaded one.
     */
    private final AlertManager alertManager;

    private AlertSyncer(Context context, SyncCallback callback) {
        super(context, callback);
        this.alertManager = new AlertManager(getContext());
    }


    public static AlertSyncer with(Context applicationContext, SyncCallback callback) {
        return new AlertSyncer(applicationContext, callback);
    }

    @Override
    protected void startSync() {
        List<Alert> allAlerts = alertManager.getAll();

        boolean uploadFailed = false;
        // The try sits inside the loop, so one failing alert does not stop the rest; syncFailed
        // can therefore fire once for each failing alert.
        for (Alert alert : allAlerts) {
            try {
                uploadAlert(alert);
                getCallback().elementProcessed();
            } catch (SQLException | IOException e) {
                Log.e(TAG, "error on uploading control and images", e);
                uploadFailed = true;
                getCallback().syncFailed(getContext().getString(R.string.error_sync_failed_exception, e.getMessage()));
            } catch (ImageUploadFailedException | AlertUploadFailedException e) {
                uploadFailed = true;
                getCallback().syncFailed(e.getMessage());
            }
        }

        if (!uploadFailed) {
            getCallback().syncSucceeded();
        }
    }


    /**
     * Files go up before the alert so their server infos can be embedded in it. The request uses
     * execute, which blocks until the response arrives.
     */
    private void uploadAlert(Alert alert) throws SQLException, IOException, ImageUploadFailedException, AlertUploadFailedException {
        LeanQmAlert leanQmAlert = LeanQmAlert.of(alert);

        List<LeanQmFile> imageInfos = uploadImagesOfAlert(alert);
        leanQmAlert.setFileuploads(imageInfos);


        Response<ResponseBody> response = RestServiceFactory.with(getContext()).createDataservice().alerts(leanQmAlert).execute();

        // A rejected alert throws before anything is deleted, so the alert and its files stay for
        // the next sync.
        if (!response.isSuccessful()) {
            throw new AlertUploadFailedException(response);
        } else {
            alertManager.delete(alert);

            List<AlertFile> alertImages = getFileuploadsOfAlert(alert);
            Dao<AlertFile, Long> imageDao = DaoManager.createDao(InitActivity.getConnectionSource(), AlertFile.class);
            for (AlertFile alertImage : alertImages) {
                imageDao.delete(alertImage);
                // Files are resolved relative to the app-specific external files directory; the
                // boolean result of delete is not checked.
                new File(getContext().getExternalFilesDir(null), alertImage.getRelativePath()).delete();
            }

            // The inbox is fetched again after each successful upload, so it runs once per
            // uploaded alert.
            new InboxManager(getContext(), getCallback()).getAndCreateNotifications();
        }
    }


    private List<LeanQmFile> uploadImagesOfAlert(Alert alert) throws SQLException, IOException, ImageUploadFailedException {

        List<LeanQmFile> fileInfos = new ArrayList<>();
        // Current time in milliseconds as text; all files of one alert share this id, and each
        // alert gets its own.
        String generatedUploadId = Long.toString(new Date().getTime());

        List<AlertFile> alertFiles = getFileuploadsOfAlert(alert);
        for (AlertFile alertFile : alertFiles) {
            LeanQmFile fileInfo = uploadImage(generatedUploadId, alertFile);
            fileInfos.add(fileInfo);
        }
        return fileInfos;
    }


    private List<AlertFile> getFileuploadsOfAlert(Alert alert) throws SQLException {
        Dao<AlertFile, Long> fileUploadDao = DaoManager.createDao(InitActivity.getConnectionSource(), AlertFile.class);
        // Selects AlertFile rows by the alert_id column; it still finds them after the alert was
        // deleted, because only the id value held by the object is used.
        return fileUploadDao.queryForEq("alert_id", alert.getId());
    }


    /**
     * Inner, non-static class so the constructor can reach getContext for the localized message;
     * extending Throwable lets startSync catch it next to the checked exceptions.
     */
    private class AlertUploadFailedException extends Throwable {
        AlertUploadFailedException(Response response) {
            super(getContext().getString(R.string.error_sync_alert_failed_exception, response.code(), response.message()));
        }
    }
}
