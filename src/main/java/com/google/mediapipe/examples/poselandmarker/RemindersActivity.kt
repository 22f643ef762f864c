/*
 * Lets the user view, create, edit and delete reminders whose list is held on a server, and passes
 * each server reply to PersonalReminders.apply. onCreate fetches the reminder document, and the
 * list screen is redrawn from the latest copy kept in document. Edits work on a copy of one item,
 * so document changes only when a save reply arrives. Each save sends the whole items list with
 * the last known revision, and the busy flag lets only one save run at a time.
 */
package com.google.mediapipe.examples.poselandmarker

import android.Manifest
import android.app.TimePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputFilter
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.edit
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

/** Minimal in-app control for server-owned reminder preferences. */
class RemindersActivity : FlowActivity() {
    /**
     * names and kinds are parallel lists: the button at index i creates a reminder whose kind is
     * kinds[i] and whose title is names[i].
     */
    private val names = listOf("אימון", "שתיה", "אבקת חלבון", "תזכורת אישית")
    private val kinds = listOf("workout", "water", "protein", "custom")
    /**
     * A reminder's stored day numbers are indices into this list, 0 to 6, and also index the day
     * checkboxes in edit.
     */
    private val days = listOf("א׳", "ב׳", "ג׳", "ד׳", "ה׳", "ו׳", "שבת")
    private var document = JSONObject()
    private var busy = false
    private lateinit var api: TelemetryClient
    /**
     * Registered as a field initializer so the launcher exists before the activity starts.
     * Whatever the user answers, the callback redraws the list, so the notification notice is
     * rebuilt from the new permission state.
     */
    private val permission: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { show() }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        api = TelemetryClient(this)
        load()
    }

    private fun load() {
        page("התזכורות שלי"); label("טוען מהשרת…").also(body::addView)
        api.fetch("/v1/reminders") { data, err -> ui {
            // On failure the error text is shown, or an empty label when no message came back,
            // along with a retry button that reruns load.
            if (data == null) { body.addView(label(err ?: "")); body.addView(button("נסה שוב") { load() }) }
            else { document = data; PersonalReminders.apply(this, data); show() }
        } }
    }
    /**
     * Wraps each entry of document's items array in a list. It relies on document already holding
     * a server reply, since the empty initial object has no items key.
     */
    private fun rows() = document.getJSONArray("items").let { a -> List(a.length()) { a.getJSONObject(it) } }

    private fun show() {
        page("התזכורות שלי")
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            label("ההתראות חסומות בטלפון. התזכורות נשמרות, אך לא יוצגו עד שתאפשרו התראות.", 15f).also(body::addView)
            button("אפשר התראות") {
                // Ask only once on Android 13+; otherwise send the user to the app settings.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) &&
                    !getPreferences(MODE_PRIVATE).getBoolean("asked", false)) {
                    // The flag is written before the request is launched, so later taps open the
                    // app settings page instead.
                    getPreferences(MODE_PRIVATE).edit { putBoolean("asked", true) }
                    permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else startActivity(Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName"),
                ))
            }.also(body::addView)
        }
        button("＋ תזכורת חדשה") { chooseKind() }.also(body::addView)
        val r = rows()
        if (r.isEmpty()) label("קבעו ימים ושעה לאימון, לשתיה או לתזכורת אישית.", 17f).also(body::addView)
        // Each row opens edit on a copy made by a string round trip, so changes made on the form
        // leave document untouched until a save succeeds.
        r.forEach { x -> button("${x.getString("title")} · ${x.getString("time")}${if (x.getBoolean("enabled")) "  ←" else " · כבויה  ←"}") { edit(JSONObject(x.toString())) }.also(body::addView) }
        button("רענון מהשרת") { load() }.also(body::addView)
        label("השעה היא לפי אזור הזמן בטלפון. חיסכון בסוללה עשוי לעכב התראות. לאחר עצירה כפויה של האפליקציה יש לפתוח אותה מחדש.", 13f, muted).also(body::addView)
    }

    private fun chooseKind() {
        page("מה להזכיר?") { show() }
        names.forEachIndexed { i, n -> button(n) {
            // A new reminder starts at 18:00 on all seven days, enabled, with a random UUID as its
            // id. It joins the list only when the save button is pressed.
            edit(JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("kind", kinds[i])
                .put("title", n)
                .put("time", "18:00")
                .put("days", JSONArray(listOf(0, 1, 2, 3, 4, 5, 6)))
                .put("enabled", true))
        }.also(body::addView) }
    }

    private fun edit(r: JSONObject) {
        page("הגדרת תזכורת") { show() }
        val title = EditText(this).apply { setText(r.getString("title")); setTextColor(ink); hint = "שם התזכורת"; filters = arrayOf(InputFilter.LengthFilter(100)) }
        title.also(body::addView)
        val enabled = CheckBox(this).apply { text = "תזכורת פעילה"; setTextColor(ink); isChecked = r.getBoolean("enabled") }.also(body::addView)
        // Splits the stored time at the colon: "18:00" gives hour 18 and minute 0. Both values are
        // vars so the picker callback can change them.
        var hour = r.getString("time").substringBefore(":").toInt(); var minute = r.getString("time").substringAfter(":").toInt()
        val timeButton = button("שעה · ${r.getString("time")}") {}
        timeButton.setOnClickListener { TimePickerDialog(this, { _, h, m -> hour = h; minute = m; timeButton.text = "שעה · %02d:%02d".format(Locale.US, h, m) }, hour, minute, true).show() }
        timeButton.also(body::addView)
        label("באילו ימים?", 19f).also(body::addView)
        val selected = List(r.getJSONArray("days").length()) { r.getJSONArray("days").getInt(it) }.toSet()
        val boxes = days.mapIndexed { i, d -> CheckBox(this).apply { text = d; setTextColor(ink); isChecked = selected.contains(i); minHeight = 48.dp } }
        // Seven boxes split into rows of 4 and 3, and every box gets equal weight within its row.
        boxes.chunked(4).forEach { rowBoxes -> LinearLayout(this).also { h -> rowBoxes.forEach { h.addView(it, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)) }; body.addView(h) } }
        if (r.getString("kind") == "protein") label("תזכורת לבחירתך בלבד. היא אינה קובעת צורך בתוסף או מינון.", 14f, muted).also(body::addView)
        button("שמירת תזכורת") {
            val chosen = boxes.indices.filter { boxes[it].isChecked }
            if (title.text.isNullOrBlank() || chosen.isEmpty()) {
                Toast.makeText(this, "הזינו שם ובחרו לפחות יום אחד", Toast.LENGTH_LONG).show(); return@button
            }
            r.put("title", title.text.toString().trim()).put("enabled", enabled.isChecked)
                .put("days", JSONArray(chosen)).put("time", "%02d:%02d".format(Locale.US, hour, minute))
            // Replaces by id: any entry with the same id is dropped and r is appended. A new
            // reminder is simply added, and an edited one moves to the end of the list.
            save(rows().filterNot { it.getString("id") == r.getString("id") } + r)
        }.also { saveButton ->
            body.addView(saveButton)
            // The delete button appears only for reminders that already exist in document, not for
            // new ones from chooseKind.
            if (rows().any { it.getString("id") == r.getString("id") }) {
                button("מחיקת התזכורת") { save(rows().filterNot { it.getString("id") == r.getString("id") }) }.also(body::addView)
            }
        }
    }

    private fun save(items: List<JSONObject>) {
        // Taps made while a request is pending are ignored. busy is cleared in the reply callback.
        if (busy) return
        busy = true
        api.saveReminders(JSONObject().put("revision", document.getInt("revision")).put("items", JSONArray(items))) { data, err -> ui {
            busy = false
            // On failure document is kept and the edit screen stays open, so the user can try
            // again.
            if (data == null) Toast.makeText(this, err, Toast.LENGTH_LONG).show()
            else { document = data; PersonalReminders.apply(this, data); show() }
        } }
    }

    override fun onResume() { super.onResume(); document.has("items") }
}
