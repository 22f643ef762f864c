/*
 * Sizes the frame's height from its last child, treated as the photo, but never below
 * baselineHeight.
 */
package com.google.mediapipe.examples.poselandmarker

import android.content.Context
import android.widget.FrameLayout

class ContentPhotoFrame(
    context: Context,
    private val baselineHeight: Int,
) : FrameLayout(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val photo = if (childCount > 0) getChildAt(childCount - 1) else null
        if (photo != null) {
            // An unspecified height lets the photo report its natural height for the given width.
            measureChildWithMargins(
                photo,
                widthMeasureSpec,
                0,
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                0,
            )
        }
        // With a baseline of 300, a 200 px photo and 16 px padding on each side, the height is
        // 300. A 400 px photo gives 432.
        val height = maxOf(
            baselineHeight,
            (photo?.measuredHeight ?: 0) + paddingTop + paddingBottom,
        )
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
        )
    }
}
