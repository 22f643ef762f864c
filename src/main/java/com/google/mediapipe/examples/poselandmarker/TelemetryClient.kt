/*
 * Sends workout session summaries and feature requests as JSON over HTTP, running every network
 * step as a task on one background thread. Before a request, most calls read a device token from
 * shared preferences and register the device when none is stored. start opens a session and resets
 * the frame counters, frame counts frames under the object lock, and finish posts the totals.
 * Tasks run one at a time in the order they were submitted, so finish sees the session id that an
 * earlier start set. Feature calls give each callback either a result or an error message, on the
 * worker thread.
 */
package com.google.mediapipe.examples.poselandmarker

import android.content.Context
import android.os.Build
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Creates one anonymous device token on first use. Only session summaries are transmitted;
 * raw frames and landmarks are not sent.
 */
class TelemetryClient(context: Context) {
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences("formcoach_api", Context.MODE_PRIVATE)
    /**
     * Only one thread runs tasks, in submission order, so sessionId and startedAt are written and
     * read without a lock.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Null while no session is open. finish skips its upload when this is null, which also happens
     * when start's request failed.
     */
    private var sessionId: String? = null
    private var startedAt = 0L
    /**
     * goodFrames and totalFrames are guarded by this object's monitor, because frame is called
     * from a thread other than the worker.
     */
    private var goodFrames = 0
    private var totalFrames = 0

    fun start(exercise: TrackedExercise) {
        executor.execute {
            runCatching {
                // When no token is stored, registerDevice runs here on the worker thread and saves
                // the new token before the session request.
                val token = preferences.getString("device_token", null) ?: registerDevice()
                val body = JSONObject().put("exerciseId", exercise.name.lowercase())
                val response = request("POST", "/v1/sessions", body, token)
                // getString throws when the key is missing. runCatching swallows that, and
                // sessionId stays null.
                sessionId = response.getString("sessionId")
                startedAt = System.currentTimeMillis()
                // The counters are reset only after the server replied, so frames counted before
                // that point are discarded.
                synchronized(this@TelemetryClient) {
                    goodFrames = 0
                    totalFrames = 0
                }
            }
        }
    }

    @Synchronized
    fun frame(isGood: Boolean) {
        // This can run before start's task finishes, and those frames are then cleared by start's
        // reset.
        totalFrames++
        if (isGood) goodFrames++
    }

    fun finish(reps: Int) {
        executor.execute {
            // return@execute ends only this task. Later queued tasks still run.
            val id = sessionId ?: return@execute
            // Whole seconds, truncated: 65,400 ms gives 65. A backward clock change is clamped to
            // 0.
            val duration = ((System.currentTimeMillis() - startedAt) / 1000).coerceAtLeast(0)
            // The counts are read together under the lock, so totalFrames is never behind
            // goodFrames in the body.
            val body = synchronized(this@TelemetryClient) { JSONObject()
                .put("durationSeconds", duration)
                .put("reps", reps)
                .put("goodFrames", goodFrames)
                .put("totalFrames", totalFrames) }
            runCatching {
                // With no stored token, request sends no Authorization header. Any failure is
                // ignored.
                request("POST", "/v1/sessions/$id/end", body, preferences.getString("device_token", null))
            }
            // Cleared whether or not the upload succeeded, so a second finish does nothing.
            sessionId = null
        }
    }

    // Callbacks receive (result, errorMessage); exactly one of them is non-null.
    fun saveSet(exerciseId: String, weightKg: Double, reps: Int, callback: (String?, String?) -> Unit) {
        executor.execute {
            runCatching {
                val token = preferences.getString("device_token", null) ?: registerDevice()
                val body = JSONObject()
                    .put("exerciseId", exerciseId)
                    .put("weightKg", weightKg)
                    .put("reps", reps)
                    .put("setNumber", 1)
                val response = request("POST", "/v1/strength/sets", body, token)
                // optDouble yields NaN when estimatedOneRm is absent, and that value is inserted
                // into the text.
                callback("הסט נשמר · 1RM משוער ${response.optDouble("estimatedOneRm")} ק״ג", null)
            }.onFailure { callback(null, "לא ניתן לשמור כרגע. בדוק חיבור ונסה שוב.") }
        }
    }

    fun createPlan(goal: String, activity: String, days: Int, callback: (String?, String?) -> Unit) {
        executor.execute {
            runCatching {
                val token = preferences.getString("device_token", null) ?: registerDevice()
                val body = JSONObject().put("goal", goal).put("activity", activity).put("daysPerWeek", days).put("experience", "beginner")
                val response = request("POST", "/v1/plans", body, token)
                val daysArray = response.optJSONArray("days")
                // The first line is the plan name, or a default title when the reply has none.
                val lines = mutableListOf(response.optString("name", "התוכנית שלך"))
                if (daysArray != null) for (i in 0 until daysArray.length()) {
                    val day = daysArray.getJSONObject(i)
                    val exercises = day.optJSONArray("exercises")
                    val names = mutableListOf<String>()
                    // Underscores in ids become spaces, so "leg_press" shows as "leg press".
                    if (exercises != null) for (j in 0 until exercises.length()) names.add(exercises.getJSONObject(j).optString("id").replace('_', ' '))
                    // Days are numbered from 1, for example "1. <day name> — <exercises>".
                    lines.add("${i + 1}. ${day.optString("name")} — ${names.joinToString(", ")}")
                }
                callback(lines.joinToString("\n"), null)
            }.onFailure { callback(null, "לא ניתן לבנות תוכנית כרגע.") }
        }
    }

    fun nutrition(goal: String, activity: String, dietaryStyle: String, callback: (String?, String?) -> Unit) {
        executor.execute {
            runCatching {
                val token = preferences.getString("device_token", null) ?: registerDevice()
                val body = JSONObject().put("goal", goal).put("activity", activity).put("dietaryStyle", dietaryStyle)
                val response = request("POST", "/v1/nutrition/suggestions", body, token)
                val meals = response.optJSONArray("meals")
                val lines = mutableListOf<String>()
                if (meals != null) for (i in 0 until meals.length()) {
                    val meal = meals.getJSONObject(i)
                    lines.add("${meal.optString("title")}: ${meal.optString("suggestion")}")
                }
                // Combined with the "\n\n" joiner, the disclaimer ends up after three line breaks.
                lines.add("\n" + response.optString("disclaimer"))
                callback(lines.joinToString("\n\n"), null)
            }.onFailure { callback(null, "לא ניתן לקבל הצעות ארוחה כרגע.") }
        }
    }

    fun chat(message: String, callback: (String?, String?) -> Unit) {
        executor.execute {
            runCatching {
                val token = preferences.getString("device_token", null) ?: registerDevice()
                val body = JSONObject().put("message", message)
                val response = request("POST", "/v1/coach/chat", body, token)
                // optString returns "" for a missing reply, so the result is empty rather than
                // null.
                callback(response.optString("reply"), null)
            }.onFailure { callback(null, "המאמן הקולי אינו זמין כרגע. נסה שוב בעוד רגע.") }
        }
    }

    /** GET of a document; callbacks receive (value, errorMessage), exactly one non-null, on the worker thread. */
    fun fetch(path: String, callback: (JSONObject?, String?) -> Unit) = send("GET", path, null, callback)

    fun saveMeasurement(body: JSONObject, callback: (JSONObject?, String?) -> Unit) = send("POST", "/v1/body/measurements", body, callback)

    fun createGoalPlan(body: JSONObject, callback: (JSONObject?, String?) -> Unit) = send("POST", "/v1/plans/goals", body, callback)

    fun saveEndurance(body: JSONObject, callback: (JSONObject?, String?) -> Unit) = send("POST", "/v1/endurance/sessions", body, callback)

    fun recordSet(body: JSONObject, callback: (JSONObject?, String?) -> Unit) = send("POST", "/v1/strength/sets", body, callback)

    fun saveReminders(body: JSONObject, callback: (JSONObject?, String?) -> Unit) = send("POST", "/v1/reminders", body, callback)

    /** action is "entries", "goal" or "remove". */
    fun hydration(action: String, body: JSONObject, callback: (JSONObject?, String?) -> Unit) = send("POST", "/v1/hydration/$action", body, callback)

    /** A null body deletes the stored profile. */
    fun saveProfile(body: JSONObject?, callback: (JSONObject?, String?) -> Unit) =
        if (body == null) send("DELETE", "/v1/profile", null, callback) else send("POST", "/v1/profile", body, callback)

    /**
     * An empty JSON object is still written as the request body.
     */
    fun startTrial(callback: (JSONObject?, String?) -> Unit) = send("POST", "/v1/membership/trial", JSONObject(), callback)

    /**
     * action is appended to the path, so each billing operation maps to its own endpoint.
     */
    fun billing(action: String, body: JSONObject = JSONObject(), callback: (JSONObject?, String?) -> Unit) = send("POST", "/v1/billing/$action", body, callback)

    /** The photo goes as base64 JPEG; a failure is worded by PhotoFailureMessage. */
    fun identifyMachine(imageBase64: String, callback: (JSONObject?, String?) -> Unit) {
        executor.execute {
            runCatching {
                val token = preferences.getString("device_token", null) ?: registerDevice()
                // The parsed reply becomes the runCatching value that onSuccess passes to the
                // callback.
                request("POST", "/v1/machines/identify", JSONObject().put("imageBase64", imageBase64), token)
            }.onSuccess { callback(it, null) }.onFailure { callback(null, PhotoFailureMessage.forError(it)) }
        }
    }

    /**
     * The shared path for the JSON-returning calls. The token is obtained first, then the reply or
     * a worded failure goes to the callback.
     */
    private fun send(method: String, path: String, body: JSONObject?, callback: (JSONObject?, String?) -> Unit) {
        executor.execute {
            runCatching {
                val token = preferences.getString("device_token", null) ?: registerDevice()
                request(method, path, body, token)
            }.onSuccess { callback(it, null) }.onFailure { callback(null, failure(it)) }
        }
    }

    /**
     * "subscription_required" is passed on as the code itself, since callers compare with it; a
     * reply with a message shows that message.
     */
    private fun failure(error: Throwable): String {
        // request throws with a message shaped "API <code>: <body>". Taking the text after the
        // first ": " recovers the body, and text that isn't JSON gives null. For example, "API
        // 402: {"error":"subscription_required"}" yields "subscription_required".
        val reply = runCatching { JSONObject(error.message.orEmpty().substringAfter(": ")) }.getOrNull()
        return when {
            reply?.optString("error") == "subscription_required" -> "subscription_required"
            // A message is used only when it is non-empty. Otherwise the generic text below is
            // returned.
            reply?.optString("message").orEmpty().isNotEmpty() -> reply!!.getString("message")
            else -> "לא ניתן להתחבר לשרת כרגע. בדקו חיבור ונסו שוב."
        }
    }

    private fun registerDevice(): String {
        // platform carries the SDK level, for example "android-34".
        val body = JSONObject().put("platform", "android-${Build.VERSION.SDK_INT}").put("appVersion", BuildConfig.VERSION_NAME)
        // This request carries no token, since it is the step that obtains one.
        val response = request("POST", "/v1/devices/register", body, null)
        val token = response.getString("token")
        // apply writes to disk asynchronously, but later reads in this process see the token
        // immediately.
        preferences.edit().putString("device_token", token).apply()
        return token
    }

    private fun request(method: String, path: String, payload: JSONObject?, token: String?): JSONObject {
        // path is appended directly, so it must begin with "/".
        val url = URL("${BuildConfig.API_BASE_URL}$path")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            // Reads may wait up to 90 seconds, while connecting gives up after 10.
            readTimeout = 90_000
            setRequestProperty("Content-Type", "application/json")
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
            // Output is enabled only when a body will be written, so GET and DELETE send none.
            doOutput = payload != null
        }
        if (payload != null) connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
        val responseCode = connection.responseCode
        // Non-2xx replies are read from errorStream so their body can go into the exception.
        val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
        val text = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
        connection.disconnect()
        // error throws IllegalStateException, and failure parses the message format used here.
        if (responseCode !in 200..299) error("API $responseCode: $text")
        // Every reply must be a JSON object. An empty or non-object body throws.
        return JSONObject(text)
    }
}
