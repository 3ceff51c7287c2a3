/*
 * Holds one line of a journal entry as an immutable value, tied to its entry by journal_entry_id
 * and ordered by position.
 */
package de.jalletix.data

data class Journal_entry_line(
    val id: String,
    val journal_entry_id: String,
    val position: Long,
    val account_id: String,
    val counter_account_id: String?,
    val debit: de.jalletix.core.money.Money,
    val credit: de.jalletix.core.money.Money,
    val tax_code_id: String?,
    val partner_type: String?,
    val partner_id: String?,
    val document_reference_type: String?,
    val document_reference_id: String?,
) {
    /**
     * Both amount columns are stored as Long and become Money values through these adapters, one
     * for each column.
     */
    class Adapter(
        val debitAdapter: app.cash.sqldelight.ColumnAdapter<de.jalletix.core.money.Money, kotlin.Long>,
        val creditAdapter: app.cash.sqldelight.ColumnAdapter<de.jalletix.core.money.Money, kotlin.Long>,
    )
}
