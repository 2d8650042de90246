/*
 * Per-placement ad events for the app; a failure carries an error text and whether it came from a
 * cache load.
 */
package com.alrano.android.listener;

public interface AppModuleListener {
	public void onModuleLoaded(String placement);

	public void onModuleCached(String placement);

	public void onModuleClicked(String placement);

	public void onModuleClosed(String placement);

	public void onModuleFailed(String placement, String error, boolean cache);
}
