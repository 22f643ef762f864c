/*
 * Stand-in for CameraX's PreviewView (androidx.camera is not served here). The camera is a device
 * that can't be had: this is a plain frame where the preview would show.
 */
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class PreviewView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
