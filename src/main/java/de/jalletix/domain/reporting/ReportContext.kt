package de.jalletix.domain.reporting

import kotlinx.datetime.LocalDate

/**
 * Kopfdaten eines Berichts: Firmenname und Erstellungsdatum.
 */
data class ReportContext(
    val companyName: String,
    val createdOn: LocalDate,
    /** Akzentfarbe des Berichts ("#RRGGBB"). */
    val accentColor: String = "#5A4CF0",
)
