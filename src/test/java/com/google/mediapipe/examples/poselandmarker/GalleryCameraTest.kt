/*
 * Tests MainActivity's gallery and camera screens: list search and brand chips, navigation to the
 * permissions or camera destination, and the gallery's plan, meal, set and chat panels against the
 * stub backend. The camera test feeds ready-made pose landmark lists to CameraFragment.detectPose,
 * which the stub PoseLandmarker hands straight back as results. It then checks the rep count on
 * screen and the session the stub recorded when the camera closed.
 */
package com.google.mediapipe.examples.poselandmarker

import android.Manifest
import android.widget.EditText
import androidx.navigation.fragment.NavHostFragment
import com.google.mediapipe.examples.poselandmarker.fragment.CameraFragment
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class GalleryCameraTest : AppTest() {
    private fun start() = launch(MainActivity::class.java)

    /**
     * The navigation host lives in the activity's fragment_container; its navController tells
     * which destination is current.
     */
    private fun navHost(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.fragment_container) as NavHostFragment

    private fun destination(main: MainActivity) = navHost(main).navController.currentDestination!!.id

    private fun field(id: Int) = activity!!.findViewById<EditText>(id)

    @Test
    fun searchAndBrandChipFilterTheList() {
        start()
        field(R.id.search_input).setText("press")
        // "press" is expected to match seven machines in the content seed.
        assertTrue(shows("7 תוצאות"))
        // The Precor chip narrows the same search to one machine.
        click("Precor")
        assertTrue(shows("1 תוצאות") && shows("Discovery Chest Press") && !shows("Insignia Shoulder Press"))
        click("הכול")
        assertTrue(shows("7 תוצאות"))
    }

    @Test
    fun choosingAMachineWithoutCameraOpensPermissions() {
        val main = start()
        click("בחר והתחל אימון חי")
        // Without camera permission, choosing a machine is expected to land on the permissions
        // destination.
        assertEquals(R.id.permissions_fragment, destination(main))
    }

    @Test
    fun squatFramesCountRepsAndReportTheSession() {
        // Granted before launch, so choosing a machine goes straight to the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val main = start()
        click("בחר והתחל אימון חי")
        assertEquals(R.id.camera_fragment, destination(main))
        assertTrue(shows("Nautilus Inspiration Leg Press"))
        // The nav host's primary navigation fragment is the one currently shown, here the camera
        // screen.
        val camera = navHost(main).childFragmentManager.primaryNavigationFragment as CameraFragment
        // Hips, knees and ankles (23-28): straight legs give 180°, bent knees 90°.
        fun pose(bent: Boolean) = List(33) { i ->
            when (i) { 23, 24 -> NormalizedLandmark.create(if (bent) .7f else .5f, if (bent) .7f else .5f, 0f)
                // Straight: hip (.5,.5), knee (.5,.7), ankle (.5,.9) lie on one line, 180°. Bent:
                // the hip moves to (.7,.7), so knee-to-hip is (.2,0) and knee-to-ankle (0,.2),
                // 90°.
                25, 26 -> NormalizedLandmark.create(.5f, .7f, 0f)
                else -> NormalizedLandmark.create(.5f, .9f, 0f) }
        }
        // Straight, bent, straight, bent, straight: two bends each followed by a return, so two
        // reps.
        listOf(false, true, false, true, false).forEach { camera.detectPose(pose(it)) }
        waitFor("2 חזרות")
        assertTrue(shows("90°") || shows("180°"))
        activity!!.findViewById<android.view.View>(R.id.close_camera).performClick()
        // Only a session whose end was reported carries reps, so this waits for the close to reach
        // the stub.
        waitUntil { backend.sessions(token()).any { it.has("reps") } }
        val session = backend.sessions(token()).first { it.has("reps") }
        // The session is expected under the squat exercise id, even though the machine shown is
        // the leg press.
        assertEquals("squat", session.getString("exerciseId"))
        assertEquals(2, session.getInt("reps"))
        assertEquals(R.id.gallery_fragment, destination(main))
    }

    @Test
    fun galleryPanelsShowTheBackendAnswers() {
        val main = start()
        click("בניית תוכנית")
        waitFor("אימון 1 —")
        click("הצעות ארוחה")
        waitFor("אינן ייעוץ תזונתי")
        click("שמירת סט")
        assertEquals("יש להזין משקל וחזרות", ShadowToast.getTextOfLatestToast())
        field(R.id.set_weight).setText("100"); field(R.id.set_reps).setText("6")
        click("שמירת סט")
        // 100 kg for 6 reps by the stub's Epley rule: 100 × (1 + 6/30) = 120.0.
        waitUntil { ShadowToast.getTextOfLatestToast().orEmpty().contains("1RM משוער 120.0") }
        field(R.id.chat_input).setText("how to use the leg press")
        click("שליחה")
        waitFor("formcoach://exercise/nautilus_leg_press")
        // Replies that arrive after the user left the gallery for a machine are dropped.
        listOf(R.id.create_plan_button, R.id.nutrition_button, R.id.chat_button, R.id.save_set_button).forEach { main.findViewById<android.view.View>(it).performClick() }
        views(top()!!).first { it is android.widget.Button && it.text == "בחר והתחל אימון חי" }.performClick()
        navHost(main).childFragmentManager.executePendingTransactions()
        // The second save-set click still has 100 and 6 in its fields, so the stub must end up
        // with two sets.
        waitUntil { backend.sets(token()).size == 2 }
        // The late replies must leave navigation on the permissions destination.
        assertEquals(R.id.permissions_fragment, destination(main))
    }
}
