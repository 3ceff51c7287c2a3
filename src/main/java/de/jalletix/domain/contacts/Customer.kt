/*
 * Holds one customer record and derives a display name from the company name, the personal name or
 * the customer number.
 */
package de.jalletix.domain.contacts

import kotlin.time.Instant

data class Customer(
    val id: String,
    val companyId: String,
    val customerNumber: String,
    val type: ContactType,
    val companyName: String?,
    val firstName: String?,
    val lastName: String?,
    val billingAddress: Address?,
    val shippingAddress: Address?,
    val email: String?,
    val phone: String?,
    val website: String?,
    val vatId: String?,
    val taxNumber: String?,
    val countryCode: String,
    val language: String,
    val currency: String,
    val paymentTermsDays: Int?,
    val taxHandling: TaxHandling,
    val leitwegId: String?,
    val invoiceFormat: InvoiceFormat?,
    val notes: String?,
    val archived: Boolean,
    val mergedIntoId: String?,
    val createdAt: Instant,
    val updatedAt: Instant,
) {
    val displayName: String
        get() {
            // A non-blank company name wins, even when first or last name are set.
            if (!companyName.isNullOrBlank()) return companyName
            // Blank parts are dropped so no stray spaces appear, e.g. first "Anna" with a blank
            // last name gives "Anna".
            val parts = listOfNotNull(
                firstName?.takeIf { it.isNotBlank() },
                lastName?.takeIf { it.isNotBlank() },
            )
            // With no usable name part the joined string is empty, so the customer number is
            // returned.
            return parts.joinToString(" ").ifBlank { customerNumber }
        }
}
