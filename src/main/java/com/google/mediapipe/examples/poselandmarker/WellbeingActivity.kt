/*
 * Guides static stretches with a countdown hold timer and an optional embedded video, and tracks
 * daily water intake against a server. Both flows start in load, which fetches a config object and
 * then picks a view from a "mode" extra or from route, selected and area, which
 * onSaveInstanceState keeps across recreation. Every view is built through screen, which stops the
 * timer and destroys any WebView before page rebuilds the content. A water entry is written to a
 * local file before it is sent. busy blocks overlapping requests, and water holds the latest
 * server state that the hydration views draw from.
 */
package com.google.mediapipe.examples.poselandmarker

import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class WellbeingActivity : FlowActivity() {
    /**
     * Created in onCreate before load runs, so no request can be made before onCreate.
     */
    private lateinit var api: TelemetryClient

    // ── Static stretch state ───────────────────────────────────────────
    private var route = "home"
    /**
     * Id of the stretch on screen, used after recreation to find the same item in config again.
     */
    private var selected = ""
    private var area = ""
    /**
     * The /v1/wellbeing response; views read its keys with getString and getJSONArray, so those
     * keys must be present.
     */
    private var config = JSONObject()
    private var video: WebView? = null
    private var timerLabel: TextView? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * elapsedRealtime value at which the running countdown ends; it means something only while
     * running is true, and wall-clock changes do not move it.
     */
    private var deadline = 0L
    /**
     * Authoritative remaining hold time while paused; while running, each tick recomputes it from
     * deadline.
     */
    private var remainingMs = 0L
    private var running = false
    /**
     * Each tick derives the time left from deadline instead of subtracting 200, so late or skipped
     * posts cause no drift.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            remainingMs = (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0)
            drawTime()
            // At zero the tick stops rescheduling itself, so the toast shows only once per
            // countdown.
            if (remainingMs == 0L) {
                running = false
                note("הזמן הסתיים")
            } else handler.postDelayed(this, 200L)
        }
    }

    // ── Dynamic water state ────────────────────────────────────────────
    /** Pending entry is persisted in no-backup private storage before any network call. */
    private val pendingFile: File get() = File(noBackupFilesDir, "hydration-pending.json")
    /**
     * Latest hydration response, holding totalMl, day, goalMl (which may be null), week and
     * entries.
     */
    private var water = JSONObject()
    /**
     * True while a hydration request is in flight; add, sendEntry, setGoal and the remove dialog
     * return early while it is set.
     */
    private var busy = false

    /**
     * Throws if any element is not a JSON object.
     */
    private fun JSONArray.rows(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    private fun note(s: String) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show()
    }

    /**
     * pauseTimer runs first so the remaining time is captured and drawn before tick is cancelled
     * and the label is dropped. Destroying the WebView stops the old video from playing after the
     * page is replaced.
     */
    private fun screen(title: String, back: (() -> Unit)? = null) {
        pauseTimer()
        handler.removeCallbacks(tick)
        timerLabel = null
        video?.let {
            it.stopLoading()
            it.destroy()
        }
        video = null
        page(title, back)
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        api = TelemetryClient(this)
        // With no saved state, every field falls back to the home view with an empty selection.
        route = state?.getString("route") ?: "home"
        selected = state?.getString("selected") ?: ""
        area = state?.getString("area") ?: ""
        // Only the remaining time is restored, not running, so a restored timer always comes back
        // paused.
        remainingMs = state?.getLong("remaining") ?: 0L
        load()
    }

    override fun onSaveInstanceState(out: Bundle) {
        out.putString("route", route)
        out.putString("selected", selected)
        out.putString("area", area)
        // While running, remainingMs can be up to one tick old, so the live value is computed from
        // deadline instead.
        out.putLong("remaining", if (running) (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0) else remainingMs)
        super.onSaveInstanceState(out)
    }

    private fun load() {
        screen("מתיחות ושתייה")
        body.addView(label("טוען מהשרת…"))
        // On failure the error text and a retry button replace the content; on success config is
        // stored before any view reads it.
        api.fetch("/v1/wellbeing") { data, error -> ui {
            if (data == null) {
                body.addView(label(error.orEmpty()))
                body.addView(button("נסה שוב") { load() })
            } else {
                config = data
                when {
                    // A "mode" extra of "water" wins over any saved stretch route.
                    intent.getStringExtra("mode") == "water" -> refreshWater()
                    // Restoring passes false so the saved remaining time is kept; if the saved id
                    // is no longer in config, the area list is shown instead.
                    route == "stretch" ->
                        config.getJSONArray("stretches").rows().firstOrNull { it.getString("id") == selected }
                            ?.let { stretch(it, false) } ?: areas()
                    route == "area" -> stretches(area)
                    else -> areas()
                }
            }
        } }
    }

    // ════════════════════════════════════════════════════════════════════
    // Static stretching
    // ════════════════════════════════════════════════════════════════════
    private fun areas() {
        route = "home"
        screen(config.getString("stretchingTitle"))
        body.addView(label("באיזה אזור מתמקדים?", 23f, accent))
        body.addView(label("בחרו אזור, ואז מתיחה לצפייה בהדרכה.", 15f, muted))
        val all = config.getJSONArray("stretches").rows()
        if (all.isEmpty()) body.addView(label("אין כרגע מתיחות זמינות."))
        // One button per distinct area, in order of first appearance: stretches in areas A, B, A
        // give buttons A then B.
        all.map { it.getString("area") }.distinct().forEach { item -> body.addView(
            choiceButton("$item  ←") { stretches(item) }
        ) }
        // An empty name means no filter, so stretches("") lists every stretch.
        body.addView(choiceButton("כל המתיחות  ←") { stretches("") })
    }

    private fun stretches(name: String) {
        route = "area"
        area = name
        screen(if (name.isEmpty()) "כל המתיחות" else name) { areas() }
        config.getJSONArray("stretches").rows()
            .filter { name.isEmpty() || it.getString("area") == name }
            .forEach { item ->
                val entry = LinearLayout(this).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, 7.dp, 0, 7.dp)
                    isFocusable = true
                    contentDescription = "${item.getString("title")} · סרטון הדרכה"
                    // Opening from the list passes true, so the timer starts from the stretch's
                    // full duration.
                    setOnClickListener { stretch(item, true) }
                }
                val thumb = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
                ContentImages.load(thumb, item.getString("imageUrl"), R.drawable.ic_formcoach, true)
                entry.addView(thumb, LinearLayout.LayoutParams(88.dp, 66.dp))
                entry.addView(label("${item.getString("title")}  ←", 17f), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                body.addView(entry)
            }
    }

    private fun stretch(item: JSONObject, resetTimer: Boolean) {
        // screen does not touch route or selected, so setting them afterwards is safe; back
        // returns to the list for the current area.
        screen(item.getString("title")) { stretches(area) }
        route = "stretch"
        selected = item.getString("id")
        // Seconds to milliseconds: 30 becomes 30000.
        if (resetTimer) remainingMs = item.getLong("durationSeconds") * 1_000
        // Only well-formed YouTube video IDs are embedded.
        val videoId = item.getString("videoId")
        // Only an id of exactly 11 letters, digits, underscores or hyphens is put into the page;
        // otherwise no player is added and the rest of the page still shows.
        if (videoId.matches(Regex("[A-Za-z0-9_-]{11}"))) {
            val player = WebView(this).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.mediaPlaybackRequiresUserGesture = true
                webChromeClient = WebChromeClient()
            }
            // The template is read from assets on each visit, and every VIDEO_ID occurrence is
            // replaced.
            val html = assets.open("youtube_embed.html").bufferedReader().use { it.readText() }
                .replace("VIDEO_ID", videoId)
            player.loadDataWithBaseURL("https://app.example/", html, "text/html", "UTF-8", null)
            // Kept so that screen and the lifecycle methods can pause, resume or destroy it.
            video = player
            body.addView(player, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 210.dp))
        }
        body.addView(label("הדרכה: ${item.getString("source")}", 12f, muted))
        val steps = item.getJSONArray("steps")
        for (index in 0 until steps.length()) body.addView(label("${index + 1}. ${steps.getString(index)}", 15f))
        // Assigned so that drawTime and tick write to this page's label.
        timerLabel = label("", 30f, accent).also { body.addView(it) }
        drawTime()
        body.addView(LinearLayout(this).apply {
            addView(button("התחלה / השהיה") {
                if (running) pauseTimer()
                else {
                    // A finished timer restarts from the full duration, while a paused one resumes
                    // from remainingMs.
                    if (remainingMs <= 0L) remainingMs = item.getLong("durationSeconds") * 1_000
                    deadline = SystemClock.elapsedRealtime() + remainingMs
                    running = true
                    // post runs tick at once, so the label updates without waiting 200 ms.
                    handler.post(tick)
                }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(button("איפוס") {
                pauseTimer()
                // Pausing first stops a pending tick from overwriting the reset value.
                remainingMs = item.getLong("durationSeconds") * 1_000
                drawTime()
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })
        body.addView(label("טיימר להחזקה אחת; במתיחה לצד אחד חזרו גם בצד השני.", 13f, muted))
        body.addView(label(config.getString("stretchingNote"), 13f, muted))
    }

    private fun drawTime() {
        // Rounds up, so 1 ms shows 1 and 29001 ms shows 30; only exactly 0 shows 0.
        timerLabel?.text = "${((remainingMs + 999) / 1_000)} שניות"
    }

    private fun pauseTimer() {
        // When not running, remainingMs is already current and is left as it is.
        if (running) remainingMs = (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0)
        running = false
        handler.removeCallbacks(tick)
        drawTime()
    }

    // ════════════════════════════════════════════════════════════════════
    // Dynamic hydration tracking
    // ════════════════════════════════════════════════════════════════════
    private fun offset(): Int = -TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000

    /**
     * Reads the title with optString and a default, unlike waterHome, which requires the key.
     */
    private fun refreshWater() {
        screen(config.optString("waterTitle", "שתייה"))
        body.addView(label("טוען את הרישום היומי…"))
        // offset gives minutes with the sign flipped from the zone offset: UTC+2 is 7,200,000 ms,
        // so it sends -120.
        api.fetch("/v1/hydration?offsetMinutes=${offset()}") { data, error ->
            ui {
                if (data == null) {
                    body.addView(label(error.orEmpty()))
                    body.addView(button("נסה שוב") { refreshWater() })
                } else {
                    water = data
                    waterHome()
                }
            }
        }
    }

    private fun waterHome() {
        route = "water"
        screen(config.getString("waterTitle"))
        val total = water.getInt("totalMl")
        body.addView(label("היום · ${water.getString("day")}", 15f, muted))
        body.addView(label("$total מ״ל", 38f, accent))
        // With no goal set, no progress bar or remaining amount is shown.
        if (water.isNull("goalMl")) {
            body.addView(label("טרם הוגדר יעד אישי", 16f, muted))
        } else {
            val goal = water.getInt("goalMl")
            body.addView(label("מתוך יעד אישי של $goal מ״ל", 16f))
            val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = goal
                // Progress is capped at the goal: 2500 of 2000 fills the bar, and the reached
                // message shows.
                progress = total.coerceAtMost(goal)
                progressTintList = ColorStateList.valueOf(accent)
            }
            body.addView(bar)
            body.addView(label(if (total >= goal) "הגעתם ליעד שהגדרתם" else "נותרו ${goal - total} מ״ל ליעד", 14f, muted))
        }

        // A pending file means an earlier entry was not confirmed, so the quick amounts are hidden
        // and only that entry, with its original requestId, can be resent.
        val queued = pending()
        if (queued != null) {
            body.addView(label("ממתין לאישור: ${queued.getInt("volumeMl")} מ״ל. ניסיון חוזר לא יוסיף רישום כפול.", 15f))
            // Disabled while a request runs, and the label changes so the user can see it is
            // saving.
            body.addView(button(if (busy) "שומר…" else "נסה לשמור שוב") { sendEntry(queued) }.apply { isEnabled = !busy })
        } else {
            body.addView(label("כמה שתיתם?", 20f))
            val amounts = config.getJSONArray("quickAmountsMl")
            // Three buttons per row: five amounts give rows of 3 and 2, and each button has weight
            // 1, so the last two share the row.
            for (start in 0 until amounts.length() step 3) {
                val row = LinearLayout(this)
                for (index in start until minOf(start + 3, amounts.length())) {
                    val ml = amounts.getInt(index)
                    row.addView(button("＋ $ml מ״ל") { add(ml) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                }
                body.addView(row)
            }
            body.addView(button("כמות אחרת") { customAmount() })
        }
        body.addView(button("הגדרת יעד אישי  ←") { goalPage() })
        body.addView(button("הרישומים שלי · היום והשבוע  ←") { history() })
        body.addView(button("רענון") { refreshWater() })
        body.addView(label(config.getString("waterNote"), 13f, muted))
    }

    private fun input(hint: String) = EditText(this).apply {
        this.hint = hint
        inputType = InputType.TYPE_CLASS_NUMBER
        setTextColor(ink)
        setHintTextColor(muted)
        minHeight = 52.dp
    }

    private fun customAmount() {
        screen("רישום שתייה") { waterHome() }
        val value = input("כמות במ״ל")
        body.addView(value)
        body.addView(button("שמירה") {
            val ml = value.text.toString().toIntOrNull()
            // The range 10 to 3000 is inclusive; non-numeric or empty text sets an error on the
            // field instead.
            if (ml == null || ml !in 10..3_000) value.error = "הזינו כמות בין 10 ל־3,000 מ״ל"
            else add(ml)
        })
    }

    /**
     * A missing file or unreadable JSON both return null, which counts as nothing pending.
     */
    private fun pending(): JSONObject? = try {
        JSONObject(pendingFile.readText())
    } catch (_: Throwable) { null }

    private fun add(volume: Int) {
        // Refuses a new entry while a request runs or an unconfirmed one exists, so at most one
        // entry is ever pending.
        if (busy || pending() != null) return
        val entry = JSONObject()
            .put("requestId", UUID.randomUUID().toString())
            .put("volumeMl", volume)
            .put("offsetMinutes", offset())
        // The entry is written before any network call; if writing fails, nothing is sent.
        val stored = try {
            pendingFile.writeText(entry.toString())
            true
        } catch (_: Throwable) { false }
        if (!stored) {
            note("לא ניתן לשמור את הרישום במכשיר. נסו שוב.")
            return
        }
        sendEntry(entry)
    }

    /**
     * Also used for retry, which sends the same stored object, so the server sees the same
     * requestId again.
     */
    private fun sendEntry(entry: JSONObject) {
        if (busy) return
        busy = true
        // Redraws at once so the busy button state appears while the request runs.
        waterHome()
        api.hydration("entries", entry) { data, error -> ui {
            busy = false
            if (data != null) {
                // The file is deleted only on success; on failure it stays and the redraw offers a
                // retry.
                pendingFile.delete()
                water = data
            } else {
                note(error.orEmpty())
            }
            waterHome()
        } }
    }

    private fun goalPage() {
        screen("יעד שתייה אישי") { waterHome() }
        body.addView(label("היעד לבחירתכם. האפליקציה אינה מחשבת צורך רפואי בשתייה.", 16f))
        val value = input("יעד יומי במ״ל")
        // Prefills the current goal when one exists.
        if (!water.isNull("goalMl")) value.setText(water.getInt("goalMl").toString())
        body.addView(value)
        body.addView(button("שמירת יעד") {
            val goal = value.text.toString().toIntOrNull()
            // Accepts 100 to 10000 inclusive.
            if (goal == null || goal !in 100..10_000) value.error = "הזינו יעד תקין במ״ל"
            else setGoal(goal)
        })
        // Null is sent as JSONObject.NULL, so goalMl is present with a null value.
        body.addView(button("מעקב ללא יעד") { setGoal(null) })
    }

    /**
     * On success the home view is shown; on failure the goal page stays with a toast.
     */
    private fun setGoal(goal: Int?) {
        if (busy) return
        busy = true
        val request = JSONObject().put("goalMl", goal ?: JSONObject.NULL).put("offsetMinutes", offset())
        api.hydration("goal", request) { data, error -> ui {
            busy = false
            if (data != null) {
                water = data
                waterHome()
            } else note(error.orEmpty())
        } }
    }

    private fun history() {
        screen("היום והשבוע") { waterHome() }
        body.addView(label("7 הימים האחרונים", 22f, accent))
        // Maps each day string to its total; a repeated day keeps the last value.
        val totals = (0 until water.getJSONArray("week").length()).associate {
            val day = water.getJSONArray("week").getJSONObject(it)
            day.getString("day") to day.getInt("totalMl")
        }
        // Locale.US keeps ASCII digits so the formatted keys match the server's day strings.
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // The server's day is taken as today and parsed in the default time zone.
        val start = Calendar.getInstance().apply { time = format.parse(water.getString("day"))!! }
        // Counts from 6 down to 0, so the seven lines run oldest first and end with today; days
        // with no week record show 0.
        for (offsetDays in 6 downTo 0) {
            val day = (start.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, -offsetDays) }
            val key = format.format(day.time)
            body.addView(label("$key · ${totals[key] ?: 0} מ״ל", 15f))
        }
        body.addView(button("פירוט השתייה היום  ←") { entries(0) })
    }

    private fun entries(start: Int) {
        screen("רישומי שתייה היום") { history() }
        val all = (0 until water.getJSONArray("entries").length()).map { water.getJSONArray("entries").getJSONObject(it) }
        if (all.isEmpty()) body.addView(label("עדיין לא נרשמה שתייה היום."))
        // Shows a page of up to six entries starting at start.
        all.drop(start).take(6).forEach { entry ->
            val displayTime = try {
                // createdAt is parsed as UTC with milliseconds and shown as local HH:mm; any parse
                // failure leaves the time blank.
                SimpleDateFormat("HH:mm", Locale.getDefault())
                    .format(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }.parse(entry.getString("createdAt"))!!)
            } catch (_: Throwable) { "" }
            body.addView(label("${entry.getInt("volumeMl")} מ״ל · $displayTime", 19f))
            body.addView(button("הסרת הרישום") {
                AlertDialog.Builder(this)
                    .setMessage("להסיר את הרישום של ${entry.getInt("volumeMl")} מ״ל?")
                    .setNegativeButton("ביטול", null)
                    .setPositiveButton("הסרה") { _, _ ->
                        if (busy) return@setPositiveButton
                        busy = true
                        // The server matches the entry to remove by its requestId.
                        val remove = JSONObject()
                            .put("requestId", entry.getString("requestId"))
                            .put("offsetMinutes", offset())
                        api.hydration("remove", remove) { data, error -> ui {
                            busy = false
                            if (data != null) {
                                water = data
                                // Goes back to the first page because the list is now shorter.
                                entries(0)
                            } else note(error.orEmpty())
                        } }
                    }.show()
            })
        }
        // Next appears only if entries remain past this page: with 14 entries, start 6 shows it
        // and start 12 does not.
        if (start + 6 < all.size) body.addView(button("הבא") { entries(start + 6) })
        // Previous is clamped so start never goes below 0.
        if (start > 0) body.addView(button("הקודם") { entries((start - 6).coerceAtLeast(0)) })
    }

    /**
     * Pausing here sets running to false, so after a resume the user must start the timer again.
     */
    override fun onPause() { pauseTimer(); video?.onPause(); super.onPause() }
    override fun onResume() { super.onResume(); video?.onResume() }
    /**
     * Removes tick so no callback runs after destruction.
     */
    override fun onDestroy() { handler.removeCallbacks(tick); video?.destroy(); video = null; super.onDestroy() }
}
