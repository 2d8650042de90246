/*
 * Runs a background countdown that ticks once a second on a Handler, reading six counters from the
 * TimeToNotify preferences, decrementing them and writing them back each tick.
 * MainActivity.appExit seeds the preferences and clears isServiceActive, which makes the next tick
 * reload them. MainActivity.StopService sets StopService, which makes the next tick zero them and
 * stop. Notifications are posted when the energy or reminder counter first turns negative, and the
 * tick chain ends once every counter is past its threshold.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service {

	/**
	 * Energy is counted in milliseconds and drops by 1000 per tick; the other five counters drop
	 * by 1 per tick.
	 */
	int energyPushTimeLeft ;
	int reminderTimeLeft ;
	
	int healthTimeLeft ;
	int dailyTimeLeft ;
	int weaklyTimeLeft ;
	int monthlyTimeLeft ;
	
	/**
	 * False makes the next tick reload every counter from preferences; set back to true once they
	 * are loaded.
	 */
	public static boolean isServiceActive = false;
	public static String ReminderText ;
	public static String EnergyText ;
	public static  boolean StopService = false;// use when you want to kill the service
	public final String PackageName= "";
	private final Handler mHandler = new Handler();
	/**
	 * Any exception in a tick stops the service, which also ends the tick chain since nothing
	 * reposts it.
	 */
	Runnable mUpdateTime = new Runnable() 
			{
				@Override
				public void run() 
				{
					try
					{
						updateTime();
					}
					catch(Exception e)
					{
						MyService.this.stopSelf();
					}
				}
			};
    @Override
    public IBinder onBind(Intent intent) {
            return null;
    }
    
    
    @Override
    public void onCreate() {
            super.onCreate();
            
            // Resetting both flags and removing pending ticks means that a service recreated after
            // being killed, as START_STICKY allows, reloads the counters last written to
            // preferences and resumes from there.
            isServiceActive = false;
            StopService = false;
            stopTimer();
            Log.e("", " Service Start");
            mHandler.postDelayed(mUpdateTime, 1 * 1000);
    }


    // This will be called on each startService() request. For us, flags
    // and startId parameters are irrelevant.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
            return START_STICKY;
    }
    
    
    
    void showPush(CharSequence title,CharSequence text,int id)
    {
			  Log.e("showPush", title.toString());
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				Resources resources = getResources();
				
				int IconResource = -1;
				
				try 
				{
					ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
					IconResource = appInfo.icon;
				}
				catch (PackageManager.NameNotFoundException e) 
				{
					// The fallback looks up a drawable named app_icon in the package held by
					// PackageName.
					IconResource = resources.getIdentifier( "app_icon", "drawable", PackageName);
					e.printStackTrace();
				}

				Notification n = new Notification(IconResource, title, System.currentTimeMillis());
				
				// Using the notification id as the request code keeps the energy and reminder
				// pending intents distinct. The same id also makes a repeat push replace the
				// earlier one.
				PendingIntent contentIntent=  PendingIntent.getActivity(this, id,getPackageManager().getLaunchIntentForPackage(getPackageName()), 0);
				n.setLatestEventInfo(this,title, text,contentIntent);
				n.flags |= Notification.FLAG_AUTO_CANCEL;
				n.defaults |= Notification.DEFAULT_SOUND;
				n.defaults |= Notification.DEFAULT_VIBRATE;
				
				if (nm != null)
				{
					nm.notify(id, n);
				}

    	
    }
    
    
    
    
    public void stopTimer()
    {
    	try
    	{
    		mHandler.removeCallbacks(mUpdateTime);
    	}
    	catch(Exception e)
    	{
    		
    	}
    }
    void updateTime() 
	{
    	 Log.e("", " timer started ");
    	
    		// Stopping writes 0 to all six keys before the service ends itself.
    		if (StopService) 
    		{
    			mHandler.removeCallbacks(mUpdateTime);
    			
    			Log.e("", " pause service called");
    			
    			SharedPreferences prefs =getApplicationContext().getSharedPreferences("TimeToNotify", MODE_PRIVATE);
    			SharedPreferences.Editor prefEditor = prefs.edit();
    			
    			prefEditor.putInt("TimeInMilis", 0);
    			prefEditor.commit();
    			prefEditor.putInt("ReminderCallDuration",0);
    			prefEditor.commit();
    			prefEditor.putInt("healthTimer", 0 );
    			prefEditor.commit();
    			prefEditor.putInt("dailyLeaderBoardTimer", 0);
    			prefEditor.commit();
    			prefEditor.putInt("weaklyLeaderBoardTimer", 0 );
    			prefEditor.commit();
    			prefEditor.putInt("MonthlyLeaderBoardTimer",  0);
    			prefEditor.commit();
    			
    			isServiceActive =false;
    			stopSelf();
    			return;
    		}
    		if ( !isServiceActive)
    		{	
    			isServiceActive = true;
    			SharedPreferences prefs =this.getSharedPreferences("TimeToNotify", MODE_PRIVATE);
    			int timeFromUnity  = prefs.getInt("TimeInMilis", 0);
    			Log.e("", " energyPushTime = "+timeFromUnity);
    			int timeReminder  = prefs.getInt("ReminderCallDuration", 0);
    			Log.e("", " timeReminder = "+timeReminder);
                energyPushTimeLeft = timeFromUnity;
                reminderTimeLeft = timeReminder;
                healthTimeLeft = prefs.getInt("healthTimer", 0);
                dailyTimeLeft = prefs.getInt("dailyLeaderBoardTimer", 0);
                weaklyTimeLeft = prefs.getInt("weaklyLeaderBoardTimer", 0);
                monthlyTimeLeft = prefs.getInt("MonthlyLeaderBoardTimer", 0);
            }
    		// Each counter is committed every tick, so a restarted service resumes from the latest
    		// values.
    		energyPushTimeLeft = energyPushTimeLeft -1000;
    		Log.e("", ""+energyPushTimeLeft);
    		SharedPreferences prefs = getApplicationContext().getSharedPreferences("TimeToNotify", MODE_PRIVATE);
    		SharedPreferences.Editor prefEditor = prefs.edit();
    		prefEditor.putInt("TimeInMilis", energyPushTimeLeft );
    		prefEditor.commit();
    		
    		reminderTimeLeft --;
    		Log.e("", ""+reminderTimeLeft);
			prefEditor.putInt("ReminderCallDuration", reminderTimeLeft );
			prefEditor.commit();
			
			healthTimeLeft--;
    		Log.e("", ""+healthTimeLeft);
			prefEditor.putInt("healthTimer", healthTimeLeft );
			prefEditor.commit();
			
			dailyTimeLeft--;
    		Log.e("", ""+dailyTimeLeft);
			prefEditor.putInt("dailyLeaderBoardTimer", dailyTimeLeft );
			prefEditor.commit();
			
			weaklyTimeLeft--;
    		Log.e("", ""+weaklyTimeLeft);
			prefEditor.putInt("weaklyLeaderBoardTimer", weaklyTimeLeft );
			prefEditor.commit();
			
			monthlyTimeLeft--;
    		Log.e("", ""+monthlyTimeLeft);
			prefEditor.putInt("MonthlyLeaderBoardTimer", monthlyTimeLeft );
			prefEditor.commit();
			
    		// Energy drops by 1000, so exactly one tick lands in the range from -1000 up to 0.
    		// Starting at 2500 it goes 1500, 500 and -500, firing once; -1500 does not fire.
    		if (energyPushTimeLeft<0 && energyPushTimeLeft >= -1000)
    		{
    			showPush("Energy is Full","Energy is now Full!!\nCome back and Kill some Enemies",1 );
    			
    		}
    		// Reminder drops by 1, so this fires only on the tick it reaches -1.
    		if (reminderTimeLeft<0 && reminderTimeLeft >= -1) // -2 means push already notified
    		{
    			showPush("Come Back!","Don’t let enemies get stronger.\n Let’s kill now!",2 );
    		}
    		
    		
    		// With appExit seeding the health and leaderboard timers at -2, the service ends once
    		// both the reminder and energy counters are one tick past their push, and the next
    		// tick is never posted.
    		if (monthlyTimeLeft < -1 &&  weaklyTimeLeft< -1 && dailyTimeLeft< -1 && healthTimeLeft< -1 && reminderTimeLeft< -1 && energyPushTimeLeft <  -1000 ) // -2 means push already notified
    		{
    			Log.e("", " Stopping Service ");
    			stopSelf();
    			return;
    		}
    		
    		
    		// Reposting from inside the tick keeps the one-second chain going; returning earlier
    		// ends it.
    		mHandler.postDelayed(mUpdateTime, 1*1000);
    			
    		
    }
}
