/*
 * Opens the live camera coaching for a machine from outside the machine list, through the same
 * "formcoach_workout" preferences GalleryFragment writes.
 */
package com.google.mediapipe.examples.poselandmarker

import android.app.Activity
import android.content.Context
import com.google.mediapipe.examples.poselandmarker.fragment.GymMachine

object LiveCoaching {
    private fun tracker(id: String) = ContentRepository.cached?.machines?.firstOrNull { it.id == id }?.tracker

    /** True when the machine's tracker is one FormAnalyzer counts. */
    fun supports(id: String) = TrackedExercise.values().any { it.name.lowercase() == tracker(id) }

    fun start(activity: Activity, machine: GymMachine) {
        activity.getSharedPreferences("formcoach_workout", Context.MODE_PRIVATE).edit()
            .putString("machine_id", machine.id)
            .putString("machine_name", machine.name)
            .putString("tracker", machine.tracker)
            .apply()
        AppNavigation.open(activity, "live")
    }
}
