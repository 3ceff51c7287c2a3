package de.jalletix.domain.datevexport

import de.jalletix.model.datev.DatevIssue
import de.jalletix.model.datev.DatevIssueSeverity

/**
 * Ergebnis der Vorprüfung, bevor irgendeine Datei geschrieben wird.
 *
 * Fehler sperren den Export, Warnungen nicht.
 */
data class DatevPreview(
    val period: DatevPeriod,
    val chartCode: String,
    val consultantNumber: String,
    val clientNumber: String,
    val bookingCount: Int,
    val entryCount: Int,
    val withoutDocument: Int,
    val issues: List<DatevIssue>,
) {
    /**
     * Recomputed on every access. Only severity ERROR counts here.
     */
    val errors: List<DatevIssue> get() = issues.filter { it.severity == DatevIssueSeverity.ERROR }

    val warnings: List<DatevIssue> get() = issues.filter { it.severity == DatevIssueSeverity.WARNING }

    /**
     * Even with no errors, a preview with zero bookings cannot be exported. Warnings never block
     * it.
     */
    val canExport: Boolean get() = errors.isEmpty() && bookingCount > 0

    /** Probleme wegen fehlender Belege. */
    val missingDocumentIssues: List<DatevIssue> get() = issues.filter { it.code == "DATEV_DOCUMENT_MISSING" }
}
