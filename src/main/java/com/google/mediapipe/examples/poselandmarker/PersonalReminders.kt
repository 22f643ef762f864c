/*
 * Keeps a revisioned JSON document of personal reminders in shared preferences and turns each row
 * into a wake-up alarm that posts a notification. sync fetches the document and passes it to
 * apply. apply drops stale revisions, replaces the stored copy and re-arms the alarms, and keeps a
 * periodic sync job alive while any rows exist. When an alarm fires, deliver looks the row up in
 * the stored copy, notifies at most once per scheduled time and arms the next occurrence. apply
 * and deliver are synchronized on this object, so the stored document and the alarms change
 * together.
 */
package com.google.mediapipe.examples.poselandmarker

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.TimeZone

object PersonalReminders {
    private const val JOB = 1002
    private const val CHANNEL = "personal_reminders"
    /**
     * The same file also holds the time-zone id and one "delivered_<id>" timestamp per reminder.
     */
    private val prefs = { c: Context -> c.getSharedPreferences("personal_reminders", Context.MODE_PRIVATE) }

    /**
     * Falls back to revision 0 with no items both when nothing is stored and when the stored text
     * fails to parse, so callers always get an items array.
     */
    fun cached(c: Context): JSONObject = runCatching {
        JSONObject(prefs(c).getString("document", """{"revision":0,"items":[]}""")!!)
    }.getOrDefault(JSONObject().put("revision", 0).put("items", JSONArray()))

    private fun rows(doc: JSONObject): List<JSONObject> {
        val a = doc.getJSONArray("items")
        return List(a.length()) { a.getJSONObject(it) }
    }

    /**
     * Alarms share request code 0 but differ by the data URI, which counts in intent matching.
     * Extras do not count, so the call with at = 0 finds the same alarm to cancel.
     */
    private fun alarm(c: Context, id: String, at: Long = 0): PendingIntent = PendingIntent.getBroadcast(
        c, 0, Intent(c, ReminderReceiver::class.java).setAction("com.skythel.formcoach.REMINDER")
            .setData(Uri.parse("formcoach://reminder/$id")).putExtra("id", id).putExtra("scheduledAt", at),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    private fun schedule(c: Context, r: JSONObject) {
        val m = c.getSystemService(AlarmManager::class.java)
        // Cancelling first means a disabled reminder, or one with no next time, keeps no old
        // alarm.
        m.cancel(alarm(c, r.getString("id")))
        if (!r.getBoolean("enabled")) return
        val a = r.getJSONArray("days")
        val days = List(a.length()) { a.getInt(it) }.toSet()
        // Returns with nothing armed when ReminderTime.next gives null.
        val at = ReminderTime.next(days, r.getString("time"), Calendar.getInstance()) ?: return
        m.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarm(c, r.getString("id"), at))
    }

    @Synchronized fun apply(c: Context, doc: JSONObject, force: Boolean = false) {
        val old = cached(c)
        // Equal revisions still pass, so re-sending the current revision can rewrite and re-arm.
        if (doc.optInt("revision") < old.optInt("revision")) return
        // A change of default time zone alone triggers a rebuild, because the stored wall-clock
        // times map to new instants.
        val changed = force || old.toString() != doc.toString() || prefs(c).getString("zone", null) != TimeZone.getDefault().id
        if (changed) {
            // Alarms are cancelled from the old rows, so a reminder missing from the new document
            // loses its alarm too.
            rows(old).forEach { c.getSystemService(AlarmManager::class.java).cancel(alarm(c, it.getString("id"))) }
            prefs(c).edit().putString("document", doc.toString()).putString("zone", TimeZone.getDefault().id).commit()
            rows(doc).forEach { schedule(c, it) }
        }
        val scheduler = c.getSystemService(JobScheduler::class.java)
        // The 900,000 ms (15-minute) job is scheduled only when none is pending, so repeated
        // applies leave it as it is. An empty document cancels it.
        if (rows(doc).isNotEmpty()) {
            if (scheduler.getPendingJob(JOB) == null) scheduler.schedule(
                JobInfo.Builder(JOB, ComponentName(c, ReminderSyncService::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true).setPeriodic(900_000L).build()
            )
        } else scheduler.cancel(JOB)
    }

    @Synchronized fun deliver(c: Context, intent: Intent) {
        val r = rows(cached(c)).firstOrNull { it.getString("id") == intent.getStringExtra("id") } ?: return
        if (!r.getBoolean("enabled")) return
        val key = "delivered_${r.getString("id")}"
        val scheduledAt = intent.getLongExtra("scheduledAt", 0L)
        // For example, scheduledAt 09:00 firing at 10:30 gives 5,400,000 ms, which is inside the
        // window. Firing at 11:30 gives 9,000,000 ms and is skipped. A missing extra reads as 0
        // and never notifies.
        val lateBy = System.currentTimeMillis() - scheduledAt
        // Only notify within two hours of the scheduled time, and only once per scheduled time
        if (scheduledAt > 0L && lateBy in 0..7_200_000L && prefs(c).getLong(key, 0L) != scheduledAt && NotificationManagerCompat.from(c).areNotificationsEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.getSystemService(NotificationManager::class.java)
                .createNotificationChannel(NotificationChannel(CHANNEL, "התזכורות האישיות שלי", NotificationManager.IMPORTANCE_DEFAULT))
            val targetIntent = when (r.getString("kind")) {
                "water" -> Intent(c, WellbeingActivity::class.java).putExtra("mode", "water")
                "workout" -> Intent(c, GoalPlansActivity::class.java)
                else -> Intent(c, RemindersActivity::class.java)
            }.setData(Uri.parse("formcoach://reminder-open/${r.getString("id")}"))
            // Request code 0 is shared here too, and the per-id data URI keeps each reminder's tap
            // target separate.
            val target = PendingIntent.getActivity(
                c, 0, targetIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val body = if (r.getString("kind") == "protein") "תזכורת אישית שהגדרת לאבקת חלבון"
                       else "הגיע הזמן לתזכורת שקבעת"
            try {
                // Tagged by reminder id with id 0, so a new notification for the same reminder
                // replaces the old one. The delivered mark is written only after notify returns.
                NotificationManagerCompat.from(c).notify(
                    r.getString("id"), 0, NotificationCompat.Builder(c, CHANNEL)
                        .setSmallIcon(R.drawable.ic_notification).setContentTitle(r.getString("title"))
                        .setContentText(body).setContentIntent(target).setAutoCancel(true).build()
                ); prefs(c).edit().putLong(key, scheduledAt).commit()
            } catch (e: SecurityException) {}
        }
        // Runs whether or not a notification was posted, so a late or repeated firing still arms
        // the next occurrence.
        schedule(c, r)
    }

    fun sync(c: Context, done: (Boolean) -> Unit) {
        val app = c.applicationContext
        // done gets true only when a document arrived, and apply runs without force.
        TelemetryClient(app).fetch("/v1/reminders") { doc, _ ->
            doc?.let { apply(app, it) }
            done(doc != null)
        }
    }
}
