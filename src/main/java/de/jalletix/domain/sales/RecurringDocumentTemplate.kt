/*
 * Serializable shape of a recurring invoice, stored as template JSON.
 */
package de.jalletix.domain.sales

import kotlinx.serialization.Serializable

@Serializable
data class RecurringDocumentTemplate(
    val customerId: String?,
    val notes: String? = null,
    val lines: List<RecurringLineTemplate>,
)
