/*
 * Stand-in for the one extension of androidx.navigation:navigation-ui-ktx that MainActivity calls;
 * that artifact is not served here. It hands on to NavigationUI of navigation-ui 2.3.5, which is.
 */
package androidx.navigation.ui

import androidx.navigation.NavController
import com.google.android.material.bottomnavigation.BottomNavigationView

fun BottomNavigationView.setupWithNavController(navController: NavController) =
    NavigationUI.setupWithNavController(this, navController)
