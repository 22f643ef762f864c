/*
 * Runs a live coaching session for the machine and tracker chosen in the "formcoach_workout"
 * preferences. onViewCreated builds a PoseLandmarkerHelper from MainViewModel's settings, with
 * this fragment as its listener. Each result arrives in onResults, goes through FormAnalyzer on
 * the main thread, and updates the overlay, feedback card, angle and rep count. TelemetryClient
 * gets start when an exercise begins, frame for every result, and finish with the rep count when
 * the exercise changes or the screen is closed. The settings sheet writes thresholds, delegate and
 * model into both the view model and the helper.
 */
package com.google.mediapipe.examples.poselandmarker.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.google.mediapipe.examples.poselandmarker.FormAnalyzer
import com.google.mediapipe.examples.poselandmarker.MainViewModel
import com.google.mediapipe.examples.poselandmarker.PoseLandmarkerHelper
import com.google.mediapipe.examples.poselandmarker.R
import com.google.mediapipe.examples.poselandmarker.TelemetryClient
import com.google.mediapipe.examples.poselandmarker.TrackedExercise
import com.google.mediapipe.examples.poselandmarker.databinding.FragmentCameraBinding
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark

/**
 * Live coaching: each pose result runs through FormAnalyzer, and its feedback, angle and rep count
 * show over the preview. The session is reported through TelemetryClient.
 */
class CameraFragment : Fragment(), PoseLandmarkerHelper.LandmarkerListener {

    private var _binding: FragmentCameraBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView, so callbacks that may arrive later read
     * _binding instead.
     */
    private val binding get() = _binding!!
    /**
     * Shared with the activity, so the chosen settings outlive this fragment's view.
     */
    private val viewModel: MainViewModel by activityViewModels()
    private lateinit var poseLandmarkerHelper: PoseLandmarkerHelper
    private lateinit var api: TelemetryClient
    private val analyzer = FormAnalyzer()
    private var exercise = TrackedExercise.SQUAT
    private var reps = 0
    /**
     * The switch button only flips this flag, and detectPose passes it on so front-camera points
     * get mirrored.
     */
    private var isFrontCamera = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentCameraBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        api = TelemetryClient(requireContext())
        val workout = requireContext().getSharedPreferences("formcoach_workout", Context.MODE_PRIVATE)
        binding.machineTitle.text = workout.getString("machine_name", getString(R.string.menu_camera))
        // A stored tracker matches the lowercase enum name, e.g. "squat" gives SQUAT. A missing or
        // unknown tracker falls back to SQUAT.
        exercise = TrackedExercise.values().firstOrNull { it.name.lowercase() == workout.getString("tracker", null) } ?: TrackedExercise.SQUAT
        // Spinner positions are enum ordinals, so the spinner's entries must follow
        // TrackedExercise's order.
        binding.exerciseSpinner.setSelection(exercise.ordinal, false)
        binding.exerciseSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val chosen = TrackedExercise.values()[position]
                // The spinner also reports the selection already set, which would otherwise end
                // the session and start it again.
                if (chosen == exercise) return
                // The old session is closed with its reps before the counter is reset.
                api.finish(reps)
                exercise = chosen
                startExercise()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        binding.closeCamera.setOnClickListener {
            api.finish(reps)
            findNavController().navigate(R.id.gallery_fragment)
        }
        binding.switchCamera.setOnClickListener { isFrontCamera = !isFrontCamera }
        poseLandmarkerHelper = PoseLandmarkerHelper(
            minPoseDetectionConfidence = viewModel.currentMinPoseDetectionConfidence,
            minPoseTrackingConfidence = viewModel.currentMinPoseTrackingConfidence,
            minPosePresenceConfidence = viewModel.currentMinPosePresenceConfidence,
            currentModel = viewModel.currentModel,
            currentDelegate = viewModel.currentDelegate,
            poseLandmarkerHelperListener = this
        )
        // The helper must exist before this call, because show() writes the thresholds into it.
        initBottomSheetControls()
        startExercise()
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so permissions revoked while away send the user to the
        // permissions screen.
        if (!PermissionsFragment.hasPermissions(requireContext())) findNavController().navigate(R.id.action_camera_to_permissions)
    }

    override fun onDestroyView() {
        poseLandmarkerHelper.clearPoseLandmarker()
        // Results still in flight after this find _binding null and are dropped.
        _binding = null
        super.onDestroyView()
    }

    /** The camera's frame analyzer hands each frame here. */
    fun detectPose(frame: List<NormalizedLandmark>) = poseLandmarkerHelper.detectLiveStream(frame, isFrontCamera)

    /**
     * Clears the analyzer's per-exercise state and the count, then opens a new telemetry session.
     */
    private fun startExercise() {
        analyzer.reset()
        reps = 0
        binding.repCount.text = "0 חזרות"
        api.start(exercise)
    }

    private fun initBottomSheetControls() {
        val sheet = binding.bottomSheetLayout
        fun show() {
            sheet.detectionThresholdValue.text = String.format("%.2f", viewModel.currentMinPoseDetectionConfidence)
            sheet.trackingThresholdValue.text = String.format("%.2f", viewModel.currentMinPoseTrackingConfidence)
            sheet.presenceThresholdValue.text = String.format("%.2f", viewModel.currentMinPosePresenceConfidence)
            poseLandmarkerHelper.minPoseDetectionConfidence = viewModel.currentMinPoseDetectionConfidence
            poseLandmarkerHelper.minPoseTrackingConfidence = viewModel.currentMinPoseTrackingConfidence
            poseLandmarkerHelper.minPosePresenceConfidence = viewModel.currentMinPosePresenceConfidence
        }
        // Clamps to 0.2..0.8, e.g. 0.8 + 0.1 stays 0.8. Any float drift is hidden by the
        // two-decimal display.
        fun step(value: Float, by: Float) = (value + by).coerceIn(0.2f, 0.8f)
        sheet.detectionThresholdMinus.setOnClickListener { viewModel.currentMinPoseDetectionConfidence = step(viewModel.currentMinPoseDetectionConfidence, -0.1f); show() }
        sheet.detectionThresholdPlus.setOnClickListener { viewModel.currentMinPoseDetectionConfidence = step(viewModel.currentMinPoseDetectionConfidence, 0.1f); show() }
        sheet.trackingThresholdMinus.setOnClickListener { viewModel.currentMinPoseTrackingConfidence = step(viewModel.currentMinPoseTrackingConfidence, -0.1f); show() }
        sheet.trackingThresholdPlus.setOnClickListener { viewModel.currentMinPoseTrackingConfidence = step(viewModel.currentMinPoseTrackingConfidence, 0.1f); show() }
        sheet.presenceThresholdMinus.setOnClickListener { viewModel.currentMinPosePresenceConfidence = step(viewModel.currentMinPosePresenceConfidence, -0.1f); show() }
        sheet.presenceThresholdPlus.setOnClickListener { viewModel.currentMinPosePresenceConfidence = step(viewModel.currentMinPosePresenceConfidence, 0.1f); show() }
        // Positions are set before the listeners are attached, and the delegate and model
        // constants equal these positions.
        sheet.spinnerDelegate.setSelection(viewModel.currentDelegate, false)
        sheet.spinnerModel.setSelection(viewModel.currentModel, false)
        sheet.spinnerDelegate.onItemSelectedListener = choice { viewModel.currentDelegate = it; poseLandmarkerHelper.currentDelegate = it }
        sheet.spinnerModel.onItemSelectedListener = choice { viewModel.currentModel = it; poseLandmarkerHelper.currentModel = it }
        show()
    }

    private fun choice(onChosen: (Int) -> Unit) = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = onChosen(position)
        override fun onNothingSelected(parent: AdapterView<*>?) = Unit
    }

    /**
     * Called from the landmarker's callback, so the work moves to the main thread. A detached
     * fragment (null activity) or a destroyed view drops the result.
     */
    override fun onResults(resultBundle: PoseLandmarkerHelper.ResultBundle) {
        activity?.runOnUiThread {
            val binding = _binding ?: return@runOnUiThread
            val result = resultBundle.results.first()
            binding.bottomSheetLayout.inferenceTimeVal.text = "${resultBundle.inferenceTime} ms"
            binding.overlay.setResults(result)
            // Only the first detected pose is analyzed. With no pose, the analyzer gets an empty
            // list.
            val feedback = analyzer.analyze(exercise, result.landmarks().firstOrNull().orEmpty())
            // Kept so finish() can report the latest count.
            reps = feedback.reps
            api.frame(feedback.isGood)
            binding.feedbackTitle.text = feedback.headline
            binding.feedbackDetail.text = feedback.detail
            binding.angleValue.text = "${feedback.angle}°"
            binding.repCount.text = "${feedback.reps} חזרות"
            binding.feedbackCard.setCardBackgroundColor(ContextCompat.getColor(requireContext(), if (feedback.isGood) R.color.feedback_good else R.color.feedback_attention))
        }
    }

    /**
     * Errors replace the feedback detail text, and are dropped once the view is gone.
     */
    override fun onError(error: String) {
        activity?.runOnUiThread { _binding?.feedbackDetail?.text = error }
    }
}
