/*
 * Runs AppMessaging's background work on each job start and reports the outcome to the job
 * scheduler.
 */
package com.google.mediapipe.examples.poselandmarker

import android.app.job.JobParameters
import android.app.job.JobService

/** Runs AppMessaging's background work as a scheduled job. */
class AnnouncementJobService : JobService() {
    @Volatile private var stopped = false

    override fun onStartJob(params: JobParameters): Boolean {
        stopped = false
        if (!AppMessaging.enabled(this)) return false
        // A failed run asks for a reschedule, and the stopped flag keeps jobFinished from being
        // called after onStopJob.
        AppMessaging.background(this) { success ->
            if (!stopped) jobFinished(params, !success)
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        stopped = true
        return AppMessaging.enabled(this)
    }
}
