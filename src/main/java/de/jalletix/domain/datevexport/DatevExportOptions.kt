package de.jalletix.domain.datevexport

/** Welche Inhalte des Bundles enthalten sind (alle standardmäßig an). */
data class DatevExportOptions(
    val masterData: Boolean = true,
    val documentLinks: Boolean = true,
    val documentFiles: Boolean = true,
)
