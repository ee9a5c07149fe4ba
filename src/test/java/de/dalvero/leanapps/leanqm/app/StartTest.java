package de.dalvero.leanapps.leanqm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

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
        logInAs("pruefer", "geheim");
        new AuthenticationHandler(app).authenticateWithStoredCredentials();
        logInAs("", "");
        assertEquals(DashboardActivity.class.getName(), landing());
    }

    @Test
    public void storedCredentialsWithoutSessionLogInAgain() throws Exception {
        logInAs("pruefer", "geheim");
        assertEquals(DashboardActivity.class.getName(), landing());
        assertTrue(get(Preference.SSO_COOKIE).startsWith(".KEYCLOAK"));
        assertTrue(get(Preference.REALM_COOKIE).startsWith(".REALM"));
    }

    @Test
    public void withoutCredentialsTheLoginOpens() throws Exception {
        assertEquals(LoginActivity.class.getName(), landing());
    }

    @Test
    public void withoutServerTheStoredLoginFlagDecides() throws Exception {
        pointAt("http://localhost:1/");
        assertEquals(LoginActivity.class.getName(), landing());
        set(Preference.LOGGED_IN, app.getString(R.string.IS_LOGGED_IN));
        assertEquals(DashboardActivity.class.getName(), landing());
    }
}
