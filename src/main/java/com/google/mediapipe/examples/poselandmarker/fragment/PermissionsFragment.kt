package com.google.mediapipe.examples.poselandmarker.fragment

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.mediapipe.examples.poselandmarker.R

/** Asks for the camera and goes on to the camera screen once it is granted. */
class PermissionsFragment : Fragment() {

    private val requestPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) Toast.makeText(requireContext(), "נדרשת הרשאת מצלמה לאימון חי", Toast.LENGTH_LONG).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!hasPermissions(requireContext())) requestPermissionLauncher.launch(Manifest.permission.CAMERA)
    }

    /** Runs again once the permission dialog closes, so a granted camera goes on from here. */
    override fun onResume() {
        super.onResume()
        if (hasPermissions(requireContext())) findNavController().navigate(R.id.action_permissions_to_camera)
    }

    companion object {
        fun hasPermissions(context: Context) =
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }
}
