/*
 * Drives the dashboard screen under Robolectric, using helpers inherited from AppTest to log in,
 * sync, start activities and wait for background work. Most tests read the visible list through
 * rows(). rows() flattens each adapter row into its TextView texts joined by " | ", and names()
 * keeps only the first of those texts, so assertions compare plain strings. Dialogs are followed
 * one after another with nextDialog(), and started screens are checked with opened(). Toolbar and
 * drawer actions are fired by calling the activity's handlers with the matching menu item, not by
 * touching views.
 */
package de.dalvero.leanapps.leanqm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import android.content.Intent;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Locale;
import java.util.List;

import de.dalvero.leanapps.leanqm.app.helpers.StorageUtil.Preference;
import de.dalvero.leanapps.leanqm.app.business.sync.SyncFactory;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Alert;
import de.dalvero.leanapps.leanqm.app.data.local.manager.AlertManager;
import de.dalvero.leanapps.leanqm.app.data.local.manager.ManagerFactory;
import de.dalvero.leanapps.leanqm.app.ui.activities.AlertActivity;
import de.dalvero.leanapps.leanqm.app.ui.activities.DataProtectionActivity;
import de.dalvero.leanapps.leanqm.app.ui.activities.InboxActivity;
import de.dalvero.leanapps.leanqm.app.ui.activities.LoginActivity;
import de.dalvero.leanapps.leanqm.app.ui.activities.SynchronisationActivity;
import de.dalvero.leanapps.leanqm.app.ui.activities.SynchronisationSettingsActivity;
import de.dalvero.leanapps.leanqm.app.ui.activities.TaskHistoryActivity;
import de.dalvero.leanapps.leanqm.app.ui.activities.ControlMeasuringActivity;
import de.dalvero.leanapps.leanqm.app.ui.activities.DashboardActivity;

public class DashboardTest extends AppTest {

    /** The texts of each row of the dashboard's list, one string a row. */
    static List<String> rows(DashboardActivity dashboard) {
        // Each position gets a fresh view from getAdapter().getView with no convert view, so the
        // texts are what the adapter binds now. Header rows and task rows both count as rows.
        ListView list = dashboard.findViewById(R.id.list_dashboard);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(texts(adapter.getView(i, null, list)));
        }
        return rows;
    }

    /**
     * Walks the view tree depth first. A TextView yields its own text, a ViewGroup joins its
     * children's texts, and any other view yields "". The separator is added only when something
     * is already collected and the child's text is non-empty, so empty children leave no doubled
     * separators; e.g. children "", "Ausgabe", "2" give "Ausgabe | 2".
     */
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
        // ShadowAlertDialog keeps returning the last dialog until a new one appears, so this waits
        // for a different instance, compared by reference. Passing null accepts any dialog, so the
        // first call in a test just waits for one to exist.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void firstRunChoosesIdentityAndAffiliateAndOffersTheFirstSync() throws Exception {
        logInAs("pruefer", "geheim");
        DashboardActivity dashboard = start(DashboardActivity.class);
        // The first dashboard start after login brings up three dialogs in a row: identity, then
        // affiliate, then the offer to sync. Each is awaited as the one after the previous.
        AlertDialog identities = nextDialog(null);
        shadowOf(identities).clickOnItem(0);
        // The first listed identity is stored with id 2, so list order is not id order; the
        // identity test picks item 1 and gets id 1.
        assertEquals("2", get(Preference.IDENTITY_ID));
        AlertDialog affiliates = nextDialog(identities);
        assertEquals("Werk Nord", shadowOf(affiliates).getItems()[0].toString());
        shadowOf(affiliates).clickOnItem(0);
        assertEquals("1", get(Preference.FILTER_AFFILIATE_ID));
        // Confirming the third dialog starts the first sync. The list fills in the background, so
        // it is polled until the synced task shows up.
        nextDialog(affiliates).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(dashboard).toString().contains("Kühlraum sauber?"));
        List<String> rows = rows(dashboard);
        assertEquals(app.getString(R.string.today), rows.get(0));
        // The due text combines today's date from day(0) with the task's time and recurrence; the
        // three TextViews of the row are joined by texts().
        assertEquals("Kühlraum sauber? | Fällig: " + day(0) + " 00:01 (täglich) | Werk Nord – Kühlraum", rows.get(1));
    }

    /**
     * Shifts the current date by inDays and formats it as dd.MM.yyyy in the default locale,
     * matching the dashboard's headers. Calendar.add carries into the year, so a shift past the
     * last day of a year lands in January of the next.
     */
    private static String day(int inDays) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, inDays);
        return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(day.getTime());
    }

    /**
     * Like rows(), this makes a fresh view for one position. performClick() on it therefore
     * reaches only listeners that getView sets on that view, not the ListView's item-click
     * handler.
     */
    private static View row(DashboardActivity dashboard, int position) {
        ListView list = dashboard.findViewById(R.id.list_dashboard);
        return list.getAdapter().getView(position, null, list);
    }

    private static List<String> names(List<String> rows) {
        List<String> names = new ArrayList<>();
        for (String row : rows) {
            // split takes a regex, so the pipe is escaped to match a literal " | ", and only the
            // first part is kept. Header rows without a separator pass through whole; "Ausgabe |
            // 2" gives "Ausgabe".
            names.add(row.split(" \\| ")[0]);
        }
        return names;
    }

    @Test
    public void tasksAreGroupedByDayAffiliateAndControlpoint() throws Exception {
        DashboardActivity dashboard = syncedDashboard();
        String none = app.getString(R.string.dashboard_listview_no_tasks);
        List<String> byDate = names(rows(dashboard));
        // The default grouping is by day, with seven sections from today through day(6). They are
        // headed today, then tomorrow with its date, then bare dates, and each is followed by its
        // tasks or the no-tasks text.
        assertEquals(Arrays.asList(app.getString(R.string.today), "Kühlraum sauber?", "Temperatur Kühlraum", "Zustand Ausgabe", "Hygienecheck",
                app.getString(R.string.tomorrow_with_date, day(1)), "Kühlraum sauber?", "Temperatur Kühlraum",
                day(2), none, day(3), "Hygienecheck", day(4), none, day(5), none, day(6), none), byDate);

        dashboard.findViewById(R.id.buttonByAffiliate).performClick();
        // Regrouping rebuilds the list in the background, so the first affiliate header is awaited
        // before the rows are counted.
        waitFor(() -> rows(dashboard).toString().startsWith("[Werk Nord"));
        assertEquals(8, rows(dashboard).size());

        dashboard.findViewById(R.id.buttonByControlpointList).performClick();
        waitFor(() -> rows(dashboard).toString().startsWith("[Ausgabe"));
        // Controlpoint headers come as Ausgabe, Kühlraum, Lager. A task due on two days is listed
        // twice, hence the repeated Kühlraum pair and Hygienecheck under both Ausgabe and Lager.
        assertEquals(Arrays.asList("Ausgabe", "Zustand Ausgabe", "Hygienecheck", "Kühlraum", "Kühlraum sauber?", "Temperatur Kühlraum",
                "Kühlraum sauber?", "Temperatur Kühlraum", "Lager", "Hygienecheck"), names(rows(dashboard)));
    }

    @Test
    public void tilesCountTodaysTasksAndATileShowsItsTasks() throws Exception {
        // a task due at midnight is one of today's
        stubs.records("tasks").get(0).getAsJsonObject().addProperty("dueMillis", LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        // The stub record is edited before the sync, so the synced task carries the start-of-day
        // due time.
        syncedAsPruefer();
        set(Preference.CONTROLPOINT_VIEW_ENABLED, "Ja");
        DashboardActivity dashboard = start(DashboardActivity.class);
        // With the controlpoint view enabled, the controlpoint-list button is hidden and the tile
        // button is used instead.
        assertEquals(View.GONE, dashboard.findViewById(R.id.buttonByControlpointList).getVisibility());
        dashboard.findViewById(R.id.buttonByControlpoint).performClick();
        waitFor(() -> rows(dashboard).toString().startsWith("[Ausgabe"));
        // Each tile shows its controlpoint and today's task count. Lager has no task today, and
        // its tile shows no count text.
        assertEquals(Arrays.asList("Ausgabe | 2", "Kühlraum | 2", "Lager"), rows(dashboard));
        // Clicking the text of tile 1 (Kühlraum) replaces the tiles with that controlpoint's
        // header and today's tasks.
        row(dashboard, 1).findViewById(R.id.controlpoint_text_item).performClick();
        assertEquals(Arrays.asList("Kühlraum", "Kühlraum sauber?", "Temperatur Kühlraum"), names(rows(dashboard)));
    }

    @Test
    public void aTaskOpensItsControlScreenWithTheLaterTasksOfItsGroup() throws Exception {
        DashboardActivity dashboard = syncedDashboard();
        // Row 2 is the second task under today's header. It must open the control screen with its
        // own id and, as further ids, the two tasks listed after it in the same day.
        row(dashboard, 2).performClick();
        Intent control = nextStarted(dashboard);
        assertEquals(ControlMeasuringActivity.class.getName(), control.getComponent().getClassName());
        assertEquals(102L, control.getLongExtra("control_task_id", -1));
        assertEquals(Arrays.asList(103L, 104L), control.getSerializableExtra("control_further_task_ids"));
        // Once the task is opened, the file upload path of its controlpoint must exist on disk.
        assertTrue(new File(ManagerFactory.getTaskManager(app).getById(102).getControlpoint().getFileuploadPath()).exists());
    }

    private static String opened(Activity from) throws Exception {
        // Returns the target class name of the next intent the activity started, for comparison
        // with Class.getName().
        return nextStarted(from).getComponent().getClassName();
    }

    private static void drawer(DashboardActivity dashboard, int item) {
        NavigationView drawer = dashboard.findViewById(R.id.nav_view);
        // Calls the navigation handler directly with the drawer menu's item, without opening the
        // drawer.
        dashboard.onNavigationItemSelected(drawer.getMenu().findItem(item));
    }

    static MenuItem menuItem(DashboardActivity dashboard, int item) {
        // Returns null until the options menu has been created, which the broadcast test relies
        // on.
        return ((Toolbar) dashboard.findViewById(R.id.toolbar)).getMenu().findItem(item);
    }

    @Test
    public void buttonsMenuAndDrawerOpenTheirScreens() throws Exception {
        DashboardActivity dashboard = syncedDashboard();
        dashboard.findViewById(R.id.buttonHistoryTask).performClick();
        assertEquals(TaskHistoryActivity.class.getName(), opened(dashboard));
        dashboard.findViewById(R.id.dashboard_button_alert).performClick();
        assertEquals(AlertActivity.class.getName(), opened(dashboard));
        // Each entry pairs a toolbar menu id with the activity it must open; the loop casts the
        // Integer and the Class back out of the Object[].
        Object[][] menu = {{R.id.action_syncnow, SynchronisationActivity.class}, {R.id.action_settings, SynchronisationSettingsActivity.class},
                {R.id.action_nav_inbox, InboxActivity.class}};
        for (Object[] entry : menu) {
            dashboard.onOptionsItemSelected(menuItem(dashboard, (Integer) entry[0]));
            assertEquals(((Class<?>) entry[1]).getName(), opened(dashboard));
        }
        // The drawer has its own ids for sync, alerts, settings and inbox, plus data protection,
        // which the toolbar lacks.
        Object[][] drawer = {{R.id.drawer_nav_sync, SynchronisationActivity.class}, {R.id.drawer_nav_alert, AlertActivity.class},
                {R.id.drawer_nav_settings, SynchronisationSettingsActivity.class}, {R.id.drawer_nav_inbox, InboxActivity.class},
                {R.id.drawer_nav_dataprotection, DataProtectionActivity.class}};
        for (Object[] entry : drawer) {
            drawer(dashboard, (Integer) entry[0]);
            assertEquals(((Class<?>) entry[1]).getName(), opened(dashboard));
        }
        // The data protection screen is also started on its own, to check that it shows the text
        // from resources.
        assertEquals(app.getString(R.string.data_protection_text),
                ((TextView) start(DataProtectionActivity.class).findViewById(android.R.id.content).findViewById(R.id.data_protection)).getText().toString());
    }

    @Test
    public void theBadgeCountsStoredNotificationsAndTheSyncIconShowsTheLastOutcome() throws Exception {
        syncedAsPruefer();
        Outcome inbox = new Outcome();
        // Notifications are fetched and stored, and the Outcome is awaited so the stored count is
        // final before the dashboard reads it for the badge.
        ManagerFactory.getInboxManager(app, inbox).getAndCreateNotifications();
        inbox.await();
        DashboardActivity dashboard = start(DashboardActivity.class);
        TextView badge = menuItem(dashboard, R.id.action_nav_inbox).getActionView().findViewById(R.id.inbox);
        assertEquals("2", badge.getText().toString());
        // The sync icon is identified by the drawable resource it was created from; after the
        // successful sync it is the normal icon.
        assertEquals(R.drawable.ic_autorenew_white_48dp, shadowOf(menuItem(dashboard, R.id.action_syncnow).getIcon()).getCreatedFromResId());
        // Pointing the sync at another address makes the full sync fail, and the icon is awaited
        // until it switches to the disabled variant.
        pointAt("http://localhost:1/");
        syncWithoutUI(SyncFactory.SyncMode.FULLSYNC);
        waitFor(() -> shadowOf(menuItem(dashboard, R.id.action_syncnow).getIcon()).getCreatedFromResId() == R.drawable.ic_autorenew_disabled_white_48dp);
    }

    @Test
    public void aSyncBroadcastBeforeTheMenuExistsIsCaughtUpOnceTheMenuIs() throws Exception {
        syncedAsPruefer();
        // Building only up to resume, without visible(), leaves the options menu uncreated, so the
        // sync item is still null.
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).create().start().resume();
        assertNull(menuItem(controller.get(), R.id.action_syncnow));
        syncWithoutUI(SyncFactory.SyncMode.UPLOAD_ONLY);
        waitFor(() -> true); // the broadcast is delivered before the menu exists
        // visible() creates the menu. The icon must then reflect the upload sync that finished
        // before the menu existed.
        controller.visible();
        waitFor(() -> rows(controller.get()).toString().contains("Kühlraum sauber?"));
        assertEquals(R.drawable.ic_autorenew_white_48dp, shadowOf(menuItem(controller.get(), R.id.action_syncnow).getIcon()).getCreatedFromResId());
    }

    @Test
    public void anotherIdentityIsChosenFromMenuAndDrawer() throws Exception {
        DashboardActivity dashboard = syncedDashboard();
        // Item 1 of the identity dialog has id 1. Choosing it puts that identity's name into the
        // drawer's identity title.
        dashboard.onOptionsItemSelected(menuItem(dashboard, R.id.action_identity));
        AlertDialog identities = nextDialog(null);
        shadowOf(identities).clickOnItem(1);
        assertEquals("1", get(Preference.IDENTITY_ID));
        NavigationView drawer = dashboard.findViewById(R.id.nav_view);
        assertEquals(app.getString(R.string.title_activity_identity) + ": Anna Berger", drawer.getMenu().findItem(R.id.drawer_nav_identity).getTitle().toString());
        drawer(dashboard, R.id.drawer_nav_identity);
        // The drawer entry opens the identity dialog again, as a new instance after the first.
        assertTrue(nextDialog(identities).isShowing());
    }

    @Test
    public void withoutStoredIdentitiesTheChoiceSaysSo() throws Exception {
        pointAt("http://localhost:1/");
        set(Preference.IDENTITY_CHOSEN, "1");
        // With no prior sync and a server address the sync fails on, the dashboard shows the
        // failed-affiliate toast. The identity action then finds nothing stored and only shows an
        // info toast.
        DashboardActivity dashboard = start(DashboardActivity.class);
        waitFor(() -> app.getString(R.string.error_sync_failed_affiliate).equals(ShadowToast.getTextOfLatestToast()));
        dashboard.onOptionsItemSelected(menuItem(dashboard, R.id.action_identity));
        assertEquals(app.getString(R.string.info_no_identities_to_select), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void synchronisationSettingsOfferUnarchivedAffiliatesByNameAndTheDashboardFollows() throws Exception {
        syncedAsPruefer();
        SynchronisationSettingsActivity settings = start(SynchronisationSettingsActivity.class);
        // The settings are a framework PreferenceFragment placed in android.R.id.content, and its
        // list preferences are looked up by key.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference affiliate = (ListPreference) fragment.findPreference("SYNC_AFFILIATE_ID");
        // The entries are affiliate names and the entry values are their ids as strings, in
        // matching order.
        assertEquals(Arrays.asList("Werk Nord", "Werk Süd"), Arrays.asList(affiliate.getEntries()));
        assertEquals(Arrays.asList("1", "2"), Arrays.asList(affiliate.getEntryValues()));
        // Values set on the preferences are written to storage, as the check of the 300000 ms
        // (five minute) cycle shows.
        affiliate.setValue("2");
        ((ListPreference) fragment.findPreference("CONOTROLPOINT_VIEW_ENABLED")).setValue("Ja");
        ((ListPreference) fragment.findPreference("SYNC_CYCLE_MS")).setValue("300000");
        assertEquals("300000", get(Preference.CYCLE_MS));
        // A full sync after choosing affiliate 2 makes the dashboard show only Werk Süd's tasks.
        // The tile button is visible because the controlpoint view was switched on.
        syncWithoutUI(SyncFactory.SyncMode.FULLSYNC);
        DashboardActivity dashboard = start(DashboardActivity.class);
        waitFor(() -> rows(dashboard).toString().contains("Werk Süd – Ausgabe"));
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.buttonByControlpoint).getVisibility());
        assertTrue(!rows(dashboard).toString().contains("Werk Nord"));
    }

    @Test
    public void logoutWithoutPendingDataWipesCredentialsAndData() throws Exception {
        DashboardActivity dashboard = syncedDashboard();
        drawer(dashboard, R.id.drawer_nav_logout);
        // With nothing pending, logout goes straight to login and clears the password, the cookie,
        // the affiliate filter (back to -1) and the local tasks.
        assertEquals(LoginActivity.class.getName(), opened(dashboard));
        assertEquals("", get(Preference.USER_PASSWORD));
        assertEquals("", get(Preference.SSO_COOKIE));
        assertEquals("-1", get(Preference.FILTER_AFFILIATE_ID));
        assertEquals(0, ManagerFactory.getTaskManager(app).getAll().size());
    }

    @Test
    public void logoutWithPendingDataOffersToSyncFirst() throws Exception {
        DashboardActivity dashboard = syncedDashboard();
        // A locally saved alert counts as pending data, so logout asks first instead of leaving at
        // once.
        Alert alert = new Alert();
        alert.setCreated(new java.sql.Date(System.currentTimeMillis()));
        alert.setAffiliateId(1);
        alert.setText("Tür klemmt");
        new AlertManager(app).save(alert);
        drawer(dashboard, R.id.drawer_nav_logout);
        AlertDialog offer = nextDialog(null);
        // The negative button cancels logout, so no activity is started.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(null, shadowOf(dashboard).getNextStartedActivity());
        drawer(dashboard, R.id.drawer_nav_logout);
        // The positive button uploads the alert before logging out. The alert then shows up in
        // stubs.records("alerts"), and the local alerts are gone.
        nextDialog(offer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), opened(dashboard));
        assertEquals(0, new AlertManager(app).getAll().size());
        assertEquals("Tür klemmt", stubs.records("alerts").get(0).getAsJsonObject().get("text").getAsString());
    }
}
