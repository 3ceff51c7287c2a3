package de.jalletix.domain.settings

/**
 * The editable view of the per-company backup settings stored on `company_settings`.
 */
data class BackupSettings(
    /** Sicherung beim Schließen. */
    val onClose: Boolean,
    /** Sicherungsintervall: DAILY / WEEKLY / OFF. */
    val interval: String,
    /** Zielordner für automatische Sicherungen (leer = nicht gesetzt). */
    val folder: String,
    /** Aufbewahrung in Sicherungen. */
    val retention: Int,
)
