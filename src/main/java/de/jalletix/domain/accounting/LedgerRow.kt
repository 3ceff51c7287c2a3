package de.jalletix.domain.accounting

import de.jalletix.core.money.Money
import kotlinx.datetime.LocalDate

/**
 * Eine gebuchte Bewegung in einem Konto.
 *
 * @property debit Lastschrift auf das Konto.
 * @property credit Gutschrift auf das Konto.
 * @property runningBalance Saldo des Kontos nach dieser Zeile (kumulativ).
 * @property counterparts Wohin die Gegenbuchung läuft.
 */
data class LedgerRow(
    val entryId: String,
    val bookingDate: LocalDate,
    val reference: String?,
    val description: String,
    val status: String,
    val debit: Money,
    val credit: Money,
    val runningBalance: Money,
    val counterparts: String,
)
