/*
 * Drives the login, forgot-password and login-settings screens under Robolectric and checks what
 * each action leaves behind: the next started activity, field errors, toasts and the stored
 * preferences. The tests rely on the AppTest helpers for starting activities, reading preferences
 * and waiting. They also rely on the server accepting "pruefer" with "geheim" and refusing
 * "falsch".
 */
package de.dalvero.leanapps.leanqm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import de.dalvero.leanapps.leanqm.app.data.rest.RestServiceFactory;
import de.dalvero.leanapps.leanqm.app.helpers.StorageUtil.Preference;
import de.dalvero.leanapps.leanqm.app.ui.activities.DashboardActivity;
import de.dalvero.leanapps.leanqm.app.ui.activities.ForgotPasswordActivity;
import de.dalvero.leanapps.leanqm.app.ui.activities.LoginActivity;
import de.dalvero.leanapps.leanqm.app.ui.activities.LoginSettingsActivity;

public class LoginTest extends AppTest {
    /**
     * Fills both fields of a fresh LoginActivity and clicks sign-in, then returns at once without
     * waiting for any answer from the server.
     */
    private LoginActivity login(String user, String password) {
        LoginActivity login = start(LoginActivity.class);
        ((TextView) login.findViewById(R.id.username)).setText(user);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
        return login;
    }

    @Test
    public void loginKeepsCookiesAndUserAndOpensTheDashboard() throws Exception {
        LoginActivity login = login("pruefer", "geheim");
        assertEquals(DashboardActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertTrue(get(Preference.SSO_COOKIE).startsWith(".KEYCLOAK"));
        assertEquals("Muster Max", get(Preference.USER_NAME));
        assertEquals("user-1", get(Preference.USER_ID));
        // LOGGED_IN holds a resource string, not a boolean, so the expected value is read from the
        // same string resource.
        assertEquals(app.getString(R.string.IS_LOGGED_IN), get(Preference.LOGGED_IN));
    }

    @Test
    public void theKeyboardActionLogsInToo() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        ((TextView) login.findViewById(R.id.username)).setText("pruefer");
        EditText password = login.findViewById(R.id.password);
        password.setText("geheim");
        // IME_NULL is the action id the Enter key sends, so this passes only if the password
        // field's editor listener treats it like the sign-in click.
        password.onEditorAction(android.view.inputmethod.EditorInfo.IME_NULL);
        assertEquals(DashboardActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void anEmptyUserNameIsShownAndNothingSent() throws Exception {
        LoginActivity login = login("", "geheim");
        assertEquals(app.getString(R.string.error_field_required), ((TextView) login.findViewById(R.id.username)).getError().toString());
        // Sleeping and then waiting once more gives any late asynchronous answer time to start an
        // activity, so the null check below really shows that no login went out.
        Thread.sleep(300);
        waitFor(() -> true);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", get(Preference.SSO_COOKIE));
    }

    @Test
    public void aWrongPasswordIsShownOnItsFieldAndForgotten() throws Exception {
        LoginActivity login = login("pruefer", "falsch");
        TextView password = login.findViewById(R.id.password);
        // The error appears only after the server has refused, so the test waits for it instead of
        // reading the field at once.
        waitFor(() -> password.getError() != null);
        assertEquals(app.getString(R.string.error_incorrect_password), password.getError().toString());
        // Besides showing the error, the refusal clears the stored password and stores the
        // not-logged-in flag.
        assertEquals("", get(Preference.USER_PASSWORD));
        assertEquals(app.getString(R.string.IS_NOT_LOGGED_IN), get(Preference.LOGGED_IN));
    }

    @Test
    public void withoutServerTheErrorIsToasted() throws Exception {
        // pointAt sends the app to an address where no server answers, so the login fails without
        // any HTTP status and the general error toast is shown.
        pointAt("http://localhost:1/");
        login("pruefer", "geheim");
        waitFor(() -> app.getString(R.string.alert_login_error_misc).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * An address without @ is refused locally and the method returns whatever activity was started
     * at once, which callers expect to be null. The expected error depends on the input: "" gets
     * the required-field error, and "pruefer" gets the invalid-email error. An address with @ goes
     * to the server, so the method waits through nextStarted instead.
     */
    private Intent forgotPassword(String email) throws Exception {
        ForgotPasswordActivity forgot = start(ForgotPasswordActivity.class);
        ((TextView) forgot.findViewById(R.id.forgot_password_email)).setText(email);
        forgot.findViewById(R.id.send_forgot_password_button).performClick();
        if (!email.contains("@")) {
            assertEquals(app.getString(email.isEmpty() ? R.string.error_field_required : R.string.error_invalid_email),
                    ((TextView) forgot.findViewById(R.id.forgot_password_email)).getError().toString());
            return shadowOf(forgot).getNextStartedActivity();
        }
        return nextStarted(forgot);
    }

    @Test
    public void forgotPasswordLeadsBackToLoginForKnownAndUnknownAddresses() throws Exception {
        // A known and an unknown address must give the same result, the login screen plus the same
        // info toast.
        for (String email : new String[]{"pruefer@example.org", "niemand@example.org"}) {
            assertEquals(LoginActivity.class.getName(), forgotPassword(email).getComponent().getClassName());
            assertEquals(app.getString(R.string.info_After_forgot_Password), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void forgotPasswordChecksTheAddressAndBackGoesToLogin() throws Exception {
        assertNull(forgotPassword(""));
        assertNull(forgotPassword("pruefer"));
        // Pressing back has to start LoginActivity explicitly, because the check below looks for a
        // started intent.
        ForgotPasswordActivity forgot = start(ForgotPasswordActivity.class);
        forgot.onBackPressed();
        assertEquals(LoginActivity.class.getName(), nextStarted(forgot).getComponent().getClassName());
    }

    @Test
    public void loginSettingsChangeTheServerOfTheNextCall() throws Exception {
        String stubData = stubs.baseUrl() + "data/";
        // Clearing the shared preferences makes the settings screen show the default data URL that
        // is checked below.
        app.getSharedPreferences(de.dalvero.leanapps.leanqm.app.helpers.StorageUtil.SHARED_PREFERENCES_NAME, 0).edit().clear().commit();
        LoginActivity login = start(LoginActivity.class);
        // The click only records a start intent, which is then used to build the settings activity
        // with Robolectric.
        shadowOf(login).clickMenuItem(Menu.FIRST);
        LoginSettingsActivity settings = start(LoginSettingsActivity.class, nextStarted(login));
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        EditTextPreference data = (EditTextPreference) fragment.findPreference("BASE_URL_LEANQM_DATA_SERVICE");
        assertEquals(app.getString(R.string.default_data_url), data.getText());
        // Setting the preference's text writes the data URL, and the next createDataservice call
        // picks it up without any restart. An answer of two identities shows the call reached that
        // address.
        data.setText(stubData);
        assertEquals(2, RestServiceFactory.with(app).createDataservice().identities().execute().body().size());
        // an address without scheme is reached over https
        data.setText(stubData.substring("http://".length()));
        // request() builds the request without sending it, so the scheme can be checked without a
        // reachable server.
        assertEquals("https", RestServiceFactory.with(app).createDataservice().identities().request().url().scheme());
    }
}
