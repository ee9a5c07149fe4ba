/*
 * Android service that ticks once a minute and runs a full sync without UI whenever the configured
 * cycle has passed since the last successful sync. The timing state lives in the inner AutoSyncer
 * task. onDestroy cancels the timer, so the ticks stop with the service.
 */
package de.dalvero.leanapps.leanqm.app.helpers;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import de.dalvero.leanapps.leanqm.app.business.sync.SyncFactory;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AutoSyncService extends Service {
    private Timer timer = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service can only be started.
        return null;
    }

    @Override
    public void onCreate() {
        if (null != timer) {
            timer.cancel();
        } else {
            timer = new Timer();
        }
        // The first tick runs at once, then every 60 000 ms. A tick only checks the clock, so a
        // CYCLE_MS value is in effect rounded up to the next whole minute.
        timer.scheduleAtFixedRate(new AutoSyncer(), 0, 1000 * 60);
    }

    @Override
    public void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    class AutoSyncer extends TimerTask {
        String TAG = getClass().getCanonicalName();
        /**
         * Epoch zero makes the first tick sync straight away.
         */
        private Date lastSync = new Date(0);
        @Override
        public void run() {
            // The cycle is read on every tick, so a changed value takes effect without a restart.
            // The stored string must be a decimal count of milliseconds that fits in an int.
            int cycle_ms = Integer.parseInt(StorageUtil.with(getApplicationContext()).getString(StorageUtil.Preference.CYCLE_MS));
            // Example: with cycle_ms 300000 and the last sync at 10:00:00, a tick at 10:03:00
            // skips. A tick at exactly 10:05:00 is not strictly later, so it skips too. The tick
            // at 10:06:00 syncs.
            if (lastSync.getTime() + cycle_ms < new Date().getTime()) {
                Log.d(TAG, "initiate syncing");
                try {
                    SyncHelper.syncWithoutUI(getApplicationContext(), SyncFactory.SyncMode.FULLSYNC);
                    // lastSync is set only after syncWithoutUI returns, so an attempt that fails
                    // with IllegalStateException is retried on the next tick.
                    lastSync = new Date();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Failed to autosync " + e.getMessage());
                }
            } else {
                // Example: a diff of 120000 logs "120 seconds (2:0 min)". diff/60000 gives whole
                // minutes and diff/1000%60 the leftover seconds, with no zero padding.
                long diff = lastSync.getTime() + cycle_ms - new Date().getTime();
                Log.d(TAG, "next sync will be in " + diff / 1000 + " seconds ("
                        + diff / (60000) + ":" + diff / 1000 % 60 + " min)");
            }
        }
    }

}
