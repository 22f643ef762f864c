package com.google.mediapipe.examples.poselandmarker

import android.app.job.JobParameters
import android.app.job.JobService

/** The periodic job PersonalReminders keeps while reminders exist: it fetches and re-arms them. */
class ReminderSyncService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        PersonalReminders.sync(this) { ok -> jobFinished(params, !ok) }
        return true
    }

    override fun onStopJob(params: JobParameters) = true
}
