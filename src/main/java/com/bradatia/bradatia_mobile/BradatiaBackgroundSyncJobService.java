/*
 * Runs a scheduled background job by handing a TaskRunner to the shared push-notification
 * executor; a stopped job is not rescheduled.
 */
package com.bradatia.bradatia_mobile;

import app.background.tasks.TaskRunner;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.bridge.PushNotifications;

public final class BradatiaBackgroundSyncJobService extends JobService {
    public static final int JOB_ID = 0;

    @Override
    public boolean onStartJob(JobParameters params) {

        PushNotifications.executor.execute(new TaskRunner(5, this, params));

        // Returning true keeps the job active while it runs on the executor thread.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {

        return false;
    }
}
