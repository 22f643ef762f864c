/*
 * Tests the secondary screens one flow at a time: each test launches an activity, clicks by shown
 * text and waits for the stub backend's answers to appear. The checks are on shown texts, the
 * intent of the activity started next, and data the stub or the app's preferences stored. Several
 * expected texts come straight from the stub's computed replies, so changing the stub's numbers or
 * labels changes what these tests must see.
 */
package com.google.mediapipe.examples.poselandmarker

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FlowScreensTest : AppTest() {

    @Test
    fun settingsButtonsOpenProfilePlanRemindersAndMembership() {
        launch(SettingsActivity::class.java)
        click("הפרופיל האישי")
        // started() only reads the next started intent, so the settings screen stays on top for
        // the following clicks.
        assertEquals(PersonalizationActivity::class.java.name, started())
        click("התוכנית האישית שלי")
        assertEquals(GoalPlansActivity::class.java.name, started())
        click("תזכורות")
        assertEquals(RemindersActivity::class.java.name, started())
        click("המנוי שלי")
        // The stub answers an unpaid device with no active membership, and the subscription name
        // comes from the same reply.
        waitFor("אין מנוי פעיל למכשיר הזה.")
        assertTrue(shows("FormCoach Plus"))
    }

    @Test
    fun profileIsSavedAndReadBack() {
        launch(PersonalizationActivity::class.java)
        waitFor("המטרה שלי")
        // The first Spinner on screen is taken as the goal picker; index 2 is expected to read
        // back as the strength goal after relaunch.
        val goal = views(top()!!).filterIsInstance<android.widget.Spinner>().first()
        goal.setSelection(2)
        click("שמירת פרופיל")
        // Saving is expected to finish the activity, and the relaunch must then read the saved
        // goal back.
        waitUntil { activity!!.isFinishing }
        launch(PersonalizationActivity::class.java)
        waitFor("כוח ובניית שריר")
    }

    @Test
    fun goalPlanIsBuiltThroughItsStepsAndItsDaysOpen() {
        launch(GoalPlansActivity::class.java)
        waitFor("כוח")
        click("כוח")
        click("חדר כושר")
        click("מתחילים")
        click("2 ימים בשבוע")
        // For beginner and two days the stub builds the plan name from the goal title and day
        // count, level index 0 giving 2 sets of 8-12 reps.
        waitFor("כוח · 2 ימים בשבוע")
        assertTrue(shows("חדר כושר · מתחילים"))
        // The stub gives the first day weekday 0, which the screen shows as Sunday, and names it
        // with the goal title and day number 1.
        click("יום ראשון · כוח 1")
        assertTrue(shows("2 סטים · 8-12 חזרות"))
        // The trailing newline narrows the match to a view whose text goes on after the exercise
        // name, the first non-cardio machine in the content seed.
        click("Nautilus Inspiration Leg Press\n")
        assertEquals(ExerciseGuideActivity::class.java.name, started())
    }

    @Test
    fun exerciseGuideLogsASetAndOpensLiveCoaching() {
        launch(ExerciseGuideActivity::class.java, Intent(app, ExerciseGuideActivity::class.java).putExtra("exercise_id", "Bad-Id"))
        // An id that does not fit the expected form shows the error text without loading a guide.
        assertTrue(shows("קישור התרגיל אינו תקין."))
        launch(ExerciseGuideActivity::class.java, Intent(app, ExerciseGuideActivity::class.java).putExtra("exercise_id", "dumbbell_curl")
            .putExtra("plan_sets", 3).putExtra("plan_reps", "10-12").putExtra("plan_rest", 75))
        waitFor("3. יורדים לאט")
        // The plan extras are shown as given: 3 sets, "10-12" reps, 75 seconds rest.
        assertTrue(shows("3 סטים · 10-12 חזרות · מנוחה 75 שניות"))
        click("רישום סט לתרגיל")
        // A comma decimal, "12,5", must reach the backend as 12.5.
        fields()[0].setText("12,5"); fields()[1].setText("12")
        click("שמירת סט")
        waitFor("הסט נשמר. אפשר לרשום את הסט הבא.")
        // single() also fails unless exactly one set was sent.
        val saved = backend.sets(token()).single()
        assertEquals(listOf("dumbbell_curl", 12.5, 12), listOf(saved.getString("exerciseId"), saved.getDouble("weightKg"), saved.getInt("reps")))
        assertTrue("Dumbbell Biceps Curl" in app.getSharedPreferences("formcoach_ui", Context.MODE_PRIVATE).getString("sets", "")!!)
        // top() prefers a showing dialog, so the set dialog is dismissed before clicking on the
        // guide screen itself.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss()
        click("תיקון תנועה בלייב")
        val live = shadowOf(activity).nextStartedActivity
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        // The intent the guide started is launched as MainActivity, with the camera granted first,
        // so the camera screen shows the chosen exercise.
        launch(MainActivity::class.java, live)
        assertTrue(activity!!.findViewById<TextView>(R.id.machine_title).let { it.isShown && it.text == "Dumbbell Biceps Curl" })
    }

    @Test
    fun bodyMeasurementRefusesOutOfRangeAndShowsInHistory() {
        launch(BodyMetricsActivity::class.java)
        waitFor("＋ מדידה חדשה")
        click("＋ מדידה חדשה")
        fields()[0].setText("500")
        click("הבא · הרכב גוף")
        // 500 is refused on screen with the 20.0–400.0 range, the same range the stub checks for
        // weight.
        assertEquals("ערך בין 20.0 ל־400.0", fields()[0].error)
        // 81 kg and 180 cm are within range; the history is expected to show the weight with one
        // decimal.
        fields()[0].setText("81"); fields()[1].setText("180")
        click("הבא · הרכב גוף")
        click("הבא · סיכום ושמירה")
        click("שמירת מדידה")
        waitFor("היסטוריית מדידות")
        click("היסטוריית מדידות")
        assertTrue(shows("משקל 81.0 ק״ג"))
    }

    @Test
    fun waterEntriesAddUpAndAGoalIsSet() {
        launch(WellbeingActivity::class.java, Intent(app, WellbeingActivity::class.java).putExtra("mode", "water"))
        waitFor("＋ 250 מ״ל")
        click("＋ 250 מ״ל")
        // Membership in screen() needs a text equal to "250 מ״ל", unlike shows(), which would also
        // match the "＋ 250 מ״ל" button.
        waitUntil { "250 מ״ל" in screen() }
        click("＋ 500 מ״ל")
        waitUntil { "750 מ״ל" in screen() }
        click("הגדרת יעד אישי")
        fields()[0].setText("2000")
        click("שמירת יעד")
        // 250 + 500 = 750 ml drunk, so a 2000 ml goal leaves 1250 ml.
        waitFor("נותרו 1250 מ״ל ליעד")
    }

    @Test
    fun stretchTimerCountsDown() {
        launch(WellbeingActivity::class.java)
        waitFor("רגליים")
        click("רגליים")
        click("מתיחת hamstrings")
        // The stub gives every stretch 30 seconds.
        assertTrue(shows("30 שניות"))
        click("התחלה / השהיה")
        // Ten seconds of main-looper time are expected to take the timer from 30 to 20 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(shows("20 שניות"))
    }

    @Test
    fun coachReplyWithAnExerciseLinkOpensTheGuide() {
        launch(SettingsActivity::class.java)
        click("מאמן")
        // Waits for a text starting with the send label, which marks the chat screen as ready
        // before typing.
        waitUntil { screen().any { it.startsWith("שלח למאמן") } }
        fields().last().setText("how do I use the leg press")
        click("שלח למאמן")
        waitFor("מדריך התרגיל")
        val reply = views(top()!!).filterIsInstance<TextView>().first { "מדריך התרגיל" in it.text.toString() }
        (reply.text as Spanned).getSpans(0, reply.text.length, ClickableSpan::class.java).single().onClick(reply)
        val guide = shadowOf(activity).nextStartedActivity
        assertEquals(ExerciseGuideActivity::class.java.name, guide.component!!.className)
        // The stub picks the first machine whose name, id or muscles contain a word of over two
        // letters from the message, expected here to be the leg press.
        assertEquals("nautilus_leg_press", guide.getStringExtra("exercise_id"))
    }

    @Test
    fun nutritionMenusStayBehindTheSubscription() {
        launch(SettingsActivity::class.java)
        click("תזונה")
        // The stub answers the catalogue with 402 for an unpaid device, so only the subscription
        // notice shows.
        waitFor("התפריטים זמינים במנוי FormCoach Plus")
        assertTrue(!shows("יום מאוזן"))
        // Marking the device paid on the stub makes the second request return the menus.
        backend.paid.add(backend.deviceId(token()))
        click("תזונה")
        waitFor("יום מאוזן")
    }

    /** Decoding the photo needs Robolectric's native graphics. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    fun machinePhotoIsSentForIdentificationAndItsAnswerShown() {
        launch(MachinePhotoActivity::class.java)
        val photo = File(app.cacheDir, "machine.png")
        // A 40 × 30 black PNG in the cache folder is handed back as the gallery result.
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", photo)
        click("מהגלריה")
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(photo)))
        // The button must be both shown and enabled, which is taken to mean the photo has been
        // loaded.
        waitUntil { screen().any { it == "זיהוי המכשיר והמשקל" } && views(activity!!.window.decorView).any { it is TextView && it.text == "זיהוי המכשיר והמשקל" && it.isEnabled } }
        click("זיהוי המכשיר והמשקל")
        // The stub's reply describes the photo by its byte count and reports no weight.
        waitFor("תמונה של")
        assertTrue(shows("לא זוהה משקל בתמונה."))
    }
}
