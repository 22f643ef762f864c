/*
 * Moves between the app's screens: open() returns to MainActivity (the machine list, or the live
 * camera for "live"), and bar() is the bottom bar the code-built screens place under their content.
 */
package com.google.mediapipe.examples.poselandmarker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

object AppNavigation {
    /**
     * Closes any open WellnessUi sheets, then brings MainActivity forward with the route.
     * CLEAR_TOP finishes screens above an existing MainActivity, SINGLE_TOP hands the intent to
     * that instance instead of making a new one, and NEW_TASK lets a non-activity context start
     * it.
     */
    fun open(context: Context, route: String) {
        WellnessUi.closeSheets()
        context.startActivity(Intent(context, MainActivity::class.java).putExtra("route", route)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun home(activity: Activity) = open(activity, "workouts")

    /**
     * Builds the bar as one right-to-left row of text items, so the first item added sits at the
     * right edge.
     */
    fun bar(activity: Activity): View {
        val row = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL; layoutDirection = View.LAYOUT_DIRECTION_RTL }
        fun item(title: String, action: () -> Unit) = row.addView(TextView(activity).apply {
            text = title; textSize = 14f; gravity = Gravity.CENTER; setTextColor(Color.rgb(245, 246, 239))
            // Side padding is 14 dp converted to pixels, e.g. 28 px at density 2.0.
            val pad = (14 * activity.resources.displayMetrics.density).toInt(); setPadding(pad, 0, pad, 0)
            setOnClickListener { action() }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        fun screen(title: String, target: Class<out Activity>) = item(title) {
            // The exact activity class is compared, so tapping the item of the screen already
            // shown does nothing.
            if (activity.javaClass != target) activity.startActivity(Intent(activity, target))
        }
        item("מכשירים") { home(activity) }
        screen("תוכניות", GoalPlansActivity::class.java)
        screen("ריצה ושחייה", EnduranceActivity::class.java)
        screen("מדדי גוף", BodyMetricsActivity::class.java)
        screen("רווחה", WellbeingActivity::class.java)
        screen("צילום מכשיר", MachinePhotoActivity::class.java)
        item("מאמן") { WellnessUi(activity).showCoach() }
        // Only flow screens get this item, because it reuses the current page's header and body
        // instead of opening a screen.
        if (activity is FlowActivity) item("תזונה") { activity.page("תזונה"); WellnessUi(activity).renderNutrition(activity.body) }
        screen("הגדרות", SettingsActivity::class.java)
        // The scroll view lets the row scroll when it is wider than the screen. Fill-viewport
        // stretches the row to full width when it is narrower.
        return HorizontalScrollView(activity).apply { setBackgroundColor(Color.rgb(18, 20, 17)); isFillViewport = true; addView(row) }
    }
}
