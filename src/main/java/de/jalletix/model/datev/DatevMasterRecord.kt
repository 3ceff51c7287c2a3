package de.jalletix.model.datev

/**
 * One person account (Debitor/Kreditor) of the DATEV master data file. [addresseeType] is 1 for a
 * natural person and 2 for a company; [countryCode] and [vatId] are the EU VAT ID split into its
 * prefix and number, [datevCountry] the country of the address. Suppliers are written as creditors.
 */
data class DatevMasterRecord(
    val account: String,
    val name: String,
    val addresseeType: Int,
    val firstName: String? = null,
    val shortName: String? = null,
    val countryCode: String? = null,
    val vatId: String? = null,
    val street: String? = null,
    val postalCode: String? = null,
    val city: String? = null,
    val datevCountry: String? = null,
    val additionalAddressInfo: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val website: String? = null,
    val iban: String? = null,
    val bankName: String? = null,
    val bic: String? = null,
    val customerNumber: String? = null,
    val taxNumber: String? = null,
    /** DATEV language id, e.g. 1 = German. */
    val language: Int? = null,
    val paymentTermDays: Int? = null,
    val isSupplier: Boolean = false,
    /** The partner's number in this program, written as "Nummer Fremdsystem". */
    val partnerNumber: String? = null,
)
