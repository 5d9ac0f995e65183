/*
 * Posts a daily reminder notification that opens MainActivity and then schedules itself for the
 * same time on the next day. The text is either a fixed string or, when the "key_include_quote"
 * preference is set, a randomly picked quote followed by its author. schedule converts an absolute
 * time into a delay for the job library and is called again from onRunJob, so the reminder keeps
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
import java.util.Random;

import org.joda.time.DateTime;

public class ReminderJob extends Job {

    public static final String TAG = "ReminderJob";

    @Override
    @NonNull
    protected Result onRunJob(Params params) {

        //Intent to open MainActivity
        Intent notificationIntent = new Intent(getContext(), MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(getContext(), 0, notificationIntent, 0);

        //Get quote preference
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Quotes are off unless the user has turned the preference on.
        boolean includeQuote = settings.getBoolean("key_include_quote", false);

        String content = getContext().getResources().getString(R.string.reminder_notification_content);
        if (includeQuote) {
            ArrayList<String> quotesList = new ArrayList<>(Arrays.asList(getContext().getResources().getStringArray(R.array.quotes_array)));
            Random rand = new Random();
            // One index picks from both arrays, so quotes_array and quotes_authors must be
            // parallel, with quotes_authors at least as long as quotes_array.
            int index = rand.nextInt(quotesList.size());
            String quoteAuthor = getContext().getResources().getStringArray(R.array.quotes_authors)[index];
            String quote = getContext().getResources().getStringArray(R.array.quotes_array)[index];
            // Example: for the quote Q and the author A, the content becomes "Q" A, with the quote
            // in double quotes and a space before the author.
            content = "\"" + quote + "\" " + quoteAuthor;
        }

        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        //Create notification channel for Android Oreo (26) and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel("default", "Default", importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Posts to the "default" channel created just above.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), "default")
                .setContentTitle(getContext().getResources().getString(R.string.app_name))
                .setContentText(content)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_stat_icon_notif)
                .setShowWhen(true)
                .setLocalOnly(true)
                .setColor(getContext().getResources().getColor(R.color.primary))
                .setDefaults(Notification.DEFAULT_SOUND);

        // Id 0 is the reminder's own; AchievementNotifyJob posts from id 1 up.
        notificationManager.notify(0, builder.build());

        // Scheduling the next run from inside the job is what keeps the reminder daily.
        DateTime dayTomorrow = new DateTime().plusDays(1);
        schedule(dayTomorrow.getMillis());
        Log.d(TAG, "Re-scheduling ReminderJob @ " + dayTomorrow.toString());

        return Result.SUCCESS;
    }


    /**
     * Returns the job id from the library, or 0 without scheduling anything when the time is now
     * or already past.
     */
    public static int schedule(long time){
        DateTime timeNow = new DateTime();
        long timeFromNowInMillis =  time - timeNow.getMillis();
        Log.d(TAG, "Scheduling ReminderJob with delay " + timeFromNowInMillis);
        if(timeFromNowInMillis > 0) {
            return new JobRequest.Builder(ReminderJob.TAG)
                    .setExact(timeFromNowInMillis)
                    .setUpdateCurrent(true)
                    .build()
                    .schedule();
        } else {
            return 0;
        }
    }
}
