package de.jalletix.app

import androidx.compose.runtime.State
import de.jalletix.app.background.DesktopNotifier
import de.jalletix.core.format.GermanFormat
import de.jalletix.domain.notifications.PaymentReminderService
import de.jalletix.domain.session.OpenCompany
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.koin.core.Koin

/**
 * Payment-reminder loop. Runs only with a company open. The first check comes
 * 30 seconds after start; after that it re-checks every 15 minutes.
 *
 * Due reminders are marked as shown only after `DesktopNotifier.send` confirms
 * delivery. `CoroutineScope` is the receiver so the loop ends with the scope
 * (same pattern as [pollWindowShow]).
 */
suspend fun CoroutineScope.remindPayments(
    koin: Koin,
    notifier: DesktopNotifier,
    openCompany: State<OpenCompany?>,
) {
    // Checked once at start: a company opened later does not start this loop.
    if (openCompany.value == null) return
    // Resolved dynamically on the root scope.
    val reminders = koin.get<PaymentReminderService>()
    delay(30_000)
    while (isActive) {
        val due = withContext(Dispatchers.IO) {
            // A failing due() counts as nothing due, so the loop keeps running and retries in 15
            // minutes.
            runCatching { reminders.due() }.getOrElse { emptyList() }
        }
        if (due.isNotEmpty()) {
            val msg = PaymentReminderService.message(due, GermanFormat::money)
            // When delivery is not confirmed, the reminders stay unmarked and come due again next
            // round.
            if (notifier.send(msg.first, msg.second)) {
                // Mark as shown only after confirmed delivery.
                withContext(Dispatchers.IO) { reminders.markShown(due) }
            }
        }
        delay(15.minutes)
    }
}
