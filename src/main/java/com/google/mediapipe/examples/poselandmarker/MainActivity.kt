/*
 * Hosts the navigation graph behind a bottom navigation bar. It sends intents carrying a "live"
 * route extra to the camera screen, or to the permissions screen when camera access is missing.
 * AppMessaging is scheduled on every creation before the launch intent is routed.
 */
package com.google.mediapipe.examples.poselandmarker

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupWithNavController
import com.google.mediapipe.examples.poselandmarker.databinding.ActivityMainBinding
import com.google.mediapipe.examples.poselandmarker.fragment.PermissionsFragment

class MainActivity : AppCompatActivity() {

    private lateinit var activityMainBinding: ActivityMainBinding
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityMainBinding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(activityMainBinding.root)

        // Set up the navigation host
        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.fragment_container) as NavHostFragment
        val navController = navHostFragment.navController

        // Set up the bottom navigation for use with the NavController
        activityMainBinding.navigation.setupWithNavController(navController)
        // Tapping the tab that is already selected does nothing instead of navigating again.
        activityMainBinding.navigation.setOnNavigationItemReselectedListener {
            // ignore the reselection
        }
        AppMessaging.schedule(this)
        route(intent)
    }

    /**
     * Intents delivered to an instance that is already running go through the same routing as the
     * launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        route(intent)
    }

    /** AppNavigation's "live" route opens the camera for the machine LiveCoaching stored. */
    private fun route(intent: Intent) {
        // A missing extra yields null, which also returns early.
        if (intent.getStringExtra("route") != "live") return
        val navController = (supportFragmentManager.findFragmentById(R.id.fragment_container) as NavHostFragment).navController
        navController.navigate(if (PermissionsFragment.hasPermissions(this)) R.id.camera_fragment else R.id.permissions_fragment)
    }

    override fun onBackPressed() {
        // Back closes the whole activity rather than popping the navigation back stack.
        this.finish()
    }
}
