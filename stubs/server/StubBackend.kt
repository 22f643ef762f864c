// Stand-in for FormCoach's backend and content host, for tests and the README's start command:
// one plain JDK HTTP server on 127.0.0.1 that answers every path the app calls, computing each
// reply from what was sent and what it stored per device token. Billing, trial and checkout
// answer unpaid; coach chat and machine identification are plain stand-ins built from the
// message or photo bytes sent. Not the real service.
package formcoach.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class StubBackend(port: Int = 0) {
    private class Failure(val code: Int, val reply: JSONObject) : Exception()

    private class Device(val id: String) {
        val sessions = mutableMapOf<String, JSONObject>()
        val sets = mutableListOf<JSONObject>()
        val chat = JSONArray()
        val water = mutableListOf<JSONObject>()
        var waterGoal: Int? = null
        val endurance = mutableListOf<JSONObject>()
        val measurements = mutableListOf<JSONObject>()
        var profile = JSONObject()
        var reminders = JSONObject().put("revision", 1).put("items", JSONArray())
        var plan: JSONObject? = null
    }

    private val devices = mutableMapOf<String, Device>()
    /** Devices whose membership counts as paid; only tests add to it. */
    val paid = mutableSetOf<String>()
    private val contentFile = File("src/main/assets/content-seed.json")
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
    }

    fun stop() = server.stop(0)

    /** The device registered under a token, by its public id, so a test can mark it paid. */
    fun deviceId(token: String) = devices.getValue(token).id

    /** The live-coaching sessions a device started, with what their end reported. */
    fun sessions(token: String) = synchronized(this) { devices.getValue(token).sessions.values.map { JSONObject(it.toString()) } }

    /** The strength sets a device saved. */
    fun sets(token: String) = synchronized(this) { devices.getValue(token).sets.map { JSONObject(it.toString()) } }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val method = exchange.requestMethod
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        try {
            if (path.startsWith("/media/content/")) return send(exchange, 200, image(path), "image/png")
            if (path == "/v1/content") return content(exchange)
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            val reply = if (path == "/v1/devices/register") register() else route(method, path, query, body, device(exchange))
            send(exchange, 200, reply.toString().toByteArray(), "application/json")
        } catch (failure: Failure) {
            send(exchange, failure.code, failure.reply.toString().toByteArray(), "application/json")
        }
    }

    private fun send(exchange: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun fail(code: Int, message: String): Nothing = throw Failure(code, JSONObject().put("message", message))

    private fun register(): JSONObject {
        val token = UUID.randomUUID().toString()
        devices[token] = Device("dev-" + token.take(8))
        return JSONObject().put("token", token)
    }

    private fun device(exchange: HttpExchange): Device {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        return devices[token] ?: fail(401, "המכשיר אינו רשום.")
    }

    private fun content(exchange: HttpExchange) {
        val bytes = contentFile.readBytes()
        val tag = "\"rev-" + JSONObject(String(bytes)).getInt("revision") + "\""
        exchange.responseHeaders.set("ETag", tag)
        if (exchange.requestHeaders.getFirst("If-None-Match") == tag) return send(exchange, 304, ByteArray(0), "application/json")
        send(exchange, 200, bytes, "application/json")
    }

    /** A solid square whose colour follows the path, so each image differs. */
    private fun image(path: String): ByteArray {
        val picture = BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 32) for (y in 0 until 32) picture.setRGB(x, y, path.hashCode() and 0xFFFFFF)
        return ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray()
    }

    private fun machines(content: JSONObject = JSONObject(contentFile.readText())) = content.getJSONArray("machines").let { a -> List(a.length()) { a.getJSONObject(it) } }

    private fun route(method: String, path: String, query: Map<String, String>, body: JSONObject, device: Device): JSONObject {
        val parts = path.trim('/').split('/')
        return when {
            path == "/v1/sessions" -> UUID.randomUUID().toString().let { id ->
                device.sessions[id] = JSONObject().put("exerciseId", body.getString("exerciseId"))
                JSONObject().put("sessionId", id)
            }
            parts.size == 4 && parts[1] == "sessions" && parts[3] == "end" -> {
                val session = device.sessions[parts[2]] ?: fail(404, "אין אימון כזה.")
                listOf("durationSeconds", "reps", "goodFrames", "totalFrames").forEach { session.put(it, body.getInt(it)) }
                JSONObject(session.toString()).put("sessionId", parts[2])
            }
            path == "/v1/strength/sets" -> strengthSet(body, device)
            path == "/v1/plans" -> quickPlan(body)
            path == "/v1/plans/goals" && method == "GET" -> goalConfig()
            path == "/v1/plans/goals" -> goalPlan(body).also { device.plan = it }
            path == "/v1/plans/active" -> JSONObject().put("plan", device.plan ?: JSONObject.NULL)
            path == "/v1/nutrition/suggestions" -> suggestions(body)
            path == "/v1/nutrition/catalog" -> if (device.id in paid) catalog(device) else throw Failure(402, JSONObject().put("error", "subscription_required"))
            path == "/v1/coach/chat" -> coach(body.getString("message"), device)
            path == "/v1/coach/history" -> JSONObject().put("items", device.chat)
            path == "/v1/experience" -> experience(device)
            path == "/v1/wellbeing" -> wellbeing()
            path == "/v1/hydration" -> water(device, query["offsetMinutes"]?.toIntOrNull() ?: 0)
            parts.size == 3 && parts[1] == "hydration" -> hydration(parts[2], body, device)
            path == "/v1/endurance/sessions" && method == "POST" -> saveEndurance(body, device)
            path == "/v1/endurance/sessions" -> endurance(device)
            path == "/v1/body/measurements" && method == "POST" -> saveMeasurement(body, device)
            path == "/v1/body/measurements" -> measurements(device)
            path == "/v1/reminders" && method == "POST" -> {
                if (body.getInt("revision") != device.reminders.getInt("revision")) fail(409, "התזכורות עודכנו במקום אחר. רעננו ונסו שוב.")
                device.reminders = JSONObject().put("revision", body.getInt("revision") + 1).put("items", body.getJSONArray("items"))
                device.reminders
            }
            path == "/v1/reminders" -> device.reminders
            path == "/v1/profile" -> {
                if (method == "DELETE") device.profile = JSONObject()
                if (method == "POST") body.keys().forEach { device.profile.put(it, body.get(it)) }
                JSONObject().put("profile", device.profile)
            }
            path == "/v1/membership" -> JSONObject()
                .put("subscription", JSONObject().put("name", "FormCoach Plus").put("monthlyPrice", 29.9).put("currency", "ILS").put("enabled", true).put("trialDays", 7))
                .put("active", device.id in paid).put("trialAvailable", false).put("checkoutAvailable", false)
                .put("hasSubscription", device.id in paid).put("canCancel", false).put("deviceId", device.id)
            path == "/v1/membership/trial" || parts.getOrNull(1) == "billing" -> fail(503, "תשלום וניסיון אינם זמינים בסביבה זו.")
            path == "/v1/machines/identify" -> identify(body.getString("imageBase64"))
            else -> fail(404, "נתיב לא מוכר: $path")
        }
    }

    private fun strengthSet(body: JSONObject, device: Device): JSONObject {
        val id = body.optString("requestId")
        device.sets.firstOrNull { id.isNotEmpty() && it.optString("requestId") == id }?.let { return it }
        val weight = body.getDouble("weightKg"); val reps = body.getInt("reps")
        if (weight <= 0 || reps <= 0) fail(400, "משקל וחזרות חייבים להיות חיוביים.")
        // Epley: weight × (1 + reps / 30), one decimal.
        val set = JSONObject(body.toString()).put("estimatedOneRm", Math.round(weight * (1 + reps / 30.0) * 10) / 10.0)
        device.sets.add(set)
        return set
    }

    private fun quickPlan(body: JSONObject): JSONObject {
        val days = body.getInt("daysPerWeek").coerceIn(1, 7)
        val all = machines().filter { it.getString("area") != "CARDIO" }
        return JSONObject().put("name", "${body.getString("goal")} · $days ימים").put("days", JSONArray((0 until days).map { day ->
            JSONObject().put("name", "אימון ${day + 1}").put("exercises", JSONArray((0 until 3).map { JSONObject().put("id", all[(day * 3 + it) % all.size].getString("id")) }))
        }))
    }

    private val goals = listOf(
        Triple("strength", "כוח", "תוכנית מכשירים לבניית כוח"),
        Triple("running", "ריצה", "בניית סיבולת בריצה"),
        Triple("swimming", "שחייה", "שחייה מסודרת בבריכה"),
    )
    private val locations = listOf("gym" to "חדר כושר", "home" to "בבית")
    private val levels = listOf("beginner" to "מתחילים", "intermediate" to "ניסיון בינוני", "advanced" to "מתקדמים")

    private fun options(list: List<Pair<String, String>>) = JSONArray(list.map { JSONObject().put("id", it.first).put("label", it.second) })

    private fun goalConfig() = JSONObject()
        .put("goals", JSONArray(goals.map { (id, title, summary) ->
            JSONObject().put("id", id).put("title", title).put("summary", summary).put("imageUrl", "/media/content/goals/$id.png").put("locations", options(locations))
        }))
        .put("levels", options(levels))
        .put("daysOptions", JSONArray(listOf(2, 3, 4)))

    private fun goalPlan(body: JSONObject): JSONObject {
        val goal = goals.firstOrNull { it.first == body.getString("goalId") } ?: fail(400, "מטרה לא מוכרת.")
        val location = locations.firstOrNull { it.first == body.getString("location") } ?: fail(400, "מקום לא מוכר.")
        val level = levels.indexOfFirst { it.first == body.getString("experience") }.takeIf { it >= 0 } ?: fail(400, "רמה לא מוכרת.")
        val days = body.getInt("daysPerWeek")
        val all = machines().filter { it.getString("area") != "CARDIO" }
        return JSONObject().put("goalId", goal.first).put("name", "${goal.second} · $days ימים בשבוע")
            .put("locationLabel", location.second).put("experienceLabel", levels[level].second)
            .put("days", JSONArray((0 until days).map { day ->
                JSONObject().put("weekday", day * 2 % 7).put("name", "${goal.second} ${day + 1}").put("note", "").put("kind", goal.first)
                    .put("exercises", JSONArray((0 until 2).map { all[(day * 2 + it) % all.size] }.map { m ->
                        JSONObject().put("id", m.getString("id")).put("name", m.getString("name")).put("sets", 2 + level)
                            .put("reps", "8-12").put("restSeconds", 60 + 30 * level).put("imageUrl", m.optString("imageUrl"))
                    }))
            }))
            .put("warmup", "5 דקות הליכה ותנועתיות").put("recovery", "יום מנוחה בין אימונים")
            .put("progression", "הוסיפו חזרה או משקל קטן כשכל הסטים נקיים").put("note", "הקשיבו לגוף")
    }

    private val meals = listOf(
        JSONObject().put("id", "oats").put("title", "שיבולת שועל עם פירות").put("preparation", "cold").put("diet", "vegan").put("minutes", 5)
            .put("summary", "ארוחת בוקר קלה").put("ingredients", JSONArray(listOf("שיבולת שועל", "בננה", "משקה שקדים"))).put("steps", JSONArray(listOf("מערבבים", "מגישים")))
            .put("allergens", JSONArray(listOf("nuts"))).put("imageUrl", "/media/content/meals/oats.png"),
        JSONObject().put("id", "chicken").put("title", "חזה עוף עם אורז").put("preparation", "cooked").put("diet", "balanced").put("minutes", 25)
            .put("summary", "ארוחה עשירה בחלבון").put("ingredients", JSONArray(listOf("חזה עוף", "אורז", "ירקות"))).put("steps", JSONArray(listOf("מבשלים אורז", "צולים עוף")))
            .put("allergens", JSONArray()).put("imageUrl", "/media/content/meals/chicken.png"),
    )

    private fun suggestions(body: JSONObject): JSONObject {
        val fitting = meals.filter { body.getString("dietaryStyle") != "vegan" || it.getString("diet") == "vegan" }
        return JSONObject().put("meals", JSONArray(fitting.map {
            JSONObject().put("title", it.getString("title")).put("suggestion", "${it.getString("summary")} · ${it.getInt("minutes")} דקות · מתאים ל${body.getString("goal")}")
        })).put("disclaimer", "הצעות כלליות ואינן ייעוץ תזונתי.")
    }

    private fun catalog(device: Device) = JSONObject().put("meals", JSONArray(meals))
        .put("menus", JSONArray(listOf(JSONObject().put("id", "day").put("title", "יום מאוזן").put("summary", "שלוש ארוחות").put("preparation", "cooked")
            .put("meals", JSONArray(listOf(JSONObject().put("mealId", "oats").put("label", "בוקר"), JSONObject().put("mealId", "chicken").put("label", "צהריים")))))))
        .put("personalization", JSONObject().put("note", device.profile.optString("goal").let { if (it.isEmpty()) "לא נבחרה מטרה" else "מותאם למטרה: $it" }))

    private fun coach(message: String, device: Device): JSONObject {
        val words = message.lowercase().split(Regex("\\W+")).filter { it.length > 2 }
        val machine = machines().firstOrNull { m -> words.any { m.getString("name").lowercase().contains(it) || m.getString("id").contains(it) || m.getString("muscles").contains(it) } }
        val reply = if (machine == null) "שאלתם: \"$message\". ציינו מכשיר או שריר ואמליץ על תרגיל."
        else "ל**${machine.getString("name")}** (${machine.getString("muscles")}): [מדריך התרגיל](formcoach://exercise/${machine.getString("id")})"
        device.chat.put(JSONObject().put("role", "user").put("content", message)).put(JSONObject().put("role", "assistant").put("content", reply))
        return JSONObject().put("reply", reply)
    }

    private fun experience(device: Device): JSONObject {
        val content = JSONObject(contentFile.readText()); val revision = content.getInt("revision")
        return JSONObject().put("coach", JSONObject().put("welcome", "שלום! ${device.chat.length() / 2} שאלות עד כה. על מה נדבר?"))
            .put("announcement", JSONObject().put("id", "content-$revision").put("title", "תוכן חדש").put("text", "גרסת תוכן $revision זמינה: ${machines(content).size} מכשירים."))
    }

    private fun wellbeing() = JSONObject().put("stretchingTitle", "מתיחות").put("stretchingNote", "מתיחה ללא כאב").put("waterTitle", "שתייה")
        .put("waterNote", "היעד לבחירתכם").put("quickAmountsMl", JSONArray(listOf(150, 250, 330, 500, 750)))
        .put("stretches", JSONArray(listOf("hamstrings" to "רגליים", "quads" to "רגליים", "chest" to "חזה").map { (id, area) ->
            JSONObject().put("id", id).put("area", area).put("title", "מתיחת $id").put("imageUrl", "/media/content/stretches/$id.png").put("durationSeconds", 30)
                .put("videoId", "stretch${id.take(6).padEnd(6, '0')}").put("source", "הדרכת FormCoach").put("steps", JSONArray(listOf("נשמו עמוק", "החזיקו 30 שניות")))
        }))

    private fun day(instant: Instant, offsetMinutes: Int) = instant.atOffset(ZoneOffset.ofTotalSeconds(-offsetMinutes * 60)).toLocalDate()

    private fun water(device: Device, offsetMinutes: Int): JSONObject {
        val today = day(Instant.now(), offsetMinutes)
        val byDay = device.water.groupBy { day(Instant.parse(it.getString("createdAt")), offsetMinutes) }
        return JSONObject().put("day", today.toString()).put("goalMl", device.waterGoal ?: JSONObject.NULL)
            .put("totalMl", byDay[today].orEmpty().sumOf { it.getInt("volumeMl") })
            .put("entries", JSONArray(byDay[today].orEmpty().reversed()))
            .put("week", JSONArray((0L..6L).map { today.minusDays(it) }.map { d -> JSONObject().put("day", d.toString()).put("totalMl", byDay[d].orEmpty().sumOf { it.getInt("volumeMl") }) }))
    }

    /** UTC with milliseconds always written, as WellbeingActivity parses it. */
    private val millis = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

    private fun hydration(action: String, body: JSONObject, device: Device): JSONObject {
        when (action) {
            "entries" -> if (device.water.none { it.getString("requestId") == body.getString("requestId") }) {
                val volume = body.getInt("volumeMl")
                if (volume !in 10..3_000) fail(400, "כמות לא תקינה.")
                device.water.add(JSONObject().put("requestId", body.getString("requestId")).put("volumeMl", volume).put("createdAt", millis.format(Instant.now())))
            }
            "goal" -> device.waterGoal = if (body.isNull("goalMl")) null else body.getInt("goalMl").also { if (it !in 100..10_000) fail(400, "יעד לא תקין.") }
            "remove" -> device.water.removeAll { it.getString("requestId") == body.getString("requestId") }
            else -> fail(404, "פעולה לא מוכרת.")
        }
        return water(device, body.optInt("offsetMinutes"))
    }

    private fun saveEndurance(body: JSONObject, device: Device): JSONObject {
        device.endurance.firstOrNull { it.getString("requestId") == body.getString("requestId") }?.let { return it }
        if (body.getString("sport") !in listOf("running", "swimming")) fail(400, "ענף לא מוכר.")
        if (body.getLong("durationSeconds") <= 0 || body.getDouble("distanceMeters") <= 0) fail(400, "נדרשים זמן ומרחק חיוביים.")
        val saved = JSONObject(body.toString()).put("createdAt", Instant.now().toString())
        device.endurance.add(0, saved)
        return saved
    }

    private fun endurance(device: Device) = JSONObject().put("items", JSONArray(device.endurance))
        .put("summaries", JSONArray(device.endurance.groupBy { it.getString("sport") }.map { (sport, list) ->
            JSONObject().put("sport", sport).put("sessions", list.size).put("distanceMeters", list.sumOf { it.getDouble("distanceMeters") })
        }))

    private val bodyRanges = mapOf("weightKg" to 20.0..400.0, "heightCm" to 80.0..250.0, "age" to 13.0..120.0, "bodyFatPercent" to 0.0..100.0, "musclePercent" to 0.0..100.0)

    private fun saveMeasurement(body: JSONObject, device: Device): JSONObject {
        if (device.measurements.none { it.getString("requestId") == body.getString("requestId") }) {
            val row = JSONObject().put("requestId", body.getString("requestId")).put("createdAt", Instant.now().toString())
            bodyRanges.forEach { (key, range) ->
                val value = if (body.isNull(key)) null else body.getDouble(key)
                if (value != null && value !in range || key == "weightKg" && value == null) fail(400, "ערך לא תקין: $key")
                row.put(key, value ?: JSONObject.NULL)
                if (value != null && key in listOf("weightKg", "heightCm", "age")) device.profile.put(key, value)
            }
            device.measurements.add(0, row)
        }
        return measurements(device)
    }

    private fun measurements(device: Device): JSONObject {
        val latest = JSONObject()
        bodyRanges.keys.forEach { key -> device.measurements.firstOrNull { !it.isNull(key) }?.let { latest.put(key, JSONObject().put("value", it.getDouble(key)).put("createdAt", it.getString("createdAt"))) } }
        val weight = device.profile.optDouble("weightKg"); val height = device.profile.optDouble("heightCm") / 100
        val bmi = (weight / (height * height)).takeIf { it.isFinite() }?.let { Math.round(it * 10) / 10.0 }
        val bands = listOf(Triple("תת משקל", "#64B5F6", 18.5), Triple("תקין", "#81C784", 25.0), Triple("עודף", "#FFB74D", 30.0), Triple("השמנה", "#E57373", null))
        val range = if (height.isFinite()) JSONObject().put("minKg", Math.round(18.5 * height * height * 10) / 10.0).put("maxExclusiveKg", Math.round(25 * height * height * 10) / 10.0)
            .put("summary", "טווח BMI תקין לגובה ${Math.round(height * 100)} ס״מ") else null
        return JSONObject().put("items", JSONArray(device.measurements.take(100))).put("latest", latest)
            .put("profile", JSONObject().put("weightKg", device.profile.opt("weightKg") ?: JSONObject.NULL).put("heightCm", device.profile.opt("heightCm") ?: JSONObject.NULL).put("age", device.profile.opt("age") ?: JSONObject.NULL))
            .put("bmi", JSONObject().put("value", bmi ?: JSONObject.NULL)
                .put("category", bmi?.let { b -> bands.first { it.third == null || b < it.third!! }.first } ?: JSONObject.NULL)
                .put("scale", JSONObject().put("min", 15).put("max", 40).put("value", bmi ?: JSONObject.NULL)
                    .put("bands", JSONArray(bands.map { JSONObject().put("label", it.first).put("color", it.second).put("upTo", it.third ?: 40.0) })))
                .put("weightRange", range ?: JSONObject.NULL).put("note", "BMI אינו מבחין בין שריר לשומן."))
    }

    /** A plain stand-in: matches a machine chosen by the photo's bytes, and reads no weight. */
    private fun identify(imageBase64: String): JSONObject {
        val bytes = runCatching { Base64.getDecoder().decode(imageBase64) }.getOrNull()?.takeIf { it.isNotEmpty() }
            ?: throw Failure(400, JSONObject().put("error", "invalid_photo"))
        val all = machines()
        val machine = all[Math.floorMod(bytes.contentHashCode(), all.size)]
        return JSONObject().put("observedMachine", "תמונה של ${bytes.size} בתים").put("weight", JSONObject.NULL)
            .put("weightNote", "לא זוהה משקל בתמונה.")
            .put("matches", JSONArray(listOf(JSONObject().put("id", machine.getString("id")).put("name", machine.getString("name")).put("evidence", "התאמה לפי תוכן התמונה"))))
    }
}
