/*
 * Gives inbox syncing the same with/start shape as the other syncers; start only creates an
 * InboxManager with the context and callback and asks it to fetch and create notifications, so
 * every callback event comes from that manager.
 */
package de.dalvero.leanapps.leanqm.app.business.sync;

import android.content.Context;

import de.dalvero.leanapps.leanqm.app.data.local.manager.InboxManager;

public class InboxSyncer {
    private final Context context;
    private final SyncCallback callback;

    private InboxSyncer(Context context, SyncCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public static InboxSyncer with(Context context, SyncCallback callBack) {
        return new InboxSyncer(context, callBack);
    }

    private Context getContext() {
        return context;
    }

    private SyncCallback getCallback() {
        return callback;
    }

    public void start() {
        new InboxManager(getContext(), getCallback()).getAndCreateNotifications();
    }
}
