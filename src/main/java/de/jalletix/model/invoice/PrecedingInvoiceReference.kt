package de.jalletix.model.invoice

import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.LocalDateIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * A reference to a preceding invoice by its number, with an optional
 * issue date and reason.
 */
@Serializable
data class PrecedingInvoiceReference(
    val invoiceNumber: String,
    @Serializable(with = LocalDateIso8601Serializer::class)
    val issueDate: LocalDate? = null,
    val reason: String? = null,
)
