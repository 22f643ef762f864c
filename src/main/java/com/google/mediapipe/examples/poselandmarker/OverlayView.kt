/*
 * Holds the latest pose result and paints each landmark of every pose as a filled dot over the
 * preview. setResults and clear swap the stored result and invalidate the view, so the next draw
 * shows the change. Landmarks are normalized, so x 0.5 on a 1080-pixel-wide view lands at 540.
 */
package com.google.mediapipe.examples.poselandmarker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarkerResult

/** Draws the landmarks of the latest pose result over the camera preview. */
class OverlayView(context: Context?, attrs: AttributeSet?) : View(context, attrs) {
    private var results: PoseLandmarkerResult? = null
    private val pointPaint = Paint().apply { color = Color.rgb(223, 255, 0); strokeWidth = 12f; style = Paint.Style.FILL }

    fun clear() {
        results = null
        invalidate()
    }

    fun setResults(poseLandmarkerResults: PoseLandmarkerResult) {
        results = poseLandmarkerResults
        invalidate()
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        results?.landmarks()?.forEach { pose ->
            pose.forEach { canvas.drawPoint(it.x() * width, it.y() * height, pointPaint) }
        }
    }
}
