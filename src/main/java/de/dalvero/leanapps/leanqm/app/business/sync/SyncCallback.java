/*
 * Receives one sync step's start, per-element progress, and then failure or success.
 */
package de.dalvero.leanapps.leanqm.app.business.sync;

public interface SyncCallback {
	public void syncStarted();
	public void elementProcessed();
	public void syncFailed(String errorMessage);
	public void syncSucceeded();
}
