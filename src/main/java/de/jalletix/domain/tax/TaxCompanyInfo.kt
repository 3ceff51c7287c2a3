/*
 * Holds a company's optional tax office and its chart of accounts.
 */
package de.jalletix.domain.tax

data class TaxCompanyInfo(
    val taxOffice: String?,
    val chartOfAccounts: String,
)
