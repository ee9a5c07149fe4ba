/*
 * Base for the app tests. Before each test it starts fresh stub servers, writes their URLs into
 * the preferences, clears FileProvider's cached roots and creates the database, and after each
 * test it stops the stubs. Helpers log in and sync the way the login screen would, and start
 * activities through Robolectric. They poll with waitFor, which runs the main looper so that
 * callbacks posted there are delivered while the test waits.
 */
package de.dalvero.leanapps.leanqm.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import androidx.core.content.FileProvider;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import java.lang.reflect.Field;
import java.util.Map;
import java.sql.SQLException;
import java.util.concurrent.Callable;

import de.dalvero.leanapps.leanqm.app.business.sync.SyncCallback;
import de.dalvero.leanapps.leanqm.app.business.sync.SyncFactory;
import de.dalvero.leanapps.leanqm.app.data.rest.sso.AuthenticationHandler;
import de.dalvero.leanapps.leanqm.app.helpers.DatabaseHelper;
import de.dalvero.leanapps.leanqm.app.helpers.StorageUtil;
import de.dalvero.leanapps.leanqm.app.helpers.StorageUtil.Preference;
import de.dalvero.leanapps.leanqm.app.helpers.SyncHelper;
import de.dalvero.leanapps.leanqm.app.ui.activities.DashboardActivity;
import de.dalvero.leanapps.leanqm.app.ui.activities.InitActivity;
import stubs.StubServers;

/**
 * Runs the app under Robolectric against the stub servers, started on a free port with the
 * preferences pointing at them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static {
        // Retrofit delivers callbacks on Android's main thread only when it sees Android's VM
        System.setProperty("java.vm.name", "Dalvik");
    }

    /**
     * Both are set anew for every test by startStubs.
     */
    protected Application app;
    protected StubServers stubs;

    @Before
    public void startStubs() throws Exception {
        app = RuntimeEnvironment.getApplication();
        stubs = new StubServers(0);
        pointAt(stubs.baseUrl());
        // FileProvider keeps the folders of the first context it served, which were another test's
        Field fileProviderRoots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it is opened by reflection and read with a null
        // receiver.
        fileProviderRoots.setAccessible(true);
        ((Map<?, ?>) fileProviderRoots.get(null)).clear();
        DatabaseHelper.createDatabase(app);
    }

    @After
    public void stopStubs() {
        stubs.stop();
    }

    /**
     * The paths are appended with no separator, so baseUrl must end in a slash for sso/, data/ and
     * files/ to become path segments.
     */
    protected void pointAt(String baseUrl) {
        set(Preference.SSO_URL, baseUrl + "sso/");
        set(Preference.DATA_URL, baseUrl + "data/");
        set(Preference.FILE_URL, baseUrl + "files/");
    }

    protected void set(Preference preference, String value) {
        StorageUtil.with(app).writeString(preference, value);
    }

    protected String get(Preference preference) {
        return StorageUtil.with(app).getString(preference);
    }

    protected void logInAs(String user, String password) {
        set(Preference.USER_EMAIL, user);
        set(Preference.USER_PASSWORD, password);
    }

    /** Logs in, chooses identity 1 and affiliate 1 and runs the app's full sync without UI. */
    protected void syncedAsPruefer() throws Exception {
        logInAs("pruefer", "geheim");
        // Works from the credentials that logInAs just stored, so that call has to come first.
        new AuthenticationHandler(app).authenticateWithStoredCredentials();
        // what the login screen stores of the user
        set(Preference.USER_NAME, "Muster Max");
        set(Preference.USER_ID, "user-1");
        set(Preference.IDENTITY_CHOSEN, "1");
        set(Preference.IDENTITY_ID, "1");
        set(Preference.FILTER_AFFILIATE_ID, "1");
        syncWithoutUI(SyncFactory.SyncMode.FULLSYNC);
    }

    /** The Dashboard after syncedAsPruefer, once its task list is shown. */
    protected DashboardActivity syncedDashboard() throws Exception {
        syncedAsPruefer();
        DashboardActivity dashboard = start(DashboardActivity.class);
        waitFor(() -> DashboardTest.rows(dashboard).toString().contains("Kühlraum sauber?"));
        // Clears the activities started while the dashboard loaded, so a test's nextStarted sees
        // only what its own actions start.
        shadowOf(dashboard).clearNextStartedActivities();
        return dashboard;
    }

    /** Runs a sync without UI and waits for its outcome, which it returns. */
    protected boolean syncWithoutUI(SyncFactory.SyncMode mode) throws Exception {
        // A one-element array, because the lambdas may only capture effectively final locals, and
        // null means the sync has not reported yet. The Boolean is unboxed on return.
        Boolean[] outcome = new Boolean[1];
        SyncHelper.syncWithoutUI(app, mode, () -> outcome[0] = true, () -> outcome[0] = false);
        waitFor(() -> outcome[0] != null);
        return outcome[0];
    }

    protected static <T> Dao<T, Long> dao(Class<T> table) throws SQLException {
        // Opens a DAO on the same connection source the app uses, so tests see the rows the app
        // wrote.
        return DaoManager.createDao(InitActivity.getConnectionSource(), table);
    }

    /** Records what a syncer reports. */
    protected static class Outcome implements SyncCallback {
        /**
         * Volatile so that values written by callbacks on another thread are seen by the thread
         * that polls them.
         */
        volatile Boolean succeeded;
        volatile String error;
        volatile int elements;

        public void syncStarted() {
        }

        public void elementProcessed() {
            elements++;
        }

        public void syncFailed(String errorMessage) {
            error = errorMessage;
            succeeded = false;
        }

        public void syncSucceeded() {
            succeeded = true;
        }

        /**
         * Waits only on succeeded, which both syncFailed and syncSucceeded set, so error and
         * elements are read after it returns.
         */
        Outcome await() throws Exception {
            waitFor(() -> succeeded != null);
            return this;
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // 200 rounds with a 50 ms sleep each give the ten seconds. Each round first idles the main
        // looper so that posted callbacks run, then checks, so a condition that already holds
        // returns without sleeping.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        // An AssertionError makes a timeout fail the test the same way a failed assertion does.
        throw new AssertionError("timed out");
    }

    protected static Intent nextStarted(Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the assignment keeps it for the
        // caller, and a later call gets the next one.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertNotNull(next[0]);
        return next[0];
    }

    protected static <A extends Activity> A start(Class<A> activity, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist when it
        // returns.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    protected <A extends Activity> A start(Class<A> activity) {
        return start(activity, new Intent(app, activity));
    }
}
