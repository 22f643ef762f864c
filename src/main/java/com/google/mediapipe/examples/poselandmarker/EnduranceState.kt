/*
 * Holds one endurance session (sport, timer, distance, pool lengths, route, pending point) as
 * process-wide mutable state and mirrors it to a JSON draft in the no-backup directory. The timer
 * is the seconds banked by pauses plus the live span since started while active. load restores a
 * draft at most once per process and does not restore the running flag, so a restored session
 * comes back paused. start, pause and reset each rewrite the draft through persist.
 */
package com.google.mediapipe.examples.poselandmarker

import android.content.Context
import android.os.SystemClock
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object EnduranceState {
    var id = UUID.randomUUID().toString(); var sport = "running"; var source = "manual"; var active = false; var started = 0L; var seconds = 0L; var meters = 0.0; var pool = 25.0; var lengths = 0; var route = JSONArray(); var pending: JSONObject? = null; var status = "מוכן למדידה"; var loaded = false
    /**
     * Whole seconds only: with seconds 60 and 5400 ms since started while active, this returns 60
     * + 5400/1000 = 65.
     */
    fun elapsed() = seconds + if (active) (SystemClock.elapsedRealtime() - started) / 1000 else 0L
    /**
     * loaded is set before reading, so a missing or broken draft is never retried; any failure is
     * swallowed, and fields assigned before the failing key keep their new values.
     */
    fun load(c: Context) { if (loaded) return; loaded = true; try { val j = JSONObject(File(c.noBackupFilesDir, "endurance-draft.json").readText()); id = j.getString("id"); sport = j.getString("sport"); source = j.getString("source"); seconds = j.getLong("seconds"); meters = j.getDouble("meters"); pool = j.optDouble("pool", 25.0); lengths = j.optInt("lengths"); route = j.optJSONArray("route") ?: JSONArray(); pending = j.optJSONObject("pending"); status = "הטיוטה שוחזרה במצב מושהה" } catch (_: Throwable) {} }
    /**
     * Stores elapsed() rather than seconds, so a running span is included. The draft is written to
     * a temp file and renamed over the old one; if the rename fails, the draft is written in place
     * and the temp file removed. A null pending drops the key, which optJSONObject reads back as
     * null.
     */
    fun persist(c: Context) { val j = JSONObject().put("id", id).put("sport", sport).put("source", source).put("seconds", elapsed()).put("meters", meters).put("pool", pool).put("lengths", lengths).put("route", route).put("pending", pending); val f = File(c.noBackupFilesDir, "endurance-draft.json"); val t = File(c.noBackupFilesDir, "endurance-draft.tmp"); t.writeText(j.toString()); if (!t.renameTo(f)) { f.writeText(j.toString()); t.delete() } }
    /**
     * Does nothing while already active, so a second call cannot move started and lose the running
     * span.
     */
    fun start(c: Context) { if (!active) { started = SystemClock.elapsedRealtime(); active = true; status = if (source == "gps") "ממתין לקליטת GPS בחוץ…" else "הטיימר פועל"; persist(c) } }
    /**
     * elapsed() is read before active is cleared; the other order would drop the running span.
     */
    fun pause(c: Context) { seconds = elapsed(); active = false; status = "מושהה"; persist(c) }
    /**
     * A new id means the next draft and archived route do not overwrite the previous session's.
     */
    fun reset(c: Context) { active = false; seconds = 0L; meters = 0.0; lengths = 0; route = JSONArray(); pending = null; id = UUID.randomUUID().toString(); status = "מוכן למדידה"; persist(c) }
    // Saves the route and keeps only the 100 most recently modified route files.
    fun archive(c: Context) { if (route.length() > 0) { val d = File(c.noBackupFilesDir, "run-routes").apply { mkdirs() }; File(d, "$id.json").writeText(route.toString()); d.listFiles()?.sortedByDescending { it.lastModified() }?.drop(100)?.forEach { it.delete() } } }
}
