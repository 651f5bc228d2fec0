package compat;

import android.app.job.JobInfo;

/**
 * API 24+ calls for the background sync job.
 */
public final class JobInfoHelper {
    /** Every 15 minutes, run in the last 5 minutes of each period. */
    public static void setPeriodicSchedule(JobInfo.Builder builder) {
        builder.setPeriodic(15L * 60L * 1000L, 5L * 60L * 1000L);
    }
}
