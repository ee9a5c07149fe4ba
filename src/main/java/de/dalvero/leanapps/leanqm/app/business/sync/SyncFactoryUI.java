package de.dalvero.leanapps.leanqm.app.business.sync;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import de.dalvero.leanapps.leanqm.app.R;
import de.dalvero.leanapps.leanqm.app.helpers.StorageUtil;
import de.dalvero.leanapps.leanqm.app.ui.views.SyncProgress;

/**
 * Runs the full sync as a chain of syncers that each start the next from their callbacks:
 * controls, alerts, affiliates, controlpoints, standard messages, tasks, inbox, history tasks,
 * identities. Each step reports progress to its own SyncProgress view in the synchronisation
 * activity.
 */
public class SyncFactoryUI extends SyncFactory {

	private Activity synchronisationActivity;

	public SyncFactoryUI(Context context, Activity synchronisationActivity) {
		super(context, SyncMode.FULLSYNC, null, null);
		this.synchronisationActivity = synchronisationActivity;
	}

	/**
	 * Start sync: all business objects
	 */
	@Override
	public void syncStartAll() {

		// The SYNCING preference keeps a second call from starting a chain while the flag is set.
		// It is set to true before syncControls and back to false as soon as that call returns.
		if (!StorageUtil.with(context).getBoolean(
				StorageUtil.Preference.SYNCING)) {

			Log.d(this.getClass().getCanonicalName(), "syncing");

			// set syncing into Preferences
			StorageUtil.with(context).writeBoolean(
					StorageUtil.Preference.SYNCING, true);

			syncControls();

			// remove syncing from Preferences
			StorageUtil.with(context).writeBoolean(
					StorageUtil.Preference.SYNCING, false);
		} else {
			Log.d(this.getClass().getCanonicalName(),
					"syncing cancled: app is currently syncing");
		}
	}

	/**
	 * sync controls, errors will be added to the error list
	 */
	private void syncControls() {
		// Controls and alerts do not stop the chain when they fail. Their errors are recorded, and
		// the next syncer starts anyway.
		ControlSyncer.with(context, new SyncCallback() {
			
			/*
			 * default view id is for control syncer
			 */
			int view = R.id.syncprogress_controls;

			@Override
			public void syncFailed(String errorMessage) {
				addError(errorMessage);
				displaySyncErrorState(view);
				// On failure, alerts still run, so a failed control sync does not block the rest.
				syncAlerts();
			}

			@Override
			public void syncSucceeded() {
				displaySyncSuccessState(view);
				syncAlerts();
			}
			
			@Override
			public void elementProcessed() {
				displayIncrementProcessedElements(view);
			}

			@Override
			public void syncStarted(){
				displaySyncProgressState(view);
			}
		}).start();
	}

	/**
	 * sync alerts, errors will be added to the error list
	 */
	private void syncAlerts() {

		AlertSyncer.with(context, new SyncCallback() {
			
			/*
			 * default view id is for alert syncer
			 */
			int view = R.id.syncprogress_alerts;

			@Override
			public void syncFailed(String errorMessage) {
				addError(errorMessage);
				displaySyncErrorState(view);
				// On failure, affiliates still run. From affiliates onward, a failure ends the
				// chain.
				syncAffiliates();
			}

			@Override
			public void syncSucceeded() {
				displaySyncSuccessState(view);
				syncAffiliates();
			}
			
			@Override
			public void elementProcessed() {
				displayIncrementProcessedElements(view);
			}

			@Override
			public void syncStarted(){
				displaySyncProgressState(view);
			}
		}).start();
	}

	/**
	 * This is the first step where failure ends the chain. It reports notifySuccess(false) and
	 * does not start controlpoints or any later syncer.
	 */
	private void syncAffiliates() {
		AffiliateSyncer.with(context, new SyncCallback() {
			
			/*
			 * default view id is for affiliate syncer
			 */
			int view = R.id.syncprogress_affiliates;

			@Override
			public void syncFailed(String errorMessage) {
				addError(errorMessage);
				displaySyncErrorState(view);
				notifySuccess(false);
			}

			@Override
			public void syncSucceeded() {
				displaySyncSuccessState(view);
				syncControlpoints();
			}
			
			@Override
			public void elementProcessed() {
				displayIncrementProcessedElements(view);
			}

			@Override
			public void syncStarted(){
				displaySyncProgressState(view);
			}
		}).start();
	}

	/**
	 * sync controlpoints, errors are added to the error list
	 */
	private void syncControlpoints() {

		ControlpointSyncer.with(context, new SyncCallback() {

			/*
			 * default view id is for control point syncer
			 */
			int view = R.id.syncprogress_controlpoints;

			@Override
			public void syncFailed(String errorMessage) {
				addError(errorMessage);
				displaySyncErrorState(view);
				notifySuccess(false);
			}

			@Override
			public void syncSucceeded() {
				displaySyncSuccessState(view);
				syncStandardMessages();
			}
			
			@Override
			public void elementProcessed() {
				displayIncrementProcessedElements(view);
			}

			@Override
			public void syncStarted(){
				displaySyncProgressState(view);
			}
		}).start();
	}

	/**
	 * sync standard messages, errors are added to the error list
	 */
	private void syncStandardMessages() {

		StandardMessageSyncer.with(context, new SyncCallback() {
			
			/**
			 * default view id for standard message syncer
			 */
			int view = R.id.syncprogress_standard_messages;

			@Override
			public void syncFailed(String errorMessage) {
				addError(errorMessage);
				displaySyncErrorState(view);
				notifySuccess(false);
			}

			@Override
			public void syncSucceeded() {
				displaySyncSuccessState(view);
				syncTasks();
			}
			
			@Override
			public void elementProcessed() {
				displayIncrementProcessedElements(view);
			}

			@Override
			public void syncStarted(){
				displaySyncProgressState(view);
			}
		}).start();
	}

	/**
	 * sync all tasks, errors are added to the error list
	 */
	private void syncTasks() {

		TaskSyncer.with(context, new SyncCallback() {
			
			/*
			 * default view id is for task syncer
			 */
			int view = R.id.syncprogress_tasks;

			@Override
			public void syncFailed(String errorMessage) {
				addError(errorMessage);
				displaySyncErrorState(view);
				notifySuccess(false);
			}

			@Override
			public void syncSucceeded() {
				displaySyncSuccessState(view);
				// Success is reported here, again after inbox, and again after identities. One
				// complete run can call notifySuccess(true) up to three times, and a later step
				// can still report false after an earlier true.
				notifySuccess(true);
				syncInbox();
			}
			
			@Override
			public void elementProcessed() {
				displayIncrementProcessedElements(view);
			}

			@Override
			public void syncStarted(){
				displaySyncProgressState(view);
			}
		}).start();
	}

	/**
	 * sync all inbox tasks, errors are added to the error list
	 */
	private void syncInbox() {

		InboxSyncer.with(context, new SyncCallback() {

			/*
			 * default view is for inbox synchronizer
			 */
			int view = R.id.syncprogress_inbox;

			@Override
			public void syncFailed(String errorMessage) {
				addError(errorMessage);
				displaySyncErrorState(view);
				notifySuccess(false);
			}

			@Override
			public void syncSucceeded() {
				displaySyncSuccessState(view);
				notifySuccess(true);
				syncHistoryTasks();
			}
			
			@Override
			public void elementProcessed() {
				displayIncrementProcessedElements(view);
			}

			@Override
			public void syncStarted(){
				displaySyncProgressState(view);
			}
		}).start();
	}

	/**
	 * sync all history tasks, errors are added to the error list
	 */
	private void syncHistoryTasks() {

		HistoryTaskSyncer.with(context, new SyncCallback() {
			/*
			 * default view is for history task synchronizer
			 */
			int view = R.id.synchprogress_historyTasks;

			@Override
			public void syncFailed(String errorMessage) {
				addError(errorMessage);
				displaySyncErrorState(view);
				notifySuccess(false);
			}

			@Override
			public void syncSucceeded() {
				displaySyncSuccessState(view);
				// Identities run only when history tasks succeed. Identities are the last step of
				// the chain.
				syncIdentities();
			}
			
			@Override
			public void elementProcessed() {
				displayIncrementProcessedElements(view);
			}

			@Override
			public void syncStarted(){
				displaySyncProgressState(view);
			}
		}, "0").start();
	}

	/**
	 * sync all identities, errors are added to the error list
	 */
	private void syncIdentities() {

		IdentitySyncer.with(context, new SyncCallback() {
			/*
			 * default view for identity syncer
			 */
			int view = R.id.synchprogress_identities;

			@Override
			public void syncFailed(String errorMessage) {
				addError(errorMessage);
				displaySyncErrorState(view);
				notifySuccess(false);
			}

			@Override
			public void syncSucceeded() {
				displaySyncSuccessState(view);
				notifySuccess(true);
			}
			
			@Override
			public void elementProcessed() {
				displayIncrementProcessedElements(view);
			}

			@Override
			public void syncStarted(){
				displaySyncProgressState(view);
			}
		}).start();
	}

	/**
	 * sync all data loggers, errors are added to the error list
	 */
	private void syncDataLogger() {

		DataLoggerSyncer.with(context, new SyncCallback() {
			
			/*
			 * view ID 0 has no progress view, so nothing is displayed
			 */
			int view = 0;

			@Override
			public void syncFailed(String errorMessage) {
				addError(errorMessage);
				displaySyncErrorState(view);
				notifySuccess(false);
			}

			@Override
			public void syncSucceeded() {
				displaySyncSuccessState(view);
				notifySuccess(true);
			}
			
			@Override
			public void elementProcessed() {
				displayIncrementProcessedElements(view);
			}

			@Override
			public void syncStarted(){
				displaySyncProgressState(view);
			}
		}).start();
	}
		
	/**
	 * add error to the error list and show all errors
	 * 
	 * @param errorMessage
	 */
	private void addError(String errorMessage) {
		// add error to error list
		this.getErrors().add(errorMessage);

		// generate error final string
		StringBuilder errorBuilder = new StringBuilder();
		// The whole list is rebuilt each time, so the field always shows every error collected so
		// far, one per line, separated by CRLF.
		for (String errorText : this.getErrors()) {
			errorBuilder.append(errorText);
			errorBuilder.append("\r\n");
		}
		// Built off the UI thread into a final local so the Runnable posted to the UI thread can
		// use it.
		final String finalErrorsText = errorBuilder.toString();

		// set text field content
		this.synchronisationActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView errorTextView = (TextView) SyncFactoryUI.this.synchronisationActivity
						.findViewById(R.id.text_sync_headline_errors);

				final TextView errorsField = (TextView) SyncFactoryUI.this.synchronisationActivity
						.findViewById(R.id.text_sync_errors);

				// When the activity's current layout has no error field, the error is kept in the
				// list but nothing is shown.
				if (errorsField != null) {
					errorsField.setText(finalErrorsText);
					errorTextView.setVisibility(View.VISIBLE);
					errorsField.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * set error state in progressbar
	 * 
	 * @param resId
	 *            ressourceId of view object
	 */
	private void displaySyncErrorState(final int resId) {

		// Views may only be changed on the UI thread. Syncer callbacks go through runOnUiThread,
		// whichever thread they arrive on.
		this.synchronisationActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				final SyncProgress errorProgress = (SyncProgress) SyncFactoryUI.this.synchronisationActivity
						.findViewById(resId);

				// findViewById returns null for an id that is not in the current layout, such as
				// the id 0 used by the data logger callback. In that case the state change is
				// skipped without an error.
				if (errorProgress != null) {
					errorProgress.setState(SyncProgress.State.ERROR);
				}
			}
		});
	}

	/**
	 * set success state in progressbarr
	 * 
	 * @param resId
	 *            ressourceId of view object
	 */
	private void displaySyncSuccessState(final int resId) {

		this.synchronisationActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				final SyncProgress syncProgress = (SyncProgress) SyncFactoryUI.this.synchronisationActivity
						.findViewById(resId);

				if (syncProgress != null) {
					syncProgress.setState(SyncProgress.State.SUCCESS);
				}

			}
		});

	}
	
	/**
	 * set progress state in progressbar
	 * 
	 * @param resId
	 *            ressourceId of view object
	 */
	private void displaySyncProgressState(final int resId) {

		this.synchronisationActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				final SyncProgress syncProgress = (SyncProgress) SyncFactoryUI.this.synchronisationActivity
						.findViewById(resId);

				if (syncProgress != null) {
					syncProgress.setState(SyncProgress.State.SYNCING);
				}

			}
		});
	}
	
	/**
	 * increment proccessedElements count in progressbar
	 * 
	 * @param resId
	 *            ressourceId of view object
	 */
	private void displayIncrementProcessedElements(final int resId) {

		this.synchronisationActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				final SyncProgress syncProgress = (SyncProgress) SyncFactoryUI.this.synchronisationActivity
						.findViewById(resId);

				if (syncProgress != null) {
					syncProgress.incrementProcessedElements();
				}

			}
		});
	}
}
