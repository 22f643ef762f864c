/*
 * Result of analyzing one frame: two messages, the rounded joint angle, a pass flag and the rep
 * count.
 */
package com.google.mediapipe.examples.poselandmarker

data class FormFeedback(
    val headline: String,
    val detail: String,
    val angle: Int,
    val isGood: Boolean,
    val reps: Int
)
