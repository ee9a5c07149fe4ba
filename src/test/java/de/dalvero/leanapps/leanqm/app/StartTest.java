/*
 * Checks which screen SplashActivity opens for each state of stored credentials, session and
 * server reachability. landing() starts the splash screen and returns the class name of the
 * activity it starts next.
 */
package de.dalvero.leanapps.leanqm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import de.dalvero.leanapps.leanqm.app.data.rest.RestServiceFactory;
import de.dalvero.leanapps.leanqm.app.data.rest.sso.AuthenticationHandler;
import de.dalvero.leanapps.leanqm.app.helpers.StorageUtil.Preference;
import de.dalvero.leanapps.leanqm.app.ui.activities.DashboardActivity;
import de.dalvero.leanapps.leanqm.app.ui.activities.LoginActivity;
import de.dalvero.leanapps.leanqm.app.ui.activities.SplashActivity;

public class StartTest extends AppTest {
    private String landing() throws Exception {
        return nextStarted(start(SplashActivity.class)).getComponent().getClassName();
    }

    @Test
    public void aValidSessionOpensTheDashboard() throws Exception {
        // After a real sign-in, logInAs with empty strings replaces the stored credentials, so
        // reaching the dashboard rests only on the session from the call before.
        logInAs("pruefer", "geheim");
        new AuthenticationHandler(app).authenticateWithStoredCredentials();
        logInAs("", "");
        assertEquals(DashboardActivity.class.getName(), landing());
    }

    @Test
    public void storedCredentialsWithoutSessionLogInAgain() throws Exception {
        logInAs("pruefer", "geheim");
        // a call from another context first, as in an earlier run of the app
        RestServiceFactory.with(app).createSsoService().validate().execute();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        ShadowToast.reset();
        SplashActivity splash = start(SplashActivity.class);
        assertEquals(DashboardActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        // the splash screen's 401 stays silent, and the dashboard opens once
        assertNull(ShadowToast.getLatestToast());
        // The sleep and extra wait give a second start time to happen, so the null check shows the
        // dashboard was started only once.
        Thread.sleep(300);
        waitFor(() -> true);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(get(Preference.SSO_COOKIE).startsWith(".KEYCLOAK"));
        assertTrue(get(Preference.REALM_COOKIE).startsWith(".REALM"));
    }

    @Test
    public void withoutCredentialsTheLoginOpens() throws Exception {
        assertEquals(LoginActivity.class.getName(), landing());
    }

    @Test
    public void withoutServerTheStoredLoginFlagDecides() throws Exception {
        // With no server answering, the choice falls back to the stored LOGGED_IN flag: without
        // the flag the login opens, with it the dashboard opens.
        pointAt("http://localhost:1/");
        assertEquals(LoginActivity.class.getName(), landing());
        set(Preference.LOGGED_IN, app.getString(R.string.IS_LOGGED_IN));
        assertEquals(DashboardActivity.class.getName(), landing());
    }
}
