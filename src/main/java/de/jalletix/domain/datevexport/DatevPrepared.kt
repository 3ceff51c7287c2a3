package de.jalletix.domain.datevexport

import de.jalletix.model.datev.DatevBookingBatch
import de.jalletix.model.datev.DatevIssue
import de.jalletix.model.datev.DatevIssueSeverity
import de.jalletix.model.datev.DatevMasterBatch

/**
 * Das fertig aufgebaute DATEV-Paket einer Periode.
 *
 * @property hasErrors `true`, sobald ein Problem mit Schweregrad ERROR vorliegt.
 * @property totalCents Summe aller Buchungsbeträge in Cent.
 */
class DatevPrepared(
    val period: DatevPeriod,
    val options: DatevExportOptions,
    val bookingBatch: DatevBookingBatch,
    val masterBatch: DatevMasterBatch,
    val documents: List<DatevPackagedDocument>,
    val issues: List<DatevIssue>,
    val entryCount: Int,
    val entriesWithoutDocument: Int,
    val accountCount: Int,
) {
    /**
     * Recomputed from issues on every access. Warnings alone leave it false.
     */
    val hasErrors: Boolean get() = issues.any { it.severity == DatevIssueSeverity.ERROR }

    /**
     * Summed again on every access. An empty batch gives 0.
     */
    val totalCents: Long get() = bookingBatch.bookings.sumOf { it.amountCents }
}
