/*
 * Tests the app's background work through Robolectric shadows: reminder alarms, the reminder-sync
 * and announcement jobs, and the run-tracking service fed simulated location fixes. Each test
 * drives the real screens with AppTest's click and waitFor helpers against the shared stub
 * backend. It then checks scheduled alarms, posted notifications, pending jobs and what the
 * backend or screen holds. The reminder test changes the JVM's default time zone and restores it
 * in its finally block, so later tests still see the original zone.
 */
package com.google.mediapipe.examples.poselandmarker

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.widget.CheckBox
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone

class BackgroundTest : AppTest() {
    /**
     * A getter, so each use asks the shadow of the current AlarmManager for its alarms at that
     * moment.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * Only the job id carries a value; everything else is null, empty or false, and the services
     * are handed it as if the scheduler had started that job.
     */
    private fun job(id: Int) = JobParameters(null, "", id, null, null, null, 0, false, false, false, null, null, null)
    /**
     * Counts every notification posted so far, so one posted earlier in the same test also makes
     * this true.
     */
    private fun notified(title: String) = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .any { shadowOf(it).contentTitle == title }

    /** Adds a reminder of the given kind on one weekday (0 = Sunday) through the reminders screen. */
    private fun addReminder(kind: String, day: Int) {
        click("＋ תזכורת חדשה"); click(kind)
        // The first checkbox is skipped and the rest are taken in order as Sunday to Saturday;
        // only the box at index day stays checked, so day 2 checks the third of them and clears
        // the others.
        views(activity!!.window.decorView).filterIsInstance<CheckBox>().drop(1).forEachIndexed { i, box -> box.isChecked = i == day }
        // The wait relies on a new reminder defaulting to 18:00, which the alarm times below also
        // assume.
        click("שמירת תזכורת"); waitFor("$kind · 18:00")
    }

    @Test
    fun remindersAreScheduledFiredAndSynced() {
        val zone = TimeZone.getDefault()
        try {
            launch(RemindersActivity::class.java); waitFor("＋ תזכורת חדשה")
            // The phone's zone puts its clock at 17:59:55, five seconds before a new reminder's 18:00.
            val day = 86_400_000L; val now = System.currentTimeMillis()
            // The offset keeps milliseconds, so at now the local clock reads exactly 17:59:55.000;
            // it is folded into [-12 h, +12 h). If now is 10:00 UTC into its day, floorMod gives
            // 28,795,000 ms (+7:59:55), kept; at 20:00 UTC it gives 79,195,000 ms, at least half a
            // day, so it becomes -7,205,000 ms (-2:00:05).
            val offset = Math.floorMod((17 * 3600 + 59 * 60 + 55) * 1000L - now, day).let { if (it >= day / 2) it - day else it }
            TimeZone.setDefault(SimpleTimeZone(offset.toInt(), "Test"))
            // Read after the zone is set, so this is the weekday in the test zone; Calendar counts
            // Sunday as 1, hence the minus one.
            val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1
            // The water reminder falls on today and fires in five seconds; the workout falls on
            // tomorrow, exactly one day later.
            addReminder("שתיה", today); addReminder("אימון", (today + 1) % 7)
            // Sorting by trigger time makes the first alarm the water one, since it fires a day
            // before the workout.
            val (water, workout) = alarms.scheduledAlarms.sortedBy { it.triggerAtTime }
            assertEquals(2, alarms.scheduledAlarms.size)
            assertEquals(now + 5_000, water.triggerAtTime)
            assertEquals(water.triggerAtTime + day, workout.triggerAtTime)

            // Fired at its time, the water reminder notifies and is armed a week later.
            while (System.currentTimeMillis() < water.triggerAtTime) Thread.sleep(50)
            // The loop above lets the real clock pass the trigger before the alarm fires, so the
            // re-armed water alarm is expected exactly seven days later.
            alarms.fireAlarm(water); shadowOf(Looper.getMainLooper()).idle()
            assertTrue(notified("שתיה"))
            // The workout alarm is untouched; only the water alarm moves on by one week.
            assertEquals(listOf(workout.triggerAtTime, water.triggerAtTime + 7 * day), alarms.scheduledAlarms.map { it.triggerAtTime }.sorted())

            // Another phone drops the workout and adds a reminder with no day; the sync job re-arms.
            val doc = PersonalReminders.cached(app); val items = doc.getJSONArray("items")
            // Item 1 is parsed again from its JSON text before its id and days are replaced, so
            // the cached document's own object is left as it was.
            val kept = JSONArray().put(items.getJSONObject(0)).put(JSONObject(items.getJSONObject(1).toString()).put("id", "no-day").put("days", JSONArray()))
            var sent = false
            // The save carries the cached revision, which the stub must match or it answers 409;
            // sent turns true only when a reply arrives.
            TelemetryClient(app).saveReminders(JSONObject().put("revision", doc.getInt("revision")).put("items", kept)) { reply, _ -> sent = reply != null }
            waitUntil { sent }
            // The save is expected to have queued job 1002, which the service then runs by hand.
            assertTrue(shadowOf(app.getSystemService(JobScheduler::class.java)).getPendingJob(1002) != null)
            val service = Robolectric.setupService(ReminderSyncService::class.java)
            service.onStartJob(job(1002))
            waitUntil { shadowOf(service).isJobFinished }
            // Only the water alarm's next week remains: the dropped workout loses its alarm and
            // the reminder with no days gets none.
            assertEquals(listOf(water.triggerAtTime + 7 * day), alarms.scheduledAlarms.map { it.triggerAtTime })
            assertEquals(2, PersonalReminders.cached(app).getJSONArray("items").length())
        } finally { TimeZone.setDefault(zone) }
    }

    @Test
    fun announcementJobPostsTheBackendsAnnouncement() {
        launch(MainActivity::class.java)
        assertTrue(shadowOf(app.getSystemService(JobScheduler::class.java)).getPendingJob(1003) != null)
        val service = Robolectric.setupService(AnnouncementJobService::class.java)
        // True from onStartJob means the work goes on past the call, hence the wait for
        // jobFinished below.
        assertTrue(service.onStartJob(job(1003)))
        waitUntil { shadowOf(service).isJobFinished }
        // The title is the stub's announcement title, and the job must not ask to be rescheduled.
        assertTrue(notified("תוכן חדש") && !shadowOf(service).isRescheduleNeeded)
    }

    @Test
    fun runIsMeasuredFromLocationUpdatesAndSaved() {
        launch(EnduranceActivity::class.java, Intent(app, EnduranceActivity::class.java).putExtra("sport", "running"))
        waitFor("עוד אין אימונים שמורים")
        // A manual run with time but no distance is refused.
        click("הזנת זמן במקום טיימר"); fields()[1].setText("25"); click("החלת הזמן שהוזן")
        click("שמירת האימון"); waitFor("נדרש זמן ומרחק חיוביים")

        click("מעבר ל־GPS"); click("התחלה חדשה")
        // Location and notification permissions are granted only now, after GPS is chosen and just
        // before the run starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        click("התחלה / המשך")
        // The service is built from the intent the activity just started, then created and started
        // by hand.
        val service = Robolectric.buildService(RunTrackingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // Three fixes 0.001° of latitude apart, roughly 111 m each, and ten seconds apart in both
        // wall time and elapsed time.
        val fixes = listOf(32.0, 32.001, 32.002).mapIndexed { i, lat -> Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = 34.8; accuracy = 5f; time = System.currentTimeMillis() + i * 10_000L; elapsedRealtimeNanos = (i + 1) * 10_000_000_000L } }
        // After each fix the main looper is moved on ten seconds, so the run's clock advances with
        // the fixes.
        fixes.forEach { shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(it); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)) }
        // The expected distance uses Location.distanceTo, the same measure a location-based
        // tracker would get, about 222 m in all.
        val meters = fixes[0].distanceTo(fixes[1]).toDouble() + fixes[1].distanceTo(fixes[2])
        waitFor("${Math.round(meters)} מטר")

        click("השהיה"); service.destroy()
        // The row checked next expects 30 s over about 222 m, that is 30 / 0.222 ≈ 135 s per
        // kilometre, shown as 2:15.
        click("שמירת האימון"); waitFor("האימון נשמר בהיסטוריה")
        // 30 s over the route: the saved row and its route button show.
        waitFor("${meters.toInt()} מטר · 2:15 / ק״מ · GPS")
        assertTrue(shows("הצגת המסלול"))
    }
}
