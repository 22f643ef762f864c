package com.google.mediapipe.examples.poselandmarker

import java.util.Calendar

object ReminderTime {
    /**
     * The next instant after now at "HH:mm" on one of the days (0 = Sunday … 6 = Saturday, as in
     * RemindersActivity), or null when no day is chosen or the time does not parse.
     */
    fun next(days: Set<Int>, time: String, now: Calendar): Long? {
        val hour = time.substringBefore(":").toIntOrNull()?.takeIf { it in 0..23 } ?: return null
        val minute = time.substringAfter(":", "").toIntOrNull()?.takeIf { it in 0..59 } ?: return null
        val at = now.clone() as Calendar
        at.set(Calendar.HOUR_OF_DAY, hour); at.set(Calendar.MINUTE, minute); at.set(Calendar.SECOND, 0); at.set(Calendar.MILLISECOND, 0)
        // Eight tries cover today and the same weekday a week later.
        repeat(8) {
            if (at.get(Calendar.DAY_OF_WEEK) - 1 in days && at.after(now)) return at.timeInMillis
            at.add(Calendar.DAY_OF_MONTH, 1)
            at.set(Calendar.HOUR_OF_DAY, hour); at.set(Calendar.MINUTE, minute)
        }
        return null
    }
}
