/*
 * One machine or free-weight exercise. GalleryFragment's list gives the first five fields; the
 * content document gives them all.
 */
package com.google.mediapipe.examples.poselandmarker.fragment

import com.google.mediapipe.examples.poselandmarker.ExerciseGuide

data class GymMachine(
    val id: String,
    val brand: String,
    val name: String,
    val muscles: String,
    val tracker: String,
    val area: BodyArea? = null,
    val series: String? = null,
    val station: Int? = null,
    val imageUrl: String = "",
    val guide: ExerciseGuide = ExerciseGuide("", "", emptyList()),
    val imageNote: String = "",
    val equipmentType: String = "machine",
)

/** The content document names areas by these constant names. */
enum class BodyArea { LEGS, CHEST, BACK, SHOULDERS, ARMS, CORE, CARDIO }
