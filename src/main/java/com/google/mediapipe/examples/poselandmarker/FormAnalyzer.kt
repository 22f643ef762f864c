/*
 * Turns one frame of MediaPipe pose landmarks into coaching text and a running repetition count
 * for a squat, shoulder press or biceps curl. analyze sends the frame to a method for each
 * exercise, which averages a left and a right joint angle, moves a two-state phase, and grades the
 * angle against fixed ranges. The phase and count persist across frames and are shared by all
 * three exercises, and reset clears both.
 */
package com.google.mediapipe.examples.poselandmarker

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.pow
import kotlin.math.sqrt

class FormAnalyzer {
    private var phase = "start"
    private var repetitions = 0

    fun reset() {
        phase = "start"
        repetitions = 0
    }

    fun analyze(exercise: TrackedExercise, points: List<NormalizedLandmark>): FormFeedback {
        // The pose model reports 33 landmarks. With fewer, the phase is left untouched and the
        // current count is returned.
        if (points.size < 33) return waiting()
        return when (exercise) {
            TrackedExercise.SQUAT -> analyzeSquat(points)
            TrackedExercise.SHOULDER_PRESS -> analyzePress(points)
            TrackedExercise.BICEPS_CURL -> analyzeCurl(points)
        }
    }

    private fun analyzeSquat(points: List<NormalizedLandmark>): FormFeedback {
        // Hip, knee and ankle on each side. For example, 100° falls below 105 and sets "down", and
        // a later 165° counts one rep and sets "up".
        val kneeAngle = averageAngle(points, 23, 25, 27, 24, 26, 28)
        if (kneeAngle < 105 && phase != "down") phase = "down"
        if (kneeAngle > 160 && phase == "down") { repetitions++; phase = "up" }

        val depthGood = kneeAngle in 85.0..120.0
        // These checks run in order, so anything above 165 wins first. The range 85–120 counts as
        // good depth even though only angles below 105 arm a rep.
        val feedback = when {
            kneeAngle > 165 -> "רד לאט תוך שמירה על גב ניטרלי"
            depthGood -> "עומק טוב — דחוף דרך כל כף הרגל"
            kneeAngle < 75 -> "עמוק מאוד — עצור אם אין לך שליטה מלאה"
            else -> "המשך בירידה מבוקרת"
        }
        return FormFeedback(if (depthGood) "תנועה טובה" else "תיקון קטן", feedback, kneeAngle.toInt(), depthGood, repetitions)
    }

    private fun analyzePress(points: List<NormalizedLandmark>): FormFeedback {
        val elbowAngle = averageAngle(points, 11, 13, 15, 12, 14, 16)
        if (elbowAngle < 95 && phase != "down") phase = "down"
        if (elbowAngle > 155 && phase == "down") { repetitions++; phase = "up" }
        val good = elbowAngle in 80.0..175.0
        val feedback = if (elbowAngle > 175) "אל תנעל את המרפקים בקצה התנועה" else "שמור מרפקים מתחת לפרקי הידיים"
        return FormFeedback(if (good) "קצב טוב" else "בדוק טווח", feedback, elbowAngle.toInt(), good, repetitions)
    }

    private fun analyzeCurl(points: List<NormalizedLandmark>): FormFeedback {
        val elbowAngle = averageAngle(points, 11, 13, 15, 12, 14, 16)
        // Curl phases are inverted: a bent elbow under 65° is "up", and straightening past 145°
        // counts the rep.
        if (elbowAngle < 65 && phase != "up") phase = "up"
        if (elbowAngle > 145 && phase == "up") { repetitions++; phase = "down" }
        // Horizontal gap between the left elbow and the left shoulder only, in normalized image
        // units.
        val shoulderDrift = abs(points[13].x() - points[11].x())
        val stable = shoulderDrift <= 0.18f
        val feedback = if (shoulderDrift > 0.18f) "הצמד מרפקים לגוף; אל תנדנד את הכתפיים" else "שמור על זרוע עליונה יציבה"
        return FormFeedback(if (stable) "מנח יציב" else "המרפק בורח", feedback, elbowAngle.toInt(), stable, repetitions)
    }

    private fun averageAngle(
        points: List<NormalizedLandmark>,
        a1: Int,
        b1: Int,
        c1: Int,
        a2: Int,
        b2: Int,
        c2: Int
    ): Double {
        val left = angle(points[a1], points[b1], points[c1])
        val right = angle(points[a2], points[b2], points[c2])
        return (left + right) / 2.0
    }

    /**
     * Angle at b between the rays b→a and b→c, found with the dot product. For example, a=(0,0),
     * b=(0,1) and c=(1,1) give dot 0, so the angle is 90°.
     */
    private fun angle(a: NormalizedLandmark, b: NormalizedLandmark, c: NormalizedLandmark): Double {
        val abx = a.x() - b.x()
        val aby = a.y() - b.y()
        val cbx = c.x() - b.x()
        val cby = c.y() - b.y()
        val dot = abx * cbx + aby * cby
        val mag = sqrt((abx.pow(2) + aby.pow(2)) * (cbx.pow(2) + cby.pow(2)))
        // Coincident points give no direction and are reported as a straight 180°, which can
        // complete a pending rep.
        if (mag == 0f) return 180.0
        return Math.toDegrees(acos((dot / mag).coerceIn(-1f, 1f).toDouble()))
    }

    private fun waiting() = FormFeedback("מחפש גוף", "התרחק מעט והכנס את כל הגוף למסגרת", 0, false, repetitions)
}
