package com.google.mediapipe.examples.poselandmarker

import androidx.lifecycle.ViewModel

/** Keeps the camera screen's landmarker settings while the user moves between screens. */
class MainViewModel : ViewModel() {
    var currentDelegate = PoseLandmarkerHelper.DELEGATE_CPU
    var currentModel = PoseLandmarkerHelper.MODEL_POSE_LANDMARKER_FULL
    var currentMinPoseDetectionConfidence = PoseLandmarkerHelper.DEFAULT_POSE_DETECTION_CONFIDENCE
    var currentMinPoseTrackingConfidence = PoseLandmarkerHelper.DEFAULT_POSE_TRACKING_CONFIDENCE
    var currentMinPosePresenceConfidence = PoseLandmarkerHelper.DEFAULT_POSE_PRESENCE_CONFIDENCE
}
