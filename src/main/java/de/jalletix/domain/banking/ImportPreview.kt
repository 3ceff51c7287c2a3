package de.jalletix.domain.banking

import de.jalletix.bankimport.SkippedCsvRow
import de.jalletix.core.money.Decimal
import kotlinx.datetime.LocalDate

/** Everything the import preview screen needs, computed from the parsed file and the account's
 *  already-imported rows. */
data class ImportPreview(
    val rows: List<PreviewRow>,
    val skipped: List<SkippedCsvRow>,
    val warnings: List<String>,
    /** The file's IBAN disagrees with the account's registered one. */
    val ibanMismatch: Boolean,
) {
    val newCount: Int get() = rows.count { !it.duplicate && !it.possibleDuplicate }
    val duplicateCount: Int get() = rows.count { it.duplicate }
    /**
     * A row flagged both ways counts only as a duplicate, so the new, duplicate and
     * possible-duplicate counts always add up to rows.size.
     */
    val possibleDuplicateCount: Int get() = rows.count { !it.duplicate && it.possibleDuplicate }
    /**
     * Both dates cover every row, duplicates included, and are null when rows is empty.
     */
    val firstDate: LocalDate? get() = rows.minOfOrNull { it.tx.bookingDate }
    val lastDate: LocalDate? get() = rows.maxOfOrNull { it.tx.bookingDate }
    /** Money in, counting only rows that are not duplicates. */
    val totalIn: Decimal get() = rows.filter { !it.duplicate && it.tx.amount.isPositive }
        .fold(Decimal.ZERO) { acc, row -> acc + row.tx.amount }
    /** Money out — the non-positive side, as a non-positive sum (may be zero). */
    val totalOut: Decimal get() = rows.filter { !it.duplicate && !it.tx.amount.isPositive }
        .fold(Decimal.ZERO) { acc, row -> acc + row.tx.amount }
}
