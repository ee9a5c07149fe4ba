/*
 * Shows the synchronisation preferences as the activity's whole content. The nested fragment
 * points its PreferenceManager at a named private shared-preferences file and inflates
 * prefs_synchronisation. It then fills the affiliate list preference from the local database, so
 * the user picks an affiliate by name while its id is what gets stored.
 */
package de.dalvero.leanapps.leanqm.app.ui.activities;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import de.dalvero.leanapps.leanqm.app.R;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Affiliate;
import de.dalvero.leanapps.leanqm.app.data.local.manager.ManagerFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SynchronisationSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replacing android.R.id.content makes the fragment the whole screen without a layout
        // file.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SynchronisationSettingsFragment())
                .commit();

    }

    public static class SynchronisationSettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            PreferenceManager preferenceManager = getPreferenceManager();
            // This must be set before the preferences are inflated, so that their values are read
            // from and written to this named file rather than the default preferences.
            preferenceManager.setSharedPreferencesName("de.dalvero.leanapps.leanqm.app.PREFERENCES");
            preferenceManager.setSharedPreferencesMode(MODE_PRIVATE);

            addPreferencesFromResource(R.xml.prefs_synchronisation);

            // This has to follow addPreferencesFromResource, because it looks up a preference that
            // the XML creates.
            setSynchronisationAffiliates();
        }

        /**
         * Fills the affiliate preference with the unarchived local affiliates, sorted by name
         */
        private void setSynchronisationAffiliates() {

            // get the affiliates list
            ListPreference listPreferenceAffiliate = (ListPreference) getPreferenceManager().findPreference("SYNC_AFFILIATE_ID");

            if (listPreferenceAffiliate != null) {
                try {
                    List<Affiliate> affiliates = ManagerFactory.getAffiliateManager(getActivity()).getUnarchived();
                    // Sorts the list in place with String.compareTo, so the order is
                    // case-sensitive and a null name would throw a NullPointerException.
                    Collections.sort(affiliates, new Comparator<Affiliate>() {
                        @Override
                        public int compare(Affiliate a1, Affiliate a2) {
                            return a1.getName().compareTo(a2.getName());
                        }
                    });


                    // These are parallel lists, so entry i shows the name of affiliate i and
                    // stores its id as a string.
                    ArrayList<String> affiliateNames = new ArrayList<>();
                    ArrayList<String> affiliateIds = new ArrayList<>();

                    // Add Affiliates to list
                    for (Affiliate affiliate : affiliates) {
                        affiliateNames.add(affiliate.getName());
                        affiliateIds.add(String.valueOf(affiliate.getId()));
                    }

                    listPreferenceAffiliate.setEntries(affiliateNames.toArray(new String[0]));
                    listPreferenceAffiliate.setEntryValues(affiliateIds.toArray(new String[0]));

                } catch (SQLException e) {
                    // On a database error the preference keeps whatever entries the XML gave it.
                    Log.e(this.getActivity().getLocalClassName(), "can not load affiliates");
                }
            } else {
                Log.e(this.getActivity().getLocalClassName(), "can not find affiliate preference");
            }
        }

    }

}
