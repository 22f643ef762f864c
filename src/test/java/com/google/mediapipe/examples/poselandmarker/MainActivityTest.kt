package com.google.mediapipe.examples.poselandmarker

import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : AppTest() {
    /** The start command: launches the app and prints what its first screen shows. */
    @Test
    fun startShowsMachineList() {
        launch(MainActivity::class.java)
        waitFor("תוצאות")
        println("First screen:\n" + screen().joinToString("\n"))
        assertTrue(shows("Nautilus Inspiration Leg Press"))
    }
}
