/*
 * Tests the task history, the inbox and QR scanning under Robolectric, using AppTest's helpers.
 * rows() renders every adapter row afresh and joins the texts of the given TextView ids with " | "
 * in the given order, so each test compares one string per row. The QR tests encode a real QR
 * image with ZXing, decode it and hand the result to the QR screen's callback. They then feed the
 * activity result back to the dashboard and wait for its reload before reading the list through
 * DashboardTest.rows().
 */
package de.dalvero.leanapps.leanqm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.RGBLuminanceSource;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import de.dalvero.leanapps.leanqm.app.data.local.manager.ManagerFactory;
import de.dalvero.leanapps.leanqm.app.helpers.StorageUtil.Preference;
import de.dalvero.leanapps.leanqm.app.ui.activities.DashboardActivity;
import de.dalvero.leanapps.leanqm.app.ui.activities.InboxActivity;
import de.dalvero.leanapps.leanqm.app.ui.activities.QRActivity;
import de.dalvero.leanapps.leanqm.app.ui.activities.TaskHistoryActivity;

public class HistoryInboxQrTest extends AppTest {

    private static List<String> rows(Activity screen, int list, int... texts) {
        ListView view = screen.findViewById(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            View row = view.getAdapter().getView(i, null, view);
            StringBuilder line = new StringBuilder();
            for (int text : texts) {
                // Unlike texts() in DashboardTest, empty texts keep their separator. Each id must
                // name a TextView present in every row.
                line.append(line.length() > 0 ? " | " : "").append(((TextView) row.findViewById(text)).getText());
            }
            rows.add(line.toString());
        }
        return rows;
    }

    private static List<String> history(TaskHistoryActivity screen) {
        // Each history row reads as task name | controlpoint info | status.
        return rows(screen, R.id.list_taskHistory, R.id.task_name, R.id.task_info, R.id.task_status);
    }

    @Test
    public void theHistoryListsCompletedTasksNewestFirstAndFiltersByControlpoint() throws Exception {
        syncedAsPruefer();
        TaskHistoryActivity screen = start(TaskHistoryActivity.class);
        // Two completed tasks are expected, newest first. The list loads in the background, so its
        // size is awaited.
        waitFor(() -> history(screen).size() == 2);
        assertEquals(Arrays.asList("Zustand Ausgabe | Ausgabe | Gelb", "Temperatur Kühlraum | Kühlraum | Grün"), history(screen));
        View row = ((ListView) screen.findViewById(R.id.list_taskHistory)).getAdapter().getView(0, null, null);
        assertEquals("Muster Max", ((TextView) row.findViewById(R.id.task_user)).getText().toString());
        Spinner filter = screen.findViewById(R.id.controlpointFilter);
        // Position 0 is the all-areas entry. Selecting 1 leaves only the Kühlraum task, 3 leaves
        // none, and going back to 0 restores both.
        assertEquals("Alle Prüfbereiche", filter.getItemAtPosition(0).toString());
        filter.setSelection(1);
        waitFor(() -> history(screen).size() == 1);
        assertEquals("Temperatur Kühlraum | Kühlraum | Grün", history(screen).get(0));
        filter.setSelection(3);
        waitFor(() -> history(screen).isEmpty());
        filter.setSelection(0);
        waitFor(() -> history(screen).size() == 2);
    }

    @Test
    public void theInboxListsNotificationsAndRemovesThemOnTheServer() throws Exception {
        syncedAsPruefer();
        Outcome inbox = new Outcome();
        ManagerFactory.getInboxManager(app, inbox).getAndCreateNotifications();
        inbox.await();
        InboxActivity screen = start(InboxActivity.class);
        assertEquals(Arrays.asList("Kühlraum am Freitag gesperrt", "Neue Hygieneregeln ab Montag"), rows(screen, R.id.list_inbox, R.id.textFirstInbox));
        ListView list = screen.findViewById(R.id.list_inbox);
        // The assertion right after the click shows the row leaves the list at once. Removal on
        // the server and from local storage finishes later and is awaited.
        list.getAdapter().getView(0, null, list).findViewById(R.id.button_remove_inbox).performClick();
        assertEquals(Arrays.asList("Neue Hygieneregeln ab Montag"), rows(screen, R.id.list_inbox, R.id.textFirstInbox));
        waitFor(() -> stubs.records("inbox").size() == 1 && ManagerFactory.getInboxManager(app, null).getAll().size() == 1);
        // A dashboard started afterwards shows the one remaining stored notification in its badge.
        DashboardActivity dashboard = start(DashboardActivity.class);
        TextView badge = DashboardTest.menuItem(dashboard, R.id.action_nav_inbox).getActionView().findViewById(R.id.inbox);
        assertEquals("1", badge.getText().toString());
    }

    /** The camera is a device: the library's callback gets the code decoded from a QR image made here. */
    private List<String> scan(String text) throws Exception {
        DashboardActivity dashboard = syncedDashboard();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The QR action needs the camera permission granted first. It starts the scanner for a
        // result, and that intent is reused to start QRActivity.
        dashboard.onOptionsItemSelected(DashboardTest.menuItem(dashboard, R.id.action_qr));
        Intent scanning = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        QRActivity qr = start(QRActivity.class, scanning);
        // The 200 x 200 BitMatrix becomes row-major ARGB pixels: index i is x = i % 200, y = i /
        // 200, so i = 201 is (1, 1). Set modules are opaque black and the rest opaque white.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = code.get(i % 200, i / 200) ? 0xff000000 : 0xffffffff;
        }
        // Decoding the pixels with ZXing yields a real Result, which is wrapped with no source
        // image and passed straight to the activity's callback.
        qr.barcodeResult(new BarcodeResult(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(200, 200, pixels)))), null));
        assertTrue(qr.isFinishing());
        // The QR screen's result code and intent are delivered to the dashboard as the answer to
        // the scanning request.
        shadowOf(dashboard).receiveResult(scanning, shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
        // Android resumes the Dashboard after the result; its reload runs on AsyncTask's serial executor
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(dashboard);
        // An empty task queued behind the reload can only run after it, so waiting up to 10
        // seconds for that task waits for the reload. Idling the main looper then runs the
        // reload's UI update.
        FutureTask<Void> reloaded = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(reloaded);
        reloaded.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // After a scan, the QR filter button is visible and the scanned text is stored as the
        // latest scan.
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.buttonByQR).getVisibility());
        assertEquals(text, get(Preference.LATEST_QR_SCAN));
        return DashboardTest.rows(dashboard);
    }

    @Test
    public void aScannedControlpointShowsOnlyItsTasks() throws Exception {
        List<String> rows = scan("0d9e4b7a-5c3f-4e2a-8b61-7a4c2d9f1e02");
        // This UUID is expected to select Ausgabe, whose header and two tasks make up the whole
        // list.
        assertEquals(3, rows.size());
        assertEquals("Ausgabe", rows.get(0));
        assertTrue(rows.get(1).startsWith("Zustand Ausgabe"));
        assertTrue(rows.get(2).startsWith("Hygienecheck"));
    }

    @Test
    public void aScannedUuidOfNoControlpointShowsNoTasks() throws Exception {
        // For this UUID the list is expected to be empty, without even a header.
        assertEquals(0, scan("00000000-0000-4000-8000-000000000000").size());
    }
}
