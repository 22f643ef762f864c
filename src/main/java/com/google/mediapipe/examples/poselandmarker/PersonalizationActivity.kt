/*
 * The personal profile screen: it hosts WellnessUi's profile editor and closes once the profile is
 * saved or deleted.
 */
package com.google.mediapipe.examples.poselandmarker

import android.os.Bundle

class PersonalizationActivity : FlowActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        page("הפרופיל האישי")
        WellnessUi(this).showProfile { finish() }
    }
}
