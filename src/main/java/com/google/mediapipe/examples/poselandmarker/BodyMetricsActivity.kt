/*
 * Runs a multi-step body measurement flow: it fetches the user's measurement data from a server,
 * shows an overview with latest values and a weight trend, and walks through weight, composition
 * and review screens before saving. The in-progress draft is a JSONObject kept in memory and
 * mirrored to a file together with a pending flag marking a save attempt not yet confirmed. The
 * stage field records the visible step, so that after recreation load() reopens that step once
 * fresh data arrives. While pending is set, field edits are not stored and the weight screen
 * redirects to review, so a retry resends the same draft with its requestId.
 */
package com.google.mediapipe.examples.poselandmarker

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class BodyMetricsActivity : FlowActivity() {
    override val brandedFlow = true
    private lateinit var api: TelemetryClient
    /**
     * Latest server response; replaced by each successful fetch and by the result of a successful
     * save.
     */
    private var data = JSONObject()
    /**
     * An empty object means no measurement is in progress; the screens test this with length() ==
     * 0.
     */
    private var draft = JSONObject()
    /**
     * Set before the save request and cleared only on a successful save or a discard.
     */
    private var pending = false
    /**
     * 0 overview, 1 weight, 2 composition, 3 review; other screens leave it unchanged.
     */
    private var stage = 0
    private var metric = "weightKg"
    /**
     * Blocks a second save or a discard while a save request is in flight; it is not persisted.
     */
    private var busy = false
    private val titles = mapOf("weightKg" to "משקל", "bodyFatPercent" to "שומן", "musclePercent" to "שריר")
    private val draftFile get() = File(noBackupFilesDir, "body-measurement-draft.json")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = TelemetryClient(this)
        // A missing or malformed draft file is swallowed here, leaving an empty draft with pending
        // false.
        runCatching {
            val v = JSONObject(draftFile.readText())
            draft = v.getJSONObject("payload")
            pending = v.optBoolean("pending")
        }
        stage = savedInstanceState?.getInt("stage") ?: 0
        load()
    }

    override fun onSaveInstanceState(out: Bundle) { out.putInt("stage", stage); super.onSaveInstanceState(out) }
    /**
     * Rewrites the whole draft and the pending flag; input fields call this on every text change.
     */
    private fun persist() { draftFile.writeText(JSONObject().put("payload", draft).put("pending", pending).toString()) }
    private fun load() {
        page("מדדי הגוף שלי")
        body.addView(label("טוען התקדמות…"))
        // The screen for the stored stage is built only after the fetch succeeds; on failure an
        // error label and a retry button that calls load() again are shown.
        api.fetch("/v1/body/measurements") { result, error -> ui { if (result == null) { body.addView(label(error.orEmpty())); body.addView(button("נסה שוב") { load() }) } else { data = result; when (stage) { 1 -> weightScreen(); 2 -> compositionScreen(); 3 -> reviewScreen(); else -> overviewScreen() } } } }
    }

    private fun overviewScreen() {
        stage = 0; page("מדדי הגוף שלי")
        // A new draft gets a fresh UUID requestId and copies weightKg, heightCm and age from the
        // profile where they are non-null; an existing draft is reused unchanged.
        body.addView(button(if (draft.length() > 0) "המשך רישום המדידה" else "＋ מדידה חדשה") { if (draft.length() == 0) { draft = JSONObject().put("requestId", UUID.randomUUID().toString()); val p = data.optJSONObject("profile"); listOf("weightKg","heightCm","age").forEach { k -> if (p != null && !p.isNull(k)) draft.put(k, p.get(k)) }; persist() }; if (pending) reviewScreen() else weightScreen() })
        // Tiles are laid out two per row. Weight is read from the profile, BMI from bmi.value and
        // the other metrics from latest.<key>.value; a missing value shows a dash. BMI opens its
        // own screen, and the other tiles set metric before opening the trend.
        listOf("weightKg", "bmi", "bodyFatPercent", "musclePercent").chunked(2).forEach { pair -> val row = LinearLayout(this); pair.forEach { key -> val item = data.optJSONObject("latest")?.optJSONObject(key); val value = if (key == "bmi") data.optJSONObject("bmi")?.let { if (it.isNull("value")) null else it.getDouble("value") } else if (key == "weightKg") data.optJSONObject("profile")?.let { if (it.isNull(key)) null else it.getDouble(key) } else item?.optDouble("value"); row.addView(button("${if (key == "bmi") "BMI" else titles[key]}\n${value ?: "—"} ${if (key == "bmi") "" else unit(key)}") { if (key == "bmi") bmiScreen() else { metric = key; trendScreen() } }, LinearLayout.LayoutParams(0, 92.dp, 1f).apply { setMargins(3.dp, 3.dp, 3.dp, 3.dp) }) }; body.addView(row) }
        body.addView(label("התקדמות במשקל", 18f)); drawChart("weightKg"); body.addView(button("היסטוריית מדידות") { historyScreen(0) }); body.addView(button("העדפות אישיות · מטרה וניסיון") { WellnessUi(this).showProfile { load() } }); body.addView(label("שומן ושריר מוצגים רק אם הוזנתם תוצאה של מדידה. הערכים עשויים להגיע מתאריכים שונים; לחצו על מדד להצגת התאריך והמגמה.", 13f, muted))
    }
    /**
     * Band labels are forced left-to-right so their order stays fixed in any layout direction.
     * Unlike the overview button, this button starts a draft without copying profile values.
     */
    private fun bmiScreen() { page("BMI ומשקל") { overviewScreen() }; val b = data.getJSONObject("bmi"); body.addView(label(if (b.isNull("value")) "הוסיפו משקל וגובה במדידה חדשה" else "BMI ${b.getDouble("value")}", 30f, accent)); if (!b.isNull("category")) body.addView(label(b.getString("category"), 20f)); val scale = b.optJSONObject("scale"); if (scale != null) { body.addView(BmiScaleView(this, scale), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 76.dp)); val labels = LinearLayout(this).apply { layoutDirection = View.LAYOUT_DIRECTION_LTR }; scale.getJSONArray("bands").rows().forEach { labels.addView(label(it.getString("label"), 12f, Color.parseColor(it.getString("color"))), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)) }; body.addView(labels) }; b.optJSONObject("weightRange")?.let { body.addView(label(it.getString("summary"), 24f, accent)); body.addView(label("טווח לפי הגובה: ${it.getDouble("minKg")} עד פחות מ־${it.getDouble("maxExclusiveKg")} ק״ג", 16f)) }; body.addView(label(b.getString("note"), 14f, muted)); body.addView(label("אחוזי שומן ושריר מוצגים בנפרד לפי המדידות שהזנתם.", 15f)); body.addView(button("רישום מדידה") { if (draft.length() == 0) { draft = JSONObject().put("requestId", UUID.randomUUID().toString()); persist() }; if (pending) reviewScreen() else weightScreen() }) }
    /**
     * Edits are stored as raw strings; read() later replaces them with numbers or JSON null. The
     * field is prefilled from any value already in the draft.
     */
    private fun input(title: String, key: String): EditText { body.addView(label(title, 15f, muted)); val f = EditText(this).apply { setTextColor(ink); setHintTextColor(muted); hint = "לא חובה"; setSingleLine(); inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL; if (!draft.isNull(key)) setText(draft.get(key).toString()); addTextChangedListener(object : TextWatcher { override fun afterTextChanged(s: Editable?) {}; override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}; override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { if (!pending) { draft.put(key, s?.toString() ?: ""); persist() } } }) }; body.addView(f, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 48.dp)); return f }
    /**
     * An empty optional field stores JSON null and passes; an empty required field is flagged and
     * fails. A comma is accepted as the decimal mark, so "72,5" becomes 72.5. Bounds are
     * inclusive, and age must be whole, so 30.5 is rejected.
     */
    private fun read(field: EditText, key: String, min: Double, max: Double, required: Boolean = false): Boolean { val raw = field.text.toString().trim(); if (raw.isEmpty()) { if (required) field.error = "נדרש משקל"; else draft.put(key, JSONObject.NULL); return !required }; val num = raw.replace(',', '.').toDoubleOrNull(); if (num == null || !num.isFinite() || num !in min..max || key == "age" && num % 1 != 0.0) { field.error = "ערך בין $min ל־$max"; return false }; draft.put(key, num); return true }
    /**
     * The list evaluates all three read() calls before all(), so every invalid field shows its
     * error in one tap.
     */
    private fun weightScreen() { if (pending) return reviewScreen(); stage = 1; page("מדידה · משקל וגובה") { overviewScreen() }; val w = input("משקל בק״ג · חובה", "weightKg"); val h = input("גובה בס״מ · לחישוב BMI", "heightCm"); val a = input("גיל · לסולם BMI המתאים", "age"); body.addView(button("הבא · הרכב גוף") { if (listOf(read(w, "weightKg", 20.0, 400.0, true), read(h, "heightCm", 80.0, 250.0), read(a, "age", 13.0, 120.0)).all { it }) { persist(); compositionScreen() } }); discardButton() }
    /**
     * If both percentages are present their sum may not exceed 100; for example 60 fat and 45
     * muscle gives 105 and flags the muscle field. An unknown stored source gives index -1, which
     * is coerced to 0 (manual). The chosen source is written to the draft only when advancing.
     */
    private fun compositionScreen() { stage = 2; page("מדידה · הרכב גוף") { weightScreen() }; body.addView(label("העתיקו אחוזים ממדידה או ממשקל שמציג הרכב גוף. אפשר להשאיר ריק.", 16f)); val f = input("אחוז שומן שנמדד", "bodyFatPercent"); val m = input("אחוז שריר שנמדד", "musclePercent"); body.addView(label("מקור המדידה", 15f, muted)); val options = listOf("manual" to "רישום ידני", "scale" to "משקל למדידת הרכב גוף", "professional" to "מדידה מקצועית"); val spinner = Spinner(this).apply { adapter = ArrayAdapter(this@BodyMetricsActivity, android.R.layout.simple_spinner_dropdown_item, options.map { it.second }); setSelection(options.indexOfFirst { it.first == draft.optString("source", "manual") }.coerceAtLeast(0)); onItemSelectedListener = object : AdapterView.OnItemSelectedListener { override fun onItemSelected(p: AdapterView<*>?, v: View?, i: Int, id: Long) { (v as? TextView)?.setTextColor(ink) }; override fun onNothingSelected(p: AdapterView<*>?) {} } }; body.addView(spinner, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 52.dp)); body.addView(button("הבא · סיכום ושמירה") { val okFat = read(f, "bodyFatPercent", 0.0, 100.0); val okMuscle = read(m, "musclePercent", 0.0, 100.0); if (okFat && okMuscle) { if (!draft.isNull("bodyFatPercent") && !draft.isNull("musclePercent") && draft.getDouble("bodyFatPercent") + draft.getDouble("musclePercent") > 100.0) m.error = "סכום אחוזי שומן ושריר אינו יכול לעלות על 100"; else { draft.put("source", options[spinner.selectedItemPosition].first); persist(); reviewScreen() } } }) }
    /**
     * Pending is set and persisted before the request, so an interrupted save reopens on review
     * with the same requestId. On failure busy clears but pending stays true; on success the draft
     * and its file are removed. Back returns to the overview rather than editing while pending is
     * set.
     */
    private fun reviewScreen() { stage = 3; page("סיכום המדידה") { if (pending) overviewScreen() else compositionScreen() }; listOf("weightKg", "heightCm", "age", "bodyFatPercent", "musclePercent").forEach { key -> if (!draft.isNull(key)) body.addView(label(mapOf("weightKg" to "משקל (ק״ג)", "heightCm" to "גובה (ס״מ)", "age" to "גיל", "bodyFatPercent" to "שומן (%)", "musclePercent" to "שריר (%)")[key] + ": " + draft.get(key), 19f)) }; val status = label(if (pending) "ניסיון קודם לא אושר. ניסיון חוזר לא ייצור מדידה כפולה." else "המדידה תישמר בתאריך של היום בשרת.", 14f, muted); body.addView(status); lateinit var save: MaterialButton; save = button("שמירת מדידה") { if (!busy) { busy = true; pending = true; persist(); save.isEnabled = false; status.text = "שומר…"; api.saveMeasurement(draft) { result, error -> ui { busy = false; save.isEnabled = true; if (result == null) status.text = error else { data = result; draft = JSONObject(); pending = false; draftFile.delete(); overviewScreen() } } } } }; body.addView(save); discardButton() }
    /**
     * Ignored while busy; confirming clears the draft and the pending flag and deletes the file.
     */
    private fun discardButton() { body.addView(button("מחיקת טיוטה") { if (!busy) MaterialAlertDialogBuilder(this).setMessage("למחוק את טיוטת המדידה? בדקו בהיסטוריה אם ניסיון שמירה קודם כבר הצליח.").setNegativeButton("ביטול", null).setPositiveButton("מחיקה") { _, _ -> draft = JSONObject(); pending = false; draftFile.delete(); overviewScreen() }.show() }) }
    /**
     * Shows the latest value with the first ten characters of createdAt, that is, its date part.
     */
    private fun trendScreen() { page("התקדמות · ${titles[metric]}") { overviewScreen() }; data.optJSONObject("latest")?.optJSONObject(metric)?.let { body.addView(label("${it.getDouble("value")} ${unit(metric)} · ${it.getString("createdAt").take(10)}", 22f, accent)) }; drawChart(metric); body.addView(button("היסטוריית המדידות") { historyScreen(0) }); if (metric != "weightKg") body.addView(label("כדאי להשוות מדידות מאותו מכשיר ובתנאים דומים. זהו רישום של התוצאה שהזנתם, ללא חישוב מתוך BMI.", 14f, muted)) }
    /**
     * Takes the first 20 items that have the key and reverses them. The change is last minus first
     * after reversal: items 78 then 80 become 80, 78, which prints -2.0. Fewer than two points
     * shows a message and no chart.
     */
    private fun drawChart(key: String) { val rows = data.optJSONArray("items").rows().filter { !it.isNull(key) }.take(20).reversed(); if (rows.size < 2) { body.addView(label("המגמה תופיע לאחר שתי מדידות של ${titles[key]}.", 14f, muted)); return }; val delta = rows.last().getDouble(key) - rows.first().getDouble(key); body.addView(label("שינוי בתקופה: ${"%+.1f".format(Locale.US, delta)} ${if (key == "weightKg") "ק״ג" else "נקודות אחוז"}", 16f, accent)); body.addView(TrendView(rows.map { it.getDouble(key) }), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150.dp)); body.addView(label("${rows.first().getString("createdAt").take(10)} — ${rows.last().getString("createdAt").take(10)} · לפי סדר המדידות", 12f, muted)) }
    /**
     * Pages hold eight items, so page 1 shows items 8 to 15. Next appears only when items exist
     * beyond the current page. Timestamps keep their first 16 characters, with T replaced by a
     * space.
     */
    private fun historyScreen(pageIndex: Int) { page("היסטוריית מדדים") { overviewScreen() }; val rows = data.optJSONArray("items").rows(); rows.drop(pageIndex * 8).take(8).forEach { row -> body.addView(label(row.getString("createdAt").take(16).replace('T', ' '), 14f, muted)); body.addView(label(titles.keys.filter { !row.isNull(it) }.joinToString(" · ") { "${titles[it]} ${row.getDouble(it)} ${unit(it)}" }, 16f)) }; if (rows.isEmpty()) body.addView(label("עדיין אין מדידות שמורות.")); if (pageIndex > 0) body.addView(button("הקודם") { historyScreen(pageIndex - 1) }); if (rows.size > (pageIndex + 1) * 8) body.addView(button("הבא") { historyScreen(pageIndex + 1) }); body.addView(label("עד 100 מדידות אחרונות. ההיסטוריה נשמרת בשרת ומשויכת למכשיר שלך.", 12f, muted)) }
    private fun unit(key: String) = if (key == "weightKg") "ק״ג" else "%"
    /**
     * A null array yields an empty list, and the !! runs only when length is above zero.
     */
    private fun JSONArray?.rows() = (0 until (this?.length() ?: 0)).map { this!!.getJSONObject(it) }

    /**
     * drawChart creates this view only with at least two values, so min, max and the size - 1
     * divisor are always defined and nonzero.
     */
    private inner class TrendView(val values: List<Double>) : View(this@BodyMetricsActivity) {
        override fun onDraw(canvas: Canvas) {
            // The range is at least 1.0, so a flat series such as all 70s draws a line along the
            // bottom margin instead of dividing by zero.
            super.onDraw(canvas); val min = values.minOrNull()!!; val max = values.maxOrNull()!!; val range = (max - min).coerceAtLeast(1.0)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent; strokeWidth = 3.dp.toFloat(); style = Paint.Style.STROKE }
            // x runs from 20dp to width - 20dp. y puts min at height - 25dp and, when the range
            // exceeds 1, max at 25dp.
            val path = Path(); values.forEachIndexed { index, value -> val x = 20.dp + (width - 40.dp) * index.toFloat() / (values.size - 1); val y = (height - 25.dp - ((value - min) / range) * (height - 50.dp)).toFloat(); if (index == 0) path.moveTo(x, y) else path.lineTo(x, y) }
            // The max and min values are printed at the top-left and bottom-left corners.
            canvas.drawPath(path, paint); paint.style = Paint.Style.FILL; paint.color = muted; paint.textSize = 12.dp.toFloat(); canvas.drawText(max.toString(), 4.dp.toFloat(), 16.dp.toFloat(), paint); canvas.drawText(min.toString(), 4.dp.toFloat(), height.toFloat() - 3.dp, paint)
        }
    }
}
