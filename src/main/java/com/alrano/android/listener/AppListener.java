/*
 * Callback for the outcome of a server request.
 */
package com.alrano.android.listener;

import java.util.ArrayList;

public interface AppListener {
	// the response's body, or null when the request failed
	public void onServerSync(ArrayList<String> response);
}
