/*
 * Announcements from the backend: a periodic job (AnnouncementJobService) reads the experience
 * document and posts its announcement once as a notification.
 */
package com.google.mediapipe.examples.poselandmarker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Fetches the backend's announcement and posts it once as a notification, and keeps or cancels the
 * daily job that does this.
 */
object AppMessaging {
    /**
     * Job id shared by schedule() and cancel(), so the pending job can be found again.
     */
    private const val JOB = 1003
    private const val CHANNEL = "announcements"

    fun enabled(c: Context) = NotificationManagerCompat.from(c).areNotificationsEnabled()

    /** Keeps the daily announcement job while notifications are allowed. */
    fun schedule(c: Context) {
        val scheduler = c.getSystemService(JobScheduler::class.java)
        // With notifications off, the job is dropped. Otherwise it is scheduled only when none is
        // pending, so calling this again does not restart the 24-hour period (86,400,000 ms).
        if (!enabled(c)) scheduler.cancel(JOB)
        else if (scheduler.getPendingJob(JOB) == null) scheduler.schedule(
            JobInfo.Builder(JOB, ComponentName(c, AnnouncementJobService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setPeriodic(86_400_000L).build()
        )
    }

    fun background(c: Context, done: (Boolean) -> Unit) {
        val app = c.applicationContext
        TelemetryClient(app).fetch("/v1/experience") { value, _ ->
            val note = value?.optJSONObject("announcement")
            val prefs = app.getSharedPreferences("formcoach_messages", Context.MODE_PRIVATE)
            // The stored id marks the last announcement posted, so the same one is not shown
            // twice. A document without an announcement posts nothing.
            if (note != null && prefs.getString("shown", null) != note.optString("id")) {
                // Android 8 and later need the channel to exist before anything is posted to it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) app.getSystemService(NotificationManager::class.java)
                    .createNotificationChannel(NotificationChannel(CHANNEL, "עדכונים", NotificationManager.IMPORTANCE_LOW))
                try {
                    NotificationManagerCompat.from(app).notify("announcement", 0, NotificationCompat.Builder(app, CHANNEL)
                        .setSmallIcon(R.drawable.ic_notification).setContentTitle(note.optString("title"))
                        .setContentText(note.optString("text")).setAutoCancel(true).build())
                    // The id is saved only after notify returns. If notify throws
                    // SecurityException, the id stays unsaved and a later run tries again.
                    prefs.edit().putString("shown", note.optString("id")).apply()
                } catch (e: SecurityException) {}
            }
            // Reports success whenever the fetch returned a document, whether or not anything was
            // posted.
            done(value != null)
        }
    }
}
