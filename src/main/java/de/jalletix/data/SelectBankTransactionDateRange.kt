/*
 * Holds the earliest and latest transaction dates; either may be null.
 */
package de.jalletix.data

import kotlinx.datetime.LocalDate

data class SelectBankTransactionDateRange(val min_date: LocalDate?, val max_date: LocalDate?)
