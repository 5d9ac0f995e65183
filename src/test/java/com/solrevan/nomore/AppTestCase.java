/*
 * Base class for the Robolectric tests. Before each test it takes the application and its default
 * preferences, and after each test it destroys the JobManager singleton. The helpers write a start
 * date, drain the main looper, read posted notifications, read and tap dialog list items, and open
 * settings screens by tapping header and preference rows as a user would. Most helpers end with
 * idle so that the main-thread work a tap queues has run before the caller checks the result.
 */
package com.solrevan.nomore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evernote.android.job.JobManager;
import com.solrevan.nomore.preference.PrefsFragment;
import com.solrevan.nomore.preference.SettingsActivity;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * What the tests share: the app as Robolectric starts it, its settings, and the ways a user
 * reaches the screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected Application app;
    protected SharedPreferences settings;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        // These are the same default preferences that Reg.getDaysBetween reads, so values written
        // here are what the app sees.
        settings = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** JobManager is a static singleton: the next test's Application makes its own. */
    @After
    public void destroyJobManager() throws Exception {
        // Reached by reflection, with access checks turned off for the call.
        Method destroy = JobManager.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(JobManager.instance());
    }

    protected void startDaysAgo(int days) {
        // Stores the date N days back as day, month and year, so Reg.getDaysBetween then returns
        // N; for example, 4 gives 4.
        LocalDate start = LocalDate.now().minusDays(days);
        // commit rather than apply, so the values are written before the test goes on.
        settings.edit().putInt("starting_day", start.getDayOfMonth())
                .putInt("starting_month", start.getMonthOfYear())
                .putInt("starting_year", start.getYear()).commit();
    }

    protected static void idle() {
        // Runs the tasks already queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Work that ends on the main thread after a background step: waits until it has posted. */
    protected void awaitNotifications(int count) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about five seconds, so background work can finish and post to
        // the main thread; the assert fails whether the count falls short or goes past the one
        // expected.
        for (int i = 0; i < 100 && notifications().size() < count; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(count, notifications().size());
    }

    protected static Dialog latestDialog() {
        idle();
        // Idles first, so a dialog shown by a queued task is already the latest one.
        return ShadowDialog.getLatestDialog();
    }

    protected static List<String> items(MaterialDialog dialog) {
        List<String> items = new ArrayList<>();
        // Each row's text comes from toString of its adapter item.
        for (int i = 0; i < dialog.getListView().getCount(); i++)
            items.add(dialog.getListView().getItemAtPosition(i).toString());
        return items;
    }

    /** Taps the item of the dialog's list. */
    protected static void choose(MaterialDialog dialog, int position) {
        ListView list = dialog.getListView();
        // Builds the row's view and passes it with the position as both position and id, so the
        // dialog's item listener receives a real view.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Opens the settings and taps the header of the category, which shows its screen. */
    protected PrefsFragment openSettings(String category) {
        // setup takes the activity through create, start and resume, so the header list is filled
        // before it is read.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView headers = activity.getListView();
        for (int i = 0; i < headers.getCount(); i++) {
            PreferenceActivity.Header header = (PreferenceActivity.Header) headers.getItemAtPosition(i);
            // Compares the header's title with the category name and clicks each header that
            // matches.
            if (category.contentEquals(header.getTitle(app.getResources())))
                headers.performItemClick(null, i, i);
        }
        idle();
        // The first fragment of the activity's fragment manager is taken as the opened category
        // screen.
        return (PrefsFragment) activity.getFragmentManager().getFragments().get(0);
    }

    /** Taps the preference in its list, as a user does. */
    protected static void click(PrefsFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        // The preference list is found by the platform's list id; a row is matched by identity
        // with the Preference object.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) == preference)
                list.performItemClick(null, i, i);
        idle();
    }
}
