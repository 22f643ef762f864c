/*
 * Holds one content area's body-area id, display label and image path.
 */
package com.google.mediapipe.examples.poselandmarker

import com.google.mediapipe.examples.poselandmarker.fragment.BodyArea

data class ContentArea(val id: BodyArea, val label: String, val imageUrl: String)
