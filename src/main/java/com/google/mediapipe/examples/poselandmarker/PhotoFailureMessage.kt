/*
 * Maps a failed photo recognition to a user-facing message, first by marker text in the exception
 * message, then by exception type. The order of branches decides which message wins when several
 * match.
 */
package com.google.mediapipe.examples.poselandmarker

import java.io.IOException
import java.net.SocketTimeoutException

object PhotoFailureMessage {
    fun forError(error: Throwable): String {
        // A null message becomes empty, so then only the type branches and the fallback can match.
        val text = error.message.orEmpty()
        return when {
            text.contains("subscription_required") -> "נדרש מנוי פעיל לזיהוי תמונות"
            text.contains("vision_busy") || text.contains("API 429") ->
                "שירות הזיהוי עמוס כרגע. התמונה נשארה כאן; נסו שוב בעוד רגע."
            // Checked before the IOException branch, since SocketTimeoutException is an
            // IOException.
            error is SocketTimeoutException ->
                "הזיהוי ארך זמן רב והחיבור הסתיים. התמונה נשארה כאן; נסו שוב."
            text.contains("invalid_photo") || text.contains("API 413") ->
                "השרת לא הצליח לקרוא את קובץ התמונה. בחרו תמונה אחרת או צלמו מחדש."
            text.contains("vision_invalid_response") ->
                "התקבלה תשובה לא תקינה משירות הזיהוי. התמונה נשארה כאן; אפשר לנסות שוב."
            text.contains("API 401") -> "החיבור לחשבון לא אושר. פתחו את ההגדרות ובדקו את מצב החיבור."
            // Comes after the more specific vision_ markers. "API 50" matches statuses such as API
            // 500 or API 503.
            text.contains("vision_") || text.contains("API 50") ->
                "שירות הזיהוי אינו זמין כרגע. התמונה נשארה כאן; נסו שוב בעוד רגע."
            error is IOException ->
                "לא ניתן להתחבר לשירות הזיהוי. בדקו את החיבור לאינטרנט ונסו שוב."
            else -> "הזיהוי לא הושלם. התמונה נשארה כאן; נסו שוב או בחרו מכשיר מהספרייה."
        }
    }
}
