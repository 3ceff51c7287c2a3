package de.jalletix.app.screens.purchases

/**
 * One row of the expenses list.
 */
data class ExpenseRow(
    val id: String,
    val date: String,
    val merchant: String,
    val account: String,
    val paymentMethod: String,
    val hasDocument: Boolean,
    val vat: String,
    val gross: String,
)
