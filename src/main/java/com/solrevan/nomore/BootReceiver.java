/*
 * After the device finishes booting, re-creates the two daily RTC_WAKEUP alarms that a reboot
 * clears: one broadcasts to ReminderReceiver and one to AchievementsReceiver. Both first fire at
 * the next occurrence of the time of day stored in key_reminders_time. Each alarm is cancelled
 * first and set again only when its own preference switch is on.
 */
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

		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

			// Set the alarm
			// Convert hours and minutes from milliseconds
			long days =	TimeUnit.MILLISECONDS.toDays(settings.getLong("key_reminders_time", 0));
			// The stored value is in milliseconds: whole days are stripped, then whole hours,
			// leaving the minutes. For 30,600,000 ms that gives 0 days and 8 hours (28,800,000
			// ms), and the remaining 1,800,000 ms is 30 minutes, so the alarm is at 08:30.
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

			Intent reminderIntent = new Intent(context, ReminderReceiver.class);
			PendingIntent recurringReminder = PendingIntent.getBroadcast(
					context, 0, reminderIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			AlarmManager alarms = (AlarmManager) context.getSystemService(
					Context.ALARM_SERVICE);
			// Cancelling before the check means that turning the setting off leaves no reminder
			// alarm behind.
			alarms.cancel(recurringReminder);
			if (settings.getBoolean("key_activate_reminders", false)) {
				alarms.setRepeating(AlarmManager.RTC_WAKEUP,
						updateTime.getTimeInMillis(),
						AlarmManager.INTERVAL_DAY, recurringReminder);
			}

            //Achievement reminder alarm
            Intent achievementsIntent = new Intent(context, AchievementsReceiver.class);
            // Uses request code 0 like the reminder, but the intent targets a different receiver
            // class, so the two PendingIntents stay distinct and cancelling one leaves the other
            // in place.
            PendingIntent recurringAchievements = PendingIntent.getBroadcast(
                    context, 0, achievementsIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            alarms.cancel(recurringAchievements);
            if (settings.getBoolean("key_achievement_notification", false)) {
                alarms.setRepeating(AlarmManager.RTC_WAKEUP,
                        updateTime.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY, recurringAchievements);
            }
		}
	}
}
