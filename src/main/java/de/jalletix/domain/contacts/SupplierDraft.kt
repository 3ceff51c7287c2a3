/*
 * Holds a supplier's input values before saving: company, name and contact fields must be passed,
 * while country, bank, payment and account fields have defaults.
 */
package de.jalletix.domain.contacts

/**
 * countryCode defaults to "DE"; every field after it defaults to null.
 */
data class SupplierDraft(
    val companyId: String,
    val name: String,
    val address: AddressInput?,
    val email: String?,
    val phone: String?,
    val website: String?,
    val vatId: String?,
    val taxNumber: String?,
    val countryCode: String = "DE",
    val iban: String? = null,
    val bic: String? = null,
    val bankName: String? = null,
    val paymentTermsDays: Int? = null,
    val defaultExpenseAccountId: String? = null,
    val vatDefaultTaxCodeId: String? = null,
    val notes: String? = null,
)
