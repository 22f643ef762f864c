package com.google.mediapipe.examples.poselandmarker

object ExerciseLinks {
    fun id(url: String) = Regex("^formcoach://exercise/([a-z][a-z0-9_]{0,79})$").matchEntire(url)?.groupValues?.get(1)
}
