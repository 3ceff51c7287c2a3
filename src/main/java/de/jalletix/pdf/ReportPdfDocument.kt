package de.jalletix.pdf

import kotlinx.datetime.LocalDate

/**
 * Content of one report PDF; only subtitle may be null, and accentColor has a default.
 */
data class ReportPdfDocument(
    val title: String,
    val subtitle: String?,
    val companyName: String,
    /** Parameter-Fakten je Zeile, z. B. (label, wert). */
    val facts: List<Pair<String, String>>,
    val kpis: List<ReportPdfKpi>,
    val tables: List<ReportPdfTable>,
    val notes: List<String>,
    val createdOn: LocalDate,
    /** Hex color mit #. */
    val accentColor: String = "#5A4CF0",
)
