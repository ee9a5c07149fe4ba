/*
 * Base class for the local data managers. It keeps the Context and, on construction, builds one
 * AndroidConnectionSource over the database from DatabaseHelper, which subclasses then use for
 * every query.
 */
package de.dalvero.leanapps.leanqm.app.data.local.manager;

import android.content.Context;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.support.ConnectionSource;

import de.dalvero.leanapps.leanqm.app.helpers.DatabaseHelper;

abstract class Manager<T> {
    private final Context context;
    private final ConnectionSource connectionSource;

    Manager(Context context) {
        this.context = context;
        this.connectionSource = new AndroidConnectionSource(DatabaseHelper.createDatabase(context));
    }

    protected Context getContext() {
        return this.context;
    }

    /**
     * Returns the one source created in the constructor instead of a new one per call.
     */
    ConnectionSource buildConnectionSource() {
        return connectionSource;
    }
}
