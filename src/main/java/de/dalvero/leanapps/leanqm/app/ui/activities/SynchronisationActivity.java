/*
 * Shows one progress row for each kind of data being synchronised, plus a scrollable error text.
 * It resets every wired row to a waiting state with zero processed elements and a hidden counter.
 * It then passes itself to SyncHelper.sync. The public getters expose the rows and the error view
 * to code that holds the activity. The order in onCreate matters: the views must be found before
 * resetStates touches them, and the reset comes before the sync starts.
 */
package de.dalvero.leanapps.leanqm.app.ui.activities;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.dalvero.leanapps.leanqm.app.R;
import de.dalvero.leanapps.leanqm.app.helpers.SyncHelper;
import de.dalvero.leanapps.leanqm.app.ui.views.SyncProgress;

public class SynchronisationActivity extends AppCompatActivity {

    private TextView errorTextView;
    private SyncProgress syncTasks;
    private SyncProgress syncControlpoints;
    private SyncProgress syncControls;
    private SyncProgress syncAffiliates;
    private SyncProgress syncInbox;
    private SyncProgress syncHistoryTask;
    private SyncProgress syncIdentity;
    /**
     * Set to null in onCreate and not found in the layout, so getSyncDataLogger returns null and
     * resetStates leaves it alone.
     */
    private SyncProgress syncDataLogger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_synchronisation);
        syncTasks = findViewById(R.id.syncprogress_tasks);
        syncControls = findViewById(R.id.syncprogress_controls);
        syncAffiliates = findViewById(R.id.syncprogress_affiliates);
        syncControlpoints = findViewById(R.id.syncprogress_controlpoints);
        syncInbox = findViewById(R.id.syncprogress_inbox);
        syncHistoryTask = findViewById(R.id.synchprogress_historyTasks);
        syncIdentity = findViewById(R.id.synchprogress_identities);
        syncDataLogger = null;
        errorTextView = findViewById(R.id.text_sync_errors);

        // Only the tasks row is made visible in code; the other rows keep the visibility their
        // layout gives them.
        getSyncTasks().setVisibility(View.VISIBLE);

        // Without a movement method, error text longer than the view's height could not be
        // scrolled.
        getErrorTextView().setMovementMethod(new ScrollingMovementMethod());

        // The reset must come before the sync so that every row starts as WAITING before
        // SyncHelper can report progress.
        resetStates();
        SyncHelper.sync(getApplicationContext(), this);
    }

    /**
     * Sets every wired row to zero processed, WAITING, and a hidden progress counter; it needs the
     * fields assigned in onCreate and would throw on a null row.
     */
    private void resetStates() {
        getSyncTasks().setElementsProcessed(0);
        getSyncControlpoints().setElementsProcessed(0);
        getSyncControlpoints().setElementsProcessed(0);
        getSyncControls().setElementsProcessed(0);
        getSyncAffiliates().setElementsProcessed(0);
        getSyncInbox().setElementsProcessed(0);
        getSyncHistoryTask().setElementsProcessed(0);
        getSyncIdentity().setElementsProcessed(0);

        getSyncTasks().setState(SyncProgress.State.WAITING);
        getSyncControlpoints().setState(SyncProgress.State.WAITING);
        getSyncControlpoints().setState(SyncProgress.State.WAITING);
        getSyncControls().setState(SyncProgress.State.WAITING);
        getSyncAffiliates().setState(SyncProgress.State.WAITING);
        getSyncInbox().setState(SyncProgress.State.WAITING);
        getSyncHistoryTask().setState(SyncProgress.State.WAITING);
        getSyncIdentity().setState(SyncProgress.State.WAITING);


        getSyncTasks().getTextProgressCounter().setVisibility(View.GONE);
        getSyncControlpoints().getTextProgressCounter().setVisibility(View.GONE);
        getSyncControlpoints().getTextProgressCounter().setVisibility(View.GONE);
        getSyncControls().getTextProgressCounter().setVisibility(View.GONE);
        getSyncAffiliates().getTextProgressCounter().setVisibility(View.GONE);
        getSyncInbox().getTextProgressCounter().setVisibility(View.GONE);
        getSyncHistoryTask().getTextProgressCounter().setVisibility(View.GONE);
        getSyncIdentity().getTextProgressCounter().setVisibility(View.GONE);
    }

    private SyncProgress getSyncTasks() {
        return this.syncTasks;
    }

    public TextView getErrorTextView() {
        return this.errorTextView;
    }

    public SyncProgress getSyncControlpoints() {
        return syncControlpoints;
    }

    public SyncProgress getSyncAffiliates() {
        return syncAffiliates;
    }

    public SyncProgress getSyncControls() {
        return syncControls;
    }

    public SyncProgress getSyncInbox() {
        return syncInbox;
    }

    public SyncProgress getSyncHistoryTask() {
        return syncHistoryTask;
    }

    public SyncProgress getSyncIdentity() {
        return syncIdentity;
    }

    /**
     * Returns null, because onCreate assigns null to this field.
     */
    public SyncProgress getSyncDataLogger() {
        return syncDataLogger;
    }
}
