package com.solrevan.nomore.service;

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

import com.solrevan.nomore.R;
import com.solrevan.nomore.activity.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * The {@code Service} responsible for showing the reminder notification.
 */
public class ReminderService extends Service {

    private String mNotifDesc;
    private PowerManager.WakeLock mWakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void handleIntent(Intent intent) {
        // obtain the wake lock
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Held until onDestroy releases it, so the CPU stays awake until the notification is
        // posted. A new start first releases the lock of the one before.
        if (mWakeLock != null) mWakeLock.release();
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "REMINDERS");
        mWakeLock.acquire();

        // check the global background data setting
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Stopping here still runs onDestroy, which releases the lock unconditionally, so the lock
        // has to be acquired before this check.
        if (!cm.getBackgroundDataSetting()) {
            stopSelf();
            return;
        }

        // do the actual work in the PollTask
        new PollTask().execute();
    }

    /**
     * In onStart() we Instantiate a PollTask object and execute it.
     * PollTask is a subclass of AsyncTask, which is Android's structured way of
     * running code in a background thread but also providing hooks into the main
     * thread where you can send progress updates and get the result at the end.
     * By subclassing and overriding onPostExecute, we run the notification code
     * on the main thread once the (empty) background task has finished.
     */
    private class PollTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            //empty doInBackground, we use this just to get access to onPostExecute method to run on UI thread
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // build and show the reminder notification
            NotificationManager notificationManager;
            String notifTitle;
            // an icon that will appear in the notification
            int notifIcon;

            // get the Notification Manager
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            //get the preferences to see what to display in the notification
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // When the key is unset, this is false and the fixed reminder text is shown.
            boolean includeQuote = sharedPreferences.getBoolean("key_include_quote", false);
            if (includeQuote) {

                // get the quotes string array resource from the values folder
                ArrayList<String> quotesList = new ArrayList<>(Arrays.asList(
                        getResources().getStringArray(R.array.quotes_array)));

                Random r = new Random();
                // quotes_array must not be empty, because nextInt rejects a bound of 0. The same
                // index picks the author, so quotes_authors needs at least as many entries, in the
                // same order.
                int quoteIndex = r.nextInt(quotesList.size());
                String author = getResources().getStringArray(R.array.quotes_authors)[quoteIndex];
                String randQuote = getResources().getStringArray(R.array.quotes_array)[quoteIndex];
                // Example: the quote Keep going with the author Anon gives "Keep going" Anon.
                mNotifDesc = "\"" + randQuote + "\" " + author;
            }
            else
                mNotifDesc = getResources().getString(R.string.reminder_notification_content);

            //Set the data
            notifTitle = getResources().getString(R.string.app_name);
            notifIcon = R.drawable.ic_stat_icon_notif;

            //handle intent to go to main activity when tapped
            Intent main = new Intent(getApplicationContext(), MainActivity.class);
            main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras on each run.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, main, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notificationNew = new NotificationCompat.Builder(getApplicationContext())
                    .setContentTitle(notifTitle)
                    .setContentText(mNotifDesc)
                    .setSmallIcon(notifIcon)
                    .setContentIntent(pendingIntent)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(mNotifDesc))
                    .setAutoCancel(true)
                    .build();
            //show or updates the notification in the status bar
            notificationManager.notify(0, notificationNew);

            //Stop the service after the task completed
            stopSelf();
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Only older platforms call this. Newer ones call onStartCommand, whose override does not
        // call super, so handleIntent runs once per start.
        handleIntent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        // do not recreate the service if it gets killed
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the lock acquired in handleIntent. This runs on every stop, including the early
        // stop when background data is off.
        mWakeLock.release();
    }
}
