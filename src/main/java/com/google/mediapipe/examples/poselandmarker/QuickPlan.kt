/*
 * Plain value holders for a quick plan and for a training category with its machine ids.
 */
package com.google.mediapipe.examples.poselandmarker

data class QuickPlan(val id: String, val label: String, val name: String, val summary: String, val schedule: String)

data class TrainingCategory(val id: String, val label: String, val imageUrl: String, val machineIds: Set<String>, val visible: Boolean)
