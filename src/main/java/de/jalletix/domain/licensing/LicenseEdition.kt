package de.jalletix.domain.licensing

/** Die Version der App: [FREE] oder [PRO]. */
enum class LicenseEdition { FREE, PRO }
