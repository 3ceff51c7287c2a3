package de.jalletix.model.invoice

import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.LocalDateSerializer
import kotlinx.serialization.Serializable

/**
 * A reference to a preceding invoice by its number, with an optional
 * issue date and reason.
 */
@Serializable
data class PrecedingInvoiceReference(
    val invoiceNumber: String,
    @Serializable(with = LocalDateSerializer::class)
    val issueDate: LocalDate? = null,
    val reason: String? = null,
)
