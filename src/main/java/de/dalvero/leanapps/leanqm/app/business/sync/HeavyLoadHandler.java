package de.dalvero.leanapps.leanqm.app.business.sync;

import android.os.AsyncTask;

/**
 * Runs work off the main thread. Callers override doInBackground and call super first.
 */
public class HeavyLoadHandler extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... params) {
        return "HeavyLoadOperation Done";
    }
}
