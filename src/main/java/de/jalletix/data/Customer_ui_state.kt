package de.jalletix.data

/**
 * UI-Status: gewählter Mandant und die gewählte Akte.
 *
 * @property selected_customer_id null, solange keine Akte gewählt ist.
 */
data class Customer_ui_state(
    val company_id: String,
    val selected_customer_id: String?,
)
