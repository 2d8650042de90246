/*
 * Unity-hosted activity whose static appExit stores countdown values in the TimeToNotify
 * preferences and starts MyService to count them down. Its static StopService asks that service to
 * zero the values and stop on its next tick.
 */
package com.melviren.fuelPushManager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity 
{
	/**
	 * Set from the constructor, so it holds the most recently constructed activity.
	 */
	static MainActivity currentMainActvity;
	public MainActivity()
	{
		currentMainActvity=this;
	}
	
	public static void StopService()
	{
		MyService.StopService=true;
	}
	
	public static void appExit(int _timeInMilis,int _timeReminder)
	{
		
		Log.e("", " app Exit ______ Time To Push "+_timeInMilis);
		MyService.StopService=false;
		SharedPreferences prefs = UnityPlayer.currentActivity.getApplicationContext().getSharedPreferences("TimeToNotify", MODE_PRIVATE);
		
		Log.e("", " SharedPreferences settings  ");
		SharedPreferences.Editor prefEditor = prefs.edit();
		Log.e("", " prefEditor");
		
		
			prefEditor.putInt("TimeInMilis", _timeInMilis);
			prefEditor.commit();
			prefEditor.putInt("ReminderCallDuration",_timeReminder);
			prefEditor.commit();
			// -2 puts these four timers past the service's stop threshold of below -1 from the
			// start.
			prefEditor.putInt("healthTimer",-2);
			prefEditor.commit();
			prefEditor.putInt("dailyLeaderBoardTimer",-2);
			prefEditor.commit();
			prefEditor.putInt("weaklyLeaderBoardTimer",-2);
			prefEditor.commit();
			prefEditor.putInt("MonthlyLeaderBoardTimer",-2);
			prefEditor.commit();
		

		// Cleared so that even an already running service reloads all six values from preferences
		// on its next tick.
		MyService.isServiceActive=false;
		Intent intent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), MyService.class);
		Log.e("", " starting service ");
		UnityPlayer.currentActivity.getApplicationContext().startService(intent);
	}
	    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
	}
	@Override
	protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
	}
	@Override
	protected void onStart() 
	{
		super.onStart();
		
	}
	@Override
	protected void onStop() 
	{
		super.onStop();
		
	}
}
