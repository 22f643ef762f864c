/*
 * Stand-in for the one extension of androidx.navigation:navigation-fragment-ktx that the fragments
 * call; that artifact is not served here. It hands on to NavHostFragment of navigation-fragment
 * 2.3.5, which is.
 */
package androidx.navigation.fragment

import androidx.fragment.app.Fragment
import androidx.navigation.NavController

fun Fragment.findNavController(): NavController = NavHostFragment.findNavController(this)
