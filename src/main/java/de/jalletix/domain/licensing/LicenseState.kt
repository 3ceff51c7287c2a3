/*
 * Enumerates four license states as plain constants with no attached data or logic.
 */
package de.jalletix.domain.licensing

enum class LicenseState {
    TRIAL,
    TRIAL_ENDED,
    ACTIVE,
    INVALID,
}
