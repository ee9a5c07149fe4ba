/*
 * Logs in to the SSO service with the email and password stored in shared preferences. On success
 * it records the logged-in flag and two session cookies taken from the response headers, all
 * through StorageUtil. wipeStoredCredentials resets that state. Both methods work through the
 * Context passed to the constructor, which is held for the object's lifetime.
 */
package de.dalvero.leanapps.leanqm.app.data.rest.sso;

import android.content.Context;
import android.util.Log;

import de.dalvero.leanapps.leanqm.app.R;
import de.dalvero.leanapps.leanqm.app.data.rest.RestServiceFactory;
import de.dalvero.leanapps.leanqm.app.data.rest.sso.domain.LeanAppsUser;
import de.dalvero.leanapps.leanqm.app.data.rest.sso.domain.PostAuthenticateUser;
import de.dalvero.leanapps.leanqm.app.helpers.StorageUtil;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

import static android.content.ContentValues.TAG;

public class AuthenticationHandler {
    private Context context;

    public AuthenticationHandler(Context context) {
            this.context = context;
        }

    /**
     * This method blocks: Retrofit's execute() runs the request on the calling thread, so it must
     * not run on the Android main thread. SyncHelper calls it from doInBackground.
     */
    public void authenticateWithStoredCredentials() {
        Context context = getContext();
        String username = StorageUtil.with(context).getString(StorageUtil.Preference.USER_EMAIL);
        String password = StorageUtil.with(context).getString(StorageUtil.Preference.USER_PASSWORD);
        LeanappsSsoService leanappsSsoService = RestServiceFactory.with(context).createSsoService();
        try {
            Response<LeanAppsUser> response = leanappsSsoService.login(PostAuthenticateUser.with(username,password)).execute();

            // Only a successful response changes storage. On an HTTP error or an IOException, the
            // earlier login flag and cookies stay untouched and only a warning is logged.
            if(response.isSuccessful()){
                // The flag value comes from a string resource, so readers must compare against
                // that same resource.
                StorageUtil.with(context).writeString(StorageUtil.Preference.LOGGED_IN, context.getString(R.string.IS_LOGGED_IN));

                // A response may carry several Set-Cookie headers, and each is checked. A cookie
                // is kept whole, attributes included, when it starts with .REALM or .KEYCLOAK. If
                // several match the same prefix, the last one wins.
                List<String> cookies = response.headers().values("Set-Cookie");
                for (String cookie : cookies) {
                    if(cookie.startsWith(".REALM")){
                        StorageUtil.with(context).writeString(StorageUtil.Preference.REALM_COOKIE, cookie);
                    }
                    if(cookie.startsWith(".KEYCLOAK")){
                        StorageUtil.with(context).writeString(StorageUtil.Preference.SSO_COOKIE, cookie);
                    }
                }
            }
            else{
                Log.w(TAG, context.getString(R.string.alert_login_error_misc));
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.w(TAG, context.getString(R.string.alert_login_error_misc));
        }
    }

    /**
     * Marks the user logged out and clears the password, both cookies and the last QR scan, while
     * the email is kept. The values are written as empty strings rather than removed.
     */
    public void wipeStoredCredentials() {
        StorageUtil.with(getContext()).writeString(StorageUtil.Preference.USER_PASSWORD, "");
        StorageUtil.with(getContext()).writeString(StorageUtil.Preference.LOGGED_IN, getContext().getString(R.string.IS_NOT_LOGGED_IN));
        StorageUtil.with(getContext()).writeString(StorageUtil.Preference.SSO_COOKIE, "");
        StorageUtil.with(getContext()).writeString(StorageUtil.Preference.REALM_COOKIE, "");
        StorageUtil.with(getContext()).writeString(StorageUtil.Preference.LATEST_QR_SCAN, "");
    }

    public Context getContext() {
        return context;
    }
}
