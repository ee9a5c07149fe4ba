/*
 * Starts a sync, either with UI or without. Each entry point first refreshes the login through
 * AuthenticationHandler inside a HeavyLoadHandler's doInBackground, then calls syncStartAll on a
 * newly built factory.
 */
package de.dalvero.leanapps.leanqm.app.helpers;

import android.app.Activity;
import android.content.Context;

import de.dalvero.leanapps.leanqm.app.business.sync.HeavyLoadHandler;
import de.dalvero.leanapps.leanqm.app.business.sync.SyncFactory;
import de.dalvero.leanapps.leanqm.app.business.sync.SyncFactoryUI;
import de.dalvero.leanapps.leanqm.app.data.rest.sso.AuthenticationHandler;

public class SyncHelper {

    public static void sync(Context context, Activity activity) {
        final Context c = context;
        SyncFactoryUI syncFactory = new SyncFactoryUI(c, activity);
        new HeavyLoadHandler() {
            @Override
            protected String doInBackground(String... params) {
                new AuthenticationHandler(c).authenticateWithStoredCredentials(); // refresh login state and session cookies
                return super.doInBackground(params);
            }
        }.execute();
        // This is called right after execute(); nothing in this method waits for the login refresh
        // to finish.
        syncFactory.syncStartAll();
    }

    public static void syncWithoutUI(Context context, SyncFactory.SyncMode syncMode) {
        // Passes null for both onSuccess and onError to the full overload.
        syncWithoutUI(context, syncMode, null, null);
    }

    public static void syncWithoutUI(Context context, SyncFactory.SyncMode syncMode, Runnable onSuccess, Runnable onError) {
        final Context c = context;
        // The factory is built on the calling thread before the login task is started.
        final SyncFactory syncFactory = new SyncFactory(c, syncMode, onSuccess, onError);
        new HeavyLoadHandler() {
            @Override
            protected String doInBackground(String... params) {
                new AuthenticationHandler(c).authenticateWithStoredCredentials(); // refresh login state and session cookies
                return super.doInBackground(params);
            }
        }.execute();
        try {
            syncFactory.syncStartAll();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
