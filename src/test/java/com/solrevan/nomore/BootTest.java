/*
 * Checks the alarms set when BOOT_COMPLETED is broadcast and what the services they start post.
 * boot writes the two on/off settings and sends the broadcast; alarmFor finds a scheduled alarm by
 * its PendingIntent's target receiver. fire triggers the alarm, takes the intent of the service
 * that was started and drives that service through create and startCommand. The tests then wait
 * for the notification and check that the service stopped itself and, once destroyed, released its
 * wake lock.
 */
package com.solrevan.nomore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import com.solrevan.nomore.service.AchievementsService;
import com.solrevan.nomore.service.ReminderService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/** Jobs 16 and 17: the alarms set at boot, and the services that they start. */
public class BootTest extends AppTestCase {

    private ShadowAlarmManager alarms;

    @Before
    public void setUpDevice() {
        // Robolectric's record of the alarms set through the app's AlarmManager.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // What a device answers since Android 4: background data is always allowed.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
    }

    private void boot(boolean reminders, boolean achievements) {
        // Both switches are committed before the broadcast, so the boot receiver reads the new
        // values.
        settings.edit().putBoolean("key_activate_reminders", reminders)
                .putBoolean("key_achievement_notification", achievements).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Lets the receiver's queued work run, so its alarms are scheduled before they are looked
        // up.
        idle();
    }

    private ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        // Matches the class name of the component in the alarm's saved intent; returns null when
        // no alarm targets the receiver.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                return alarm;
        return null;
    }

    /** Fires the alarm and runs the service that its receiver starts. */
    private <T extends Service> ServiceController<T> fire(ShadowAlarmManager.ScheduledAlarm alarm, Class<T> service) {
        alarms.fireAlarm(alarm);
        idle();
        Intent started;
        do {
            // Skips services of other classes until the wanted one comes up in the started queue.
            started = shadowOf(app).getNextStartedService();
        } while (!service.getName().equals(started.getComponent().getClassName()));
        // The service is built with the intent the receiver sent and gets one start with flags 0
        // and startId 1.
        return Robolectric.buildService(service, started).create().startCommand(0, 1);
    }

    /** Stopped by itself; the system then destroys it, which releases its wake lock. */
    private static void assertStoppedAndReleased(ServiceController<?> service) {
        // stopSelf must already have been called before the destroy is simulated.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // The latest wake lock is taken to be the one the service held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void bootSetsTheDailyReminderAlarmAtTheStoredTimeAndItPostsTheReminder() throws Exception {
        // A time that has passed today: the first alarm is tomorrow's, not one at boot.
        Calendar passed = Calendar.getInstance();
        // One minute before now; at 14:05, for example, the stored value is 14 h + 4 min =
        // 50,640,000 ms.
        passed.add(Calendar.MINUTE, -1);
        settings.edit().putLong("key_reminders_time", TimeUnit.HOURS.toMillis(passed.get(Calendar.HOUR_OF_DAY))
                + TimeUnit.MINUTES.toMillis(passed.get(Calendar.MINUTE))).commit();
        boot(true, false);
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(ReminderReceiver.class);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(passed.get(Calendar.HOUR_OF_DAY), at.get(Calendar.HOUR_OF_DAY));
        assertEquals(passed.get(Calendar.MINUTE), at.get(Calendar.MINUTE));
        // That time passed a minute ago, so the next trigger is tomorrow: more than 23 and at most
        // 24 hours ahead.
        long fromNow = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue(fromNow > 23 * 3600_000L && fromNow <= 24 * 3600_000L);
        // The alarm repeats once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        // Achievements were switched off, so no alarm targets that receiver.
        assertEquals(null, alarmFor(AchievementsReceiver.class));

        ServiceController<ReminderService> service = fire(alarm, ReminderService.class);
        awaitNotifications(1);
        Notification posted = notifications().get(0);
        assertEquals("Quit Day Counter", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.reminder_notification_content), posted.extras.getString(Notification.EXTRA_TEXT));
        assertStoppedAndReleased(service);
    }

    @Test
    public void achievementsAlarmPostsOneNewAchievementEachTime() throws Exception {
        // Four days in, both the one-day and the three-day achievements are due, yet each run must
        // post only one.
        startDaysAgo(4);
        boot(false, true);
        assertEquals(null, alarmFor(ReminderReceiver.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(AchievementsReceiver.class);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

        ServiceController<AchievementsService> service = fire(alarm, AchievementsService.class);
        awaitNotifications(1);
        // The first run posts index 0 and stores only its flag, leaving index 1 unset.
        assertEquals("First day", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        assertTrue(settings.getBoolean("achievement_number_0", false));
        assertFalse(settings.contains("achievement_number_1"));
        assertStoppedAndReleased(service);

        fire(alarmFor(AchievementsReceiver.class), AchievementsService.class);
        // Polls up to about five seconds for the second run to store index 1 before reading its
        // text.
        for (int i = 0; i < 100 && !settings.contains("achievement_number_1"); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("Three days", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aServiceStartedAgainBeforeItStopsReleasesEveryWakeLock() {
        // Unlike the other tests, background data is reported as off here.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(false);
        // Covers the services of both packages.
        for (Class<? extends Service> type : Arrays.asList(ReminderService.class, AchievementsService.class,
                com.solrevan.nomore.ReminderService.class, com.solrevan.nomore.AchievementsService.class)) {
            ServiceController<? extends Service> service = Robolectric.buildService(type).create().startCommand(0, 1);
            // The lock taken by the first start; the second start may take another one, and both
            // must be released after destroy.
            PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
            // A second start with startId 2 arrives before the service has stopped, and then the
            // service is destroyed.
            service.startCommand(0, 2).destroy();
            assertFalse(type.getName(), first.isHeld());
            assertFalse(type.getName(), ShadowPowerManager.getLatestWakeLock().isHeld());
        }
    }
}
