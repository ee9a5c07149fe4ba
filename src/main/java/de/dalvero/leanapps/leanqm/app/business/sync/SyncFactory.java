/*
 * Runs the whole synchronisation as a chain of syncers, each started from the SyncCallback of the
 * one before. Offline controls and alerts are uploaded first, each only when any are stored; in
 * FULLSYNC the chain then downloads affiliates, controlpoints, standard messages, tasks, history
 * tasks and identities, while UPLOAD_ONLY stops after the alerts. Each recorded error is kept in
 * the errors list, toasted and passed to errorSynchCallback; the chain ends in showSuccessAlert or
 * notifySuccess, which stores the outcome in preferences and broadcasts it. syncStartAll is the
 * entry point, and later steps may still run after it returns.
 */
package de.dalvero.leanapps.leanqm.app.business.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import de.dalvero.leanapps.leanqm.app.R;
import de.dalvero.leanapps.leanqm.app.data.local.manager.AlertManager;
import de.dalvero.leanapps.leanqm.app.data.local.manager.ControlManager;
import de.dalvero.leanapps.leanqm.app.helpers.StorageUtil;

import java.util.ArrayList;
import java.util.List;

// iterate over all syncer
public class SyncFactory {
    /**
     * Written into the LAST_SYNC_SUCCEDED preference on success; public so readers can compare the
     * stored value with it.
     */
    public static final String LAST_SYNC_SUCCESSFULL = "LAST_SYNCRONISATION_SUCCESSFULL";
    /**
     * Written into the same preference on failure; only this class uses it.
     */
    private static final String LAST_SYNC_FAILED = "LAST_SYNCRONISATION_FAILED";
    private static final String TAG = SyncFactory.class.getCanonicalName();
    protected Context context;
    /**
     * Chosen at construction; decides after the alert step whether the downloads follow.
     */
    private final SyncMode syncMode;
    /**
     * Run at the end of a chain with no recorded errors; may be null.
     */
    private final Runnable successfullSynchCallback;
    /**
     * Run by addError after every recorded failure, so one sync can run it more than once, for
     * example when both the control and the alert upload fail; may be null.
     */
    private final Runnable errorSynchCallback;
    /**
     * Null until getErrors first creates it; never cleared, so errors from all steps of this
     * instance add up.
     */
    private List<String> errors;
    /**
     * Each instance keeps its own flag, so every new sync runs its loop once the chain is started.
     */
    private volatile boolean syncSucceded;

    public SyncFactory(Context context, SyncMode syncMode, Runnable successfullSynchCallback, Runnable errorSynchCallback) {
        this.context = context;
        this.syncMode = syncMode;
        this.successfullSynchCallback = successfullSynchCallback;
        this.errorSynchCallback = errorSynchCallback;
    }

    /**
     * Skips everything when the SYNCING preference is set, which this class only reads. Otherwise
     * it retries syncControls every 10 seconds until a call returns without a RuntimeException;
     * the flag then stays true, so a second call on the same instance does nothing. The caller
     * must accept blocking, and an interrupt during the wait surfaces as InterruptedException.
     */
    public void syncStartAll() throws InterruptedException {
        if (!StorageUtil.with(context).getBoolean(StorageUtil.Preference.SYNCING)) {
            // wait and notifyAll need the monitor of the object they are called on; the lock is
            // the current thread object, so only code synchronising on that thread is woken.
            synchronized (Thread.currentThread()) {
                while (!syncSucceded) {
                    try {
                        syncControls();
                        syncSucceded = true;
                        Thread.currentThread().notifyAll();
                    } catch (RuntimeException re) {
                        // Only exceptions thrown synchronously by syncControls are caught;
                        // failures reported later through callbacks do not cause a retry.
                        Thread.currentThread().wait(10000);
                    }
                }
            }
        } else {
            Log.d(this.getClass().getCanonicalName(), "sycing cancled: app is currently syncing");
        }
    }

    /**
     * Starts the chain: with no stored offline controls the upload is skipped and alerts come
     * next.
     */
    private void syncControls() {
        ControlManager controlManager = new ControlManager(context);
        int numberOfOfflineControls = controlManager.getAll().size();
        if (numberOfOfflineControls > 0) {
            ControlSyncer.with(context, new SyncCallback() {
                @Override
                public void elementProcessed() {
                    // nothing
                }

                @Override
                public void syncFailed(String errorMessage) {
                    Log.e(TAG, "syncing controls failed with errorMessage: " + errorMessage);
                    SyncFactory.this.addError(errorMessage);
                    // A failed control upload still goes on to alerts. The recorded error makes
                    // showSuccessAlert report the failure later.
                    syncAlerts();
                }

                @Override
                public void syncSucceeded() {
                    Log.d(TAG, "syncing controls processed successfully");

                    // In UPLOAD_ONLY with no offline alerts the chain ends here; otherwise
                    // syncAlerts runs, which checks the count again.
                    if (syncMode == SyncMode.UPLOAD_ONLY && new AlertManager(context).getAll().size() == 0) {
                        showSuccessAlert();
                    } else {
                        syncAlerts();
                    }
                }

                @Override
                public void syncStarted() {
                    Log.d(TAG, "starting syncing controls");
                }
            }).start();
        } else {
            syncAlerts();
        }
    }

    /**
     * In FULLSYNC the downloads follow whether the alert upload worked, failed or was not needed;
     * in UPLOAD_ONLY the chain ends in this method.
     */
    private void syncAlerts() {
        AlertManager alertManager = new AlertManager(context);
        int numberOfOfflineAlerts = alertManager.getAll().size();
        if (numberOfOfflineAlerts > 0) {
            AlertSyncer.with(context, new SyncCallback() {
                @Override
                public void elementProcessed() {
                    // nothing
                }

                @Override
                public void syncFailed(String errorMessage) {
                    Log.e(TAG, "syncing alerts failed with errorMessage: " + errorMessage);
                    SyncFactory.this.addError(errorMessage);
                    // In UPLOAD_ONLY an alert failure ends the chain here and reports the failure.
                    if (syncMode == SyncMode.FULLSYNC) {
                        syncAffiliates();
                    } else {
                        notifySuccess(false);
                    }
                }

                @Override
                public void syncSucceeded() {
                    Log.d(TAG, "syncing alerts processed successfully");
                    if (syncMode == SyncMode.FULLSYNC) {
                        syncAffiliates();
                    } else {
                        // Still reports failure if the control upload recorded an error, because
                        // showSuccessAlert checks the errors list.
                        showSuccessAlert();
                    }
                }

                @Override
                public void syncStarted() {
                    Log.d(TAG, "starting syncing alerts");
                }
            }).start();
        } else {
            if (syncMode == SyncMode.FULLSYNC) {
                syncAffiliates();
            } else {
                showSuccessAlert();
            }
        }
    }

    /**
     * From here on every download step ends the chain with a failure broadcast when it fails and
     * starts the next step when it succeeds.
     */
    private void syncAffiliates() {
        SyncCallback syncCallback = new SyncCallback() {
            @Override
            public void elementProcessed() {
                // nothing
            }

            @Override
            public void syncFailed(String errorMessage) {
                Log.e(TAG, "syncing affiliates failed with errorMessage: " + errorMessage);
                SyncFactory.this.addError(errorMessage);
                notifySuccess(false);
            }

            @Override
            public void syncSucceeded() {
                Log.d(TAG, "syncing affiliates processed successfully");
                syncControlpoints();
            }

            @Override
            public void syncStarted() {
                Log.d(TAG, "starting syncing affiliates");
            }
        };
        AffiliateSyncer.with(context, syncCallback).start();
    }

    private void syncControlpoints() {
        SyncCallback syncCallback = new SyncCallback() {
            @Override
            public void elementProcessed() {
                // nothing
            }

            @Override
            public void syncFailed(String errorMessage) {
                Log.e(TAG, "syncing controlpoints failed with errorMessage: " + errorMessage);
                SyncFactory.this.addError(errorMessage);
                notifySuccess(false);
            }

            @Override
            public void syncSucceeded() {
                Log.d(TAG, "syncing controlpoints processed successfully");
                syncStandardMessages();
            }

            @Override
            public void syncStarted() {
                Log.d(TAG, "starting syncing controlpoints");
            }
        };
        ControlpointSyncer.with(context, syncCallback).start();
    }

    private void syncStandardMessages() {
        SyncCallback syncCallback = new SyncCallback() {
            @Override
            public void elementProcessed() {
                // nothing
            }

            @Override
            public void syncFailed(String errorMessage) {
                Log.e(TAG, "syncing standardMessages failed with errorMessage: " + errorMessage);
                SyncFactory.this.addError(errorMessage);
                notifySuccess(false);
            }

            @Override
            public void syncSucceeded() {
                Log.d(TAG, "syncing standardMessages processed successfully");
                syncTasks();
            }

            @Override
            public void syncStarted() {
                Log.d(TAG, "starting syncing standardMessages");
            }
        };
        StandardMessageSyncer.with(context, syncCallback).start();
    }

    private void syncTasks() {
        SyncCallback syncCallback = new SyncCallback() {
            @Override
            public void elementProcessed() {
                // nothing
            }

            @Override
            public void syncFailed(String errorMessage) {
                Log.e(TAG, "syncing tasks failed with errorMessage: " + errorMessage);
                SyncFactory.this.addError(errorMessage);
                notifySuccess(false);
            }

            @Override
            public void syncSucceeded() {
                Log.d(TAG, "syncing tasks processed successfully");
                syncHistoryTasks();
            }

            @Override
            public void syncStarted() {
                Log.d(TAG, "starting syncing tasks");
            }
        };
        TaskSyncer.with(context, syncCallback).start();
    }

    private void syncHistoryTasks() {
        SyncCallback syncCallback = new SyncCallback() {
            @Override
            public void elementProcessed() {
            }

            @Override
            public void syncFailed(String errorMessage) {
                Log.e(TAG, "syncing history tasks failed with errorMessage: " + errorMessage);
                SyncFactory.this.addError(errorMessage);
                notifySuccess(false);
            }

            @Override
            public void syncSucceeded() {
                Log.d(TAG, "syncing history tasks processed successfully");
                syncIdentities();
            }

            @Override
            public void syncStarted() {
                Log.d(TAG, "starting syncing history tasks");
            }
        };
        // "0" means no control point; HistoryTaskSyncer sends null for it.
        HistoryTaskSyncer.with(context, syncCallback, "0").start();
    }

    private void syncIdentities() {
        SyncCallback syncCallback = new SyncCallback() {
            @Override
            public void elementProcessed() {
                // nothing
            }

            @Override
            public void syncFailed(String errorMessage) {
                Log.e(TAG, "syncing identities failed with errorMessage: " + errorMessage);
                SyncFactory.this.addError(errorMessage);
                notifySuccess(false);
            }

            @Override
            public void syncSucceeded() {
                Log.d(TAG, "syncing identities processed successfully");
                // The last FULLSYNC step; upload errors recorded at the start of the chain still
                // make showSuccessAlert report failure.
                showSuccessAlert();
            }

            @Override
            public void syncStarted() {
                Log.d(TAG, "starting syncing identities");
            }
        };
        IdentitySyncer.with(context, syncCallback).start();
    }

    private void syncDataLoggers() {
        SyncCallback syncCallback = new SyncCallback() {
            @Override
            public void elementProcessed() {
                // nothing
            }

            @Override
            public void syncFailed(String errorMessage) {
                Log.e(TAG, "syncing identities failed with errorMessage: " + errorMessage);
                SyncFactory.this.addError(errorMessage);
                notifySuccess(false);
            }

            @Override
            public void syncSucceeded() {
                Log.d(TAG, "syncing identities processed successfully");
                showSuccessAlert();
            }

            @Override
            public void syncStarted() {
                Log.d(TAG, "starting syncing identities");
            }
        };
        DataLoggerSyncer.with(context, syncCallback).start();
    }

    /**
     * Once any error was recorded, only the failure is broadcast. The toast and success broadcast
     * are posted to the main looper. successfullSynchCallback runs at once on the calling thread,
     * possibly before them.
     */
    private void showSuccessAlert() {
        // Example: a failed control upload in FULLSYNC leaves one entry here, so even after all
        // downloads succeed only notifySuccess(false) runs.
        if (getErrors().size() == 0) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.sync_successfull, Toast.LENGTH_LONG).show();
                    notifySuccess(true);
                }
            });
            if (successfullSynchCallback != null) {
                successfullSynchCallback.run();
            }
        } else {
            notifySuccess(false);
        }
    }

    /**
     * Package-private. Writes the outcome marker to preferences and then sends the broadcast,
     * whose boolean extra carries the same result.
     */
    void notifySuccess(boolean succeed) {
        StorageUtil.with(context).writeString(StorageUtil.Preference.LAST_SYNC_SUCCEDED, succeed ? LAST_SYNC_SUCCESSFULL : LAST_SYNC_FAILED);
        Intent intent = new Intent("KEY_SYNCRONISATION_INTENT");
        intent.putExtra("KEY_SYNCRONISATION_SUCCESSFULL", succeed);
        context.sendBroadcast(intent);
    }

    /**
     * Records the message, then tries to toast it directly on the calling thread; a toast failure,
     * for example on a thread without a Looper, is only logged, so errorSynchCallback still runs.
     */
    private void addError(String errorMessage) {
        getErrors().add(errorMessage);
        try {
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e(TAG, "failed the show toast for error: " + errorMessage);
        }
        if (errorSynchCallback != null) {
            errorSynchCallback.run();
        }
    }

    /**
     * Creates the list lazily so the chain can record errors without setup.
     */
    List<String> getErrors() {
        if (errors == null) {
            errors = new ArrayList<>();
        }
        return errors;
    }

    /**
     * FULLSYNC uploads and then downloads; UPLOAD_ONLY only uploads controls and alerts.
     */
    public enum SyncMode {FULLSYNC, UPLOAD_ONLY}
}
