package com.google.mediapipe.examples.poselandmarker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives a reminder's alarm; PersonalReminders posts it and arms the next one. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = PersonalReminders.deliver(context, intent)
}
