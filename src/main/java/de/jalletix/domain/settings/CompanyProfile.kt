/*
 * Holds a company's identity, address, contact, tax, bank and document settings as one immutable
 * value.
 */
package de.jalletix.domain.settings

/**
 * The constructor does no validation, so blank strings are accepted; logoPath is the only field
 * that may be null, and changes are made with copy().
 */
data class CompanyProfile(
    val name: String,
    val legalName: String,
    val legalForm: String,
    val ownerContactPerson: String,
    val street: String,
    val postalCode: String,
    val city: String,
    val countryCode: String,
    val email: String,
    val phone: String,
    val website: String,
    val taxNumber: String,
    val vatId: String,
    val businessId: String,
    val taxOffice: String,
    val iban: String,
    val bic: String,
    val bankName: String,
    val commercialRegister: String,
    val logoPath: String?,
    val pdfTemplate: String,
    val defaultPaymentTermDays: Long,
)
