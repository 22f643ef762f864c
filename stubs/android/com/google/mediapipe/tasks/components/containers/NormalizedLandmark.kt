/*
 * Stand-in for MediaPipe's NormalizedLandmark (com.google.mediapipe:tasks-vision is not served
 * here): one pose point, x and y as fractions of the frame's width and height.
 */
package com.google.mediapipe.tasks.components.containers

class NormalizedLandmark private constructor(private val x: Float, private val y: Float, private val z: Float) {
    fun x() = x
    fun y() = y
    fun z() = z

    companion object {
        @JvmStatic fun create(x: Float, y: Float, z: Float) = NormalizedLandmark(x, y, z)
    }
}
