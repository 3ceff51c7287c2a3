package de.jalletix.domain.banking

import de.jalletix.data.Bank_transaction

/**
 * one page of the transaction list.
 * [next] is the cursor for the following page; null means this page is the end
 * of the (filtered) list.
 */
data class TransactionPage(
    val rows: List<Bank_transaction>,
    val next: TransactionCursor?,
)
