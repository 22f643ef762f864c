package com.google.mediapipe.examples.poselandmarker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import org.json.JSONObject

/**
 * Draws the BMI scale the backend sends: {min, max, value, bands: [{label, color, upTo}]}, each
 * band filling from the previous one's upTo (the first from min) to its own, left to right, with
 * a marker at value when there is one.
 */
class BmiScaleView(context: Context, private val scale: JSONObject) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val min = scale.getDouble("min"); val max = scale.getDouble("max")
        fun x(v: Double) = ((v.coerceIn(min, max) - min) / (max - min) * width).toFloat()
        val bands = scale.getJSONArray("bands")
        var from = min
        for (i in 0 until bands.length()) {
            val band = bands.getJSONObject(i)
            val to = band.optDouble("upTo", max)
            paint.color = Color.parseColor(band.getString("color"))
            canvas.drawRect(x(from), height * .3f, x(to), height * .7f, paint)
            from = to
        }
        if (!scale.isNull("value")) {
            paint.color = Color.WHITE
            val at = x(scale.getDouble("value"))
            canvas.drawRect(at - 3f, 0f, at + 3f, height.toFloat(), paint)
        }
    }
}
