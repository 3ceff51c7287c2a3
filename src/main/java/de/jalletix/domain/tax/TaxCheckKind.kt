/*
 * Names the six check categories that a TaxCheck can report.
 */
package de.jalletix.domain.tax

enum class TaxCheckKind {
    UNMATCHED_BANK,
    UNBOOKED_RECEIPTS,
    MISSING_TAX_CODE,
    VAT_INCONSISTENT,
    OUTSIDE_PERIOD,
    MISSING_DOCUMENTS,
}
