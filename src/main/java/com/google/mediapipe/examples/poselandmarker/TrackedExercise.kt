/*
 * Lists the tracked exercises, each with a Hebrew display title.
 */
package com.google.mediapipe.examples.poselandmarker

enum class TrackedExercise(val title: String) {
    SQUAT("סקוואט / מכונת סקוואט"),
    SHOULDER_PRESS("לחיצת כתפיים במכונה"),
    BICEPS_CURL("כפיפת מרפק / מכונת יד קדמית")
}
