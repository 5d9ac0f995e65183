/*
 * Drives the Reminders settings screen and the android-job requests behind it: toggling a
 * preference must leave exactly one request for its tag, at the expected time of day, and toggling
 * again must leave none. The job tests fire the scheduled alarm through Robolectric's alarm
 * manager and start android-job's exact-alarm service by hand. They then wait for the notification
 * and for every job to finish before checking what was posted, which flags were written and that
 * the job booked itself again about a day ahead. Expected hours depend on the default Joda zone,
 * which a test may change and restoreZone puts back.
 */
package com.solrevan.nomore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.v14.PlatformAlarmServiceExact;
import com.solrevan.nomore.preference.PrefsFragment;
import com.solrevan.nomore.service.AchievementNotifyJob;
import com.solrevan.nomore.service.ReminderJob;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** Jobs 9 to 11: the reminder settings schedule android-job's jobs, and the jobs post. */
public class RemindersTest extends AppTestCase {

    /**
     * Captured when JUnit builds the instance, which it does once per test, so it holds the zone
     * in force before the test changes it.
     */
    private final DateTimeZone zone = DateTimeZone.getDefault();

    @After
    public void restoreZone() {
        // Runs after each test, so a zone set in one test cannot shift the hours expected by the
        // next.
        DateTimeZone.setDefault(zone);
    }

    @Test
    public void turningRemindersOnSchedulesTheJobAtTheChosenTimeAndOffCancelsIt() {
        // Half an hour off UTC: the stored time of day must not be read as a UTC instant.
        DateTimeZone.setDefault(DateTimeZone.forID("Asia/Kolkata"));
        PrefsFragment reminders = openSettings("Reminders");
        click(reminders, "key_reminders_time");
        AlertDialog dialog = (AlertDialog) latestDialog();
        TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
        picker.setCurrentHour(8);
        picker.setCurrentMinute(30);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // 8 h 30 min stored as milliseconds since midnight: 8 × 3,600,000 + 30 × 60,000 =
        // 30,600,000. Read as a UTC instant in Kolkata (UTC+5:30), it would show as 14:00 local,
        // which the hour check below would catch.
        assertEquals(30_600_000L, settings.getLong("key_reminders_time", 0));

        click(reminders, "key_activate_reminders");
        // The start time is read through the default zone, so the hour and minute are local
        // wall-clock values; single fails unless exactly one request carries the tag.
        DateTime at = new DateTime(scheduledAt(single(ReminderJob.TAG)));
        assertEquals(8, at.getHourOfDay());
        assertEquals(30, at.getMinuteOfHour());
        // The next 8:30 must lie ahead and within a day, whichever side of 8:30 the test runs on.
        assertTrue(at.isAfterNow() && at.isBefore(DateTime.now().plusDays(1)));

        // A second click clears the box, and the tag must then have no pending request at all.
        click(reminders, "key_activate_reminders");
        assertTrue(JobManager.instance().getAllJobRequestsForTag(ReminderJob.TAG).isEmpty());
    }

    @Test
    public void achievementNotificationsOnScheduleTheJobAtNineAndOffCancelIt() {
        PrefsFragment reminders = openSettings("Reminders");
        click(reminders, "key_achievement_notification");
        // No time is stored in this test, yet the request must still start at exactly 9:00 local
        // time.
        DateTime at = new DateTime(scheduledAt(single(AchievementNotifyJob.TAG)));
        assertEquals(9, at.getHourOfDay());
        assertEquals(0, at.getMinuteOfHour());

        click(reminders, "key_achievement_notification");
        assertTrue(JobManager.instance().getAllJobRequestsForTag(AchievementNotifyJob.TAG).isEmpty());
    }

    @Test
    public void reminderJobPostsTheReminderAndSchedulesItselfForTomorrow() throws Exception {
        // Stored before the screen opens, so activating reminders schedules 8:30 without going
        // through the time dialog.
        settings.edit().putLong("key_reminders_time", 30_600_000L).commit();
        click(openSettings("Reminders"), "key_activate_reminders");
        runScheduledJob();

        Notification posted = notifications().get(0);
        assertEquals("Quit Day Counter", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.reminder_notification_content), posted.extras.getString(Notification.EXTRA_TEXT));
        // After running, the job must have left exactly one new request for its tag, roughly a day
        // out.
        assertTomorrow(single(ReminderJob.TAG));
    }

    @Test
    public void reminderWithQuoteShowsAQuoteAndItsAuthor() throws Exception {
        settings.edit().putBoolean("key_include_quote", true)
                .putLong("key_reminders_time", 30_600_000L).commit();
        click(openSettings("Reminders"), "key_activate_reminders");
        runScheduledJob();

        String text = notifications().get(0).extras.getString(Notification.EXTRA_TEXT);
        List<String> quotes = Arrays.asList(app.getResources().getStringArray(R.array.quotes_array));
        String[] authors = app.getResources().getStringArray(R.array.quotes_authors);
        // The text has the form "quote" author, so the part between the first character and the
        // last quote mark is the quote; if that part is not in the array, indexOf gives -1 and get
        // throws, failing the test.
        int quote = quotes.indexOf(text.substring(1, text.lastIndexOf('"')));
        // Rebuilding the expected string from the same index also checks that the author belongs
        // to that quote.
        assertEquals("\"" + quotes.get(quote) + "\" " + authors[quote], text);
    }

    @Test
    public void achievementJobPostsEachNewAchievementFlagsItAndSchedulesItselfForTomorrow() throws Exception {
        // Four days in, with the first achievement already flagged, only the second is new and
        // must be the one posted.
        startDaysAgo(4);
        settings.edit().putBoolean("achievement_number_0", true).commit();
        click(openSettings("Reminders"), "key_achievement_notification");
        runScheduledJob();

        Notification posted = notifications().get(0);
        assertEquals(app.getString(R.string.achievement_notification_message), posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Three days", posted.extras.getString(Notification.EXTRA_TEXT));
        // The job flags what it posted; the third achievement is not yet reached, so its key must
        // not even be written.
        assertTrue(settings.getBoolean("achievement_number_1", false));
        assertTrue(!settings.contains("achievement_number_2"));
        assertTomorrow(single(AchievementNotifyJob.TAG));
    }

    /**
     * A duplicate request from scheduling twice would show up here as size 2 and fail.
     */
    private static JobRequest single(String tag) {
        Set<JobRequest> requests = JobManager.instance().getAllJobRequestsForTag(tag);
        assertEquals(1, requests.size());
        return requests.iterator().next();
    }

    private static long scheduledAt(JobRequest request) {
        // android-job keeps the moment the request was made and the delay from that moment, so
        // their sum is the earliest start in epoch milliseconds.
        return request.getScheduledAt() + request.getStartMs();
    }

    private static void assertTomorrow(JobRequest request) {
        // Accepts a delay above 23 h (82,800,000 ms) and up to 24 h (86,400,000 ms), so the same
        // time tomorrow passes even after the time the test itself takes.
        long fromNow = scheduledAt(request) - System.currentTimeMillis();
        assertTrue(fromNow > 23 * 3600_000L && fromNow <= 24 * 3600_000L);
    }

    /** Fires the job's alarm, as the device would, and waits until android-job has run it. */
    private void runScheduledJob() throws Exception {
        ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Firing only delivers the alarm's intent; idling lets it run, so the resulting service
        // start gets recorded.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        // The exact alarm must hand over to android-job's exact-alarm service; any other component
        // fails here.
        assertEquals(PlatformAlarmServiceExact.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services on its own, so the service is built from the
        // recorded intent and given one start command.
        Robolectric.buildService(PlatformAlarmServiceExact.class, started).create().startCommand(0, 1);
        // The job runs off the test thread. Waiting for the notification and then polling each job
        // until it reports finished lets the assertions that follow see everything the job did.
        awaitNotifications(1);
        for (Job job : JobManager.instance().getAllJobs())
            while (!job.isFinished())
                Thread.sleep(10);
    }

    /**
     * Depth-first search that returns the first view of the type, the root included, or null when
     * there is none; used here to reach the TimePicker inside the dialog's window.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
