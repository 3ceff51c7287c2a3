package de.jalletix.domain.banking

import de.jalletix.core.money.Money
import kotlinx.datetime.LocalDate

/** A transaction being matched (input to [MatchScoring]). */
data class MatchTx(
    val amount: Money,                // sign ignored in scoring
    val bookingDate: LocalDate,
    val counterpartyName: String?,
    val counterpartyIban: String?,
    val reference: String,            // purpose text
    val endToEndId: String? = null,
)
