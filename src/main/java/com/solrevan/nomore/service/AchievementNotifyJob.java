/*
 * Posts one notification for each abstinence milestone reached that has not been announced before,
 * then schedules itself to run again a day later. The day count comes from getDaysBetween, which
 * reads the starting date stored in default SharedPreferences. Each milestone index i ties
 * together a day threshold, a title from the achievements_titles_array resource and the
 * "achievement_number_" + i flag that marks it as already shown. schedule turns an absolute time
 * into a delay for the job library, and onRunJob calls it again at the end so the job keeps
 * recurring.
 */
package com.solrevan.nomore.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.solrevan.nomore.R;
import com.solrevan.nomore.activity.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class AchievementNotifyJob extends Job {

    public static final String TAG = "AchievementNotifyJob";
    /**
     * The loop indexes DAYS_TO_CHECK and the titles list by i up to this count, so both must hold
     * at least this many entries.
     */
    private final int ACHIEVEMENTS_NO = 12;

    /**
     * Day thresholds in ascending order; entry i is reached once the day count is at least this
     * value.
     */
    private final int[] DAYS_TO_CHECK = {1, 3, 5, 7, 10, 14, 20, 30, 60, 90, 180, 365};

    @Override
    @NonNull
    protected Result onRunJob(Params params) {

        Intent notificationIntent = new Intent(getContext(), MainActivity.class);
        // CLEAR_TASK together with NEW_TASK opens MainActivity as a fresh task when the
        // notification is tapped.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(getContext(), 0, notificationIntent, 0);

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());

        //create a list with all achievements titles taken from string_array resources
        ArrayList<String> titlesList = new ArrayList<>(Arrays.asList(getContext().getResources().getStringArray(R.array.achievements_titles_array)));

        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        //Create notification channel for Android Oreo (26) and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The builder below posts to the "default" id, so the channel has to exist before the
            // first notify on API 26 and above.
            NotificationChannel notificationChannel = new NotificationChannel("default", "Default", importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        //Get days between from tha starting date and now
        int daysBtwn = getDaysBetween();

        // Example: with daysBtwn = 8 and no flags set yet, the thresholds 1, 3, 5 and 7 are met,
        // so indexes 0 to 3 each get a notification in this single run.
        for (int i = 0; i < ACHIEVEMENTS_NO; i++) {
            //Notify achievements not received yet
            if(daysBtwn >= DAYS_TO_CHECK[i] && !settings.getBoolean("achievement_number_" + i, false)) {
                //Update SharedPreferences
                SharedPreferences.Editor editor = settings.edit();
                // The flag is stored before posting, so later runs skip this milestone even though
                // the notification was already shown.
                editor.putBoolean("achievement_number_" + i, true);
                editor.apply();

                //Create notification
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), "default")
                        .setContentTitle(getContext().getResources().getString(R.string.achievement_notification_message))
                        .setContentText(titlesList.get(i))
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent)
                        .setSmallIcon(R.drawable.ic_stat_icon_notif)
                        .setShowWhen(true)
                        .setLocalOnly(true)
                        .setColor(getContext().getResources().getColor(R.color.primary))
                        .setDefaults(Notification.DEFAULT_SOUND);

                // Each achievement has its own id, so several milestones in one run all stay
                // visible. ReminderJob posts with id 0.
                notificationManager.notify(i + 1, builder.build());
            }
        }

        // The job repeats by scheduling its next run one day from now; setUpdateCurrent in
        // schedule replaces a pending request instead of adding another.
        DateTime dayTomorrow = new DateTime().plusDays(1);
        schedule(dayTomorrow.getMillis());
        Log.d("ReminderJob", "Re-scheduling AchievementNotifyJob @ " + dayTomorrow.toString());

        return Result.SUCCESS;
    }

    /**
     * Whole days from the stored starting date to today, both taken as dates without a time of
     * day. If no starting date is stored, each part falls back to today's value and the result is
     * 0. A start date later than today gives a negative count, which meets no threshold.
     */
    private int getDaysBetween() {
        final DateTime timeNow = new DateTime();
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        final int sDay = settings.getInt("starting_day", timeNow.getDayOfMonth());
        final int sMonth = settings.getInt("starting_month", timeNow.getMonthOfYear());
        final int sYear = settings.getInt("starting_year", timeNow.getYear());
        LocalDate startingDate = new LocalDate(sYear, sMonth, sDay);
        LocalDate nowDate = new LocalDate(timeNow.getYear(), timeNow.getMonthOfYear(), timeNow.getDayOfMonth());
        return Days.daysBetween(startingDate, nowDate).getDays();
    }

    /**
     * Returns the job id from the library, or 0 without scheduling anything when the time is not
     * in the future.
     */
    public static int schedule(long time){
        DateTime timeNow = new DateTime();
        long timeFromNowInMillis =  time - timeNow.getMillis();
        Log.d("ReminderJob", "Scheduling AchievementNotifyJob with delay " + timeFromNowInMillis);
        if(timeFromNowInMillis > 0) {
            return new JobRequest.Builder(AchievementNotifyJob.TAG)
                    .setExact(timeFromNowInMillis)
                    .setUpdateCurrent(true)
                    .build()
                    .schedule();
        } else {
            return 0;
        }
    }
}
