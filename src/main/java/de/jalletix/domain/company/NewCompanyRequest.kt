/*
 * Carries the input for creating a company as one immutable value: address, contact, tax and bank
 * details, plus accounting settings whose defaults fit a German business, such as country DE,
 * currency EUR and the SKR03 chart.
 */
package de.jalletix.domain.company

import de.jalletix.domain.accounting.ChartOfAccountsSeeder

/**
 * Only name, legalName, street, postalCode and city must be passed, and every other field is null
 * or a fixed default when omitted. Nothing here checks values, so blank strings or a
 * fiscalYearStartMonth outside 1 to 12 are kept as given.
 */
data class NewCompanyRequest(
    val name: String,
    val legalName: String,
    val legalForm: String? = null,
    val ownerContactPerson: String? = null,
    val street: String,
    val postalCode: String,
    val city: String,
    val countryCode: String = "DE",
    val email: String? = null,
    val phone: String? = null,
    val website: String? = null,
    val taxNumber: String? = null,
    val vatId: String? = null,
    val businessId: String? = null,
    val taxOffice: String? = null,
    val iban: String? = null,
    val bic: String? = null,
    val bankName: String? = null,
    val logoPath: String? = null,
    val pdfTemplate: String = "MODERN",

    val defaultCurrency: String = "EUR",
    val chartOfAccounts: ChartOfAccountsSeeder.Chart = ChartOfAccountsSeeder.Chart.SKR03,
    val accountingMode: String = "EUER",
    val vatLiable: Boolean = true,
    val kleinunternehmer: Boolean = false,
    val vatPeriodBasis: String = "SOLL",
    val defaultPaymentTermDays: Long = 14,
    val defaultInvoicePrefix: String = "RE-{JJJJ}-{####}",
    val defaultQuotePrefix: String = "AN-{JJJJ}-{####}",
    val fiscalYearStartMonth: Long = 1,
    val ustvaInterval: String = "MONTHLY",
    val taxAdviserName: String? = null,
    val taxAdviserEmail: String? = null,
    val datevConsultantNumber: String? = null,
    val datevClientNumber: String? = null,
    val commercialRegister: String? = null
)
