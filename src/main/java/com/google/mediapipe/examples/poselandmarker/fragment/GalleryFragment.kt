/*
 * Shows a searchable, brand-filtered catalogue of gym machines and a set of coaching forms on one
 * screen. The brand chips and the search box both rebuild the machine cards from the fixed
 * `machines` list, and the `brand` field holds the current chip choice between rebuilds. The plan,
 * nutrition, set and chat forms send spinner and text values through `TelemetryClient`. Their
 * replies are written back to the view on the UI thread. Picking a machine stores it in shared
 * preferences, then navigates to the camera screen or, without permissions, to the permissions
 * screen.
 */
package com.google.mediapipe.examples.poselandmarker.fragment

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.card.MaterialCardView
import com.google.mediapipe.examples.poselandmarker.R
import com.google.mediapipe.examples.poselandmarker.TelemetryClient
import com.google.mediapipe.examples.poselandmarker.databinding.FragmentGalleryBinding

class GalleryFragment : Fragment() {

    /**
     * Holds the binding only between `onCreateView` and `onDestroyView`; outside that window it is
     * null, and `binding` throws.
     */
    private var _binding: FragmentGalleryBinding? = null
    private val binding get() = _binding!!
    /**
     * Created in `onViewCreated` before any click listener is set, so each handler can use it.
     */
    private lateinit var api: TelemetryClient
    /**
     * Holds the label of the selected chip. The starting value equals the first chip label, which
     * `renderMachines` treats as matching every brand.
     */
    private var brand = "הכול"
    /**
     * Each entry ends with one of only three keys: squat, shoulder_press or biceps_curl. For
     * example, the treadmill and the deadlift share squat with the leg machines.
     */
    private val machines = listOf(
        GymMachine("nautilus_leg_press", "Nautilus", "Nautilus Inspiration Leg Press", "רגליים · ארבע ראשי · ישבן", "squat"),
        GymMachine("nautilus_chest_press", "Nautilus", "Nautilus Leverage Chest Press", "חזה · כתפיים · יד אחורית", "shoulder_press"),
        GymMachine("nautilus_lat_pull", "Nautilus", "Nautilus Lat Pulldown", "גב · רחב גבי · יד קדמית", "biceps_curl"),
        GymMachine("nautilus_biceps", "Nautilus", "Nautilus Inspiration Biceps Curl", "יד קדמית", "biceps_curl"),
        GymMachine("hammer_iso_row", "Hammer Strength", "Iso-Lateral Row", "גב · שכמות · יד קדמית", "biceps_curl"),
        GymMachine("hammer_chest", "Hammer Strength", "Iso-Lateral Chest Press", "חזה · כתפיים", "shoulder_press"),
        GymMachine("life_leg_extension", "Life Fitness", "Insignia Leg Extension", "ארבע ראשי · ברך", "squat"),
        GymMachine("life_shoulder", "Life Fitness", "Insignia Shoulder Press", "כתפיים · יד אחורית", "shoulder_press"),
        GymMachine("technogym_skillrun", "Technogym", "Skillrun / Treadmill", "ריצה · סיבולת · רגליים", "squat"),
        GymMachine("technogym_cable", "Technogym", "Kinesis / Cable Station", "גוף מלא · כבלים", "shoulder_press"),
        GymMachine("cybex_squat", "Cybex", "Hack Squat", "רגליים · ישבן", "squat"),
        GymMachine("matrix_row", "Matrix", "Aura Seated Row", "גב · יד קדמית", "biceps_curl"),
        GymMachine("precor_press", "Precor", "Discovery Chest Press", "חזה · כתפיים", "shoulder_press"),
        GymMachine("panatta_press", "Panatta", "Super Horizontal Bench Press", "חזה · יד אחורית", "shoulder_press"),
        GymMachine("barbell_squat", "משקל חופשי", "Barbell Squat", "רגליים · ליבה · ישבן", "squat"),
        GymMachine("barbell_deadlift", "משקל חופשי", "Deadlift", "שרשרת אחורית · גב · אחיזה", "squat"),
        GymMachine("dumbbell_curl", "משקל חופשי", "Dumbbell Biceps Curl", "יד קדמית", "biceps_curl"),
        GymMachine("dumbbell_press", "משקל חופשי", "Dumbbell Shoulder Press", "כתפיים · יד אחורית", "shoulder_press"),
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentGalleryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        api = TelemetryClient(requireContext())
        buildBrandChips()
        renderMachines()
        // Every keystroke rebuilds the card list, so filtering follows the text as it is typed.
        binding.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = renderMachines()
            override fun afterTextChanged(s: Editable?) = Unit
        })
        binding.createPlanButton.setOnClickListener {
            // Spinner positions start at zero, so position 0 asks for 2 days and position 3 asks
            // for 5.
            val days = binding.daysSpinner.selectedItemPosition + 2
            binding.planResult.text = "בונה תוכנית…"
            // In each reply handler, an error takes priority over a result, and the fixed text is
            // shown only when both are null. The `_binding?` guard skips the write if the view was
            // destroyed before the reply arrived.
            api.createPlan(binding.goalSpinner.selectedItem.toString(), activityKey(), days) { result, error ->
                activity?.runOnUiThread { _binding?.planResult?.text = error ?: result ?: "התוכנית נבנתה ונשמרה" }
            }
        }
        binding.nutritionButton.setOnClickListener {
            // The diet spinner must list exactly these three diets in this order; another position
            // would index outside the list.
            val diet = listOf("balanced", "vegetarian", "vegan")[binding.dietSpinner.selectedItemPosition]
            binding.nutritionResult.text = "מרכיב הצעות לפי האימון…"
            api.nutrition(binding.goalSpinner.selectedItem.toString(), activityKey(), diet) { result, error ->
                activity?.runOnUiThread { _binding?.nutritionResult?.text = error ?: result ?: "אין הצעות" }
            }
        }
        binding.saveSetButton.setOnClickListener {
            // A blank exercise name falls back to general_strength, but unparsable weight or reps
            // stop the save with a toast.
            val exercise = binding.setExercise.text.toString().ifBlank { "general_strength" }
            val weight = binding.setWeight.text.toString().toDoubleOrNull()
            val reps = binding.setReps.text.toString().toIntOrNull()
            if (weight == null || reps == null) {
                toast("יש להזין משקל וחזרות")
                return@setOnClickListener
            }
            // The toast shows the error if there is one; otherwise it shows the result, or the
            // default text when the result is null.
            api.saveSet(exercise, weight, reps) { result, error -> activity?.runOnUiThread { toast(if (error == null) result ?: "הסט נשמר" else error) } }
        }
        binding.chatButton.setOnClickListener {
            val message = binding.chatInput.text.toString().trim()
            // The message is trimmed first, so input made only of spaces sends nothing.
            if (message.isEmpty()) return@setOnClickListener
            binding.chatResult.text = "המאמן חושב…"
            api.chat(message) { result, error -> activity?.runOnUiThread { _binding?.chatResult?.text = error ?: result ?: "לא התקבלה תשובה" } }
        }
    }

    private fun buildBrandChips() {
        // Clicking a chip calls this again, and clearing the old chips first stops the row from
        // growing. Only the chip whose label equals `brand` gets the primary colour and black
        // text.
        binding.brandChips.removeAllViews()
        // These labels must match the brand strings in `machines` exactly, or a chip will filter
        // to zero cards.
        listOf("הכול", "Nautilus", "Hammer Strength", "Life Fitness", "Technogym", "Cybex", "Matrix", "Precor", "Panatta", "משקל חופשי").forEach { name ->
            val chip = Button(requireContext()).apply {
                text = name; isAllCaps = false
                setTextColor(if (name == brand) Color.BLACK else Color.WHITE)
                backgroundTintList = ContextCompat.getColorStateList(requireContext(), if (name == brand) R.color.mp_color_primary else R.color.card_dark)
                setOnClickListener { brand = name; buildBrandChips(); renderMachines() }
            }
            binding.brandChips.addView(chip, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 48.dp()).apply { marginEnd = 8.dp() })
        }
    }

    private fun renderMachines() {
        // The query is trimmed and lowercased, and then matched as a substring of name, brand or
        // muscles. For example, with the Nautilus chip selected and the query press, only the leg
        // press and the chest press match, and the count reads 2.
        val query = binding.searchInput.text.toString().trim().lowercase()
        val filtered = machines.filter { (brand == "הכול" || it.brand == brand) && (query.isEmpty() || listOf(it.name, it.brand, it.muscles).any { value -> value.lowercase().contains(query) }) }
        binding.resultCount.text = "${filtered.size} תוצאות"
        // Old cards are cleared so a new filter replaces the list instead of adding to it.
        binding.machineList.removeAllViews()
        filtered.forEach { machine ->
            val card = MaterialCardView(requireContext()).apply {
                radius = 18.dp().toFloat(); setCardBackgroundColor(Color.rgb(18, 26, 22)); strokeColor = Color.rgb(49, 64, 56); strokeWidth = 1; cardElevation = 0f
            }
            val content = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL; setPadding(18.dp(), 16.dp(), 18.dp(), 16.dp())
            }
            content.addView(TextView(requireContext()).apply { text = machine.brand.uppercase(); setTextColor(Color.rgb(183, 255, 48)); textSize = 11f; letterSpacing = .12f })
            content.addView(TextView(requireContext()).apply { text = machine.name; setTextColor(Color.WHITE); textSize = 20f; setTypeface(typeface, android.graphics.Typeface.BOLD); setPadding(0, 5.dp(), 0, 4.dp()) })
            content.addView(TextView(requireContext()).apply { text = machine.muscles; setTextColor(Color.rgb(158, 170, 164)); textSize = 14f })
            content.addView(Button(requireContext()).apply {
                text = "בחר והתחל אימון חי"; isAllCaps = false; setTextColor(Color.BLACK)
                backgroundTintList = ContextCompat.getColorStateList(requireContext(), R.color.mp_color_primary)
                setOnClickListener { selectMachine(machine) }
            })
            card.addView(content)
            binding.machineList.addView(card, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = 12.dp() })
        }
    }

    private fun selectMachine(machine: GymMachine) {
        // The choice is written before navigating, and apply() updates the in-memory values at
        // once, so they are readable when the next screen opens.
        requireContext().getSharedPreferences("formcoach_workout", Context.MODE_PRIVATE).edit()
            .putString("machine_id", machine.id)
            .putString("machine_name", machine.name)
            .putString("tracker", machine.tracker)
            .apply()
        // Filling the exercise field means a set saved later on this screen is recorded under the
        // chosen machine's name.
        binding.setExercise.setText(machine.name)
        // The destination is chosen when the tap happens, so a user without camera permission goes
        // through the permissions screen first.
        val destination = if (PermissionsFragment.hasPermissions(requireContext())) {
            R.id.camera_fragment
        } else {
            R.id.permissions_fragment
        }
        findNavController().navigate(destination)
    }

    /**
     * The activity spinner must hold these four entries in this order, because the position is
     * used directly as the index.
     */
    private fun activityKey(): String = listOf("strength", "running", "swimming", "aqua")[binding.activitySpinner.selectedItemPosition]
    private fun toast(message: String) = Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    /**
     * Converts dp to pixels and drops the fraction. For example, at density 2.75, 18 dp gives
     * 49.5, which becomes 49 px.
     */
    private fun Int.dp(): Int = (this * resources.displayMetrics.density).toInt()
    /**
     * The binding is released when the view goes away. Callbacks that arrive later find `_binding`
     * null and do nothing.
     */
    override fun onDestroyView() { _binding = null; super.onDestroyView() }
}
