/*
 * Carries two non-null Long totals, one for debit and one for credit.
 */
package de.jalletix.data

data class SelectJournalFilteredTotalsCents(
    val total_debit: Long,
    val total_credit: Long,
)
