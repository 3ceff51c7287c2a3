/*
 * Immutable UI state holding one customer id that may be null.
 */
package de.jalletix.data

data class SelectCustomerUiState(
    val selected_customer_id: String?,
)
