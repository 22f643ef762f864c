/*
 * Drives a single running or swimming workout screen whose state lives in the shared
 * EnduranceState object, not in the activity. draw builds the whole view tree in code and is rerun
 * after every sport, source or draft change; refresh then copies state into those views and is
 * also called once a second by tick. Manual workouts are timed by the store, while GPS running is
 * handed to RunTrackingService after a permission request. Saving freezes the draft into a pending
 * JSON request, persists it, and sends it through TelemetryClient: success archives and resets the
 * draft, and failure keeps the same request for a retry.
 */
package com.google.mediapipe.examples.poselandmarker

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every lateinit view below is reassigned on each draw call, so handlers reach them through
 * activity to get the current instance.
 */
class EnduranceActivity : AppCompatActivity() {
    private lateinit var api: TelemetryClient
    private lateinit var content: LinearLayout
    private lateinit var clock: TextView
    private lateinit var stats: TextView
    private lateinit var state: TextView
    private lateinit var start: MaterialButton
    private lateinit var pause: MaterialButton
    private lateinit var save: MaterialButton
    private lateinit var source: MaterialButton
    private lateinit var distance: EditText
    private lateinit var pool: EditText
    private lateinit var lengths: EditText
    private lateinit var minutes: EditText
    private lateinit var extraSeconds: EditText
    private lateinit var history: LinearLayout
    private lateinit var routeView: RouteView
    /**
     * True only while a save request is in flight; refresh and several click handlers use it to
     * lock the screen.
     */
    private var busy = false
    private val ink = Color.rgb(245, 246, 239)
    private val muted = Color.rgb(172, 178, 165)
    private val accent = Color.rgb(223, 255, 0)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Only fine location is checked in the result, so a coarse-only or denied grant leaves the
     * workout manual with a status message; the notification permission result is not checked.
     */
    private val permissions: ActivityResultLauncher<Array<String>> = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startGps()
        } else {
            store.status = "נדרש מיקום מדויק ל־GPS. אפשר להמשיך במדידה ידנית."
            refresh()
        }
    }
    /**
     * Reposts itself every second on the main looper between onResume and onPause.
     */
    private val tick = object : Runnable {
        override fun run() {
            // Stops the loop once the activity is finishing, so no further redraw is posted.
            if (isFinishing) return
            refresh()
            // A running manual session is written to storage on every tick.
            if (store.active && store.source == "manual") store.persist(this@EnduranceActivity)
            handler.postDelayed(this, 1_000)
        }
    }
    /**
     * Each access returns the same EnduranceState singleton, so values survive draw rebuilds and
     * activity recreation.
     */
    private val store get() = EnduranceState
    /**
     * Truncates toward zero, e.g. 24 dp at density 2.625 gives 63.0 and then 63 px.
     */
    private fun getDp(dp: Int) = (dp * resources.displayMetrics.density).toInt()
    private fun label(text: String, size: Float = 16f, color: Int = ink) = TextView(this).apply { this.text = text; textSize = size; setTextColor(color); setPadding(0, getDp(8), 0, getDp(8)) }
    private fun button(text: String, action: () -> Unit) = MaterialButton(this).apply { this.text = text; isAllCaps = false; setTextColor(Color.rgb(22, 27, 12)); backgroundTintList = ColorStateList.valueOf(accent); cornerRadius = getDp(24); minHeight = getDp(50); setOnClickListener { action() } }

    /**
     * Adds a label and then the field, so a field's label is always the child just before it; draw
     * relies on this to hide both together.
     */
    private fun field(title: String, value: String, integer: Boolean = false): EditText {
        content.addView(label(title, 14f, muted))
        return EditText(this).apply {
            setText(value)
            setTextColor(ink)
            setHintTextColor(muted)
            textSize = 18f
            // Integer fields accept digits only, while the others also take a decimal point.
            inputType = InputType.TYPE_CLASS_NUMBER or if (integer) 0 else InputType.TYPE_NUMBER_FLAG_DECIMAL
            setSingleLine()
            minHeight = getDp(48)
            content.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * Formats seconds as hours, minutes and seconds, e.g. 3725 gives 01:02:05; hours are not
     * wrapped.
     */
    private fun time(n: Long) = String.format(Locale.US, "%02d:%02d:%02d", n / 3600, n / 60 % 60, n % 60)
    /**
     * Pace is seconds per 1000 m for running and per 100 m for swimming, e.g. 1500 s over 5000 m
     * gives 300 s, shown as 5:00 per km.
     */
    private fun pace(sec: Long, meters: Double, sport: String): String {
        // Zero time or distance yields a dash instead of dividing by zero.
        if (sec <= 0 || meters <= 0) return "—"
        val secs = sec / meters * if (sport == "swimming") 100 else 1_000
        return String.format(Locale.US, "%d:%02d", secs.toLong() / 60, secs.toLong() % 60) + if (sport == "swimming") " / 100 מ׳" else " / ק״מ"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // State must be loaded before any read below, and before draw.
        store.load(this); api = TelemetryClient(this)
        // The launch intent may choose the sport only when the draft is empty, with no time, no
        // distance and no pending request; any value other than the two sports is ignored.
        if (store.elapsed() == 0L && store.meters == 0.0 && store.pending == null) {
            store.sport = intent.getStringExtra("sport")?.takeIf { it in listOf("running", "swimming") } ?: store.sport
        }
        // Swimming has no GPS mode, so the source is forced to manual.
        if (store.sport == "swimming") store.source = "manual"
        draw()
    }

    override fun onResume() {
        super.onResume()
        handler.post(tick)
    }

    /**
     * Field text is never bound live to the store, so it is copied back here before persisting; a
     * frozen pending request is left untouched.
     */
    override fun onPause() {
        handler.removeCallbacks(tick)
        if (store.loaded) {
            if (::distance.isInitialized && store.pending == null) {
                // Kilometres are converted to metres, e.g. "5.2" gives 5200.0; unparsable text
                // gives 0, and an infinite result such as from "1e400" becomes 0.
                if (store.sport == "running" && store.source == "manual") store.meters = ((distance.text.toString().toDoubleOrNull() ?: 0.0) * 1_000).takeIf { it.isFinite() } ?: 0.0
                // Pool and lengths overwrite the store only when the text parses.
                pool.text.toString().toDoubleOrNull()?.takeIf { it.isFinite() }?.let { store.pool = it }
                lengths.text.toString().toIntOrNull()?.let { store.lengths = it }
            }
            store.persist(this)
        }
        super.onPause()
    }

    /**
     * Replaces the whole content view, so views and listeners from an earlier call are dropped.
     */
    private fun draw() {
        val scroll = ScrollView(this).apply { setBackgroundColor(Color.rgb(8, 10, 8)); isFillViewport = true }
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; layoutDirection = View.LAYOUT_DIRECTION_RTL; setPadding(getDp(20), getDp(16), getDp(20), getDp(30)) }
        scroll.addView(content)
        // The scroll area takes all height left by weight, while the navigation bar keeps a fixed
        // 72 dp.
        val shell = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.rgb(8, 10, 8)); addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)); addView(AppNavigation.bar(this@EnduranceActivity), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDp(72))) }
        setContentView(shell)
        // Pads the shell by the system bar insets so content stays clear of the status and
        // navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(shell) { v, i -> val b = i.getInsets(WindowInsetsCompat.Type.systemBars()); v.setPadding(0, b.top, 0, b.bottom); i }
        val activity = this
        content.addView(LinearLayout(this).apply {
            addView(button("רישום סט") { SetLogger.show(activity) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(button("הגדרות") { activity.startActivity(Intent(activity, SettingsActivity::class.java)) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })
        content.addView(button("חזרה לאפליקציה") { activity.finish() })
        content.addView(label(if (store.sport == "running") "הריצה שלי" else "השחייה שלי", 28f, accent))
        content.addView(LinearLayout(this).apply {
            listOf("running" to "ריצה", "swimming" to "בריכה").forEach { (s, text) ->
                addView(button(text) {
                    // Ignored while saving, while the timer runs, or when the chosen sport is
                    // already active.
                    if (activity.busy || activity.store.active || s == activity.store.sport) return@button
                    // Any time, distance or pending request counts as a draft, and switching
                    // resets it, so the user is asked first.
                    if (activity.store.elapsed() > 0 || activity.store.pending != null || activity.store.meters > 0) {
                        MaterialAlertDialogBuilder(activity).setMessage("למחוק את הטיוטה הנוכחית ולעבור לאימון חדש?").setNegativeButton("ביטול", null).setPositiveButton("מעבר") { _, _ -> activity.switchSport(s) }.show()
                    } else activity.switchSport(s)
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
        })
        val hero = ImageView(this).apply {
            setImageResource(if (store.sport == "running") R.drawable.category_running else R.drawable.category_swimming)
            scaleType = ImageView.ScaleType.CENTER_CROP
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        content.addView(hero, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDp(100)))
        // Captured so a late response for another sport is dropped after a switch.
        val heroSport = store.sport
        api.fetch("/v1/plans/goals") { payload, _ ->
            runOnUiThread {
                if (isDestroyed || store.sport != heroSport) return@runOnUiThread
                val goals = payload?.optJSONArray("goals") ?: return@runOnUiThread
                for (i in 0 until goals.length()) {
                    val goal = goals.getJSONObject(i)
                    // Uses the goal whose id equals the sport and has a non-blank image URL, with
                    // the bundled drawable as fallback.
                    if (goal.optString("id") == heroSport && goal.optString("imageUrl").isNotBlank()) ContentImages.load(hero, goal.getString("imageUrl"), if (heroSport == "running") R.drawable.category_running else R.drawable.category_swimming)
                }
            }
        }
        // Forced left-to-right so the hh:mm:ss clock is not mirrored inside the right-to-left
        // layout.
        clock = label(time(store.elapsed()), 40f).apply { gravity = Gravity.CENTER; layoutDirection = View.LAYOUT_DIRECTION_LTR }
        content.addView(clock)
        stats = label("", 19f, accent); content.addView(stats)
        state = label(store.status, 14f, muted); content.addView(state)
        // Going from GPS to manual is immediate, while going from manual to GPS resets the draft,
        // so confirmation is asked when time has run or distance text is present.
        source = button(if (store.source == "gps") "מדידה ב־GPS · מעבר לידנית" else "מדידה ידנית · מעבר ל־GPS") {
            if (activity.store.active || activity.store.pending != null || activity.busy) return@button
            if (activity.store.source == "gps") { activity.store.source = "manual"; activity.store.persist(activity); activity.draw() }
            else if (activity.store.elapsed() > 0 || activity.distance.text.isNotBlank()) MaterialAlertDialogBuilder(activity).setMessage("להתחיל מדידת GPS חדשה? הזמן והמרחק בטיוטה הנוכחית יאופסו.").setNegativeButton("ביטול", null).setPositiveButton("התחלה חדשה") { _, _ -> activity.store.reset(activity); activity.store.source = "gps"; activity.store.persist(activity); activity.draw() }.show()
            else { activity.store.source = "gps"; activity.store.persist(activity); activity.draw() }
        }
        // The button is built for both sports because refresh always sets its enabled state, but
        // only running shows it.
        if (store.sport == "running") content.addView(source)
        // Metres are shown as kilometres with three decimals, e.g. 5200.0 gives 5.200; the field
        // and its label are visible only for manual running.
        distance = field("מרחק בריצה בק״מ", if (store.meters > 0) String.format(Locale.US, "%.3f", store.meters / 1_000) else "").apply { visibility = if (store.sport == "running" && store.source == "manual") View.VISIBLE else View.GONE; content.getChildAt(content.indexOfChild(this) - 1).visibility = visibility }
        pool = field("אורך הבריכה במטרים · למשל 25 או 50", store.pool.toString())
        lengths = field("מספר אורכים שהושלמו · הלוך בלבד = אורך אחד", store.lengths.toString(), true)
        // Pool and lengths fields, with their labels, are visible only for swimming, yet exist for
        // both sports because refresh and onPause read them.
        listOf(pool, lengths).forEach { it.visibility = if (store.sport == "swimming") View.VISIBLE else View.GONE; content.getChildAt(content.indexOfChild(it) - 1).visibility = it.visibility }
        if (store.sport == "swimming") content.addView(label("רישום אחרי השחייה: המרחק = אורך הבריכה × מספר האורכים. אין צורך להכניס את הטלפון למים.", 14f, muted))
        val timerRow = LinearLayout(this).apply {
            // A pending save blocks starting; GPS goes through the permission launcher, whose
            // callback starts the service, while manual starts the store timer directly.
            start = button("התחלה / המשך") {
                if (activity.store.pending != null) return@button
                if (activity.store.source == "gps") {
                    // The notification permission exists only from API 33, so it is requested only
                    // there.
                    permissions.launch(arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        *if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(Manifest.permission.POST_NOTIFICATIONS) else emptyArray()
                    ))
                } else { activity.store.start(activity); activity.refresh() }
            }
            pause = button("השהיה") { activity.pauseTracking(); activity.refresh() }
            addView(start, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); addView(pause, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        content.addView(timerRow)

        // Manual time entry is hidden behind a toggle button inserted above it
        val manualStart = content.childCount
        minutes = field("הזנת זמן ידנית · דקות", (store.elapsed() / 60).toString(), true)
        extraSeconds = field("שניות נוספות · 0 עד 59", (store.elapsed() % 60).toString(), true)
        content.addView(button("החלת הזמן שהוזן") { if (!activity.store.active && activity.store.pending == null) {
            val m = activity.minutes.text.toString().toLongOrNull()
            val s = activity.extraSeconds.text.toString().toLongOrNull()
            // Minutes must be 0 to 2880, seconds 0 to 59 and the total 1 to 172800 s (48 h), e.g.
            // 2880 min plus 1 s gives 172801 and is rejected.
            if (m == null || s == null || m !in 0..2880 || s !in 0..59 || m * 60 + s !in 1..172_800) {
                activity.state.text = "יש להזין זמן תקין עד 48 שעות"
                return@button
            }
            // Overwrites the stored seconds with the entered total, e.g. 25 min and 30 s gives
            // 1530.
            activity.store.seconds = m * 60 + s; activity.store.persist(activity); activity.refresh(); return@button
        } })
        // Collects the two labelled fields and the apply button, and hides them all at start.
        val manualViews = (manualStart until content.childCount).map { content.getChildAt(it) }.onEach { it.visibility = View.GONE }
        // Inserted at manualStart so it sits above the group it toggles, and each view flips on
        // its own.
        content.addView(button("הזנת זמן במקום טיימר ⌄") { manualViews.forEach { it.visibility = if (it.visibility == View.VISIBLE) View.GONE else View.VISIBLE } }, manualStart)

        // Created for both sports because refresh always updates it, but added to the layout only
        // for running.
        routeView = RouteView(store.route).apply { visibility = View.GONE }
        if (store.sport == "running") {
            content.addView(button("תרשים מסלול · במכשיר בלבד ⌄") { routeView.visibility = if (routeView.visibility == View.VISIBLE) View.GONE else View.VISIBLE })
            content.addView(routeView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDp(190)))
            content.addView(label("GPS מיועד לריצה בחוץ. המרחק הוא אומדן; בהפסקת קליטה אין השלמת מרחק אוטומטית. בזמן מדידה פעילה אפשר לנעול את המסך. עצירה כפויה של האפליקציה מפסיקה את המדידה.", 13f, muted))
        }
        save = button(if (store.pending != null) "ניסיון חוזר לשמירה" else "שמירת האימון") { activity.saveSession() }
        // Placed directly under the timer row even though it is built later.
        content.addView(save, content.indexOfChild(timerRow) + 1)
        // Tracking is paused and the service stopped before the draft is reset and the screen
        // rebuilt.
        content.addView(button("אימון חדש / מחיקת טיוטה") { if (!activity.busy) MaterialAlertDialogBuilder(activity).setMessage("למחוק את הטיוטה? אם ניסיון שמירה קודם נכשל, בדקו בהיסטוריה אם האימון כבר נשמר.").setNegativeButton("ביטול", null).setPositiveButton("מחיקה") { _, _ -> activity.pauseTracking(); activity.store.reset(activity); activity.draw() }.show() })
        content.addView(label("10 האימונים האחרונים", 22f))
        content.addView(button("רענון היסטוריה") { activity.loadHistory() })
        history = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(history)
        loadHistory(); refresh()
    }

    /**
     * Tracking stops before the reset so no service keeps feeding the cleared draft; a new sport
     * always starts manual.
     */
    private fun switchSport(sport: String) { pauseTracking(); store.reset(this); store.sport = sport; store.source = "manual"; store.persist(this); draw() }
    private fun pauseTracking() { store.pause(this); stopService(Intent(this, RunTrackingService::class.java)) }
    /**
     * Skips when finishing, already active or holding a pending request; a failure to start the
     * foreground service becomes a status message instead of a crash.
     */
    private fun startGps() { if (isFinishing || store.active || store.pending != null) return
        runCatching { ContextCompat.startForegroundService(this, Intent(this, RunTrackingService::class.java)) }.onFailure { store.status = "לא ניתן להתחיל GPS כרגע. חזרו למסך ונסו שוב." }; refresh() }

    /**
     * Returns until draw has created the views.
     */
    private fun refresh() { if (!::clock.isInitialized) return
        // Swimming metres come from pool times lengths, e.g. 25 × 40 = 1000; manual running uses
        // the distance field in km, and GPS uses store.meters.
        clock.text = time(store.elapsed()); val meters = if (store.sport == "swimming") (pool.text.toString().toDoubleOrNull() ?: 0.0) * (lengths.text.toString().toIntOrNull() ?: 0) else if (store.source == "manual") (distance.text.toString().toDoubleOrNull() ?: 0.0) * 1_000 else store.meters
        stats.text = "${String.format(Locale.US, "%.0f", meters)} מטר · קצב ${pace(store.elapsed(), meters, store.sport)}"
        state.text = store.status; start.isEnabled = !store.active && !busy && store.pending == null; pause.isEnabled = store.active && !busy
        save.isEnabled = !store.active && !busy; source.isEnabled = !store.active && !busy && store.pending == null
        // All fields lock while saving or pending; distance, pool and lengths stay editable while
        // the timer runs, but the time fields do not.
        listOf(distance, pool, lengths, minutes, extraSeconds).forEach { it.isEnabled = !busy && store.pending == null && (it == pool || it == lengths || it == distance || !store.active) }
        // The same JSONArray is reassigned and redrawn on each refresh, so new fixes show up.
        routeView.points = store.route; routeView.invalidate() }

    /**
     * Does nothing while the timer runs or a save is in flight.
     */
    private fun saveSession() { if (store.active || busy) return
        // An already built pending request is resent as is
        if (store.pending == null) {
            if (store.sport == "swimming") {
                val value = pool.text.toString().toDoubleOrNull(); val count = lengths.text.toString().toIntOrNull()
                // Pool length must be 10 to 100 m and lengths 1 to 10000; NaN and infinite values
                // are refused.
                if (value == null || !value.isFinite() || value !in 10.0..100.0 || count == null || count !in 1..10_000) { store.status = "בדקו אורך בריכה (10–100 מ׳) ומספר אורכים"; refresh(); return }
                store.pool = value; store.lengths = count; store.meters = value * count
            } else if (store.source == "manual") store.meters = (distance.text.toString().toDoubleOrNull() ?: 0.0) * 1_000
            // Requires 1 to 172800 s and more than 0 up to 500000 m, e.g. 0 m or 600 km stops here
            // with a status message.
            if (store.elapsed() !in 1..172_800 || !store.meters.isFinite() || store.meters <= 0 || store.meters > 500_000) { store.status = "נדרש זמן ומרחק חיוביים. הזינו זמן והקישו על החלת הזמן, או השתמשו בטיימר."; refresh(); return }
            // The request id is store.id, so every retry of this draft sends the same id.
            store.pending = JSONObject().put("requestId", store.id).put("sport", store.sport).put("source", store.source).put("durationSeconds", store.elapsed()).put("distanceMeters", store.meters).apply { if (store.sport == "swimming") { put("poolLengthMeters", store.pool); put("lengths", store.lengths) } }
            // Persisted before the network call, so the frozen request remains if the app stops
            // mid-save.
            store.persist(this)
        }
        // The draft id is captured so a reply arriving after the draft changed is ignored instead
        // of archiving a new draft.
        val submittedId = store.id; busy = true; store.status = "שומר בשרת…"; refresh(); val requestBody = store.pending!!
        api.saveEndurance(requestBody) { result, error ->
            runOnUiThread { busy = false
                if (store.id != submittedId) return@runOnUiThread
                // Success archives, resets and rebuilds the screen; failure keeps pending so the
                // button sends the same body again.
                if (result != null) { store.archive(this); store.reset(this); store.status = "האימון נשמר בהיסטוריה"; if (!isDestroyed) draw() } else { store.status = error ?: "לא נשמר. הטיוטה נשמרת במכשיר; אפשר לנסות שוב."; if (!isDestroyed) refresh() }
            }
        }
    }

    /**
     * Shows a loading label, then rebuilds the list from the server reply on the UI thread.
     */
    private fun loadHistory() { history.removeAllViews(); history.addView(label("טוען…", 14f, muted))
        api.fetch("/v1/endurance/sessions") { payload, error -> runOnUiThread { if (isDestroyed) return@runOnUiThread; history.removeAllViews()
            if (payload == null) { history.addView(label(error ?: "")); return@runOnUiThread }
            // Summary rows are filtered to the current sport, and their distance is shown in km to
            // one decimal.
            val summaries = payload.optJSONArray("summaries") ?: JSONArray(); for (i in 0 until summaries.length()) { val item = summaries.getJSONObject(i); if (item.getString("sport") == store.sport) history.addView(label("${item.getInt("sessions")} אימונים · ${String.format(Locale.US, "%.1f", item.getDouble("distanceMeters") / 1_000)} ק״מ בסך הכול", 16f, accent)) }
            // Only items of the current sport count, and reaching an eleventh match ends the loop,
            // so at most ten are shown.
            val items = payload.getJSONArray("items"); var shown = 0; for (i in 0 until items.length()) { val item = items.getJSONObject(i); if (item.getString("sport") != store.sport) continue; if (++shown > 10) break
                // createdAt is cut to its first ten characters for the date part of the row.
                history.addView(label("${item.getString("createdAt").take(10)} · ${time(item.getLong("durationSeconds"))}\n${item.getDouble("distanceMeters").toInt()} מטר · ${pace(item.getLong("durationSeconds"), item.getDouble("distanceMeters"), store.sport)} · ${if (item.getString("source") == "gps") "GPS" else "רישום ידני"}"))
                // A route button appears only when a file named by the item's requestId exists in
                // the no-backup run-routes folder; a read or parse failure is swallowed by
                // runCatching.
                val routeFile = File(noBackupFilesDir, "run-routes/${item.getString("requestId")}.json"); if (routeFile.exists()) history.addView(button("הצגת המסלול") { runCatching { MaterialAlertDialogBuilder(this).setTitle("תרשים מסלול · שמור במכשיר").setView(RouteView(JSONArray(routeFile.readText()))).setPositiveButton("סגירה", null).show() } })
            }
            // Shown when no item matched the current sport.
            if (shown == 0) history.addView(label("עוד אין אימונים שמורים בסוג הזה."))
        } } }
    /**
     * Each entry of points is a [lat, lon] array; a non-array entry marks a gap in the track.
     */
    private inner class RouteView(var points: JSONArray) : View(this@EnduranceActivity) {
        init { minimumHeight = getDp(190); contentDescription = "תרשים מסלול GPS עם נקודת התחלה וסיום" }
        override fun onDraw(canvas: Canvas) { super.onDraw(canvas); canvas.drawColor(Color.rgb(23, 27, 23))
            // Keeps only real fixes, used for the bounds and for the start and end dots.
            val rows = (0 until points.length()).map { points.optJSONArray(it) }.filterNotNull()
            // Fewer than two fixes cannot form a line, so centred placeholder text is drawn
            // instead.
            if (rows.size < 2) { val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = muted; textSize = getDp(14).toFloat(); textAlign = Paint.Align.CENTER }; canvas.drawText("המסלול יופיע לאחר קליטת מיקום ותנועה", width / 2f, height / 2f, paint); return }
            // Longitudes are scaled by the cosine of the mean latitude so east and north distances
            // compare, e.g. at 60° one degree of longitude counts as half.
            val centerLat = rows.map { it.getDouble(0) }.average(); val lonScale = Math.cos(Math.toRadians(centerLat))
            val lons = rows.map { it.getDouble(1) * lonScale }; val lats = rows.map { it.getDouble(0) }
            val minLon = lons.minOrNull()!!; val maxLon = lons.maxOrNull()!!; val minLat = lats.minOrNull()!!; val maxLat = lats.maxOrNull()!!
            // A floor on each span avoids division by zero when every fix shares a latitude or
            // longitude.
            val spanLon = (maxLon - minLon).coerceAtLeast(0.00001); val spanLat = (maxLat - minLat).coerceAtLeast(0.00001)
            // One scale for both axes keeps the shape undistorted while fitting inside 20 dp
            // margins on every side.
            val scale = minOf((width - getDp(40)) / spanLon, (height - getDp(40)) / spanLat)
            fun px(v: JSONArray) = (getDp(20) + (v.getDouble(1) * lonScale - minLon) * scale).toFloat()
            // Latitude is flipped so the northernmost fix is drawn at the top.
            fun py(v: JSONArray) = (getDp(20) + (maxLat - v.getDouble(0)) * scale).toFloat()
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent; strokeWidth = getDp(3).toFloat(); style = Paint.Style.STROKE }
            val path = Path(); var move = true
            // A missing fix starts a new line segment
            for (i in 0 until points.length()) { val v = points.optJSONArray(i); if (v == null) { move = true; continue }; if (move) path.moveTo(px(v), py(v)) else path.lineTo(px(v), py(v)); move = false }
            // The first fix gets a white dot and the last an accent dot.
            canvas.drawPath(path, paint); paint.style = Paint.Style.FILL; paint.color = Color.WHITE; canvas.drawCircle(px(rows.first()), py(rows.first()), getDp(5).toFloat(), paint); paint.color = accent; canvas.drawCircle(px(rows.last()), py(rows.last()), getDp(5).toFloat(), paint) }
    }
}
