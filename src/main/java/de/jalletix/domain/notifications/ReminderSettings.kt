package de.jalletix.domain.notifications

import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDateTime

/** Einstellungen: nur innerhalb des erlaubten Zeitfensters erinnern. */
data class ReminderSettings(
    val enabled: Boolean = true,
    /** Keine Erinnerung vor dieser Stunde … */
    val fromHour: Int = 8,
    /** … und ab dieser Stunde (exklusiv). */
    val toHour: Int = 20,
    val weekdaysOnly: Boolean = true,
) {
    fun allows(now: LocalDateTime): Boolean {
        if (!enabled) return false
        // toHour is exclusive: with 8 and 20, 19:59 is allowed and 20:00 is not.
        if (now.hour !in fromHour until toHour) return false
        if (weekdaysOnly && now.dayOfWeek in setOf(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY)) return false
        return true
    }
}
