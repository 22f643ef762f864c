/*
 * Base of the code-built flow screens: a dark right-to-left page with a header (optional back
 * arrow, title, and the FormCoach mark on branded flows), a scrolling body column that each
 * screen fills, and the shared bottom bar. page() clears the body for every new step.
 */
package com.google.mediapipe.examples.poselandmarker

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.button.MaterialButton

abstract class FlowActivity : AppCompatActivity() {
    /** Branded flows show the FormCoach mark beside the title. */
    open val brandedFlow = false
    protected val ink = Color.rgb(245, 246, 239)
    protected val muted = Color.rgb(172, 178, 165)
    protected val accent = Color.rgb(223, 255, 0)
    protected val surface = Color.rgb(25, 27, 24)
    lateinit var body: LinearLayout
    private lateinit var header: LinearLayout
    private lateinit var scroll: ScrollView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        header = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; layoutDirection = View.LAYOUT_DIRECTION_RTL; setPadding(dp(12), dp(8), dp(12), 0) }
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; layoutDirection = View.LAYOUT_DIRECTION_RTL; setPadding(dp(20), dp(8), dp(20), dp(30)) }
        scroll = ScrollView(this).apply { isFillViewport = true; addView(body) }
        val shell = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.rgb(8, 10, 8))
            addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(AppNavigation.bar(this@FlowActivity), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(72)))
        }
        setContentView(shell)
        ViewCompat.setOnApplyWindowInsetsListener(shell) { v, i -> val b = i.getInsets(WindowInsetsCompat.Type.systemBars()); v.setPadding(0, b.top, 0, b.bottom); i }
    }

    /** Starts a new step: the header gets the title and, when given, a back arrow; the body empties. */
    fun page(title: String, back: (() -> Unit)? = null) {
        header.removeAllViews()
        if (back != null) header.addView(ImageButton(this).apply {
            setImageResource(R.drawable.ic_arrow_back_rtl); contentDescription = "חזרה"; imageTintList = ColorStateList.valueOf(accent)
            setBackgroundColor(Color.TRANSPARENT); setOnClickListener { back() }
        }, LinearLayout.LayoutParams(dp(48), dp(48)))
        header.addView(label(title, 22f).apply { setTypeface(typeface, android.graphics.Typeface.BOLD) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        if (brandedFlow) header.addView(ImageView(this).apply { setImageResource(R.drawable.ic_formcoach); contentDescription = "FormCoach" }, LinearLayout.LayoutParams(dp(36), dp(36)))
        body.removeAllViews()
        scroll.scrollTo(0, 0)
    }

    fun label(text: String, size: Float = 16f, color: Int = ink) = TextView(this).apply {
        this.text = text; textSize = size; setTextColor(color); setPadding(0, dp(8), 0, dp(8))
    }

    fun button(text: String, action: () -> Unit) = MaterialButton(this).apply {
        this.text = text; isAllCaps = false; setTextColor(Color.rgb(22, 27, 12)); backgroundTintList = ColorStateList.valueOf(accent)
        cornerRadius = dp(24); minHeight = dp(50); setOnClickListener { action() }
    }

    /** A quieter button for picking one option among several. */
    fun choiceButton(text: String, action: () -> Unit) = MaterialButton(this).apply {
        this.text = text; isAllCaps = false; setTextColor(ink); backgroundTintList = ColorStateList.valueOf(surface)
        cornerRadius = dp(16); minHeight = dp(56); gravity = Gravity.CENTER_VERTICAL or Gravity.START; setOnClickListener { action() }
    }

    /** Runs a reply on the main thread, and drops it once the screen is closing. */
    fun ui(action: () -> Unit) = runOnUiThread { if (!isFinishing && !isDestroyed) action() }

    fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    val Int.dp get() = dp(this)
}
