/*
 * Controller-to-loader signals: load finished, and ad shown or hidden.
 */
package com.alrano.android.listener;

public interface AppModuleLoaderListener {
	public void onModuleCompleted(String reason);

	public void onModuleDisplayed(boolean isVisible);
}
