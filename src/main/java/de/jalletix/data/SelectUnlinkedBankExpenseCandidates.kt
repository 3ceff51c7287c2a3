/*
 * Bank expense row with date, gross amount, optional merchant and description, and a nullable
 * journal entry id.
 */
package de.jalletix.data

import de.jalletix.core.money.Money
import kotlinx.datetime.LocalDate

data class SelectUnlinkedBankExpenseCandidates(
    val expense_id: String,
    val date: LocalDate,
    val merchant: String?,
    val description: String?,
    val gross: Money,
    val journal_entry_id: String?,
)
