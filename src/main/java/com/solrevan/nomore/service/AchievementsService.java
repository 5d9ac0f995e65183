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

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * Started service that, on each start, unlocks at most one achievement whose day threshold has
 * been reached, posts a notification for it, then stops itself.
 */
public class AchievementsService extends Service {

    private String mNotifDesc;
    private PowerManager.WakeLock mWakeLock;

    /**
     * Must match the length of daysToCheck and the entry count of achievements_titles_array, since
     * the loop indexes both with i from 0 to this value minus one.
     */
    private final int mAchievementsNumber = 12;
    // days needed to unlock each achievement, in order
    int[] daysToCheck = new int[]{1, 3, 5, 7, 10, 14, 20, 30, 60, 90, 180, 365};

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void handleIntent(Intent intent) {
        // obtain the wake lock
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A new start first releases the lock of the one before.
        if (mWakeLock != null) mWakeLock.release();
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ACHIEVEMENTS");
        // Held until onDestroy releases it, so the CPU stays awake until the task posts its
        // notification.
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
            // unlock the first pending achievement and show a notification, if needed
            NotificationManager notificationManager;
            String notifTitle;
            // an icon that will appear in the notification
            int notifIcon;

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            ArrayList<String> achievementsNameList = new ArrayList<>(Arrays.asList(
                    getResources().getStringArray(R.array.achievements_titles_array)));

            int daysPassed = getDaysBetween();

            for (int i = 0; i < mAchievementsNumber; i++) {
                // Thresholds ascend, so this picks the lowest unlocked achievement already
                // reached. Example: 8 days passed and nothing unlocked gives index 0 now and index
                // 1 on the next start.
                if (daysPassed >= daysToCheck[i] && !settings.getBoolean("achievement_number_" + i, false))  {

                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("achievement_number_" + i, true);
                    editor.apply();

                    //Set the data
                    notifTitle = getString(R.string.achievement_notification_message);
                    // The titles array is read in the same order as daysToCheck.
                    mNotifDesc = achievementsNameList.get(i);
                    notifIcon = R.drawable.ic_stat_icon_notif;

                    //handle intent to go to main activity when tapped
                    Intent main = new Intent(getApplicationContext(), MainActivity.class);
                    main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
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

                    // Limits each run to one unlock and one notification.
                    break;
                }
            }

            // stop the service (and release the wake lock) whether or not an achievement was unlocked
            stopSelf();
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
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
        mWakeLock.release();
    }

    /**
     * Whole calendar days from the stored start date to today. With no start date stored, each
     * part defaults to today, giving 0, so nothing unlocks. A start date after today gives a
     * negative count.
     */
    private int getDaysBetween() {
        final DateTime today = new DateTime();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int day = settings.getInt("starting_day", today.getDayOfMonth());
        int month = settings.getInt("starting_month", today.getMonthOfYear());
        int year = settings.getInt("starting_year", today.getYear());
        final LocalDate startDate = new LocalDate(year, month, day);
        // Drops the time of day, so the difference counts calendar days rather than 24-hour spans.
        final LocalDate endDate = new LocalDate(today.getYear(), today.getMonthOfYear(), today.getDayOfMonth());
        return Days.daysBetween(startDate, endDate).getDays();
    }

}
