/*
 * Shows one email field, prefilled from the stored USER_EMAIL preference, and a button that sends
 * the entered address to the SSO service's forgotPassword call. Before sending, the address is
 * written back to that preference. It is then checked for being non-empty and containing "@"; a
 * bad entry marks the field with an error and focuses it instead of calling. The asynchronous
 * Retrofit callback passes responses to onResponse, which treats success and 404 alike by opening
 * the login screen. Other codes and transport failures show a generic error toast.
 */
package de.dalvero.leanapps.leanqm.app.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import de.dalvero.leanapps.leanqm.app.R;
import de.dalvero.leanapps.leanqm.app.data.rest.RestServiceFactory;
import de.dalvero.leanapps.leanqm.app.data.rest.sso.LeanappsSsoService;
import de.dalvero.leanapps.leanqm.app.helpers.StorageUtil;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A screen that requests a password reset for an email address.
 */
public class ForgotPasswordActivity
        extends InitActivity {

    // UI references.
    private AutoCompleteTextView mEmailView;
    /**
     * The canonical class name serves as the log tag.
     */
    private static final String TAG = ForgotPasswordActivity.class.getCanonicalName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        // Set up the form.
        mEmailView = findViewById(R.id.forgot_password_email);

        Button mForgotPasswordSignInButton = findViewById(R.id.send_forgot_password_button);
        // Each tap runs the full sequence of storing, validating and sending in
        // sendForgotPasswordRequest.
        mForgotPasswordSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendForgotPasswordRequest();
            }
        });
        // Runs after mEmailView is assigned, because it writes the stored address into that field.
        setDefaultFromPreferences();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shows the up arrow when an action bar exists; the tap arrives in onOptionsItemSelected
        // as android.R.id.home.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only finishes this screen, returning to whatever lies below it; unlike onBackPressed,
        // it starts no login screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void setDefaultFromPreferences() {
        // A null result means no address was ever stored, so the field keeps its layout default.
        String storedEmail = StorageUtil.with(this).getString(StorageUtil.Preference.USER_EMAIL);

        if (storedEmail != null) {
            mEmailView.setText(storedEmail);
        }
    }

    /**
     * Sends a password reset request for the email entered in the form.
     * If the email is missing or invalid, the error is presented and no
     * request is made.
     */
    private void sendForgotPasswordRequest() {

        // Reset errors.
        mEmailView.setError(null);
        final String email = mEmailView.getText()
                                       .toString();

        // Stored before validation, so even an empty or invalid entry replaces the saved value.
        // LoginActivity reads the same USER_EMAIL key to prefill its username field.
        StorageUtil.with(this).writeString(StorageUtil.Preference.USER_EMAIL, email);

        boolean cancel = false;
        View focusView = null;

        // The empty check comes first so an empty field gets the "required" message rather than
        // "invalid", although isEmailValid would also reject it.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        // focusView is non-null whenever cancel is true, since both failing branches set it.
        if (cancel) {
            focusView.requestFocus();
        } else {
            // A fresh SSO service is built for each request.
            LeanappsSsoService leanappsSsoService = RestServiceFactory.with(this)
                                                                      .createSsoService();
            leanappsSsoService.forgotPassword(email)
                              .enqueue(new Callback<ResponseBody>() {
                                  @Override
                                  public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                      // Hands off to the outer onResponse so the result is handled
                                      // with the activity as context; Retrofit on Android delivers
                                      // callbacks on the main thread.
                                      ForgotPasswordActivity.this.onResponse(response);
                                  }

                                  @Override
                                  public void onFailure(Call<ResponseBody> call, Throwable t) {
                                      // Reached when no HTTP response arrived at all; the user
                                      // stays on the form with a generic error toast.
                                      t.printStackTrace();
                                      Toast.makeText(ForgotPasswordActivity.this, getString(R.string.alert_error_misc), Toast.LENGTH_LONG).show();
                                  }
                              });
        }
    }

    private void onResponse(Response response) {
        // A 404 is handled like success, so the user sees the same confirmation whether or not the
        // server knows the address. For example, 200 or 404 both open login with the info toast,
        // while 500 gives the error toast.
        if (response.isSuccessful() || response.code() == 404) {
            // The login screen is started without finish(), so this screen stays in the back
            // stack.
            Intent goBackToLogin = new Intent(this, LoginActivity.class);
            startActivity(goBackToLogin);
            Toast.makeText(this, getString(R.string.info_After_forgot_Password), Toast.LENGTH_LONG).show();
            Log.e(TAG, "Call Ended with Response: " + response);

        }
        else {
            Toast.makeText(this, getString(R.string.alert_error_misc), Toast.LENGTH_LONG).show();
            Log.e(TAG, "forgotPassword call failed: " + response);
        }
    }


    /**
     * Only checks for a non-empty string that contains "@": "a@" passes, "abc" fails.
     */
    private boolean isEmailValid(String email) {
        return !TextUtils.isEmpty(email) && email.contains("@");
    }

    @Override
    public void onBackPressed() {
        // Starts a new LoginActivity, then the default back handling finishes this screen.
        Intent goToLogin = new Intent(this, LoginActivity.class);
        startActivity(goToLogin);
        super.onBackPressed();
    }



}
