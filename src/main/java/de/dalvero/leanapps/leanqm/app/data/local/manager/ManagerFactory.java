/*
 * Static factory that returns a new manager on every call, giving code outside this package access
 * to the managers with package-private constructors. For the Manager subclasses, each call also
 * opens a new AndroidConnectionSource. Only InboxManager takes a SyncCallback, which it uses to
 * report sync progress.
 */
package de.dalvero.leanapps.leanqm.app.data.local.manager;

import android.content.Context;

import de.dalvero.leanapps.leanqm.app.business.sync.SyncCallback;

public class ManagerFactory {

    public static TaskManager getTaskManager(Context context) {
        return new TaskManager(context);
    }

    public static AffiliateManager getAffiliateManager(Context context) {
        return new AffiliateManager(context);
    }

    public static IdentityManager getIdentityManager(Context context) {
        return new IdentityManager(context);
    }

    public static InboxManager getInboxManager(Context context, SyncCallback callback) {
        return new InboxManager(context, callback);
    }

    public static HistoryTaskManager getHistoryTaskManager(Context context) {
        return new HistoryTaskManager(context);
    }

}
