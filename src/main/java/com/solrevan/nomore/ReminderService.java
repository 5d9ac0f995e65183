package com.solrevan.nomore;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * Started service that posts one reminder notification and then stops itself. A wake lock is held
 * from each start until onDestroy.
 */
public class ReminderService extends Service {

	private PowerManager.WakeLock mWakeLock;
	private String mNotifDesc;
	
	@Override
	public IBinder onBind(Intent intent){
		return null;
	}
	
	private void handleIntent(Intent intent)
	{

	    @SuppressWarnings("deprecation")
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    // The full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on when the reminder
	    // fires, and ON_AFTER_RELEASE keeps it lit briefly after release. It is released in
	    // onDestroy. A new start first releases the lock of the one before.
	    if (mWakeLock != null) mWakeLock.release();
	    mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
	       "REMINDERS");
	    mWakeLock.acquire();

	    // check the global background data setting
	    ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
	    // If background data is turned off, the service stops without posting. stopSelf still
	    // leads to onDestroy, which releases the lock acquired above.
	    if (!cm.getBackgroundDataSetting())
	    {
	        stopSelf();
	        return;
	    }

	    new PollTask().execute();
	}


	/**
	 * Older platforms call onStart and newer ones call onStartCommand. Both lead to handleIntent.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId)
	{
	    handleIntent(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	    handleIntent(intent);
	    // If the process is killed, the service is not restarted. The next start request runs it
	    // again.
	    return START_NOT_STICKY;
	}

	
	@Override
	public void onDestroy()
	{
	    super.onDestroy();
	    mWakeLock.release();
	}


	/**
	 * doInBackground does nothing. All the work runs in onPostExecute on the main thread, which
	 * then stops the service.
	 */
	private class PollTask extends AsyncTask<Void, Void, Void> {
		
		    @Override
		    protected Void doInBackground(Void... params) {
		        return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	    	NotificationManager mNotificationManager = 
		            (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	    	
	    	//retrieve the shared prefs
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	        //boolean to include quotes
	        boolean includeQuote = (prefs.getBoolean("key_include_quote", false));
	    	
	        if (includeQuote) {
	        	
	        	//retrieve quotes array from resources
	        	ArrayList<String> quotesList = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.quotes_array)));
	        	
	        	//get a random index for the quotes array
	        	Random r = new Random();
	        	// The index is drawn from the size of quotes_array and used on both arrays.
	        	// quotes_authors must therefore have at least as many entries, matched by
	        	// position. An empty quotes array makes nextInt throw.
	        	int quoteIndex = r.nextInt(quotesList.size());
	        	
	        	//retrieve the corresponding author and quote
	        	String author = getResources().getStringArray(R.array.quotes_authors)[quoteIndex];
	        	String randQuote = getResources().getStringArray(R.array.quotes_array)[quoteIndex];
	            
	            //generate the notification's description string
	            mNotifDesc = "\""+randQuote+"\" "+author;
	        }
	        else 
	        	//or, generate just a generic description string
	        	mNotifDesc = getResources().getString(R.string.reminder_notification_content);
    	
	    	//create the notification
	    	String notifTitle = getResources().getString(R.string.app_name);
	    	int notifIcon = R.drawable.ic_stat_icon_notif;
			Intent notifIntent = new Intent(getApplicationContext(), MainActivity.class);
		    // Brings an existing instance of the activity to the front instead of creating a new one
		    notifIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
		    		Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT means every reminder reuses one
			// PendingIntent.
			PendingIntent intentBack = PendingIntent.getActivity(getApplicationContext(), 0,
					notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Notification notificationNew  = new NotificationCompat.Builder(getApplicationContext())
			    .setContentTitle(notifTitle)
			    .setContentText(mNotifDesc)
			    .setSmallIcon(notifIcon)
			    .setContentIntent(intentBack)
			    .setDefaults(Notification.DEFAULT_SOUND)
			    .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(mNotifDesc))
			    .setAutoCancel(true)
			    .build();

			// The fixed id 0 makes each new reminder replace the previous one instead of stacking.
			mNotificationManager.notify(0, notificationNew);
        
	        //task finished, destroy the service
	    	stopSelf();
	    }
	}
	
}
