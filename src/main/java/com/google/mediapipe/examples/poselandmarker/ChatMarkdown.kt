/*
 * Renders a coach reply: **bold** runs become bold, and [text](formcoach://exercise/<id>) links
 * become clickable text that hands the exercise id on. Other links stay as their plain text.
 */
package com.google.mediapipe.examples.poselandmarker

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.View

object ChatMarkdown {
    private val token = Regex("""\*\*(.+?)\*\*|\[([^\]]+)]\(([^)\s]+)\)""")

    fun render(content: String, onExercise: (String) -> Unit): CharSequence {
        val out = SpannableStringBuilder()
        var last = 0
        token.findAll(content).forEach { match ->
            out.append(content, last, match.range.first)
            val start = out.length
            val bold = match.groups[1]
            if (bold != null) {
                out.append(bold.value)
                out.setSpan(StyleSpan(Typeface.BOLD), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            } else {
                out.append(match.groupValues[2])
                // When ExerciseLinks.id gives null, the label gets no span and reads as plain
                // text.
                val id = ExerciseLinks.id(match.groupValues[3])
                if (id != null) out.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) = onExercise(id)
                }, start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            // The match range is inclusive, so copying resumes one past its last character. Text
            // between matches, stray asterisks included, is copied unchanged.
            last = match.range.last + 1
        }
        return out.append(content, last, content.length)
    }
}
