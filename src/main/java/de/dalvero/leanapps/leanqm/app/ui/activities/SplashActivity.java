/*
 * On launch, asks the SSO service asynchronously whether the current session is still valid and
 * opens the dashboard if it is. If the server rejects it, the activity tries one login with the
 * stored email and password on a background task. A successful login stores the realm and SSO
 * cookies and a logged-in flag. If the call fails at network level, or the login cannot be
 * completed, the stored logged-in flag decides between the dashboard and the login screen. Every
 * route ends in the private startActivity helper, which records the intent and finishes the splash
 * screen.
 */
package de.dalvero.leanapps.leanqm.app.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import de.dalvero.leanapps.leanqm.app.R;
import de.dalvero.leanapps.leanqm.app.business.sync.HeavyLoadHandler;
import de.dalvero.leanapps.leanqm.app.data.rest.RestServiceFactory;
import de.dalvero.leanapps.leanqm.app.data.rest.sso.LeanappsSsoService;
import de.dalvero.leanapps.leanqm.app.data.rest.sso.domain.LeanAppsUserDetails;
import de.dalvero.leanapps.leanqm.app.data.rest.sso.domain.PostAuthenticateUser;
import de.dalvero.leanapps.leanqm.app.helpers.StorageUtil;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import okhttp3.Headers;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends InitActivity implements Callback<LeanAppsUserDetails> {

    /**
     * Guards the auto-login branch of onResponse; autoLogin sets it before its request, so a later
     * rejected validation goes straight to the login screen.
     */
    private Boolean triedAutoLogin;

    /**
     * Left null until the private startActivity helper assigns it; autoLogin uses that to tell
     * whether checkResponse has already navigated.
     */
    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        triedAutoLogin = false;

        // Only the callbacks below navigate; a RuntimeException while building or enqueuing the
        // request is just printed.
        try {
            RestServiceFactory.with(this)
                    .createSsoService()
                    .validate()
                    .enqueue(this);
        } catch (RuntimeException e) {
            e.printStackTrace();

        }


    }

    @Override
    public void onResponse(Call<LeanAppsUserDetails> call, Response<LeanAppsUserDetails> response) {
        // Any non-2xx answer counts as an invalid session.
        if (response.isSuccessful()) {
            startActivity(DashboardActivity.class);
        } else if (!triedAutoLogin) {
            // autoLogin calls execute(), a blocking call, so it runs inside this doInBackground
            // override instead of the Retrofit callback.
            new HeavyLoadHandler() {

                @Override
                protected String doInBackground(String... strings) {
                    super.doInBackground(strings);
                    try {
                        autoLogin();

                    }
                    catch (Exception e){
                        // Any exception thrown by autoLogin, including one from a failed
                        // navigation, falls back to the login screen.
                        startActivity(LoginActivity.class);
                    }
                    return "HeavyLoadOperation Done";
                }
            }.execute(new String[0]);


        } else {
            startActivity(LoginActivity.class);
        }

    }

    @Override
    public void onFailure(Call<LeanAppsUserDetails> call, Throwable t) {
        // With no server answer, the flag stored at the last login lets a previously logged-in
        // user reach the dashboard offline.
        checkForLoggedIn();
    }

    private void checkForLoggedIn() {
        // Objects.equals tolerates a null stored value, which then compares unequal and leads to
        // the login screen.
        if (Objects.equals(StorageUtil.with(this).getString(StorageUtil.Preference.LOGGED_IN), getString(R.string.IS_LOGGED_IN))) {
            startActivity(DashboardActivity.class);
        } else {
            startActivity(LoginActivity.class);
        }
    }

    /**
     * The field is assigned before the start so that autoLogin can see that navigation happened;
     * finish removes the splash screen from the back stack.
     */
    private void startActivity(Class clazz) {
        startActivity(intent = new Intent(this, clazz));

        finish();
    }

    private void autoLogin() {
        // Empty strings mean no credentials are stored, so no request is made.
        String email = StorageUtil.with(this).getString(StorageUtil.Preference.USER_EMAIL), password = StorageUtil.with(this).getString(StorageUtil.Preference.USER_PASSWORD);
        triedAutoLogin = true;
        if (!Objects.equals(email, "") && !Objects.equals(password, "")) {
            LeanappsSsoService clients = RestServiceFactory.with(this).createSsoService();

            Response response = null;
            try {
                response = clients.login(PostAuthenticateUser.with(email, password))
                        .execute();
                // checkResponse acts only on success; an unsuccessful login falls through to the
                // flag check below.
                checkResponse(response);
            } catch (IOException e) {
                Log.e("hier", "dede");
                e.printStackTrace();
            }
        }

        // checkResponse has already opened the dashboard after a successful login
        if (intent == null) {
            checkForLoggedIn();
        }

    }

    private void checkResponse(Response response) {
        if (response.isSuccessful()) {
            Headers headers = response.headers();

            // A response may carry several Set-Cookie headers, so each is checked against both
            // prefixes.
            List<String> cookieHeaders = headers.values("Set-Cookie");

            for (String cookieHeader : cookieHeaders) {
                // keep the realm and the SSO session cookie

                if (cookieHeader.startsWith(".REALM")) {

                    // The whole header value is stored, attributes included.
                    StorageUtil.with(this).writeString(StorageUtil.Preference.REALM_COOKIE, cookieHeader);
                }

                if (cookieHeader.startsWith(".KEYCLOAK")) {
                    StorageUtil.with(this).writeString(StorageUtil.Preference.SSO_COOKIE, cookieHeader);
                }
            }
            // Writing the flag lets later offline starts take the dashboard branch of
            // checkForLoggedIn.
            StorageUtil.with(this).writeString(StorageUtil.Preference.LOGGED_IN, getString(R.string.IS_LOGGED_IN));
            startActivity(DashboardActivity.class);

        }
    }
}
