package com.solrevan.nomore;

import android.app.Application;

import com.evernote.android.job.JobManager;
import com.solrevan.nomore.service.ReminderJobCreator;

/**
 * Registers the app's jobs with android-job, so that they run also when the app is started for
 * them.
 */
public class NoMoreApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        JobManager.create(this).addJobCreator(new ReminderJobCreator());
    }
}
