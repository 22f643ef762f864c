/*
 * Builds code-only bottom-sheet screens for a coach chat, a profile editor, a nutrition catalog
 * with meal and menu detail sheets, and a membership page, all filled from JSON returned by
 * TelemetryClient. Every sheet is opened through sheet(), which records the dialog in a shared
 * weak list so closeSheets can dismiss all open sheets at once. Request callbacks are sent back to
 * the main thread through ui(), which drops them once the activity is finishing or destroyed. Most
 * handlers also return early when their dialog is no longer showing, and buttons that start a
 * request stay disabled until its reply arrives.
 */
package com.google.mediapipe.examples.poselandmarker

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.lang.ref.WeakReference

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Every view here is created against this one activity, and each instance builds its own
 * TelemetryClient from it, so the instance is tied to that activity's lifetime.
 */
internal class WellnessUi(private val activity: Activity) {
    private val api = TelemetryClient(activity)
    /**
     * Shared palette: ink for primary text, muted for secondary text, accent for buttons and icon
     * tints, and surface for cards. All four are opaque and meant for the near-black sheet
     * background.
     */
    private val ink = Color.rgb(245, 246, 239)
    private val muted = Color.rgb(165, 170, 160)
    private val accent = Color.rgb(223, 255, 0)
    private val surface = Color.rgb(25, 27, 24)

    /**
     * Converts dp to pixels and truncates toward zero. At density 2.625, 13 dp gives 34.125, which
     * becomes 34 px.
     */
    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()

    /**
     * runOnUiThread posts the action, or runs it at once when already on the main thread. The
     * finishing and destroyed check happens when the action runs, so callbacks that arrive after
     * the activity closes are discarded.
     */
    private fun ui(action: () -> Unit) = activity.runOnUiThread { if (!activity.isFinishing && !activity.isDestroyed) action() }

    /**
     * Forces right-to-left layout, so children of every column start from the right edge whatever
     * the device locale.
     */
    private fun column() = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; layoutDirection = View.LAYOUT_DIRECTION_RTL }

    /**
     * The padding and extra line spacing are scaled through dp(), so labels keep the same spacing
     * on every density.
     */
    private fun label(value: String, size: Float = 15f, color: Int = ink) = TextView(activity).apply {
        text = value; textSize = size; setTextColor(color); setPadding(0, dp(8), 0, dp(8)); setLineSpacing(dp(3).toFloat(), 1f)
    }

    /**
     * A 24 dp corner radius on a button at least 48 dp tall gives fully rounded ends. The dark
     * text colour keeps the label readable on the accent fill.
     */
    private fun button(value: String, action: () -> Unit) = MaterialButton(activity).apply {
        text = value; isAllCaps = false; setTextColor(Color.rgb(21, 26, 12)); backgroundTintList = ColorStateList.valueOf(accent)
        minHeight = dp(48)
        cornerRadius = dp(24)
        setOnClickListener { action() }
    }

    /**
     * Returns a dialog that is already showing, together with its content column. Callers add
     * their views to the column afterwards, which works because the column already sits inside the
     * dialog's content view.
     */
    private fun sheet(title: String): Pair<BottomSheetDialog, LinearLayout> {
        val dialog = BottomSheetDialog(activity)
        // Drops references whose dialogs have already been collected, so the shared list does not
        // grow with every sheet opened.
        sheets.removeAll { it.get() == null }
        sheets += WeakReference(dialog)
        val body = column().apply {
            setPadding(dp(20), dp(12), dp(20), dp(24))
            setBackgroundColor(Color.rgb(9, 10, 9))
        }
        val heading = LinearLayout(activity)
        heading.gravity = Gravity.CENTER_VERTICAL
        // The title gets weight 1 with zero width, so it takes up the remaining space and pushes
        // the three icon buttons to the end of the row.
        heading.addView(
            label(title, 23f).apply { setTypeface(typeface, android.graphics.Typeface.BOLD) },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        // Opens the set logger on top without dismissing this sheet.
        sheetAction(heading, R.drawable.ic_add_set, "רישום סט") { SetLogger.show(activity) }
        // Dismisses the sheet before navigating, so it does not stay over the home screen.
        sheetAction(heading, R.drawable.ic_home, "בית") { dialog.dismiss(); AppNavigation.home(activity) }
        sheetAction(heading, R.drawable.ic_arrow_back_rtl, "סגירה") { dialog.dismiss() }
        body.addView(heading)
        // The body is wrapped in a scroll view so long content such as recipes or chat history can
        // scroll inside the sheet.
        val scroll = ScrollView(activity).apply { isFillViewport = true; addView(body) }
        dialog.setContentView(scroll)
        // Expansion has to be set once the sheet is shown. With skipCollapsed, dragging the sheet
        // down dismisses it instead of stopping at the half-height state.
        dialog.setOnShowListener {
            dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            dialog.behavior.skipCollapsed = true
        }
        dialog.show()
        return dialog to body
    }

    private fun sheetAction(heading: LinearLayout, icon: Int, title: String, run: () -> Unit) {
        heading.addView(ImageButton(activity).apply {
            setImageResource(icon)
            contentDescription = title
            imageTintList = ColorStateList.valueOf(accent)
            setBackgroundColor(Color.TRANSPARENT)
            setOnClickListener { run() }
        }, LinearLayout.LayoutParams(dp(48), dp(48)))
    }

    /**
     * Opens the chat sheet. Two fetches run in parallel: the experience fetch fills the intro
     * text, and the history fetch adds earlier messages and is the only thing that enables Send. A
     * question leaves through api.chat, and the question and reply bubbles are added only after
     * the reply arrives.
     */
    fun showCoach() {
        val (dialog, body) = sheet("שאל את המאמן")
        val intro = label("טוען את השיחה…", 14f, muted)
        body.addView(intro)
        val welcome = label("המלצות אישיות לפי המשקל, הגובה והמטרות שלך", 18f)
        welcome.setTypeface(welcome.typeface, android.graphics.Typeface.BOLD)
        body.addView(welcome)
        body.addView(label("נתוני הגוף מנוהלים במסך התקדמות ← מדדי גוף. המאמן משתמש בפרופיל השמור להתאמת ההמלצות.", 14f, muted))
        val messages = column()
        body.addView(messages)
        val input = EditText(activity).apply {
            hint = "מה תרצה לשאול?"; setTextColor(ink); setHintTextColor(muted); minLines = 2; maxLines = 5
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }
        body.addView(input, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val state = label("", 13f, muted)
        // lateinit lets the click handler refer to its own button so it can disable it.
        lateinit var send: MaterialButton
        send = button("שלח למאמן ✦") {
            val question = input.text.toString().trim()
            // The text is trimmed before checking, so whitespace-only input counts as empty.
            // Anything longer than 2,000 characters after trimming is rejected before any request
            // is made.
            if (question.isEmpty()) { input.error = "כתבו שאלה"; return@button }
            if (question.length > 2_000) { input.error = "אפשר לכתוב עד 2,000 תווים"; return@button }
            // Disabling Send and the input together blocks a second request while one is in
            // flight. The preset buttons below check the same flag.
            send.isEnabled = false
            input.isEnabled = false
            state.text = "המאמן חושב…"
            // On failure the typed question stays in the input so it can be resent. On success
            // both bubbles are added in order and the input is cleared.
            api.chat(question) { reply, error ->
                ui {
                    if (!dialog.isShowing) return@ui
                    send.isEnabled = true; input.isEnabled = true
                    if (error != null) state.text = error
                    else {
                        showCoachBubble(messages, dialog, "user", question); showCoachBubble(messages, dialog, "assistant", reply.orEmpty())
                        input.text.clear(); state.text = ""
                    }
                }
            }
        }
        // Send stays disabled until the history callback runs. That callback enables it whether or
        // not the history loaded.
        send.isEnabled = false
        body.addView(send, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)))
        body.addView(state)
        body.addView(button("קבלת המלצות אישיות") {
            // The preset buttons do nothing while Send is disabled. performClick sends the canned
            // text through the same checks and request as typed text.
            if (!send.isEnabled) return@button
            input.setText("תן לי המלצות אישיות לאימון ותזונה לפי הפרופיל העדכני שלי, המטרה והניסיון שלי. שאל אם חסרים נתונים נחוצים.")
            send.performClick()
        })
        body.addView(button("דוגמה עם סרטון מהמאגר") {
            if (!send.isEnabled) return@button
            input.setText("תן דוגמה מהמאגר")
            send.performClick()
        })
        // The fallback intro is used when the request fails or the reply has no coach object.
        api.fetch("/v1/experience") { value, _ ->
            ui {
                if (!dialog.isShowing) return@ui
                intro.text = value?.optJSONObject("coach")?.optString("welcome") ?: "שאלו על אימון, טכניקה או ארוחות."
            }
        }
        api.fetch("/v1/coach/history") { value, error ->
            ui {
                if (!dialog.isShowing) return@ui
                // History items are shown in array order. Any role other than "user", including a
                // missing one, renders as a coach bubble.
                value?.optJSONArray("items")?.let(::objects)?.forEach { showCoachBubble(messages, dialog, it.optString("role"), it.optString("content")) }
                send.isEnabled = true
                if (error != null) state.text = "ההיסטוריה אינה זמינה. אפשר לשלוח שאלה חדשה."
            }
        }
    }

    /**
     * User messages are shown as plain text. Every other role goes through ChatMarkdown, whose
     * exercise links dismiss the sheet and open ExerciseGuideActivity with the clicked id.
     */
    private fun showCoachBubble(messages: LinearLayout, dialog: BottomSheetDialog, role: String, content: String) {
        messages.addView(MaterialCardView(activity).apply {
            // The card colour is the only visual difference between the two roles besides the
            // heading line.
            radius = dp(18).toFloat(); cardElevation = 0f; setCardBackgroundColor(if (role == "user") Color.rgb(45, 51, 25) else surface)
            addView(
                label("").apply {
                text = if (role == "user") "אתה\n$content" else SpannableStringBuilder("המאמן\n").append(
                    ChatMarkdown.render(content) { id ->
                        dialog.dismiss()
                        activity.startActivity(Intent(activity, ExerciseGuideActivity::class.java).putExtra("exercise_id", id))
                    }
                )
                // Text direction follows the first strong character and falls back to
                // right-to-left, so a reply that starts in English still lays out left-to-right.
                textDirection = View.TEXT_DIRECTION_FIRST_STRONG_RTL; setPadding(dp(14), dp(10), dp(14), dp(10))
                setTextIsSelectable(true)
                // Only coach bubbles get LinkMovementMethod, since only their rendered text can
                // hold clickable spans.
                if (role != "user") movementMethod = LinkMovementMethod.getInstance()
            })
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(10) })
    }

    /**
     * Loads the stored profile and builds one spinner each for goal, activity and experience. Save
     * sends a copy of the loaded profile with those three keys replaced. Delete sends null
     * instead. onSaved runs only after the server accepts either request.
     */
    fun showProfile(onSaved: () -> Unit) {
        val (dialog, body) = sheet("הפרופיל האישי שלך")
        body.addView(label("העדפות האימון נשמרות בשרת ומשמשות להתאמת המלצות. משקל, גובה ומדידות מעודכנים דרך מדדי הגוף בהתקדמות.", 14f, muted))
        val status = label("טוען פרופיל…", 14f, muted)
        body.addView(status)
        api.fetch("/v1/profile") { value, error ->
            ui {
                if (!dialog.isShowing) return@ui
                // Retry dismisses this sheet and opens a fresh one that fetches again, passing
                // onSaved through unchanged.
                if (value == null) { status.text = error; body.addView(button("נסה שוב") { dialog.dismiss(); showProfile(onSaved) }); return@ui }
                // A reply without a profile object is treated as an empty profile, so every
                // spinner starts on the no-choice entry.
                status.text = ""; val profile = value.optJSONObject("profile") ?: JSONObject()
                // The first value of each pair is what gets stored and the second is what the
                // spinner shows. The empty key stands for no choice.
                val goals = listOf("" to "ללא בחירה", "fitness" to "כושר כללי", "strength" to "כוח ובניית שריר", "mobility" to "גמישות ותנועתיות", "weight_loss" to "ניהול משקל")
                val activities = listOf("" to "ללא בחירה", "low" to "פעילות מועטה", "moderate" to "פעילות בינונית", "high" to "פעילות גבוהה")
                val levels = listOf("" to "ללא בחירה", "beginner" to "מתחילים", "intermediate" to "ניסיון בינוני", "advanced" to "מתקדמים")
                val goal = showProfileChoice(body, profile, "המטרה שלי", "goal", goals)
                val activityLevel = showProfileChoice(body, profile, "רמת הפעילות היומית", "activity", activities)
                val experience = showProfileChoice(body, profile, "ניסיון באימון", "experience", levels)
                // Both buttons are lateinit because each click handler disables the other button,
                // and clear is only created after save.
                lateinit var save: MaterialButton
                lateinit var clear: MaterialButton
                save = button("שמירת פרופיל") {
                    // The string round-trip makes an independent copy, so puts do not change the
                    // loaded profile, and fields not edited here, such as body data, are sent back
                    // unchanged.
                    val payload = JSONObject(profile.toString())
                    listOf(Triple("goal", goal, goals), Triple("activity", activityLevel, activities), Triple("experience", experience, levels)).forEach { (key, spinner, options) ->
                        val selected = options[spinner.selectedItemPosition].first
                        // The no-choice entry is sent as an explicit JSON null, so goal at
                        // position 0 produces "goal": null rather than leaving the old value in
                        // place.
                        payload.put(key, if (selected.isEmpty()) JSONObject.NULL else selected)
                    }
                    save.isEnabled = false
                    clear.isEnabled = false
                    status.text = "שומר…"
                    api.saveProfile(payload) { result, saveError ->
                        ui {
                            if (!dialog.isShowing) return@ui
                            save.isEnabled = true
                            clear.isEnabled = true
                            // A null result means the save failed. Both buttons are re-enabled so
                            // the user can try again.
                            if (result == null) status.text = saveError
                            else { status.text = "הפרופיל נשמר. ההמלצות הבאות יתחשבו בנתונים שלך."; onSaved(); dialog.dismiss() }
                        }
                    }
                }
                body.addView(save)
                clear = button("מחיקת הפרופיל האישי") {
                    MaterialAlertDialogBuilder(activity)
                        .setTitle("למחוק את הפרופיל?")
                        .setMessage("הנתונים יימחקו מהפרופיל בשרת. היסטוריית מדדי הגוף והודעות קודמות בשיחה נשמרות בנפרד.")
                        .setNegativeButton("חזרה", null)
                        .setPositiveButton("מחיקה") { _, _ ->
                            save.isEnabled = false
                            clear.isEnabled = false
                            // Passes null instead of a payload, which this screen treats as the
                            // delete request after confirmation. On success the sheet closes
                            // without a status message.
                            api.saveProfile(null) { result, deleteError ->
                                ui {
                                    if (!dialog.isShowing) return@ui
                                    save.isEnabled = true
                                    clear.isEnabled = true
                                    if (result == null) status.text = deleteError
                                    else {
                                        onSaved()
                                        dialog.dismiss()
                                    }
                                }
                            }
                        }
                        .show()
                }
                body.addView(clear)
            }
        }
    }

    /**
     * Adds a caption and a full-width spinner to the body. The initial selection is the option
     * whose key equals the profile's value for the key.
     */
    private fun showProfileChoice(body: LinearLayout, profile: JSONObject, title: String, key: String, values: List<Pair<String, String>>): Spinner {
        body.addView(label(title, 14f, muted)); val spinner = Spinner(activity).apply {
            adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, values.map { it.second })
            // A missing key gives "", which matches the no-choice entry. An unknown stored value
            // such as "athlete" gives -1, and coerceAtLeast turns that into index 0.
            setSelection(values.indexOfFirst { it.first == profile.optString(key) }.coerceAtLeast(0))
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    (view as? TextView)?.setTextColor(ink)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
        body.addView(spinner, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52))); return spinner
    }

    fun renderNutrition(host: LinearLayout) {
        // Responses for an older render, or for a detached host, are ignored.
        val requestGeneration = Any()
        // The check below uses identity (!==), and every call creates a new object, so a retry or
        // refresh replaces the tag and any reply still pending from an earlier call fails the
        // check.
        host.tag = requestGeneration
        host.removeAllViews(); host.addView(label("טוען ארוחות מהשרת…", 15f, muted))
        api.fetch("/v1/nutrition/catalog") { value, error -> ui {
            if (!host.isAttachedToWindow || host.tag !== requestGeneration) return@ui
            host.removeAllViews()
            if (value == null) {
                // "subscription_required" is treated as an error code. It swaps the message and
                // turns the button into a link to the membership sheet. Any other error is shown
                // as text with a button that renders again.
                host.addView(label(if (error == "subscription_required") "התפריטים זמינים במנוי FormCoach Plus" else error ?: ""))
                host.addView(button(if (error == "subscription_required") "המנוי שלי" else "נסה שוב") {
                    if (error == "subscription_required") showMembership() else renderNutrition(host)
                }); return@ui
            }
            // meals and menus are required. getJSONArray throws JSONException if either is
            // missing.
            val meals = objects(value.getJSONArray("meals")); val menus = objects(value.getJSONArray("menus"))
            val personalization = value.optJSONObject("personalization")
            host.addView(label(personalization?.optString("note").orEmpty(), 14f, muted))
            host.addView(button("העדפות אוכל ואלרגנים  ←") { activity.startActivity(Intent(activity, PersonalizationActivity::class.java).putExtra("edit", true)) })
            // selected and diet are local to this render and captured by draw() and the listeners,
            // so each refresh starts again at all and balanced.
            var selected = "all"; var diet = "balanced"; val filterRow = LinearLayout(activity); filterRow.orientation = LinearLayout.HORIZONTAL
            // LinkedHashMap keeps the buttons in creation order, though draw only uses it to
            // restyle each button.
            val results = column(); val buttons = LinkedHashMap<String, MaterialButton>()
            // Rebuilds the whole result list from the current preparation and diet filters each
            // time it is called.
            fun draw() {
                results.removeAllViews()
                // The active filter is drawn fully opaque and the others at 55% opacity.
                // isSelected also marks it for state-based styling.
                buttons.forEach { (key, filterButton) -> filterButton.alpha = if (key == selected) 1f else .55f; filterButton.isSelected = key == selected }
                // Balanced shows every meal. Any other diet shows meals with that exact diet plus
                // all vegan meals. With vegetarian chosen, vegetarian and vegan meals pass and
                // balanced meals are hidden. With vegan chosen, only vegan meals pass.
                val visible = meals.filter { (selected == "all" || it.getString("preparation") == selected) && (diet == "balanced" || it.getString("diet") == "vegan" || it.getString("diet") == diet) }
                // A menu is shown only when its preparation matches and every meal it references
                // is in the visible list, so one excluded meal hides the whole menu.
                val visibleMenus = menus.filter { (selected == "all" || it.getString("preparation") == selected) && objects(it.getJSONArray("meals")).all { ref -> visible.any { meal -> meal.getString("id") == ref.getString("mealId") } } }
                if (visibleMenus.isNotEmpty()) results.addView(label("תפריט ליום שלך", 20f))
                visibleMenus.forEach { menu ->
                    val ref = menu.getJSONArray("meals").getJSONObject(0)
                    // first() finds a match here because the filter above keeps only menus whose
                    // every mealId matches a visible meal.
                    val meal = meals.first { it.getString("id") == ref.getString("mealId") }
                    results.addView(photoCard(menu.getString("title"), "בוקר · צהריים · ערב", meal.getString("imageUrl")) { showMenu(menu, meals) })
                }
                results.addView(label("בוחרים ארוחה", 20f))
                if (visible.isEmpty()) results.addView(label("אין עדיין ארוחות בסינון הזה.", 15f, muted))
                visible.forEach { meal -> results.addView(photoCard(meal.getString("title"), "${meal.getInt("minutes")} דקות · ${if (meal.getString("preparation") == "cold") "ללא בישול" else "מבושל"}", meal.getString("imageUrl")) { showMeal(meal) }) }
            }
            // The three filter buttons share the row equally through weight 1. Clicking one stores
            // its key and redraws.
            listOf("all" to "הכול", "cold" to "קר מהסופר", "cooked" to "מבושל").forEach { (key, title) ->
                val button = button(title) { selected = key; draw() }; buttons[key] = button
                filterRow.addView(button, LinearLayout.LayoutParams(0, dp(52), 1f).apply { marginEnd = dp(4) })
            }
            host.addView(filterRow)
            // Spinner positions map to diets in the when below. Spinner normally also reports its
            // initial position 0 after layout, which sets balanced again and redraws once more.
            val spinner = Spinner(activity).apply {
                adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, listOf("כל הארוחות המתאימות לפרופיל", "צמחוני", "טבעוני"))
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        diet = when (position) {
                            1 -> "vegetarian"
                            2 -> "vegan"
                            else -> "balanced"
                        }
                        draw()
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
            }
            // draw() is called directly so results appear without waiting for any filter or
            // spinner event.
            host.addView(spinner, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48))); host.addView(results); draw()
            host.addView(label("התמונות להמחשה. בדקו את תוויות המוצרים ואת האלרגנים לפני ההכנה.", 12f, muted))
            // Refreshing goes back through renderNutrition, which issues a new tag and clears the
            // host.
            host.addView(button("רענון תפריטים") { renderNutrition(host) })
        } }
    }

    /**
     * The card sets its own layout params with a 12 dp bottom margin, so callers can add it
     * without params. The title doubles as the content description for accessibility.
     */
    private fun photoCard(title: String, subtitle: String, image: String, action: () -> Unit): View =
        MaterialCardView(activity).apply {
            radius = dp(20).toFloat(); cardElevation = 0f; setCardBackgroundColor(surface)
            isFocusable = true; contentDescription = title; setOnClickListener { action() }
            addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                // The photo is loaded by ContentImages into a fixed 100 by 104 dp box. CENTER_CROP
                // fills the box whatever the image's aspect ratio.
                addView(ImageView(activity).apply { scaleType = ImageView.ScaleType.CENTER_CROP; ContentImages.load(this, image, R.drawable.ic_formcoach) }, LinearLayout.LayoutParams(dp(100), dp(104)))
                addView(column().apply { setPadding(dp(12), dp(4), dp(12), dp(4)); addView(label(title, 17f)); addView(label("$subtitle  ←", 12f, muted)) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            })
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(12) }
        }

    /**
     * Every field read here uses get*, so a meal missing title, summary, minutes, ingredients,
     * steps or allergens throws JSONException.
     */
    private fun showMeal(meal: JSONObject) {
        val body = sheet(meal.getString("title")).second
        body.addView(ImageView(activity).apply { scaleType = ImageView.ScaleType.CENTER_CROP; ContentImages.load(this, meal.getString("imageUrl"), R.drawable.ic_formcoach) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(190)))
        body.addView(label("${meal.getString("summary")} · ${meal.getInt("minutes")} דקות", 14f, muted))
        body.addView(label("מצרכים ורשימת קניות", 20f))
        val ingredients = strings(meal.getJSONArray("ingredients"))
        // Ingredients are shown as bullet lines, but the copy button below puts plain lines
        // without bullets on the clipboard.
        body.addView(label(ingredients.joinToString("\n") { "• $it" }))
        body.addView(button("העתקת רשימת הקניות") { copy(strings(meal.getJSONArray("ingredients")).joinToString("\n")) })
        body.addView(label("איך מכינים?", 20f))
        // Steps are numbered from 1 and separated by blank lines: ["Boil","Serve"] becomes "1.
        // Boil", a blank line, then "2. Serve".
        body.addView(label(strings(meal.getJSONArray("steps")).mapIndexed { i, v -> "${i + 1}. $v" }.joinToString("\n\n")))
        val allergens = strings(meal.getJSONArray("allergens"))
        // The allergen line appears only when the array is non-empty.
        if (allergens.isNotEmpty()) body.addView(label("אלרגנים: ${allergens.joinToString(" · ")}", 13f, muted))
        body.addView(label("צילום להמחשה; הרכב המנה והכמות עשויים להשתנות.", 12f, muted))
    }

    /**
     * Each menu entry is looked up in the full meal list, not the filtered one. The shopping list
     * joins every meal's ingredients in menu order and keeps duplicates, so eggs listed by two
     * meals appear twice.
     */
    private fun showMenu(menu: JSONObject, meals: List<JSONObject>) {
        val body = sheet(menu.getString("title")).second
        body.addView(label(menu.getString("summary"), 14f, muted))
        val shopping = ArrayList<String>()
        objects(menu.getJSONArray("meals")).forEach { ref ->
            val meal = meals.first { it.getString("id") == ref.getString("mealId") }
            shopping += strings(meal.getJSONArray("ingredients"))
            body.addView(label(ref.getString("label"), 18f, accent))
            body.addView(photoCard(meal.getString("title"), "למתכון ולמצרכים", meal.getString("imageUrl")) { showMeal(meal) })
        }
        // By the time this button can be clicked, the loop above has already filled shopping.
        body.addView(button("העתקת כל רשימת הקניות") { copy(shopping.joinToString("\n")) })
    }

    /**
     * Fetches the membership state and adds sections depending on its flags. Trial, cancel,
     * restore and refresh each dismiss the sheet and open a new one on success, so the state shown
     * always comes from a fresh fetch.
     */
    fun showMembership() {
        val (dialog, body) = sheet("המנוי שלי")
        val state = label("בודק מצב מנוי…"); body.addView(state)
        api.fetch("/v1/membership") { value, error -> ui {
            if (!dialog.isShowing) return@ui
            if (value == null) { state.text = error; body.addView(button("נסה שוב") { dialog.dismiss(); showMembership() }); return@ui }
            val subscription = value.getJSONObject("subscription")
            state.text = subscription.getString("name")
            // A whole price loses its trailing ".0", so 29.0 shows as 29 and 29.9 stays 29.9. Any
            // currency other than USD gets the shekel label.
            if (!subscription.isNull("monthlyPrice")) body.addView(label("${subscription.getDouble("monthlyPrice").toString().removeSuffix(".0")} ${if (subscription.getString("currency") == "USD") "דולר" else "ש״ח"} בחודש", 28f, accent))
            body.addView(label("מאמן AI אישי · תפריטים ומתכונים · רשימות קניות", 15f))
            // The order matters here: a disabled subscription wins over the active flag. take(10)
            // keeps the first ten characters of expiresAt, and a missing key gives an empty
            // string.
            body.addView(label(when {
                !subscription.getBoolean("enabled") -> "הגישה פתוחה כעת. לא בוצע חיוב."
                value.getBoolean("active") -> "המנוי פעיל עד ${value.optString("expiresAt").take(10)}"
                else -> "אין מנוי פעיל למכשיר הזה."
            }, 15f, muted))
            // optBoolean returns false when the key is missing, so an absent flag hides its
            // section.
            if (value.optBoolean("trialAvailable")) {
                body.addView(button("התחלת ניסיון ל־${subscription.getInt("trialDays")} ימים") {
                    api.startTrial { _, trialError -> ui { if (!dialog.isShowing) return@ui; if (trialError != null) state.text = trialError else { dialog.dismiss(); showMembership() } } }
                })
            }
            if (!value.optBoolean("checkoutAvailable")) body.addView(label("ההצטרפות בתשלום עדיין לא נפתחה.", 14f, muted))
            // Checkout is offered only when checkout is available, the subscription is enabled and
            // no subscription is active.
            if (value.optBoolean("checkoutAvailable") && subscription.getBoolean("enabled") && !value.getBoolean("active")) {
                body.addView(label("מנוי חודשי מתחדש. התשלום יאושר ב־PayPal; אפשר לבטל חידוש כאן בכל עת.", 14f, muted))
                // lateinit lets the click handler disable its own button while the billing request
                // runs.
                lateinit var checkout: MaterialButton
                checkout = button("הצטרפות דרך PayPal") {
                    checkout.isEnabled = false
                    api.billing("checkout") { billing, billingError ->
                        ui {
                            if (!dialog.isShowing) return@ui
                            checkout.isEnabled = true
                            if (billingError != null) state.text = billingError
                            else {
                                val approval = billing?.optString("approvalUrl").orEmpty()
                                if (Regex("https://(www\\.)?(sandbox\\.)?paypal\\.com/.*").matches(approval)) activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(approval)))
                            }
                        }
                    }
                }
                body.addView(checkout)
            }
            // The cancel request runs only after the confirmation dialog's positive button.
            if (value.optBoolean("canCancel")) body.addView(button("ביטול החידוש האוטומטי") {
                MaterialAlertDialogBuilder(activity)
                    .setTitle("לבטל את חידוש המנוי?")
                    .setMessage("לא יבוצעו חידושים נוספים. הגישה תישאר עד סוף התקופה ששולמה.")
                    .setNegativeButton("חזרה", null)
                    .setPositiveButton("ביטול חידוש") { _, _ ->
                        api.billing("cancel") { _, cancelError ->
                            ui { if (!dialog.isShowing) return@ui; if (cancelError != null) state.text = cancelError else { dialog.dismiss(); showMembership() } }
                        }
                    }
                    .show()
            })
            // An existing subscription can generate a recovery code. Without one, a restore field
            // is shown, but only while checkout is available. Otherwise neither appears.
            if (value.optBoolean("hasSubscription")) {
                body.addView(button("יצירת קוד שחזור למעבר מכשיר") {
                    api.billing("recovery") { recovery, recoveryError ->
                        ui {
                            if (!dialog.isShowing) return@ui
                            if (recoveryError != null) state.text = recoveryError
                            else {
                                // Each successful request adds another code label and copy button
                                // under the earlier ones.
                                val code = recovery!!.getString("recoveryCode")
                                body.addView(label("שמרו את הקוד במקום פרטי. קוד חדש מחליף את הקודם.\n$code", 13f, muted).apply { setTextIsSelectable(true) })
                                body.addView(button("העתקת קוד השחזור") { copy(code) })
                            }
                        }
                    }
                })
            } else if (value.optBoolean("checkoutAvailable")) {
                val recovery = EditText(activity).apply {
                    hint = "קוד שחזור ממכשיר קודם"
                    setTextColor(ink)
                    setHintTextColor(muted)
                    // The password variation masks the code while it is typed.
                    inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                }
                body.addView(recovery)
                body.addView(button("שחזור המנוי") {
                    // The code is trimmed before sending. An empty field is still sent, and any
                    // rejection comes back as restoreError.
                    api.billing("restore", JSONObject().put("recoveryCode", recovery.text.toString().trim())) { _, restoreError ->
                        ui { if (!dialog.isShowing) return@ui; if (restoreError != null) state.text = restoreError else { dialog.dismiss(); showMembership() } }
                    }
                })
            }
            if (value.optBoolean("syncPending")) body.addView(label("עדכון מצב התשלום מתעכב. נסו לרענן בעוד רגע.", 14f, muted))
            body.addView(button("רענון מצב המנוי") { dialog.dismiss(); showMembership() })
            // deviceId is required. getString throws JSONException if it is missing.
            val id = value.getString("deviceId")
            body.addView(label("מזהה המכשיר לשירות לקוחות\n$id", 12f, muted).apply { setTextIsSelectable(true) })
            body.addView(button("העתקת מזהה מכשיר") { copy(id) })
        } }
    }

    /**
     * Copies the value as plain text under a fixed clip label, then confirms with a short toast.
     */
    private fun copy(value: String) {
        (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("FormCoach", value))
        Toast.makeText(activity, "הועתק", Toast.LENGTH_SHORT).show()
    }

    /**
     * Keeps array order and throws JSONException for any element that is not an object. An empty
     * array gives an empty list.
     */
    private fun objects(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }
    @Throws(JSONException::class)
    private fun strings(array: JSONArray) = (0 until array.length()).map { array.getString(it) }

    /**
     * The sheet list lives in the companion, so it is shared by every instance and activity. The
     * weak references let dismissed dialogs be garbage-collected.
     */
    companion object {
        private val sheets = mutableListOf<WeakReference<BottomSheetDialog>>()
        /**
         * Dismisses every sheet that is still reachable, then empties the list, including any
         * references that were already cleared.
         */
        fun closeSheets() { sheets.mapNotNull { it.get() }.forEach(BottomSheetDialog::dismiss); sheets.clear() }
    }
}
