/*
 * Builds the settings screen as a column of buttons that open the profile (in edit mode), plan,
 * reminders, the system app-details page and the membership view. It also offers a content-refresh
 * button and a muted version label.
 */
package com.google.mediapipe.examples.poselandmarker

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings

class SettingsActivity : FlowActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        page("הגדרות")
        body.addView(label("החשבון וההעדפות שלך", 24f))
        body.addView(choiceButton("הפרופיל האישי · מטרות, ניסיון ואלרגנים") {
            startActivity(Intent(this, PersonalizationActivity::class.java).putExtra("edit", true))
        })
        body.addView(choiceButton("התוכנית האישית שלי") {
            startActivity(Intent(this, GoalPlansActivity::class.java))
        })
        body.addView(choiceButton("תזכורות · אימונים, שתייה וחלבון") {
            startActivity(Intent(this, RemindersActivity::class.java))
        })
        body.addView(choiceButton("הרשאות והתראות במכשיר") {
            // Opens the system app-details page for this package, where permissions and
            // notifications are managed.
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
        })
        body.addView(choiceButton("המנוי שלי") { WellnessUi(this).showMembership() })
        // The button gets its real handler afterwards, because that handler has to disable and
        // relabel this same button.
        val updateContent = choiceButton("רענון תוכן מהשרת") {}
        updateContent.setOnClickListener {
            updateContent.isEnabled = false
            updateContent.text = "מעדכן…"
            ContentRepository.refresh(this, true) { _, ok ->
                ui {
                    // The button is re-enabled on either outcome, and its label shows whether the
                    // refresh succeeded.
                    updateContent.isEnabled = true
                    updateContent.text = if (ok) "התוכן מעודכן · רענון נוסף" else "אין חיבור · ניסיון נוסף"
                }
            }
        }
        body.addView(updateContent)
        body.addView(label("FormCoach 0.17.7", 14f, muted))
    }
    override val brandedFlow = true
}
