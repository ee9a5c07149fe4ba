/*
 * Drives the alert screen against the stub servers after a full sync as the test user. A complete
 * alert is uploaded with its one remaining photo, and then the alert and the photo file are
 * deleted locally. A blank text is refused, and an alert that fails to upload in an upload-only
 * sync stays in the local table.
 */
package de.dalvero.leanapps.leanqm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import de.dalvero.leanapps.leanqm.app.business.sync.SyncFactory;
import de.dalvero.leanapps.leanqm.app.business.sync.SyncFactory.SyncMode;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Alert;
import de.dalvero.leanapps.leanqm.app.data.local.domain.AlertFile;
import de.dalvero.leanapps.leanqm.app.data.local.manager.AlertManager;
import de.dalvero.leanapps.leanqm.app.data.rest.RestServiceFactory;
import de.dalvero.leanapps.leanqm.app.helpers.StorageUtil.Preference;
import de.dalvero.leanapps.leanqm.app.ui.activities.AlertActivity;
import de.dalvero.leanapps.leanqm.app.ui.activities.DashboardActivity;

public class AlertTest extends AppTest {

    private AlertActivity openAlert() throws Exception {
        syncedAsPruefer();
        AlertActivity screen = start(AlertActivity.class);
        EditText text = screen.findViewById(R.id.alert_edittext_text);
        // The screen fills its fields asynchronously, so waiting for this text means loading has
        // finished before a test acts on it.
        waitFor(() -> text.getText().toString().equals("Gerät ist defekt"));
        return screen;
    }

    @Test
    public void anAlertIsSavedUploadedWithItsPhotoAndRemovedLocally() throws Exception {
        AlertActivity screen = openAlert();
        Spinner controlpoints = screen.findViewById(R.id.alert_spinner_controlpoint);
        // Position 0 is an empty entry, so position 3 picks the third control point, which the
        // upload shows as id 3.
        assertEquals("", controlpoints.getItemAtPosition(0).toString());
        controlpoints.setSelection(3);
        ((Spinner) screen.findViewById(R.id.alert_spinner_affiliate)).setSelection(1);
        ((Spinner) screen.findViewById(R.id.alert_spinner_standard_message)).setSelection(1);
        EditText text = screen.findViewById(R.id.alert_edittext_text);
        // Choosing a standard message writes its text into the field, which the test then
        // overwrites.
        waitFor(() -> text.getText().toString().equals("Reinigung erforderlich"));
        text.setText("Regal 3 verschmutzt");
        ControlTest.menu(screen);
        ControlTest.takePhoto(screen);
        ControlTest.takePhoto(screen);
        LinearLayout photos = screen.findViewById(R.id.alert_imageuploads_container);
        // Removing the first photo leaves the second, which getCurrentImageUpload still names, so
        // that file is the one expected in the upload.
        photos.getChildAt(0).findViewById(R.id.button_remove).performClick();
        assertEquals(1, photos.getChildCount());
        File photo = new File(screen.getExternalFilesDir(null), screen.getCurrentImageUpload());
        // The size is taken now because the file is deleted once the upload has gone through.
        long size = photo.length();
        ControlTest.button(screen, R.id.alert_button_save).performClick();
        assertEquals(DashboardActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        // Waiting on both conditions covers the upload and the local deletion that follows it.
        waitFor(() -> stubs.records("alerts").size() == 1 && new AlertManager(app).getAll().isEmpty());
        JsonObject alert = stubs.records("alerts").get(0).getAsJsonObject();
        // The upload puts "Reinigung: " before the typed text, while the field held only the typed
        // text, so the prefix is added when saving.
        assertEquals("Reinigung: Regal 3 verschmutzt", alert.get("text").getAsString());
        assertEquals(3, alert.get("controlpointId").getAsLong());
        assertEquals(2, alert.get("affiliateId").getAsLong());
        assertEquals(1, alert.get("identityId").getAsLong());
        String url = alert.getAsJsonArray("fileuploads").get(0).getAsJsonObject().get("url").getAsString();
        assertTrue(url.endsWith(photo.getName()));
        // Downloading the returned url through the app's data service must give back as many bytes
        // as the local photo had.
        assertEquals(size, RestServiceFactory.with(app).createDataservice().downloadFileFrom(url).execute().body().bytes().length);
        waitFor(() -> !photo.exists());
        assertEquals(0, dao(AlertFile.class).countOf());
    }

    @Test
    public void anIncompleteAlertIsRefused() throws Exception {
        AlertActivity screen = openAlert();
        ((EditText) screen.findViewById(R.id.alert_edittext_text)).setText("   ");
        // Whitespace alone counts as incomplete: save stays hidden, and clicking it anyway only
        // shows the toast.
        assertTrue(ControlTest.button(screen, R.id.alert_button_save).isOrWillBeHidden());
        ControlTest.button(screen, R.id.alert_button_save).performClick();
        assertEquals(app.getString(R.string.message_content_incomplete), ShadowToast.getTextOfLatestToast());
        assertEquals(0, new AlertManager(app).getAll().size());
    }

    @Test
    public void anAlertTheServerRefusesStaysStored() throws Exception {
        syncedAsPruefer();
        Alert alert = new Alert();
        // Only a creation date and an affiliate are set, and the alert goes straight into the
        // local table without the screen.
        alert.setCreated(new java.sql.Date(System.currentTimeMillis()));
        alert.setAffiliateId(1);
        new AlertManager(app).save(alert);
        assertFalse(syncWithoutUI(SyncMode.UPLOAD_ONLY));
        // Besides the failed callback, the stored last-sync marker must not read as success.
        waitFor(() -> !SyncFactory.LAST_SYNC_SUCCESSFULL.equals(get(Preference.LAST_SYNC_SUCCEDED)));
        assertEquals(1, new AlertManager(app).getAll().size());
        assertEquals(0, stubs.records("alerts").size());
    }
}
