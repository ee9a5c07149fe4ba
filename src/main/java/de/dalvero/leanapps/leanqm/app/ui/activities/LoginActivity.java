/*
 * Login form whose username and password are prefilled from stored preferences. attemptLogin saves
 * and validates the entries, shows a progress spinner and enqueues the SSO login with this
 * activity as the Retrofit callback. On success, onResponse stores cookies with specific prefixes,
 * the user name and id, and the logged-in flag, then opens the dashboard and finishes. A 401 marks
 * the password as incorrect and clears the stored one. The loginInProgress flag, set through
 * showProgress, ignores further attempts until a response or failure hides the spinner.
 */
package de.dalvero.leanapps.leanqm.app.ui.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.dalvero.leanapps.leanqm.app.R;
import de.dalvero.leanapps.leanqm.app.data.rest.RestServiceFactory;
import de.dalvero.leanapps.leanqm.app.data.rest.sso.LeanappsSsoService;
import de.dalvero.leanapps.leanqm.app.data.rest.sso.domain.LeanAppsUser;
import de.dalvero.leanapps.leanqm.app.data.rest.sso.domain.PostAuthenticateUser;
import de.dalvero.leanapps.leanqm.app.helpers.StorageUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A login screen that offers login via username/password.
 */
public class LoginActivity
        extends InitActivity
        implements
                Callback<LeanAppsUser> {

    /**
     * Menu entry id for settings activity
     */
    private static final int MENU_ID_SETTINGS = Menu.FIRST;
    /**
     * The canonical class name serves as the log tag.
     */
    private static final String TAG = LoginActivity.class.getCanonicalName();

    // UI references.
    private AutoCompleteTextView mUsernameView;
    private EditText mPasswordView;
    private View mProgressView;
    private View mLoginFormView;
    /**
     * True from showProgress(true) until a callback calls showProgress(false).
     */
    private boolean loginInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Set up the login form.
        mUsernameView = findViewById(R.id.username);

        mPasswordView = findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Triggers login for the R.id.login IME action and for IME_NULL, which is the
                // Enter key.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        Button mEmailSignInButton = findViewById(R.id.email_sign_in_button);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        Button mForgotPasswordSignInButton = findViewById(R.id.forgot_password_button);
        mForgotPasswordSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                redirectToForgotPasswordView();
            }
        });

        mLoginFormView = findViewById(R.id.login_form);
        mProgressView = findViewById(R.id.login_progress);
        // Runs after both fields are found, since it fills them.
        setDefaultFromPreferences();
    }

    private void redirectToForgotPasswordView() {
        Intent goToEmail = new Intent(this, ForgotPasswordActivity.class);
        startActivity(goToEmail);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu.FIRST serves as the settings item id, both when adding the item and when matching
        // it in onOptionsItemSelected.
        menu.add(Menu.NONE, MENU_ID_SETTINGS, Menu.NONE, R.string.menu_settings);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings opens LoginSettingsActivity; all other items go to the superclass.
        if (item.getItemId() == MENU_ID_SETTINGS) {
            Intent settingsActivity = new Intent(this, LoginSettingsActivity.class);
            startActivity(settingsActivity);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void setDefaultFromPreferences() {
        // Reads the same keys that attemptLogin writes; ForgotPasswordActivity also writes
        // USER_EMAIL. A null value leaves the field untouched.
        String storedEmail = StorageUtil.with(this).getString(StorageUtil.Preference.USER_EMAIL);
        String storedPassword = StorageUtil.with(this).getString(StorageUtil.Preference.USER_PASSWORD);

        if (storedEmail != null) {
            mUsernameView.setText(storedEmail);
        }
        if (storedPassword != null) {
            mPasswordView.setText(storedPassword);
        }
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid password, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        // While a request is pending, further taps and Enter presses are ignored.
        if (isLoginInProgress()) {
            return;
        }

        // Reset errors.
        mUsernameView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        final String email = mUsernameView.getText()
                                          .toString();
        final String password = mPasswordView.getText()
                                             .toString();

        // Both values are persisted before validation, so even rejected entries become the next
        // prefill.
        StorageUtil.with(this).writeString(StorageUtil.Preference.USER_EMAIL, email);
        StorageUtil.with(this).writeString(StorageUtil.Preference.USER_PASSWORD, password);

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check that a username was entered.
        if (TextUtils.isEmpty(email)) {
            mUsernameView.setError(getString(R.string.error_field_required));
            focusView = mUsernameView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off an asynchronous call to
            // perform the user login attempt.
            showProgress(true);
            // This activity is the callback, so the result arrives in onResponse or onFailure.
            LeanappsSsoService leanappsSsoService = RestServiceFactory.with(this)
                                                                      .createSsoService();
            try {
                leanappsSsoService.login(PostAuthenticateUser.with(email, password))
                                  .enqueue(this);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True for any non-empty string.
     */
    private boolean isPasswordValid(String password) {
        return !TextUtils.isEmpty(password);
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    private void showProgress(final boolean show) {
        // The flag is set before the animations start, so the guard in attemptLogin applies at
        // once.
        setLoginInProgress(show);
        // Fade the login form out and the progress spinner in, or the reverse.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set immediately, and again when each fade ends, so both views finish in
        // the requested state.
        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        mLoginFormView.animate()
                      .setDuration(shortAnimTime)
                      .alpha(show ? 0 : 1)
                      .setListener(new AnimatorListenerAdapter() {
                          @Override
                          public void onAnimationEnd(Animator animation) {
                              mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                          }
                      });

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate()
                     .setDuration(shortAnimTime)
                     .alpha(show ? 1 : 0)
                     .setListener(new AnimatorListenerAdapter() {
                         @Override
                         public void onAnimationEnd(Animator animation) {
                             mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                         }
                     });
    }

    @Override
    public void onResponse(Call<LeanAppsUser> call, Response<LeanAppsUser> response) {
        // The spinner is hidden for every response, which also clears the in-progress flag so
        // another attempt is possible.
        showProgress(false);
        if (response.isSuccessful()) {
            // set cookies
            Log.d(TAG, response.headers()
                               .toMultimap()
                               .toString());
            // Every Set-Cookie header is checked. Those starting with ".REALM" or ".KEYCLOAK" are
            // stored under REALM_COOKIE or SSO_COOKIE, and a later match overwrites an earlier
            // one.
            for (String cookie : response.headers()
                                         .values("Set-Cookie")) {
                if (cookie.startsWith(".REALM")) {
                    StorageUtil.with(this).writeString(StorageUtil.Preference.REALM_COOKIE, cookie);
                }
                if (cookie.startsWith(".KEYCLOAK")) {
                    StorageUtil.with(this).writeString(StorageUtil.Preference.SSO_COOKIE, cookie);
                }
            }
            // set user name and id
            if (response.body() != null) {
                // Missing name parts become "", so USER_NAME is stored as "lastName name". For
                // example, "Doe" and "Jane" give "Doe Jane", and both missing give " ".
                String name = response.body() != null && response.body()
                                                                 .getName() != null ? response.body()
                                                                                              .getName() : "";
                String lastName = response.body() != null && response.body()
                                                                     .getLastName() != null ? response.body()
                                                                                                      .getLastName() : "";
                StorageUtil.with(this)
                           .writeString(StorageUtil.Preference.USER_NAME, lastName + " " + name);
                StorageUtil.with(this)
                           .writeString(StorageUtil.Preference.USER_ID, response.body()
                                                                                .getUserId());
            }
            // The logged-in state is stored as the text of a string resource, not as a boolean.
            StorageUtil.with(this)
                       .writeString(StorageUtil.Preference.LOGGED_IN, getString(R.string.IS_LOGGED_IN));
            Intent toDashboard = new Intent(this, DashboardActivity.class);
            startActivity(toDashboard);
            // Finishing here keeps this screen out of the back stack below the dashboard.
            finish();
        } else {
            // On 401 the password field shows an error and the stored password is cleared, so the
            // next prefill leaves that field empty.
            if (response.code() == 401) {
                mPasswordView.setError(getString(R.string.error_incorrect_password));
                mPasswordView.requestFocus();
                StorageUtil.with(this)
                           .writeString(StorageUtil.Preference.LOGGED_IN, getString(R.string.IS_NOT_LOGGED_IN));
                StorageUtil.with(this)
                           .writeString(StorageUtil.Preference.USER_PASSWORD, null);

            } else {
                // Other error codes are only logged and the flag updated; this branch shows no
                // message on screen.
                Log.e(TAG, "validate call not successful: " + response.code() + " - " + response);
                StorageUtil.with(this)
                           .writeString(StorageUtil.Preference.LOGGED_IN, getString(R.string.IS_NOT_LOGGED_IN));
            }
        }
    }

    @Override
    public void onFailure(Call<LeanAppsUser> call, Throwable t) {
        // Reached when no HTTP response arrived; the spinner is hidden and a toast is shown, but
        // the stored login state is not touched.
        showProgress(false);
        Toast.makeText(this, getString(R.string.alert_login_error_misc), Toast.LENGTH_LONG).show();
        Log.e(TAG, "validate call failed", t);

    }

    private boolean isLoginInProgress() {
        return loginInProgress;
    }

    private void setLoginInProgress(boolean loginInProgress) {
        this.loginInProgress = loginInProgress;
    }

    @Override
    public void onBackPressed() {
        // Starts a new LoginActivity instance, then the default back handling finishes the current
        // one.
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        super.onBackPressed();
    }
}
