/*
 * Uploads all locally finished controls with their files, then replaces the local set of partially
 * done controls with the server's copy for the selected affiliate. startSync uploads each control
 * through uploadControl. uploadControl sends the files, posts the control through the REST
 * overload that matches its type, and deletes the local control, its selectable items and its
 * files only after a successful response. Once every upload has passed,
 * syncAllPartiallyDoneControls clears the remaining local controls and downloads decision,
 * measuring, radio and checkbox controls; radio and checkbox are stored as selections with their
 * items. The first failure aborts the whole run and is reported once through syncFailed.
 */
package de.dalvero.leanapps.leanqm.app.business.sync;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import de.dalvero.leanapps.leanqm.app.R;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Control;
import de.dalvero.leanapps.leanqm.app.data.local.domain.ControlDecision;
import de.dalvero.leanapps.leanqm.app.data.local.domain.ControlFileupload;
import de.dalvero.leanapps.leanqm.app.data.local.domain.ControlMeasuring;
import de.dalvero.leanapps.leanqm.app.data.local.domain.ControlSelectableItem;
import de.dalvero.leanapps.leanqm.app.data.local.domain.ControlSelection;
import de.dalvero.leanapps.leanqm.app.data.local.manager.ControlManager;
import de.dalvero.leanapps.leanqm.app.data.local.manager.SelectableItemManager;
import de.dalvero.leanapps.leanqm.app.data.rest.RestServiceFactory;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmControl;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmControlCheckboxes;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmControlDecision;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmControlMeasuring;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmControlRadio;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmFile;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmSelectableItem;
import de.dalvero.leanapps.leanqm.app.helpers.StorageUtil;
import de.dalvero.leanapps.leanqm.app.ui.activities.InitActivity;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Response;

class ControlSyncer extends EnitityWithFileuploadSyncer {

    private static final String TAG = ControlSyncer.class.getCanonicalName();

    private final ControlManager controlManager;
    /**
     * Manages the ControlSelectableItem rows that belong to selection controls.
     */
    private SelectableItemManager selectableItemManager;

    private ControlSyncer(final Context context, final SyncCallback callback) {
        super(context, callback);
        controlManager = new ControlManager(getContext());
        selectableItemManager = new SelectableItemManager(getContext());
    }

    public static ControlSyncer with(final Context applicationContext, final SyncCallback callback) {
        return new ControlSyncer(applicationContext, callback);
    }

    @Override
    protected void startSync() {
        List<Control> allControls = controlManager.getAll();

        boolean uploadFailed = false;
        // One try wraps the whole loop, so the first failing control stops all further uploads and
        // the partially done download is skipped.
        try {
            for (Control control : allControls) {
                uploadControl(control);
                getCallback().elementProcessed();
            }
            // Runs only after every control has uploaded, because it deletes all controls still
            // stored locally.
            syncAllPartiallyDoneControls();
        } catch (SQLException | IOException e) {
            Log.e(TAG, "error on uploading control and images", e);
            uploadFailed = true;
            getCallback().syncFailed(getContext().getString(R.string.error_sync_failed_exception, e.getMessage()));
        } catch (ImageUploadFailedException | ControlUploadFailedException e) {
            uploadFailed = true;
            getCallback().syncFailed(e.getMessage());
        }

        if (!uploadFailed) {
            getCallback().syncSucceeded();
        }
    }

    /**
     * Deletes by concrete subclass because ControlManager.delete needs the table class; a Control
     * of any other subclass is left in place.
     */
    private void syncAllPartiallyDoneControls() throws IOException, SQLException {
        //delete all partially done controls
        for (Control control : controlManager.getAll()) {
            if (control instanceof ControlDecision) {
                controlManager.delete((ControlDecision) control, ControlDecision.class);
            } else if (control instanceof ControlMeasuring) {
                controlManager.delete((ControlMeasuring) control, ControlMeasuring.class);
            } else if (control instanceof ControlSelection) {
                controlManager.delete((ControlSelection) control, ControlSelection.class);
            }
        }

        //create new ones
        Long affiliateId = Long.valueOf(StorageUtil.with(getContext()).getString(StorageUtil.Preference.FILTER_AFFILIATE_ID));

        // The affiliate filter is stored as a string, and -1 means none is selected. In that case
        // the IOException thrown here makes startSync send syncFailed.
        if (affiliateId != -1) {
            //Decision
            retrofit2.Call<List<LeanQmControlDecision>> caller = RestServiceFactory.with(getContext()).createDataservice().controlDecisionsPartiallyDone(affiliateId, true, "DECISION");
            // Each of the four requests is synchronous and sends the same affiliate id, the flag
            // true and a type string.
            Response<List<LeanQmControlDecision>> response = caller.execute();

            // A failed HTTP status, a null body or an empty list is skipped silently, so the sync
            // can still succeed with nothing downloaded.
            if (!response.isSuccessful() || response.body() == null || response.body().isEmpty()) {
                //nothing to do, if we only read
            } else {
                for (LeanQmControlDecision control : response.body()) {
                    savePartiallyDoneControlDecision(control);
                }
            }

            //Measuring
            retrofit2.Call<List<LeanQmControlMeasuring>> call2 = RestServiceFactory.with(getContext()).createDataservice().controlMeasuringsPartiallyDone(affiliateId, true, "MEASURING");
            // A SQLException while saving any downloaded control leaves the ones saved so far in
            // place and reaches startSync's handler.
            Response<List<LeanQmControlMeasuring>> response2 = call2.execute();

            if (!response2.isSuccessful() || response2.body() == null || response2.body().isEmpty()) {
                //nothing to do, if we only read
            } else {
                for (LeanQmControlMeasuring control : response2.body()) {
                    savePartiallyDoneControlMeasuring(control);
                }
            }

            //Radio
            retrofit2.Call<List<LeanQmControlRadio>> call3 = RestServiceFactory.with(getContext()).createDataservice().controlSelectionRadiosPartiallyDone(affiliateId, true, "RADIO");
            Response<List<LeanQmControlRadio>> response3 = call3.execute();

            if (!response3.isSuccessful() || response3.body() == null || response3.body().isEmpty()) {
                //nothing to do, if we only read
            } else {
                for (LeanQmControlRadio control : response3.body()) {
                    // Radio controls are stored as a ControlSelection plus one
                    // ControlSelectableItem per server item, keeping each item's selected flag.
                    savePartiallyDoneControlRadio(control);
                }
            }

            //Checkbox
            retrofit2.Call<List<LeanQmControlCheckboxes>> call4 = RestServiceFactory.with(getContext()).createDataservice().controlSelectionCheckboxessPartiallyDone(affiliateId, true, "CHECKBOXES");
            // Checkbox controls share the ControlSelection storage with radio controls, so both
            // end up in the same local table.
            Response<List<LeanQmControlCheckboxes>> response4 = call4.execute();

            if (!response4.isSuccessful() || response4.body() == null || response4.body().isEmpty()) {
                //nothing to do, if we only read
            } else {
                for (LeanQmControlCheckboxes control : response4.body()) {
                    savePartiallyDoneControlCheckbox(control);
                }
            }
        } else {
            throw new IOException("Einsatzort nicht gesetzt");
        }
    }

    private void savePartiallyDoneControlDecision(LeanQmControlDecision controlDecision) throws SQLException {
        // Control.of builds the local entity from the REST object; the result is cast to the
        // subclass whose table class is passed to savePartially.
        ControlDecision local = (ControlDecision) Control.of(controlDecision);
        controlManager.savePartially(local, ControlDecision.class);
    }

    private void savePartiallyDoneControlMeasuring(LeanQmControlMeasuring controlMeasuring) throws SQLException {
        ControlMeasuring local = (ControlMeasuring) Control.of(controlMeasuring);
        controlManager.savePartially(local, ControlMeasuring.class);
    }

    private void savePartiallyDoneControlRadio(LeanQmControlRadio controlRadio) throws SQLException {
        ControlSelection local = (ControlSelection) Control.of(controlRadio);
        controlManager.savePartially(local, ControlSelection.class);

        // Items are built with the just-saved local selection as their parent through
        // ControlSelectableItem.of.
        savePartiallyDoneSelectableItems(controlRadio.getItems(), local);
    }

    private void savePartiallyDoneControlCheckbox(LeanQmControlCheckboxes controlCheck) throws SQLException {
        ControlSelection local = (ControlSelection) Control.of(controlCheck);
        controlManager.savePartially(local, ControlSelection.class);

        savePartiallyDoneSelectableItems(controlCheck.getItems(), local);
    }

    /**
     * For each server item a local item is built with its parent selection and selected flag, then
     * saved; an empty list saves nothing.
     */
    private void savePartiallyDoneSelectableItems(List<LeanQmSelectableItem> items, ControlSelection local) {
        for (LeanQmSelectableItem item : items) {
            //create local-entity
            ControlSelectableItem localItem = ControlSelectableItem.of(item, local, item.isSelected());
            selectableItemManager.saveControlSelectableItem(localItem);
        }
    }

    /**
     * Order: convert, upload the files, post the control and delete it locally, and only then
     * remove file rows and files, so a rejected post keeps the files for the next run.
     */
    private void uploadControl(Control control) throws SQLException, IOException, ImageUploadFailedException, ControlUploadFailedException {
        LeanQmControl onlineEntity = LeanQmControl.of(control, getContext());

        List<LeanQmFile> imageInfos = uploadImagesOfControl(control);
        onlineEntity.setFileuploads(imageInfos);

        doUploadAndDeleteLocal(onlineEntity, control);

        //remove images
        List<ControlFileupload> controlImages = getFileuploadsOfControl(control);
        Dao<ControlFileupload, Long> imageDao = DaoManager.createDao(InitActivity.getConnectionSource(), ControlFileupload.class);
        for (ControlFileupload controlImage : controlImages) {
            imageDao.delete(controlImage);
            // Paths are relative to the app-specific external files directory; the boolean result
            // of delete is not checked.
            new File(getContext().getExternalFilesDir(null), controlImage.getRelativePath()).delete();
        }
    }

    private void doUploadAndDeleteLocal(LeanQmControl restClass, Control localC) throws IOException, ControlUploadFailedException {

        Response response;

        // isAssignableFrom is true when restClass's runtime class is that REST class or a
        // supertype of it. The first matching branch picks the overload and the local table class.
        // With no match a RuntimeException is thrown, which startSync does not catch.
        if (restClass.getClass().isAssignableFrom(LeanQmControlDecision.class)) {
            response = RestServiceFactory.with(getContext()).createDataservice().controls((LeanQmControlDecision) restClass).execute();
            deleteSuccessfulControl(response, localC, ControlDecision.class);
        } else if (restClass.getClass().isAssignableFrom(LeanQmControlMeasuring.class)) {
            response = RestServiceFactory.with(getContext()).createDataservice().controls((LeanQmControlMeasuring) restClass).execute();
            deleteSuccessfulControl(response, localC, ControlMeasuring.class);
        } else if (restClass.getClass().isAssignableFrom(LeanQmControlRadio.class)) {
            response = RestServiceFactory.with(getContext()).createDataservice().controls((LeanQmControlRadio) restClass).execute();
            deleteSuccessfulControl(response, localC, ControlSelection.class);
        } else if (restClass.getClass().isAssignableFrom(LeanQmControlCheckboxes.class)) {
            response = RestServiceFactory.with(getContext()).createDataservice().controls((LeanQmControlCheckboxes) restClass).execute();
            deleteSuccessfulControl(response, localC, ControlSelection.class);
        } else {
            Log.e(TAG, "cannot find a restmethod for class " + localC.getClass());
            throw new RuntimeException("cannot find a restmethod for class " + localC.getClass());
        }
    }

    /**
     * A non-2xx status throws before any local delete, so the control stays stored for the next
     * sync.
     */
    private void deleteSuccessfulControl(Response response, Control control, Class clazz) throws ControlUploadFailedException {
        if (!response.isSuccessful()) {
            throw new ControlUploadFailedException(response);
        } else {
            controlManager.delete(control, clazz);
            if (control instanceof ControlSelection) {
                // Selection controls also own selectable item rows, which are removed with them.
                selectableItemManager.deleteControlSelectableItemsForControl(control);
            }
        }
    }

    private List<LeanQmFile> uploadImagesOfControl(Control control) throws SQLException, IOException, ImageUploadFailedException {

        List<LeanQmFile> fileInfos = new ArrayList<>();

        // Timestamp in milliseconds, shared by all files of one control as their upload id.
        String generatedUploadId = Long.toString(new Date().getTime());
        List<ControlFileupload> controlImages = getFileuploadsOfControl(control);
        for (ControlFileupload controlImage : controlImages) {
            LeanQmFile fileInfo = uploadImage(generatedUploadId, controlImage);
            fileInfos.add(fileInfo);
        }
        return fileInfos;
    }

    private List<ControlFileupload> getFileuploadsOfControl(Control control) throws SQLException {
        Dao<ControlFileupload, Long> fileUploadDao = DaoManager.createDao(InitActivity.getConnectionSource(), ControlFileupload.class);
        // Selects ControlFileupload rows by the control_id column; it is called again after the
        // upload to remove those rows.
        return fileUploadDao.queryForEq("control_id", control.getId());
    }

    /**
     * Inner class so the message can use getContext; the message carries the HTTP status code and
     * text of the rejected upload.
     */
    private class ControlUploadFailedException extends Throwable {
        ControlUploadFailedException(Response response) {
            super(getContext().getString(R.string.error_sync_control_failed_exception, response.code(), response.message()));
        }
    }
}
