/*
 * Shows the guide for one exercise named by the exercise_id extra. After checking the ID's shape,
 * it calls ContentRepository.refresh and, inside ui, rebuilds the body from the machine with that
 * ID. The body holds live coaching or a notice, an optional plan line from the plan extras, an
 * embedded video, its source, numbered steps and a set-logging button. The video WebView is kept
 * in a field so the activity's pause, resume and destroy callbacks reach it.
 */
package com.google.mediapipe.examples.poselandmarker

import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.LinearLayout

class ExerciseGuideActivity : FlowActivity() {
    override val brandedFlow = true
    private var video: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        page("הדרכת תרגיל")
        body.addView(label("טוען את ההדרכה מהמאגר…"))

        val id = intent.getStringExtra("exercise_id").orEmpty()
        // Accepts 1 to 80 characters: a lowercase letter, then lowercase letters, digits or
        // underscores. "squat_2" passes; "Squat" or an empty string shows the error and stops.
        if (!id.matches(Regex("[a-z][a-z0-9_]{0,79}"))) {
            body.removeAllViews()
            body.addView(label("קישור התרגיל אינו תקין."))
            return
        }

        ContentRepository.refresh(this, true) { content, online ->
            ui {
                body.removeAllViews()
                // No match leaves only a message and a link to the workouts library.
                val exercise = content.machines.firstOrNull { it.id == id }
                if (exercise == null) {
                    body.addView(label("התרגיל אינו זמין במאגר. אפשר לבחור תרגיל אחר בספרייה."))
                    body.addView(button("לספריית התרגילים") { AppNavigation.open(this, "workouts") })
                    return@ui
                }
                page(exercise.name)
                if (!online) body.addView(label("מציג את ההדרכה השמורה. אין כרגע חיבור לעדכון מהשרת.", 13f, muted))
                body.addView(label(exercise.muscles, 16f, accent))
                if (LiveCoaching.supports(exercise.id)) {
                    body.addView(button("תיקון תנועה בלייב · פתיחת מצלמה") { LiveCoaching.start(this, exercise) })
                } else {
                    body.addView(label("לתרגיל הזה זמינים סרטון ורישום סט. משוב תנועה בלייב אינו נתמך עדיין.", 13f, muted))
                }
                // The default of 0 hides the plan line and passes null as the plan hint to
                // SetLogger.
                val planSets = intent.getIntExtra("plan_sets", 0)
                if (planSets > 0) {
                    body.addView(label(
                        "$planSets סטים · ${intent.getStringExtra("plan_reps")} חזרות · " +
                            "מנוחה ${intent.getIntExtra("plan_rest", 0)} שניות",
                        15f,
                        muted
                    ))
                }
                val webView = WebView(this)
                webView.settings.javaScriptEnabled = true
                webView.settings.domStorageEnabled = true
                // Video playback waits for a tap instead of starting on load.
                webView.settings.mediaPlaybackRequiresUserGesture = true
                webView.webChromeClient = WebChromeClient()
                val html = assets.open("youtube_embed.html").bufferedReader().use { it.readText() }
                    .replace("VIDEO_ID", exercise.guide.videoId)
                webView.loadDataWithBaseURL("https://app.example/", html, "text/html", "UTF-8", null)
                video = webView
                // Full width; the height is fixed at 220 dp.
                body.addView(video, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(220)))
                body.addView(label(exercise.guide.source, 13f, muted))
                exercise.guide.steps.forEachIndexed { index, step -> body.addView(label("${index + 1}. $step")) }
                body.addView(button("רישום סט לתרגיל") {
                    SetLogger.show(this, exercise.id, planSets.takeIf { it > 0 }?.let {
                        "בתוכנית: $it סטים · ${intent.getStringExtra("plan_reps")} חזרות"
                    })
                })
            }
        }
    }

    override fun onPause() {
        video?.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        video?.onResume()
    }

    override fun onDestroy() {
        // The field is cleared after destroy, so later lifecycle calls skip the WebView.
        video?.stopLoading()
        video?.destroy()
        video = null
        super.onDestroy()
    }
}
