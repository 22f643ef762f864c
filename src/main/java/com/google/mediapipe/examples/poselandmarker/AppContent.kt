/*
 * Turns one JSON content document into an AppContent that holds home text, body areas, gym
 * machines, quick plans and training categories. parse reads the sections in order and then checks
 * the references between them: each machine must name a listed area, and each category may list
 * only existing machine ids. A missing key, a wrong type, an unknown enum name or a failed require
 * throws, so parse never returns partial content.
 */
package com.google.mediapipe.examples.poselandmarker

import com.google.mediapipe.examples.poselandmarker.fragment.BodyArea
import com.google.mediapipe.examples.poselandmarker.fragment.GymMachine
import org.json.JSONArray
import org.json.JSONObject

data class AppContent(
    val revision: Int,
    val home: JSONObject,
    val areas: List<ContentArea>,
    val machines: List<GymMachine>,
    val plans: List<QuickPlan>,
    val trainingCategories: List<TrainingCategory>,
) {
    companion object {
        fun parse(raw: String): AppContent {
            val root = JSONObject(raw)
            // Only schema version 1 is accepted, and any other value throws
            // IllegalArgumentException.
            require(root.getInt("schemaVersion") == 1)
            val home = root.getJSONObject("home")
            // getString throws when a key is absent, and require also rejects blank values.
            listOf("headline", "subtitle", "heroTitle", "heroSubtitle", "heroImage", "browseImage", "plansImage")
                .forEach { require(home.getString(it).isNotBlank()) }

            val areasJson = root.getJSONArray("areas")
            val areas = (0 until areasJson.length()).map {
                val item = areasJson.getJSONObject(it)
                // BodyArea.valueOf throws unless the id exactly matches an enum constant name.
                ContentArea(
                    BodyArea.valueOf(item.getString("id")),
                    item.getString("label"),
                    item.getString("imageUrl"),
                )
            }
            val machineJson = root.getJSONArray("machines")
            // The array must hold between 1 and 500 machines, so an empty array fails.
            require(machineJson.length() in 1..500)
            val machines = (0 until machineJson.length()).map {
                val item = machineJson.getJSONObject(it)
                val guideJson = item.getJSONObject("guide")
                val steps = guideJson.getJSONArray("steps")
                val videoId = guideJson.getString("videoId")
                // A video id must be exactly 11 letters, digits, underscores or hyphens.
                require(Regex("[A-Za-z0-9_-]{11}").matches(videoId))
                // A missing or blank series becomes null, and station is null when it is absent or
                // JSON null. equipmentType defaults to free_weight only when brand equals the
                // literal in the code, and to machine otherwise.
                GymMachine(
                    item.getString("id"), item.getString("brand"), item.getString("name"),
                    item.getString("muscles"), item.getString("tracker"),
                    BodyArea.valueOf(item.getString("area")),
                    item.optString("series").ifBlank { null },
                    if (item.has("station") && !item.isNull("station")) item.getInt("station") else null,
                    item.getString("imageUrl"),
                    ExerciseGuide(guideJson.getString("videoId"), guideJson.getString("source"),
                        (0 until steps.length()).map { s -> steps.getString(s) }),
                    item.optString("imageNote"),
                    item.optString("equipmentType", if (item.getString("brand") == "משקל חופשי") "free_weight" else "machine"),
                )
            }
            // A duplicate id shrinks the set below the list size and fails.
            require(machines.map { it.id }.toSet().size == machines.size)
            // A machine whose area is missing from areas fails the whole parse.
            require(machines.all { machine -> areas.any { it.id == machine.area } })

            val plansJson = root.getJSONArray("quickPlans")
            val plans = (0 until plansJson.length()).map {
                val item = plansJson.getJSONObject(it)
                QuickPlan(item.getString("id"), item.getString("label"), item.getString("name"),
                    item.getString("summary"), item.getString("schedule"))
            }
            // This section is optional, and leaving it out yields no categories.
            val categoriesJson = root.optJSONArray("trainingCategories") ?: JSONArray()
            require(categoriesJson.length() <= 40)
            val trainingCategories = (0 until categoriesJson.length()).map { index ->
                val item = categoriesJson.getJSONObject(index)
                val machineIds = item.getJSONArray("machineIds").let { ids ->
                    (0 until ids.length()).map(ids::getString)
                }
                // Duplicates are rejected here because toSet below would merge them without
                // notice.
                require(machineIds.distinct().size == machineIds.size)
                require(machineIds.all { id -> machines.any { it.id == id } })
                val id = item.getString("id")
                // For example, legs_1 passes while Legs and 1legs fail, with at most 80
                // characters.
                require(Regex("[a-z][a-z0-9_]{0,79}").matches(id))
                require(item.getString("label").isNotBlank())
                TrainingCategory(id, item.getString("label"), item.getString("imageUrl"),
                    machineIds.toSet(), item.getBoolean("visible"))
            }
            // Category ids must be unique across all categories.
            require(trainingCategories.map { it.id }.distinct().size == trainingCategories.size)
            return AppContent(root.getInt("revision"), home, areas, machines, plans, trainingCategories)
        }
    }
}
