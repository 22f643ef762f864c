/*
 * Stand-in for MediaPipe's live-stream PoseLandmarker (tasks-vision and its model are not served
 * here, and the landmarker can't be rebuilt). A frame reaches it with the pose points it shows
 * already found; it hands them to the result listener as the real landmarker hands on what it
 * detects, and a frame with no points gives a result with no pose.
 */
package com.google.mediapipe.tasks.vision.poselandmarker

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark

class PoseLandmarker(private val resultListener: (PoseLandmarkerResult) -> Unit) {
    fun detectAsync(frame: List<NormalizedLandmark>, timestampMs: Long) =
        resultListener(PoseLandmarkerResult(if (frame.isEmpty()) emptyList() else listOf(frame), timestampMs))

    fun close() = Unit
}

class PoseLandmarkerResult(private val landmarks: List<List<NormalizedLandmark>>, private val timestampMs: Long) {
    fun landmarks() = landmarks
    fun timestampMs() = timestampMs
}
