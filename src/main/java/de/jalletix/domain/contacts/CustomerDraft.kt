package de.jalletix.domain.contacts

/** Eingabemodell zum Anlegen eines Kunden. */
data class CustomerDraft(
    val companyId: String,
    val type: ContactType,
    val companyName: String?,
    val firstName: String?,
    val lastName: String?,
    val billingAddress: AddressInput?,
    val shippingAddress: AddressInput?,
    val email: String?,
    val phone: String?,
    val website: String?,
    val vatId: String?,
    val taxNumber: String?,
    val countryCode: String = "DE",
    val language: String = "de",
    val currency: String = "EUR",
    val paymentTermsDays: Int? = null,
    val taxHandling: TaxHandling = TaxHandling.STANDARD,
    val leitwegId: String? = null,
    val invoiceFormat: InvoiceFormat? = null,
    val notes: String? = null,
)
