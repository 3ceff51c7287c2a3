/*
 * Sealed result of checking a license, holding either the verified payload or a textual rejection
 * reason, so a when over it needs no else branch.
 */
package de.jalletix.domain.licensing

sealed interface LicenseVerification {
    data class Valid(val payload: LicensePayload) : LicenseVerification
    data class Invalid(val reason: String) : LicenseVerification
}
