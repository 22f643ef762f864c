/*
 * Runs the pose landmarker on the camera's frames in live-stream mode and hands each result, with
 * its inference time, to the listener (CameraFragment).
 */
package com.google.mediapipe.examples.poselandmarker

import android.os.SystemClock
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarkerResult

/**
 * Holds the landmarker settings and a PoseLandmarker whose results come back through
 * returnLivestreamResult to the listener.
 */
class PoseLandmarkerHelper(
    var minPoseDetectionConfidence: Float = DEFAULT_POSE_DETECTION_CONFIDENCE,
    var minPoseTrackingConfidence: Float = DEFAULT_POSE_TRACKING_CONFIDENCE,
    var minPosePresenceConfidence: Float = DEFAULT_POSE_PRESENCE_CONFIDENCE,
    var currentModel: Int = MODEL_POSE_LANDMARKER_FULL,
    var currentDelegate: Int = DELEGATE_CPU,
    val poseLandmarkerHelperListener: LandmarkerListener? = null,
) {
    private var poseLandmarker: PoseLandmarker? = PoseLandmarker(::returnLivestreamResult)

    /**
     * After close the field is null, so later detectLiveStream calls pass nothing on through the
     * ?. call.
     */
    fun clearPoseLandmarker() {
        poseLandmarker?.close()
        poseLandmarker = null
    }

    /** A front-camera frame is mirrored, so its points are flipped back before detection. */
    fun detectLiveStream(frame: List<NormalizedLandmark>, isFrontCamera: Boolean) {
        // Mirroring keeps y and z and flips x, e.g. 0.2 becomes 0.8.
        val points = if (isFrontCamera) frame.map { NormalizedLandmark.create(1f - it.x(), it.y(), it.z()) } else frame
        poseLandmarker?.detectAsync(points, SystemClock.uptimeMillis())
    }

    private fun returnLivestreamResult(result: PoseLandmarkerResult) {
        // Latency is measured on the uptime clock detectLiveStream stamps frames with. For
        // example, a result stamped 10,000 ms and handled at 10,030 ms gives 30 ms.
        val inferenceTime = SystemClock.uptimeMillis() - result.timestampMs()
        poseLandmarkerHelperListener?.onResults(ResultBundle(listOf(result), inferenceTime))
    }

    /**
     * CameraFragment reads only the first result, and returnLivestreamResult always puts exactly
     * one in.
     */
    data class ResultBundle(val results: List<PoseLandmarkerResult>, val inferenceTime: Long)

    interface LandmarkerListener {
        fun onError(error: String)
        fun onResults(resultBundle: ResultBundle)
    }

    /**
     * Delegate and model values double as spinner positions in CameraFragment's settings sheet, so
     * their order must match the spinner entries. The confidences start at 0.5, and the sheet
     * steps them by 0.1 within 0.2 to 0.8.
     */
    companion object {
        const val DELEGATE_CPU = 0
        const val DELEGATE_GPU = 1
        const val DEFAULT_POSE_DETECTION_CONFIDENCE = 0.5F
        const val DEFAULT_POSE_TRACKING_CONFIDENCE = 0.5F
        const val DEFAULT_POSE_PRESENCE_CONFIDENCE = 0.5F
        const val MODEL_POSE_LANDMARKER_FULL = 0
        const val MODEL_POSE_LANDMARKER_LITE = 1
        const val MODEL_POSE_LANDMARKER_HEAVY = 2
    }
}
