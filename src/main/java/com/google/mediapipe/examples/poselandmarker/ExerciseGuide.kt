/*
 * Carries an exercise's video ID, source caption and ordered instruction steps for the guide
 * screen.
 */
package com.google.mediapipe.examples.poselandmarker

data class ExerciseGuide(val videoId: String, val source: String, val steps: List<String>)
