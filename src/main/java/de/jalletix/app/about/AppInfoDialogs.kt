package de.jalletix.app.about

import de.jalletix.domain.licensing.LicenseService
import de.jalletix.domain.licensing.LicenseState
import de.jalletix.domain.update.UpdateService
import de.jalletix.domain.update.UpdateStatus

/**
 * "Nach Updates suchen" — fragt den aktuellen Update-Status beim [UpdateService] ab.
 */
private suspend fun checkUpdateStatus(updates: UpdateService): UpdateStatus = updates.check()

private fun dismissUpdate(updates: UpdateService, available: UpdateStatus.Available) {
    updates.dismiss(available.release)
}

/** Ist die Testphase abgelaufen UND der Hinweis heute noch nicht gezeigt worden? Markiert ihn dann als gezeigt. */
private fun endedLicensePromptDue(): Boolean = runCatching {
    // Any failure, such as missing Koin bindings, yields false and skips the prompt.
    val di = org.koin.core.context.GlobalContext.get()
    val licenses = di.get<LicenseService>()
    val p = di.get<de.jalletix.domain.settings.AppPreferences>()
    val e = licenses.current()
    // ISO yyyy-MM-dd in local time; limits the prompt to once per calendar day.
    val today = java.time.LocalDate.now().toString()
    val due = e.state == LicenseState.TRIAL_ENDED && p.get("license.endedPromptDay") != today
    // Checking consumes the prompt: a second call on the same day returns false.
    if (due) p.put("license.endedPromptDay", today)
    due
}.getOrDefault(false)
