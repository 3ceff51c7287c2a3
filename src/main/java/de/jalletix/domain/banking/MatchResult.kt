/*
 * Carries one transaction's status together with its allocation and journal entry IDs.
 */
package de.jalletix.domain.banking

data class MatchResult(
    val transactionId: String,
    val status: String,
    val allocationIds: List<String>,
    val journalEntryIds: List<String>
)
