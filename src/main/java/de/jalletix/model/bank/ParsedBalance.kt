package de.jalletix.model.bank

import de.jalletix.core.money.Decimal
import kotlinx.datetime.LocalDate

/**
 * Balance parsed from a bank statement, with an optional date.
 */
data class ParsedBalance(val amount: Decimal, val date: LocalDate?)
