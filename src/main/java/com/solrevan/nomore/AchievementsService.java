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

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * On each start, holds a wake lock and posts a notification for at most one achievement newly
 * reached since the last run, then stops itself.
 */
public class AchievementsService extends Service {

    // Asynctask
    private class PollTask extends AsyncTask<Void, Void, Void> {

        // Done in background thread
        @Override
        protected Void doInBackground(Void... params) {

            // No background work. All checks and the notification run in onPostExecute on the UI
            // thread.
            return null;
        }

        // Done in UI thread
        @Override
        protected void onPostExecute(Void result) {

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            String notifTitle;
            int notifIcon;

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            ArrayList<String> achievementsNameList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.achievements_titles_array)));

            Intent notifIntent;
            PendingIntent pendingIntent;
            Notification notificationNew;

            int daysPassed = getDaysBetween(); //checks how many days between stored day and current day

            // mAchievementsNumber must not exceed the length of daysToCheck or of the titles
            // string array, both indexed by i.
            for (int i = 0; i < mAchievementsNumber; i++) {

                if(daysPassed >= daysToCheck[i]) {  //checks if the achievements has been completed

                    // Same key as the fragment uses, so a flag written there also suppresses this
                    // notification.
                    if (!settings.getBoolean("achievement_number_" + i, false)) {    //if the achievement hasn't been saved in the settings as already triggered, trigger it

                        SharedPreferences.Editor editor = settings.edit(); //save in the settings database that the achievement has been completed
                        editor.putBoolean("achievement_number_" + i, true);
                        editor.apply();

                        notifTitle = getString(R.string.achievement_notification_message);
                        mNotifDesc = achievementsNameList.get(i);
                        notifIcon = R.drawable.ic_stat_icon_notif;

                        notifIntent = new Intent(getApplicationContext(), com.solrevan.nomore.MainActivity.class);
                        notifIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent.
                        // Notification id 0 makes each new achievement replace the previous
                        // notification.
                        pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        notificationNew = new NotificationCompat.Builder(getApplicationContext())
                                .setContentTitle(notifTitle)
                                .setContentText(mNotifDesc)
                                .setSmallIcon(notifIcon)
                                .setContentIntent(pendingIntent)
                                .setDefaults(Notification.DEFAULT_SOUND)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(mNotifDesc))
                                .setAutoCancel(true)
                                .build();
                        notificationManager.notify(0, notificationNew);
                        stopSelf();
                        // Only one achievement per run. At 7 days with nothing flagged, this run
                        // notifies index 0, and later runs notify 3, 5 and 7 days one at a time.
                        break;
                    }
                }
            }
            // Stop the service (and release the wake lock) even when no new achievement was reached
            stopSelf();
        }
    }

    private PowerManager.WakeLock mWakeLock;

    private String mNotifDesc;

    private final int mAchievementsNumber = 12;

    /**
     * Ascending thresholds in days. Their order must match the titles array.
     */
    int[] daysToCheck = {1, 3, 5, 7, 10, 14, 20, 30, 60, 90, 180, 365};  //nb of days to complete the achievement

    //This is a must for now. The superclass has a default implemented. Its purpose is to allow clients to connect to this service (only if it makes sense, of course).
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    //This is called from onStart and/or onStartCommand.
    private void handleIntent(Intent intent) {

        // This lock is released in onDestroy, so every path must end in stopSelf.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE); //wake lock
        // A new start first releases the lock of the one before.
        if (mWakeLock != null) mWakeLock.release();
        mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "ACHIEVEMENTS");
        mWakeLock.acquire();

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

// Checks data usage settings
        boolean backgroundData = cm.getBackgroundDataSetting();

        // With background data off, this run does no achievement check and no flag is written.
        if (!backgroundData) {

// If background data is disabled, stop the service and return
            stopSelf();
        } else {

            new PollTask().execute();
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        handleIntent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Overriding onStartCommand without calling super keeps the default from also calling
        // onStart, so handleIntent runs once per start.
        handleIntent(intent);
        // Not sticky. The service is stopped explicitly after completing the async task.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Relies on handleIntent having set mWakeLock for this instance.
        mWakeLock.release();
    }

    /**
     * Must match the fragment's day count so the screen and the notifications agree on which
     * achievements are reached.
     */
    private int getDaysBetween() { //Get the current amount of smoke-free days
        DateTime today = new DateTime();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        int day = settings.getInt("starting_day", today.getDayOfMonth());
        int month = settings.getInt("starting_month", today.getMonthOfYear());
        int year = settings.getInt("starting_year", today.getYear());

        LocalDate startDate = new LocalDate(year, month, day);
        LocalDate endDate = new LocalDate(today.getYear(), today.getMonthOfYear(), today.getDayOfMonth());

        return Days.daysBetween(startDate, endDate).getDays();
    }
}
