/*
 * Maps the job library's tags to new ReminderJob or AchievementNotifyJob instances.
 */
package com.solrevan.nomore.service;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class ReminderJobCreator implements JobCreator {

    @Override
    public Job create(String tag) {
        switch (tag) {
            case ReminderJob.TAG:
                return new ReminderJob();
            case AchievementNotifyJob.TAG:
                return new AchievementNotifyJob();
            default:
                // Any other tag returns null, so no job is created for it.
                return null;
        }
    }
}
