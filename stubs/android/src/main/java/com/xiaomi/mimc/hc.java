/*
 * Stand-in for the push service's job service, which can't be had here: the base of
 * MimcJobService. It does nothing.
 */
package com.xiaomi.mimc;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class hc extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
