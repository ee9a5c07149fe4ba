package de.dalvero.leanapps.leanqm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.List;

import de.dalvero.leanapps.leanqm.app.helpers.StorageUtil.Preference;
import de.dalvero.leanapps.leanqm.app.data.local.manager.ManagerFactory;
import de.dalvero.leanapps.leanqm.app.ui.activities.ControlMeasuringActivity;
import de.dalvero.leanapps.leanqm.app.ui.activities.DashboardActivity;

public class DashboardTest extends AppTest {

    /** The texts of each row of the dashboard's list, one string a row. */
    static List<String> rows(DashboardActivity dashboard) {
        ListView list = dashboard.findViewById(R.id.list_dashboard);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(texts(adapter.getView(i, null, list)));
        }
        return rows;
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                texts.append(texts.length() > 0 && !text.isEmpty() ? " | " : "").append(text);
            }
        }
        return texts.toString();
    }

    private static AlertDialog nextDialog(AlertDialog previous) throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void firstRunChoosesIdentityAndAffiliateAndOffersTheFirstSync() throws Exception {
        logInAs("pruefer", "geheim");
        DashboardActivity dashboard = start(DashboardActivity.class);
        AlertDialog identities = nextDialog(null);
        shadowOf(identities).clickOnItem(0);
        assertEquals("2", get(Preference.IDENTITY_ID));
        AlertDialog affiliates = nextDialog(identities);
        assertEquals("Werk Nord", shadowOf(affiliates).getItems()[0].toString());
        shadowOf(affiliates).clickOnItem(0);
        assertEquals("1", get(Preference.FILTER_AFFILIATE_ID));
        nextDialog(affiliates).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(dashboard).toString().contains("Kühlraum sauber?"));
        List<String> rows = rows(dashboard);
        assertEquals(app.getString(R.string.today), rows.get(0));
        assertEquals("Kühlraum sauber? | Fällig: " + day(0) + " 00:01 (täglich) | Werk Nord – Kühlraum", rows.get(1));
    }

    private static String day(int inDays) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, inDays);
        return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(day.getTime());
    }

    private DashboardActivity syncedDashboard() throws Exception {
        syncedAsPruefer();
        DashboardActivity dashboard = start(DashboardActivity.class);
        waitFor(() -> rows(dashboard).toString().contains("Kühlraum sauber?"));
        return dashboard;
    }

    private static View row(DashboardActivity dashboard, int position) {
        ListView list = dashboard.findViewById(R.id.list_dashboard);
        return list.getAdapter().getView(position, null, list);
    }

    private static List<String> names(List<String> rows) {
        List<String> names = new ArrayList<>();
        for (String row : rows) {
            names.add(row.split(" \\| ")[0]);
        }
        return names;
    }

    @Test
    public void tasksAreGroupedByDayAffiliateAndControlpoint() throws Exception {
        DashboardActivity dashboard = syncedDashboard();
        String none = app.getString(R.string.dashboard_listview_no_tasks);
        List<String> byDate = names(rows(dashboard));
        assertEquals(Arrays.asList(app.getString(R.string.today), "Kühlraum sauber?", "Temperatur Kühlraum", "Zustand Ausgabe", "Hygienecheck",
                app.getString(R.string.tomorrow_with_date, day(1)), "Kühlraum sauber?", "Temperatur Kühlraum",
                day(2), none, day(3), "Hygienecheck", day(4), none, day(5), none, day(6), none), byDate);

        dashboard.findViewById(R.id.buttonByAffiliate).performClick();
        waitFor(() -> rows(dashboard).get(0).equals("Werk Nord"));
        assertEquals(8, rows(dashboard).size());

        dashboard.findViewById(R.id.buttonByControlpointList).performClick();
        waitFor(() -> rows(dashboard).get(0).equals("Ausgabe"));
        assertEquals(Arrays.asList("Ausgabe", "Zustand Ausgabe", "Hygienecheck", "Kühlraum", "Kühlraum sauber?", "Temperatur Kühlraum",
                "Kühlraum sauber?", "Temperatur Kühlraum", "Lager", "Hygienecheck"), names(rows(dashboard)));
    }

    @Test
    public void tilesCountTodaysTasksAndATileShowsItsTasks() throws Exception {
        syncedAsPruefer();
        set(Preference.CONTROLPOINT_VIEW_ENABLED, "Ja");
        DashboardActivity dashboard = start(DashboardActivity.class);
        assertEquals(View.GONE, dashboard.findViewById(R.id.buttonByControlpointList).getVisibility());
        dashboard.findViewById(R.id.buttonByControlpoint).performClick();
        waitFor(() -> rows(dashboard).get(0).startsWith("Ausgabe"));
        assertEquals(Arrays.asList("Ausgabe | 2", "Kühlraum | 2", "Lager"), rows(dashboard));
        row(dashboard, 1).findViewById(R.id.controlpoint_text_item).performClick();
        assertEquals(Arrays.asList("Kühlraum", "Kühlraum sauber?", "Temperatur Kühlraum"), names(rows(dashboard)));
    }

    @Test
    public void aTaskOpensItsControlScreenWithTheLaterTasksOfItsGroup() throws Exception {
        DashboardActivity dashboard = syncedDashboard();
        row(dashboard, 2).performClick();
        Intent control = nextStarted(dashboard);
        assertEquals(ControlMeasuringActivity.class.getName(), control.getComponent().getClassName());
        assertEquals(102L, control.getLongExtra("control_task_id", -1));
        assertEquals(Arrays.asList(103L, 104L), control.getSerializableExtra("control_further_task_ids"));
        assertTrue(new File(ManagerFactory.getTaskManager(app).getById(102).getControlpoint().getFileuploadPath()).exists());
    }
}
