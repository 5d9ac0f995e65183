package com.solrevan.nomore;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class BootReceiver extends BroadcastReceiver {  //Receives the boot signal from the device and sets the daily reminder and achievement alarms

	@Override
	public void onReceive(Context context, Intent intent) {

		// Alarms do not survive a reboot, so both are registered again here.
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

			// Set the alarm
			// Convert hours and minutes from milliseconds
			long days =	TimeUnit.MILLISECONDS.toDays(settings.getLong("key_reminders_time", 0));
			// The stored time is in milliseconds, and any whole days are dropped. For example,
			// 30,600,000 leaves 8 hours, then 1,800,000 ms, which is 30 minutes.
			long hours = settings.getLong("key_reminders_time", 0) - TimeUnit.DAYS.toMillis(days);
			long minutes = hours;
			hours = TimeUnit.MILLISECONDS.toHours(hours);
			minutes = minutes - TimeUnit.HOURS.toMillis(hours);
			minutes = TimeUnit.MILLISECONDS.toMinutes(minutes);

			Calendar updateTime = Calendar.getInstance();
			// Seconds and milliseconds keep the current values. If the chosen time has already
			// passed today, the first alarm is set for tomorrow.
			updateTime.setTimeInMillis(System.currentTimeMillis());
			updateTime.set(Calendar.HOUR_OF_DAY, (int) hours);
			updateTime.set(Calendar.MINUTE, (int) minutes);
			if (updateTime.getTimeInMillis() < System.currentTimeMillis())
				updateTime.add(Calendar.DAY_OF_MONTH, 1);

			Intent downloader = new Intent(context, ReminderReceiver.class);
			PendingIntent recurringDownload = PendingIntent.getBroadcast(
					context, 0, downloader, PendingIntent.FLAG_CANCEL_CURRENT);

			AlarmManager alarms = (AlarmManager) context.getSystemService(
					Context.ALARM_SERVICE);
			// The existing alarm is cancelled first so the one-day repeat never stacks. It stays
			// cancelled when reminders are off.
			alarms.cancel(recurringDownload);
			if (settings.getBoolean("key_activate_reminders", false)) {
				alarms.setRepeating(AlarmManager.RTC_WAKEUP,
						updateTime.getTimeInMillis(),
						AlarmManager.INTERVAL_DAY, recurringDownload);
			}

            //Achievement reminder alarm
            Intent aDownloader = new Intent(context, AchievementsReceiver.class);
            PendingIntent arecurringDownload = PendingIntent.getBroadcast(
                    context, 0, aDownloader, PendingIntent.FLAG_CANCEL_CURRENT);

            AlarmManager aalarms = (AlarmManager) context.getSystemService(
                    Context.ALARM_SERVICE);
            aalarms.cancel(arecurringDownload);
            if (settings.getBoolean("key_achievement_notification", false)) {
                // Uses the same time of day as the reminder alarm. Its different target class
                // keeps it a separate PendingIntent despite sharing request code 0.
                aalarms.setRepeating(AlarmManager.RTC_WAKEUP,
                        updateTime.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY, arecurringDownload);
            }
		}
	}
}
