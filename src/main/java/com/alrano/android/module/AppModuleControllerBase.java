/*
 * Abstract base for the ad module controllers that AppModuleLoader creates and AppModuleActivity
 * displays. Subclasses supply loading, destroying and listener wiring. The base adds no-op pause
 * and resume, a margin-based layout helper, the cache-request flag, and static helpers for
 * decoding strings and reporting clicks.
 */
package com.alrano.android.module;

import android.content.Context;
import android.view.ViewGroup;

import com.alrano.android.listener.AppListener;
import com.alrano.android.listener.AppModuleListener;
import com.alrano.android.request.AppRequest;
import com.alrano.android.track.AppTracker;

import java.util.ArrayList;

public abstract class AppModuleControllerBase {
	
	/**
	 * Set by the loader before loadingModule; it is true when the ad is fetched only to be stored
	 * for later.
	 */
	protected boolean cacheRequest = false;
	protected AppAd ad;
	
	// XOR-decodes a string from its end, alternating the keys 0x6b and 0x64
	public static String xorDecode(String encrypted) {
        int elen = encrypted.length();
        char[] decrypted = new char[elen];
        // The walk starts at the last character and moves backwards. Positions end, end-2 and so
        // on use 0x6b, and the ones just before them use 0x64. For length 3, index 2 and index 0
        // take 0x6b and index 1 takes 0x64, so the key depends on the distance from the end. A
        // null argument throws at length().
        int i = elen - 1;
        while (i >= 0) {
            decrypted[i] = (char) (encrypted.charAt(i) ^ 0x6b);
            int next = i - 1;
            if (next < 0) {
                break;
            }
            decrypted[next] = (char) (encrypted.charAt(next) ^ 0x64);
            i = next - 1;
        }
        return new String(decrypted);
    }
	
	/**
	 * Sends clickUrl as a batch request with the tracker's API key. Only a non-empty response list
	 * is handed to storeActions; a null or empty response is ignored.
	 */
	public static void trackClick(Context context, String clickUrl, boolean useWebView) {
		AppRequest.requestBatchAction(context,clickUrl,null,AppTracker.getApiKey(),useWebView,
				new AppListener() {

					@Override
					public void onServerSync(ArrayList<String> response) {
						if(response != null && response.size() > 0) {
							AppTracker.storeActions( response , 0 );
						} 
					}

		} );
	}
	
	/**
	 * Default no-ops, so the loader and activity can call pause and resume on any controller.
	 */
	public void pause() {};

	public void resume() {};

	public abstract void destroyModule();

	public abstract void loadingModule(Context context, String placement, AppAd ad);

	public abstract void setListener(AppModuleListener l);

	/**
	 * x and y become the left and top margins, with right and bottom at 0. They only position the
	 * view if the parent honours MarginLayoutParams.
	 */
	public ViewGroup.LayoutParams createLayoutParams(int width, int height, int x, int y)
	{
		ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(width, height);
		layoutParams.setMargins(x,y,0,0);
		return layoutParams;
	}

	public void setModuleToCacheRequest(boolean value){
		cacheRequest=value;
	}

}
