/*
 * Wraps one private SharedPreferences file, where each Preference names a key and optionally a
 * string resource used as its default. Readers fall back to that default (strings), -1 (longs) or
 * false (booleans). Writers store the value with apply(). with() builds a new wrapper on every
 * call, holding only the context.
 */
package de.dalvero.leanapps.leanqm.app.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import de.dalvero.leanapps.leanqm.app.R;

public class StorageUtil {
    public static final String SHARED_PREFERENCES_NAME = "de.dalvero.leanapps.leanqm.app.PREFERENCES";
    private final Context context;

    private StorageUtil(Context context) {
        this.context = context;
    }

    public static StorageUtil with(Context context) {
        return new StorageUtil(context);
    }

    /**
     * The default is the preference's resource string when its id is not 0, otherwise an empty
     * string. A stored empty string still wins over the resource.
     */
    public String getString(Preference preference) {
        SharedPreferences prefs = context.getSharedPreferences(StorageUtil.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        String defaultValue = "";
        if (preference.getDefaultValueResource() != 0) {
            defaultValue = context.getString(preference.getDefaultValueResource());
        }
        return prefs.getString(preference.getKey(), defaultValue);
    }

    /**
     * A missing key reads as -1, whatever resource default the preference has.
     */
    public long getLong(Preference preference) {
        SharedPreferences prefs = context.getSharedPreferences(StorageUtil.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        long defaultValue = -1L;
        return prefs.getLong(preference.getKey(), defaultValue);
    }

    /**
     * A missing key reads as false; resource defaults are ignored here too.
     */
    public boolean getBoolean(Preference preference) {
        SharedPreferences prefs = context.getSharedPreferences(StorageUtil.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        boolean defaultValue = false;
        return prefs.getBoolean(preference.getKey(), defaultValue);
    }

    public String getUrl(Preference preference) {
        String url = getString(preference);
        if (url != null && !url.endsWith("/")) {
            url += "/";
        }
        if (url != null && !url.startsWith("http")) {
            url = "https://" + url;
        }
        return url;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * following getString already sees the value.
     */
    public void writeString(Preference preference, String value) {
        getContext().getSharedPreferences(StorageUtil.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(preference.getKey(), value)
                .apply();
    }
    /**
     * putLong unboxes the Long, so a null value throws NullPointerException.
     */
    public void writeLong(Preference preference, Long value) {
        getContext().getSharedPreferences(StorageUtil.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit()
                .putLong(preference.getKey(), value)
                .apply();
    }

    public void writeBoolean(Preference preference, boolean value) {
        getContext().getSharedPreferences(StorageUtil.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(preference.getKey(), value)
                .apply();
    }

    private Context getContext() {
        return context;
    }

    /**
     * The key strings are what sits in the preferences file, so renaming one loses values already
     * saved under the old key.
     */
    public enum Preference {
            SSO_URL("BASE_URL_LEANAPPS_SSO_SERVICE", R.string.default_sso_url),
            DATA_URL("BASE_URL_LEANQM_DATA_SERVICE", R.string.default_data_url),
            FILE_URL("BASE_URL_LEANQM_FILE_SERVICE", R.string.default_files_url),
            CYCLE_MS("SYNC_CYCLE_MS", R.string.default_sync_cycle_ms),
            FILTER_AFFILIATE_ID("SYNC_AFFILIATE_ID", R.string.default_affiliateId),
            IDENTITY_ID("IDENTITY_ID", R.string.default_identity),
            IDENTITY_CHOSEN("IDENTITY_CHOSEN", R.string.identity_chosen),
            /**
             * The key's spelling differs from the constant name, and it must stay as it is to find
             * stored values.
             */
            CONTROLPOINT_VIEW_ENABLED("CONOTROLPOINT_VIEW_ENABLED", R.string.default_controlpoint_View_enabled),
            USER_EMAIL("USER_EMAIL"),
            USER_PASSWORD("USER_PASSWORD"),
            USER_NAME("USER_NAME"),
            USER_ID("USER_ID"),
            SSO_COOKIE("SSO_COOKIE"),
            REALM_COOKIE("REALM_COOKIE"),
            SYNCING("SYNCING"),
            LAST_SYNC_SUCCEDED("LAST_SYNC_SUCCEDED"),
            LOGGED_IN("LOGGED_IN"),
            LATEST_QR_SCAN("LATEST_QR_SCAN");

        private final String key;
        private final int defaultValueResource;

        /**
         * Zero means no default. Android never assigns 0 as a resource id, so getString falls back
         * to an empty string.
         */
        Preference(String key) {
            this.key = key;
            defaultValueResource = 0;
        }

        Preference(String key, int defaultValueResource) {
            this.key = key;
            this.defaultValueResource = defaultValueResource;
        }

        public String getKey() {
            return key;
        }

        public int getDefaultValueResource() {
            return defaultValueResource;
        }
    }
}
