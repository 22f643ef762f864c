/*
 * Runs a step-by-step wizard that loads goal plan options from the server, collects a goal,
 * training place, experience level and days per week, asks the server to build a plan, then shows
 * that plan's days and each day's exercises. Each screen function clears the page through screen,
 * fills body and records its step in stage, which render maps back to a function. The chosen ids,
 * the stage, the day index and the plan JSON are saved to the instance state, so a recreated
 * activity can reopen the same step. On a fresh start, or when the saved goal is no longer
 * offered, an active plan held by the server opens the overview, and otherwise goal selection
 * opens.
 */
package com.google.mediapipe.examples.poselandmarker

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import com.google.android.material.card.MaterialCardView
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stage values are 0 goals, 1 place, 2 level, 3 days, 4 overview and 5 a single day.
 */
class GoalPlansActivity : FlowActivity() {
    private lateinit var api: TelemetryClient
    private var config = JSONObject()
    private var plan: JSONObject? = null
    private var stage = 0
    private var goalId = ""
    private var placeId = ""
    private var levelId = ""
    private var dayIndex = 0
    private var video: WebView? = null
    private val weekdays = listOf("ראשון", "שני", "שלישי", "רביעי", "חמישי", "שישי", "שבת")

    /**
     * Turns a JSON array of objects into a list; it throws if any element is not an object.
     */
    private fun rows(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }
    /**
     * Throws NoSuchElementException when goalId matches no goal, so callers must only reach here
     * after goalId was set from the current config.
     */
    private fun goal() = rows(config.getJSONArray("goals")).first { it.getString("id") == goalId }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = TelemetryClient(this)
        if (savedInstanceState != null) {
            stage = savedInstanceState.getInt("stage")
            goalId = savedInstanceState.getString("goal", "")
            placeId = savedInstanceState.getString("place", "")
            levelId = savedInstanceState.getString("level", "")
            dayIndex = savedInstanceState.getInt("day")
            // The plan is kept as its JSON text; when no plan existed the stored value is null and
            // nothing is parsed.
            savedInstanceState.getString("plan")?.let { plan = JSONObject(it) }
        }
        // The config is always fetched again; a restored stage is only rendered once the goal list
        // has arrived.
        load(savedInstanceState != null)
    }

    override fun onSaveInstanceState(out: Bundle) {
        out.putInt("stage", stage)
        out.putString("goal", goalId)
        out.putString("place", placeId)
        out.putString("level", levelId)
        out.putInt("day", dayIndex)
        out.putString("plan", plan?.toString())
        super.onSaveInstanceState(out)
    }

    private fun load(restored: Boolean) {
        screen("תוכניות אימון")
        body.addView(label("טוען מהשרת…"))
        api.fetch("/v1/plans/goals") { data, error ->
            ui {
                if (data == null) {
                    body.removeAllViews()
                    body.addView(label(error.orEmpty()))
                    // Retry repeats the whole load with the same restored flag, so a failed
                    // restore still tries to reopen its step.
                    body.addView(button("נסה שוב") { load(restored) })
                    return@ui
                }
                config = data
                // A restored step is only reused while its goal is still offered.
                if (restored && rows(config.getJSONArray("goals")).any { it.getString("id") == goalId }) {
                    render()
                    return@ui
                }
                // The error of this request is ignored; a failed fetch leaves plan null and leads
                // to goal selection.
                api.fetch("/v1/plans/active") { saved, _ ->
                    ui {
                        // A returned plan without goalId counts as no plan, and this replaces any
                        // plan restored from the bundle.
                        plan = saved?.optJSONObject("plan")?.takeIf { it.has("goalId") }
                        if (plan != null) {
                            stage = 4
                            overview()
                        } else {
                            goals()
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps a saved stage back to its screen; any unknown value falls back to goal selection.
     */
    private fun render() = when (stage) {
        1 -> places()
        2 -> levels()
        3 -> days()
        4 -> overview()
        5 -> day(dayIndex)
        else -> goals()
    }

    private fun goals() {
        stage = 0
        screen("1 · בוחרים מטרה")
        val list = rows(config.getJSONArray("goals"))
        if (list.isEmpty()) body.addView(label("אין כרגע תוכניות זמינות. אפשר לחזור ולנסות מאוחר יותר."))
        plan?.let { body.addView(button("התוכנית השמורה שלי") { overview() }) }
        // Cards go in rows of two, so 5 goals give rows of 2, 2 and 1.
        list.chunked(2).forEach { pair ->
            body.addView(LinearLayout(this).apply {
                pair.forEach { item ->
                    addView(
                        MaterialCardView(this@GoalPlansActivity).apply {
                            radius = 16.dp.toFloat()
                            cardElevation = 0f
                            setCardBackgroundColor(Color.rgb(25, 28, 23))
                            isFocusable = true
                            contentDescription = item.getString("title")
                            setOnClickListener { goalId = item.getString("id"); places() }
                            addView(LinearLayout(this@GoalPlansActivity).apply {
                                orientation = LinearLayout.VERTICAL
                                addView(ImageView(this@GoalPlansActivity).apply {
                                    scaleType = ImageView.ScaleType.CENTER_CROP
                                    ContentImages.load(this, item.optString("imageUrl"), R.drawable.ic_formcoach)
                                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 74.dp))
                                addView(label(item.getString("title"), 15f).apply {
                                    setPadding(10.dp, 8.dp, 10.dp, 8.dp)
                                    minHeight = 52.dp
                                })
                            })
                        },
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { setMargins(3.dp, 4.dp, 3.dp, 4.dp) },
                    )
                }
                // A lone card in the last row gets an empty view of equal weight so it keeps half
                // the width instead of stretching.
                if (pair.size == 1) addView(View(this@GoalPlansActivity), LinearLayout.LayoutParams(0, 1, 1f))
            })
        }
    }

    private fun places() {
        stage = 1
        screen("2 · איפה מתאמנים?") { goals() }
        // Relies on goalId, set by a card click or checked during restore.
        val item = goal()
        body.addView(label(item.getString("title"), 24f, accent))
        body.addView(label(item.getString("summary"), 16f))
        // Places come from the chosen goal, while levels come from the shared config list.
        rows(item.getJSONArray("locations")).forEach { option ->
            body.addView(button(option.getString("label")) { placeId = option.getString("id"); levels() })
        }
    }

    private fun levels() {
        stage = 2
        screen("3 · רמת הניסיון") { places() }
        rows(config.getJSONArray("levels")).forEach { option ->
            body.addView(button(option.getString("label")) { levelId = option.getString("id"); days() })
        }
    }

    private fun days() {
        stage = 3
        screen("4 · ימים בשבוע") { levels() }
        body.addView(label("כמה ימים נוח לך להתאמן?", 21f))
        val options = config.getJSONArray("daysOptions")
        for (i in 0 until options.length()) {
            val value = options.getInt(i)
            // Each option passes its own day count to build.
            body.addView(button("$value ימים בשבוע") { build(value) })
        }
    }

    /**
     * Stage stays 3 while the request runs, so a recreation during it returns to the day count
     * screen.
     */
    private fun build(value: Int) {
        screen("בונה את התוכנית…")
        api.createGoalPlan(JSONObject().put("goalId", goalId).put("location", placeId).put("experience", levelId).put("daysPerWeek", value)) { data, error ->
            ui {
                if (data == null) {
                    body.addView(label(error.orEmpty()))
                    body.addView(button("חזרה לבחירה") { days() })
                } else {
                    plan = data
                    // Only the plan name is kept in preferences; the full plan lives in the plan
                    // field and the instance state.
                    getSharedPreferences("formcoach_ui", MODE_PRIVATE).edit().putString("plan_name", data.getString("name")).apply()
                    overview()
                }
            }
        }
    }

    private fun overview() {
        // Without a plan there is nothing to show, so the goal list opens instead.
        val item = plan ?: return goals()
        stage = 4
        screen("התוכנית שלי") { goals() }
        body.addView(label(item.getString("name"), 23f, accent))
        body.addView(label("${item.getString("locationLabel")} · ${item.getString("experienceLabel")}", 14f, muted))
        // Each day's index in the days array is what day receives.
        rows(item.getJSONArray("days")).forEachIndexed { index, planDay ->
            body.addView(button("יום ${weekdays[planDay.getInt("weekday")]} · ${planDay.getString("name")} ←") { day(index) })
        }
        body.addView(TrainingSummaryView(this))
        body.addView(button("חימום, התאוששות והתקדמות") { guidance() })
        body.addView(button("בחירת תוכנית אחרת") { goals() })
    }

    private fun guidance() {
        screen("דגשים לתוכנית") { overview() }
        // The page is titled before this check, so with no plan it stays empty apart from the
        // header.
        val item = plan ?: return
        // Each pair maps a plan key to the heading shown above its text; every key must exist or
        // getString throws.
        listOf("warmup" to "חימום", "recovery" to "התאוששות", "progression" to "התקדמות", "note" to "כדאי לדעת").forEach { (key, title) ->
            body.addView(label(title, 19f, accent))
            body.addView(label(item.getString(key), 15f))
        }
    }

    private fun day(index: Int) {
        val item = plan ?: return goals()
        stage = 5
        // Stage 5 and the index are saved so a recreated activity reopens this same day.
        dayIndex = index
        val current = item.getJSONArray("days").getJSONObject(index)
        screen("יום ${weekdays[current.getInt("weekday")]}") { overview() }
        body.addView(label(current.getString("name"), 22f, accent))
        if (current.optString("note").isNotEmpty()) body.addView(label(current.getString("note"), 15f))
        // Only running and swimming days offer tracking, and the kind is passed on as the sport
        // extra.
        if (current.optString("kind") in listOf("running", "swimming")) {
            body.addView(
                button("התחלת מדידת האימון") {
                    startActivity(
                        Intent(this, EnduranceActivity::class.java)
                            .putExtra("sport", current.getString("kind"))
                    )
                })
        }
        rows(current.getJSONArray("exercises")).forEach { e ->
            body.addView(
                LinearLayout(this).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, 8.dp, 0, 8.dp)
                    isFocusable = true
                    contentDescription = "${e.getString("name")} · סרטון והדרכה"
                    setOnClickListener { exercise(e) }
                    addView(ImageView(this@GoalPlansActivity).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        ContentImages.load(this, e.optString("imageUrl"), R.drawable.ic_formcoach)
                    }, LinearLayout.LayoutParams(64.dp, 66.dp))
                    // The text takes the remaining width beside the fixed 64 by 66 dp thumbnail.
                    addView(label("${e.getString("name")}\n${e.getInt("sets")} סטים · ${e.getString("reps")} חזרות   ←", 16f), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                })
            body.addView(choiceButton("＋ רישום סט · ${e.getString("name")}") {
                // The summary string shows sets, reps and rest seconds read from the same exercise
                // object.
                SetLogger.show(this, e.getString("id"), "${e.getInt("sets")} סטים · ${e.getString("reps")} חזרות · מנוחה ${e.getInt("restSeconds")} שניות")
            })
        }
    }

    private fun exercise(e: JSONObject) {
        // Passes the plan's sets, reps and rest values so the guide can show the planned
        // prescription for this exercise.
        startActivity(
            Intent(this, ExerciseGuideActivity::class.java)
                .putExtra("exercise_id", e.getString("id"))
                .putExtra("plan_sets", e.getInt("sets"))
                .putExtra("plan_reps", e.getString("reps"))
                .putExtra("plan_rest", e.getInt("restSeconds"))
        )
    }

    /**
     * Every screen change goes through here, so the previous page is cleared before the new one is
     * built.
     */
    private fun screen(title: String, back: (() -> Unit)? = null) {
        video?.run {
            stopLoading()
            loadUrl("about:blank")
            destroy()
        }
        video = null
        page(title, back)
    }

    override fun onPause() {
        video?.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        video?.onResume()
    }

    override fun onDestroy() {
        video?.destroy()
        video = null
        super.onDestroy()
    }
}
