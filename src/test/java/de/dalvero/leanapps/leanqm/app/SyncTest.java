/*
 * Runs the app's synchronisation against the local server in two ways. One is through
 * SynchronisationActivity, whose SyncProgress rows show each step as finished or failed. The other
 * is without UI, through syncWithoutUI, single syncers and AutoSyncService. Tests build local
 * state with syncedAsPruefer, logInAs and pendingControl, and change the server's records through
 * stubs.records before a run. They then check the rows, the records the server received and the
 * local tables.
 */
package de.dalvero.leanapps.leanqm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import de.dalvero.leanapps.leanqm.app.business.sync.DataLoggerSyncer;
import de.dalvero.leanapps.leanqm.app.business.sync.InboxSyncer;
import de.dalvero.leanapps.leanqm.app.business.sync.SyncFactory;
import de.dalvero.leanapps.leanqm.app.business.sync.SyncFactory.SyncMode;
import de.dalvero.leanapps.leanqm.app.data.local.domain.ControlDecision;
import de.dalvero.leanapps.leanqm.app.data.local.domain.ControlFileupload;
import de.dalvero.leanapps.leanqm.app.data.local.domain.DataLogger;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Fileupload;
import de.dalvero.leanapps.leanqm.app.data.local.domain.HistoryTask;
import de.dalvero.leanapps.leanqm.app.data.local.manager.ControlManager;
import de.dalvero.leanapps.leanqm.app.data.local.manager.ManagerFactory;
import de.dalvero.leanapps.leanqm.app.data.rest.RestServiceFactory;
import de.dalvero.leanapps.leanqm.app.helpers.AutoSyncService;
import de.dalvero.leanapps.leanqm.app.helpers.StorageUtil.Preference;
import de.dalvero.leanapps.leanqm.app.ui.activities.SynchronisationActivity;
import de.dalvero.leanapps.leanqm.app.ui.views.SyncProgress;

public class SyncTest extends AppTest {

    /** A done decision for the task, stored as the control screen stores it, with one photo. */
    private ControlDecision pendingControl(long taskId) throws Exception {
        ControlDecision control = new ControlDecision();
        control.setTaskId(taskId);
        control.setRating("rating.green");
        control.setYesRating("rating.green");
        control.setNoRating("rating.red");
        control.setYesChosen(true);
        control.setUserName("Muster Max");
        control.setCompleted(new java.sql.Date(System.currentTimeMillis()));
        ControlManager controls = new ControlManager(app);
        // Task 101 is stored with save and any other id with savePartially. The tests that use 999
        // expect the server to refuse that upload with 404.
        if (taskId == 101) {
            controls.save(control, ControlDecision.class);
        } else {
            controls.savePartially(control, ControlDecision.class);
        }
        // The ControlFileupload row stores only the path below the external files directory and
        // links to the control by its id. For that reason the control must already have been
        // saved, so that getId() is set.
        File photo = new File(app.getExternalFilesDir(null), "control_images/photo" + taskId + ".jpg");
        photo.getParentFile().mkdirs();
        // The bytes "photo of <id>" are what the sync-screen test downloads again from the server
        // after the upload.
        Files.write(photo.toPath(), ("photo of " + taskId).getBytes(StandardCharsets.UTF_8));
        ControlFileupload upload = new ControlFileupload();
        upload.setRelativePath("control_images/" + photo.getName());
        upload.setControlId(control.getId());
        dao(ControlFileupload.class).create(upload);
        return control;
    }

    /**
     * The rows signal each step's result by making either the finished image or the error image
     * visible.
     */
    private static boolean shows(SyncProgress row, int view) {
        return row.findViewById(view).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theSyncScreenUploadsDownloadsAndShowsEachStep() throws Exception {
        syncedAsPruefer();
        pendingControl(101);
        // setup() takes the activity through create, start and resume, and the sync begins without
        // any click.
        SynchronisationActivity screen = Robolectric.buildActivity(SynchronisationActivity.class).setup().get();
        SyncProgress identities = screen.findViewById(R.id.synchprogress_identities);
        // Only the identities row is awaited before all the other rows are checked at once, so the
        // test relies on identities finishing last.
        waitFor(() -> shows(identities, R.id.img_sync_finished));
        for (int row : new int[]{R.id.syncprogress_controls, R.id.syncprogress_alerts, R.id.syncprogress_affiliates, R.id.syncprogress_controlpoints,
                R.id.syncprogress_standard_messages, R.id.syncprogress_tasks, R.id.syncprogress_inbox, R.id.synchprogress_historyTasks}) {
            // The row's resource name is the assertion message, so a failure names the step that
            // did not finish.
            assertTrue(screen.getResources().getResourceEntryName(row), shows(screen.findViewById(row), R.id.img_sync_finished));
        }
        // The counters show how many items a step handled: one uploaded control and six downloaded
        // tasks.
        assertEquals("(1)", ((SyncProgress) screen.findViewById(R.id.syncprogress_controls)).getTextProgressCounter().getText().toString());
        assertEquals("(6)", ((SyncProgress) screen.findViewById(R.id.syncprogress_tasks)).getTextProgressCounter().getText().toString());
        // The first control the server received carries the uploaded photo's URL. Downloading from
        // that URL must give back the bytes written by pendingControl.
        JsonObject posted = stubs.records("controls").get(0).getAsJsonObject();
        String photoUrl = posted.getAsJsonArray("fileuploads").get(0).getAsJsonObject().get("url").getAsString();
        assertEquals("photo of 101", RestServiceFactory.with(app).createDataservice().downloadFileFrom(photoUrl).execute().body().string());
        // After a successful upload the local control is deleted, while the download steps fill
        // the inbox and history tables.
        assertEquals(0, new ControlManager(app).getAll().size());
        assertEquals(2, ManagerFactory.getInboxManager(app, null).getAll().size());
        assertEquals(3, ManagerFactory.getHistoryTaskManager(app).getAll().size());
    }

    @Test
    public void aFailedStepIsShownWithItsText() throws Exception {
        syncedAsPruefer();
        // The control for task 999 makes the controls step fail with the 404 in the first error
        // line below.
        pendingControl(999);
        // a control point without image makes the server answer 400, which ends the chain there
        stubs.records("controlpoints").get(0).getAsJsonObject().remove("image");
        SynchronisationActivity screen = Robolectric.buildActivity(SynchronisationActivity.class).setup().get();
        waitFor(() -> shows(screen.findViewById(R.id.syncprogress_controlpoints), R.id.img_sync_error));
        assertTrue(shows(screen.findViewById(R.id.syncprogress_controls), R.id.img_sync_error));
        // Each failed step adds its own line ending in CRLF, in the order the steps run: controls
        // first, then control points.
        assertEquals(app.getString(R.string.error_sync_control_failed_exception, 404, "Not Found") + "\r\n"
                        + app.getString(R.string.error_sync_failed_http, 400, "Bad Request") + "\r\n",
                ((TextView) screen.findViewById(R.id.text_sync_errors)).getText().toString());
    }

    @Test
    public void aRefusedUploadKeepsTheControlForTheNextSync() throws Exception {
        syncedAsPruefer();
        pendingControl(999);
        // A refused upload makes UPLOAD_ONLY return false and keeps both the control and its file
        // row for a later sync.
        assertFalse(syncWithoutUI(SyncMode.UPLOAD_ONLY));
        assertEquals(1, new ControlManager(app).getAll().size());
        assertEquals(1, dao(ControlFileupload.class).countOf());
        // a full sync goes on after the refusal, keeps the task of a control still to be sent done
        // and ends reporting the failure
        pendingControl(101);
        set(Preference.LAST_SYNC_SUCCEDED, "");
        assertFalse(syncWithoutUI(SyncMode.FULLSYNC));
        waitFor(() -> !get(Preference.LAST_SYNC_SUCCEDED).isEmpty());
        assertFalse(SyncFactory.LAST_SYNC_SUCCESSFULL.equals(get(Preference.LAST_SYNC_SUCCEDED)));
        assertTrue(ManagerFactory.getTaskManager(app).getById(101).isCompleted());
    }

    @Test
    public void uploadOnlyStopsAfterTheUploadsAndEverySyncOfTheProcessRuns() throws Exception {
        logInAs("pruefer", "geheim");
        set(Preference.FILTER_AFFILIATE_ID, "1");
        // Even with no earlier sync, UPLOAD_ONLY succeeds here but downloads nothing, so the
        // affiliate table stays empty.
        assertTrue(syncWithoutUI(SyncMode.UPLOAD_ONLY));
        assertEquals(0, ManagerFactory.getAffiliateManager(app).getAll().size());
        syncedAsPruefer();
        pendingControl(101);
        assertTrue(syncWithoutUI(SyncMode.UPLOAD_ONLY));
        // Exactly one control reached the server, and UPLOAD_ONLY stores the same success marker
        // as a full sync.
        assertEquals(1, stubs.records("controls").size());
        assertEquals(SyncFactory.LAST_SYNC_SUCCESSFULL, get(Preference.LAST_SYNC_SUCCEDED));
    }

    @Test
    public void withoutAffiliateTheSyncFails() throws Exception {
        logInAs("pruefer", "geheim");
        // Without FILTER_AFFILIATE_ID set, the full sync fails and no task is stored.
        assertFalse(syncWithoutUI(SyncMode.FULLSYNC));
        assertEquals(0, ManagerFactory.getTaskManager(app).getAll().size());
        // the control upload and the data logger sync report the failure alone
        syncedAsPruefer();
        pendingControl(101);
        set(Preference.FILTER_AFFILIATE_ID, "-1");
        SynchronisationActivity screen = Robolectric.buildActivity(SynchronisationActivity.class).setup().get();
        waitFor(() -> shows(screen.findViewById(R.id.syncprogress_alerts), R.id.img_sync_finished));
        assertTrue(shows(screen.findViewById(R.id.syncprogress_controls), R.id.img_sync_error));
        Outcome loggers = new Outcome();
        DataLoggerSyncer.with(app, loggers).start();
        assertFalse(loggers.await().succeeded);
    }

    @Test
    public void aMissingDocumentIsToastedAndAnInboxErrorStatusFailsTheInboxSync() throws Exception {
        // Giving the first template's first file a name the file server does not have makes the
        // document download fail. That failure is toasted as the global HTTP error text followed
        // by the file-upload error.
        stubs.records("templates").get(0).getAsJsonObject().getAsJsonArray("fileuploads").get(0).getAsJsonObject().addProperty("name", "fehlt.txt");
        syncedAsPruefer();
        waitFor(() -> ShadowToast.showedToast(app.getResources().getString(R.string.error_http_global) + app.getString(R.string.error_fileupload)));
        set(Preference.DATA_URL, stubs.baseUrl() + "nowhere/");
        Outcome inbox = new Outcome();
        InboxSyncer.with(app, inbox).start();
        assertFalse(inbox.await().succeeded);
    }

    @Test
    public void theTimerOfAutoSyncServiceRunsAFullSync() throws Exception {
        logInAs("pruefer", "geheim");
        set(Preference.FILTER_AFFILIATE_ID, "1");
        // create() alone starts the service's timer, and the test waits until the timer's full
        // sync has stored seven tasks.
        ServiceController<AutoSyncService> service = Robolectric.buildService(AutoSyncService.class).create();
        try {
            waitFor(() -> ManagerFactory.getTaskManager(app).getAll().size() == 7);
        } finally {
            service.destroy();
        }
        // destroying the service ends its timer's thread
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().startsWith("Timer-")));
    }

    @Test
    public void documentsAndControlpointImagesAreDownloaded() throws Exception {
        syncedAsPruefer();
        Fileupload document = dao(Fileupload.class).queryForId(1L);
        assertTrue(new String(Files.readAllBytes(new File(document.getSavePath()).toPath()), StandardCharsets.UTF_8).startsWith("Anleitung"));
        // After the sync, the document with id 1 must be saved on disk with its content, and task
        // 103's control point image must exist as a file.
        assertTrue(new File(ManagerFactory.getTaskManager(app).getById(103).getControlpoint().getFileuploadPath()).exists());
    }

    @Test
    public void theDataLoggerSyncerStoresLoggersAndTheirHistory() throws Exception {
        syncedAsPruefer();
        DataLoggerSyncer.with(app, new Outcome()).start();
        // The syncer runs asynchronously, so the test waits for the history entry linked to data
        // logger 1 before reading the logger itself.
        waitFor(() -> dao(HistoryTask.class).queryForEq("data_logger_id", 1L).size() == 1);
        assertEquals(1, dao(DataLogger.class).queryForId(1L).getId());
    }
}
