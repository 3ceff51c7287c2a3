/*
 * Combines the license state with the trial status and display details, and derives from them
 * whether the app counts as licensed, whether finalizing is allowed, and which status text is
 * shown.
 */
package de.jalletix.domain.licensing

import kotlinx.datetime.LocalDate

/**
 * Gesamtsicht auf den Lizenzstand: Lizenzzustand plus die
 * Anzeige-Details der Lizenz oder der Testphase.
 */
data class Entitlement(
    val state: LicenseState,
    val trial: TrialStatus,
    val licensee: String? = null,
    val licenseId: String? = null,
    val keyHint: String? = null,
    val validUntil: LocalDate? = null,
    val activated: Boolean = false,
    val message: String? = null,
    val viaAppStore: Boolean = false,
) {
    val isLicensed: Boolean get() = state == LicenseState.ACTIVE
    val canFinalize: Boolean get() = isLicensed || trial.active

    val label: String
        get() = when {
            isLicensed -> "Vollversion"
            // For example, daysLeft 1 shows the last-day text, and daysLeft 3 shows "noch 3 Tage".
            trial.active -> if (trial.daysLeft == 1) "Testphase · letzter Tag" else "Testphase · noch ${trial.daysLeft} Tage"
            state == LicenseState.INVALID -> "Lizenz ungültig"
            else -> "Testphase beendet"
        }
}
