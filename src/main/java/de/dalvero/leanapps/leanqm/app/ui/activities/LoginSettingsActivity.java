/*
 * Replaces the activity's content with a PreferenceFragment. The fragment binds itself to
 * StorageUtil's private preferences file and then loads the login preference XML, so every value
 * edited on this screen is saved where StorageUtil looks for it.
 */
package de.dalvero.leanapps.leanqm.app.ui.activities;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import de.dalvero.leanapps.leanqm.app.R;
import de.dalvero.leanapps.leanqm.app.helpers.StorageUtil;

/**
 * The server URLs, on the preferences file that StorageUtil reads.
 */
public class LoginSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new LoginSettingsFragment())
                .commit();
    }

    public static class LoginSettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            PreferenceManager preferenceManager = getPreferenceManager();
            // Name and mode must be set before addPreferencesFromResource, or the preferences
            // would bind to the default file instead.
            preferenceManager.setSharedPreferencesName(StorageUtil.SHARED_PREFERENCES_NAME);
            preferenceManager.setSharedPreferencesMode(MODE_PRIVATE);

            addPreferencesFromResource(R.xml.prefs_login);
        }
    }
}
