/*
 * A full-screen activity that hosts one ad module, which it receives through static fields rather
 * than through the Intent. A caller invokes one of the startActivity overloads. Each overload
 * stores either a plain or a video controller, clears the other, and launches the activity with
 * the ad's orientation as an extra. onCreate locks the screen orientation and asks the stored
 * controller to render into this activity. After that, orientation changes go to both controllers,
 * and pause and resume go only to the video controller.
 */
package com.alrano.android.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.alrano.android.re.AppWakeLock;
import com.alrano.android.util.AppDeviceParamaters;
import com.alrano.android.util.AppLog;

public class AppModuleActivity extends Activity {
	
	/**
	 * Static so that the value set in the static startActivity call can be read by the new
	 * instance in onCreate.
	 */
	private static AppModuleController controller;
	private static AppVideoModuleController videoController;

	private int orientation;

	/**
	 * startActivity sets one controller and nulls the other, so normally only one of these calls
	 * renders.
	 */
	private void displayModule(){		
		if(videoController != null){
			videoController.displayModuleInCurrentActivity(this);
		}
		if(controller != null){
			controller.displayModuleInCurrentActivity(this);
		}
	}
	
	/**
	 * Returns false and launches nothing if any argument is null. FLAG_ACTIVITY_NEW_TASK allows a
	 * non-activity context, such as an application context, to start it.
	 */
	public static boolean startActivity(Context context,AppModuleController module,AppAd ad) {
		boolean result = false;		
		if((context != null) && (ad != null) && (module != null ))  {
			AppModuleActivity.controller = module;
			// Clearing the other field keeps a stale video controller from also rendering in
			// onCreate.
			AppModuleActivity.videoController = null;
			result = true;
			Intent intent = new Intent(context, AppModuleActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("orientation", ad.getOrientation());
			context.startActivity(intent);
		}	
		else {
			AppLog.e("AlraNo",
					AppWakeLock.decode(""));
		}
		return result;
	}
	
	public static boolean startActivity(Context context,AppVideoModuleController module,AppAd ad) {
		boolean result = false;		
		if((context != null) && (ad != null) && (module != null ))  {
			AppModuleActivity.videoController = module;
			AppModuleActivity.controller = null;
			result = true;
			Intent intent = new Intent(context, AppModuleActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("orientation", ad.getOrientation());
			context.startActivity(intent);
		}	
		else {
			AppLog.e("AlraNo",
					AppWakeLock.decode(""));
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		AppLog.d("AlraNo", AppDeviceParamaters.decode(""));
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );
		// Other orientation values, such as undefined, are not forwarded.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
				newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if(videoController != null)videoController.updateLayout( newConfig.orientation );
			if(controller != null)controller.updateLayout( newConfig.orientation );
		} 
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// If the activity is created with no controller set, it finishes at once instead of
		// showing an empty screen.
		if((intent == null) || ((videoController == null) && (controller == null))) {
			AppLog.e("AlraNo",
					AppDeviceParamaters.decode(""));
			finish();
		}
		else {
			// The platform requires requestWindowFeature before content is added, so it runs ahead
			// of displayModule.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			orientation = intent.getIntExtra("orientation", 0);
			// 1 maps to landscape and 2 to portrait. Any other value, including the default 0 used
			// when the extra is missing, follows the sensor.
			if (orientation == 1)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else if (orientation == 2)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			displayModule();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the video controller reference is dropped; the plain controller field keeps its
		// value.
		videoController = null;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Only the video controller receives pause and resume from the activity lifecycle.
		if(videoController != null)videoController.pause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(videoController != null)videoController.resume();
	}

}
