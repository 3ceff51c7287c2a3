package de.jalletix.app.screens.sales

import de.jalletix.domain.sales.SalesDocStatus
import de.jalletix.domain.sales.SalesListSortKey

/** Date column headers. */
val SalesListDateHeaders: Set<String> = setOf("Datum", "Lieferdatum")

/** Minus sign prefix for German number formatting. */
private val GermanFormatMinus = "− "

/**
 * Header labels must match exactly, so any other label, such as a renamed or translated one, falls
 * to else and yields null.
 */
internal fun salesListSortKey(header: String?): SalesListSortKey? = when {
    // No header and date columns sort by issue date.
    header == null || header in SalesListDateHeaders -> SalesListSortKey.ISSUE_DATE
    header == "Nummer" -> SalesListSortKey.NUMBER
    header == "Kunde" -> SalesListSortKey.CUSTOMER
    header == "Fällig" -> SalesListSortKey.DUE_DATE
    header == "Gültig bis" -> SalesListSortKey.VALID_UNTIL
    // These three amount labels all map to the same AMOUNT key.
    header == "Brutto" || header == "Betrag" || header == "Auftragswert" -> SalesListSortKey.AMOUNT
    header == "Rechnung" -> SalesListSortKey.CORRECTS_NUMBER
    header == "Offen" -> SalesListSortKey.CORRECTS_OUTSTANDING
    else -> null
}

/** Statuses that count as open. */
internal val OPEN_STATUSES: Set<SalesDocStatus> = setOf(
    SalesDocStatus.FINALIZED,
    SalesDocStatus.SENT,
    SalesDocStatus.PARTIALLY_PAID,
)
