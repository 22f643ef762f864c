/*
 * Shows a dialog for logging one strength set and saving it through TelemetryClient, keeping a
 * local history in the "formcoach_ui" preferences. A set is written to the "pending_set" key
 * before it is sent and removed only after a saved result arrives. A later dialog that finds it
 * there restores the same exercise, weight and reps with the inputs locked, and resends the same
 * JSON, so every retry carries the original requestId. On success the set is appended to the
 * "sets" array once per requestId, and the form reopens for the next set.
 */
package com.google.mediapipe.examples.poselandmarker

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.mediapipe.examples.poselandmarker.fragment.BodyArea
import com.google.mediapipe.examples.poselandmarker.fragment.GymMachine

object SetLogger {
    /**
     * The optional arguments seed the form only when no pending set exists; onSaved runs once per
     * confirmed save, on the UI thread.
     */
    fun show(
        activity: Activity,
        exerciseId: String? = null,
        recommendation: String? = null,
        suggestedWeight: Double? = null,
        onSaved: () -> Unit = {}
    ) {
        val density = activity.resources.displayMetrics.density
        // Converts dp to pixels using the screen density, so dp(22) is 44 px at density 2.0.
        fun dp(value: Int) = (value * density).toInt()
        // Cardio machines are excluded, so spinner positions index this filtered list and not the
        // full catalogue.
        val machines = ContentRepository.current(activity).machines.filterNot { it.area == BodyArea.CARDIO }
        val prefs = activity.getSharedPreferences("formcoach_ui", Context.MODE_PRIVATE)
        // A set whose save was never confirmed is kept so a retry reuses the same requestId.
        var pendingSet = runCatching { org.json.JSONObject(prefs.getString("pending_set", null)!!) }
            .getOrNull()
        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = LinearLayout.LAYOUT_DIRECTION_RTL
            setPadding(dp(22), dp(8), dp(22), dp(8))
        }
        fun label(text: String): TextView = TextView(activity).also {
            it.text = text
            it.setTextColor(Color.rgb(183, 190, 174))
            it.setPadding(0, dp(8), 0, dp(4))
            column.addView(it)
        }
        label("תרגיל")
        val spinner = Spinner(activity).apply {
            adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, machines.map { it.name })
        }
        val preferredExercise = pendingSet?.optString("exerciseId") ?: exerciseId
        // An id that matches no machine gives -1, which is raised to 0, so the first machine is
        // selected.
        val firstIndex = machines.indexOfFirst { it.id == preferredExercise }.coerceAtLeast(0)
        spinner.setSelection(firstIndex)
        column.addView(spinner, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)))
        if (recommendation != null) label(recommendation)
        val weightLabel = label("משקל חיצוני · ק״ג")
        val weight = EditText(activity).apply {
            setTextColor(Color.WHITE)
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            setSingleLine(true)
            hint = "0"
        }
        column.addView(weight)
        // The suggested weight is skipped when a pending set exists, because its stored weight
        // overwrites the field below.
        if (pendingSet == null && suggestedWeight != null) weight.setText(suggestedWeight.toString())
        label("חזרות שבוצעו")
        val reps = EditText(activity).apply {
            setTextColor(Color.WHITE)
            inputType = InputType.TYPE_CLASS_NUMBER
            setSingleLine(true)
            hint = "למשל 10"
        }
        column.addView(reps)
        val status = label("")
        // Tracks the machine last shown so that only a real change of machine clears the weight.
        // The first selection callback for the machine already selected finds the same id and
        // leaves the prefilled value.
        var previousMachineId = machines.getOrNull(spinner.selectedItemPosition)?.id
        pendingSet?.let {
            weight.setText(it.optDouble("weightKg").toString())
            reps.setText(it.optInt("reps").toString())
            spinner.isEnabled = false
            weight.isEnabled = false
            reps.isEnabled = false
            status.text = "ניסיון השמירה הקודם לא אושר. לחצו לשחזור בטוח של אותו סט."
        }
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                (view as? TextView)?.setTextColor(Color.WHITE)
                val machine = machines[position]
                if (previousMachineId != machine.id && pendingSet == null) weight.text.clear()
                previousMachineId = machine.id
                // Bodyweight and band exercises hide the weight field and clear it, and the save
                // handler then records 0 kg for them.
                val needsWeight = machine.equipmentType !in setOf("bodyweight", "band")
                weight.visibility = if (needsWeight) View.VISIBLE else View.GONE
                weightLabel.visibility = weight.visibility
                if (!needsWeight) weight.text.clear()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        val dialog = MaterialAlertDialogBuilder(activity)
            .setTitle("רישום סט")
            .setView(ScrollView(activity).apply { addView(column) })
            .setPositiveButton("שמירת סט", null)
            .setNegativeButton("סגירה", null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val machine = machines.getOrNull(spinner.selectedItemPosition) ?: return@setOnClickListener
                val needsWeight = machine.equipmentType !in setOf("bodyweight", "band")
                // The weight field accepts a comma as the decimal point, so "12,5" becomes 12.5,
                // and an empty field counts as 0 kg.
                val kg = if (needsWeight) weight.text.toString().replace(',', '.').ifBlank { "0" }.toDoubleOrNull() else 0.0
                val repCount = reps.text.toString().toIntOrNull()
                if (kg == null || !kg.isFinite() || kg !in 0.0..1000.0) {
                    weight.error = "משקל בין 0 ל־1000"
                    return@setOnClickListener
                }
                if (repCount == null || repCount !in 1..100) {
                    reps.error = "1–100 חזרות"
                    return@setOnClickListener
                }
                // A pending set is resent unchanged, with its original requestId and values. Only
                // a first attempt builds a new payload, and its setNumber is always 1.
                val pending = pendingSet ?: org.json.JSONObject()
                    .put("requestId", java.util.UUID.randomUUID().toString())
                    .put("exerciseId", machine.id)
                    .put("weightKg", kg)
                    .put("reps", repCount)
                    .put("setNumber", 1)
                pendingSet = pending
                // The payload is stored before the request, so if the dialog or app closes first,
                // the next show restores it for retry.
                prefs.edit().putString("pending_set", pending.toString()).apply()
                spinner.isEnabled = false
                weight.isEnabled = false
                reps.isEnabled = false
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                // While the request runs, every input, both buttons and back-dismissal are
                // disabled, so the set cannot be edited or sent twice.
                dialog.setCancelable(false)
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = false
                status.text = "שומר…"
                TelemetryClient(activity).recordSet(pending) { savedSet, error ->
                    activity.runOnUiThread {
                        // The result is dropped once the activity is finishing or destroyed,
                        // leaving the pending set stored for a later retry.
                        if (activity.isDestroyed || activity.isFinishing) return@runOnUiThread
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = true
                        dialog.setCancelable(true)
                        // On failure the pending set stays stored and the inputs stay locked, so
                        // the relabelled button resends the identical payload.
                        if (savedSet == null) {
                            status.text = error
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).text = "ניסיון שמירה חוזר"
                            return@runOnUiThread
                        }
                        // A stored history that does not parse is replaced by an empty array, and
                        // that array is then written back over it.
                        val sets = runCatching { org.json.JSONArray(prefs.getString("sets", "[]")) }.getOrElse { org.json.JSONArray() }
                        val id = pending.getString("requestId")
                        // Skip sets already stored under the same requestId.
                        var exists = false
                        for (index in 0 until sets.length()) {
                            if (sets.optJSONObject(index)?.optString("requestId") == id) exists = true
                        }
                        if (!exists) {
                            sets.put(
                                org.json.JSONObject()
                                    .put("requestId", id)
                                    .put("exercise", machine.name)
                                    .put("machineId", machine.id)
                                    .put("equipmentType", machine.equipmentType)
                                    .put("weight", kg)
                                    .put("reps", repCount)
                                    .put("time", System.currentTimeMillis())
                            )
                            prefs.edit().putString("sets", sets.toString()).apply()
                        }
                        // The pending set is cleared only after a confirmed save. Reps are cleared
                        // while exercise and weight stay, ready for the next set.
                        prefs.edit().remove("pending_set").apply()
                        pendingSet = null
                        spinner.isEnabled = true
                        weight.isEnabled = true
                        reps.isEnabled = true
                        reps.text.clear()
                        status.text = "הסט נשמר. אפשר לרשום את הסט הבא."
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).text = "שמירת סט נוסף"
                        onSaved()
                    }
                }
            }
        }
        dialog.show()
    }
}
