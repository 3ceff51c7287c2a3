/*
 * Finds overdue invoices with a positive outstanding amount for the company in the current
 * session, turns them into reminders, and builds notification text for them. Reminder settings and
 * per-invoice "shown" dates are kept as strings in the preferences. due() drops invoices whose
 * stored date equals today, and markShown() writes today's date, so callers must call markShown
 * after displaying reminders to suppress repeats that day. Without an open company, due() returns
 * an empty list and markShown() does nothing.
 */
package de.jalletix.domain.notifications

import de.jalletix.core.ids.AppClock
import de.jalletix.core.money.Money
import de.jalletix.domain.contacts.CustomerRepository
import de.jalletix.domain.sales.SalesRepository
import de.jalletix.domain.session.CompanySession
import de.jalletix.domain.settings.AppPreferences
import kotlin.math.max
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Erinnerungen für **überfällige Rechnungen** mit offenem Betrag – **je Rechnung höchstens
 * einmal pro Tag** und nur innerhalb des in den [ReminderSettings] erlaubten Zeitfensters.
 */
class PaymentReminderService(
    private val session: CompanySession,
    private val prefs: AppPreferences,
    private val clock: AppClock,
    private val timeZone: TimeZone = TimeZone.currentSystemDefault(),
) {
    fun settings(): ReminderSettings {
        // Defaults fill in for any missing or unparsable key, and stored hours are clamped, so a
        // stored fromHour of "30" reads back as 23.
        val d = ReminderSettings()
        return ReminderSettings(
            enabled = prefs.get(KEY_ENABLED)?.toBooleanStrictOrNull() ?: d.enabled,
            fromHour = prefs.get(KEY_FROM)?.toIntOrNull()?.coerceIn(0, 23) ?: d.fromHour,
            toHour = prefs.get(KEY_TO)?.toIntOrNull()?.coerceIn(1, 24) ?: d.toHour,
            weekdaysOnly = prefs.get(KEY_WEEKDAYS)?.toBooleanStrictOrNull() ?: d.weekdaysOnly,
        )
    }

    fun saveSettings(s: ReminderSettings) {
        prefs.put(KEY_ENABLED, s.enabled.toString())
        prefs.put(KEY_FROM, s.fromHour.toString())
        // toHour is saved as at least fromHour + 1, so the window is never empty. For example,
        // from 18 and to 10 saves 19. fromHour is only clamped later, when settings() reads it.
        prefs.put(KEY_TO, max(s.toHour, s.fromHour + 1).toString())
        prefs.put(KEY_WEEKDAYS, s.weekdaysOnly.toString())
    }

    /** Rechnungen, für die heute noch keine Erinnerung gezeigt wurde. */
    fun due(): List<PaymentReminder> {
        val now = clock.now().toLocalDateTime(timeZone)
        // Settings are reread from preferences on every call, and outside the allowed window the
        // method returns before querying the database.
        if (!settings().allows(now)) return emptyList()
        val open = session.current.value ?: return emptyList()
        val db = open.database
        val today = now.date
        // daysOverdue is the calendar-day difference, so a due date two days before today gives 2
        // and a missing due date gives 0.
        return SalesRepository.overdueForDunning(db, open.companyId, today)
            .filter { it.outstanding.isPositive }
            .filter { prefs.get(sentKey(open.workspaceId, it.id)) != today.toString() }
            .map { inv ->
                PaymentReminder(
                    invoiceId = inv.id,
                    number = inv.number ?: "—",
                    customerName = inv.customerId?.let { CustomerRepository.getById(db, it)?.displayName }
                        ?: "Unbekannter Kunde",
                    outstanding = inv.outstanding,
                    daysOverdue = inv.dueDate?.let { today.toEpochDays() - it.toEpochDays() } ?: 0L,
                )
            }
    }

    /** Diese Erinnerungen wurden angezeigt – heute nicht erneut melden. */
    fun markShown(reminders: List<PaymentReminder>) {
        val open = session.current.value ?: return
        val today = clock.now().toLocalDateTime(timeZone).date
        // due() compares these stored values as exact date strings, so a different format would
        // never match.
        reminders.forEach { prefs.put(sentKey(open.workspaceId, it.invoiceId), today.toString()) }
    }

    /**
     * The key includes the workspace id, so equal invoice ids in different workspaces are tracked
     * separately.
     */
    private fun sentKey(workspaceId: String, invoiceId: String) = "reminder.sent.$workspaceId.$invoiceId"

    companion object {
        private const val KEY_ENABLED = "reminders.enabled"
        private const val KEY_FROM = "reminders.fromHour"
        private const val KEY_TO = "reminders.toHour"
        private const val KEY_WEEKDAYS = "reminders.weekdaysOnly"

        /** Benachrichtigungstext (Titel to Text) für die gegebenen Erinnerungen. */
        fun message(reminders: List<PaymentReminder>, money: (Money) -> String): Pair<String, String> =
            if (reminders.size == 1) {
                // The singular "Tag" is used only when daysOverdue is exactly 1.
                val r = reminders.single()
                "Zahlung überfällig" to
                    "${r.number} · ${r.customerName} · ${money(r.outstanding)} seit " +
                    "${r.daysOverdue} ${if (r.daysOverdue == 1L) "Tag" else "Tagen"} überfällig"
            } else {
                // The title shows the sum of all amounts, and the body lists the first three, so
                // five reminders give three entries plus "und 2 weitere". An empty list also lands
                // here and yields "0 Rechnungen überfällig" with an empty body.
                val total = reminders.fold(Money.zero()) { acc, r -> acc + r.outstanding }
                "${reminders.size} Rechnungen überfällig – ${money(total)}" to
                    reminders.take(3).joinToString(", ") { "${it.number} (${it.customerName})" }
                        .let { if (reminders.size > 3) "$it und ${reminders.size - 3} weitere" else it }
            }
    }
}
