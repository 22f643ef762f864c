package com.google.mediapipe.examples.poselandmarker

import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class MainActivityTest : AppTest() {
    /** The start command: launches the app and prints what its first screen shows. */
    @Test
    fun startShowsMachineList() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("תוצאות")
        println("First screen:\n" + screen().joinToString("\n"))
        assertTrue(shows("Nautilus Inspiration Leg Press"))
    }
}
