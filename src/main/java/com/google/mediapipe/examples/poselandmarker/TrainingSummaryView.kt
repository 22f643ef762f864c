/*
 * Reads the stored sets once when built and keeps the entries timed within the last seven days. It
 * shows their count, total reps and weight-times-reps volume as one line of text.
 */
package com.google.mediapipe.examples.poselandmarker

import android.content.Context
import android.graphics.Color
import android.widget.TextView
import org.json.JSONArray

/** Sums the sets SetLogger stored on this device in the last seven days: count, reps and volume. */
class TrainingSummaryView(context: Context) : TextView(context) {
    init {
        // Stored data that cannot be parsed counts as no sets.
        val sets = runCatching { JSONArray(context.getSharedPreferences("formcoach_ui", Context.MODE_PRIVATE).getString("sets", "[]")) }.getOrElse { JSONArray() }
        val since = System.currentTimeMillis() - 7 * 86_400_000L
        val recent = (0 until sets.length()).mapNotNull { sets.optJSONObject(it) }.filter { it.optLong("time") >= since }
        val reps = recent.sumOf { it.optInt("reps") }
        // For example, three sets of 10 reps at 50 kg give 1500. The total is truncated to whole
        // kilograms, and entries without a time count as 0 and fall outside the week.
        val volume = recent.sumOf { it.optDouble("weight", 0.0) * it.optInt("reps") }
        text = if (recent.isEmpty()) "השבוע עוד לא נרשמו סטים." else "השבוע: ${recent.size} סטים · $reps חזרות · ${volume.toInt()} ק״ג נפח"
        textSize = 15f
        setTextColor(Color.rgb(245, 246, 239))
        val pad = (8 * resources.displayMetrics.density).toInt()
        setPadding(0, pad, 0, pad)
    }
}
