/*
 * Holds accounting settings as an immutable data class, so instances compare by value and change
 * only through copy.
 */
package de.jalletix.domain.settings

data class AccountingSettings(
    val chartOfAccounts: String,
    val accountingMode: String,
    val vatPeriodBasis: String,
    val fiscalYearStartMonth: Int,
    val kleinunternehmer: Boolean,
    val ustvaInterval: String,
    val taxAdviserName: String,
    val taxAdviserEmail: String,
    val datevConsultantNumber: String,
    val datevClientNumber: String,
    val locked: Boolean,
    val dauerfristverlaengerung: Boolean = false,
    val datevFestschreibung: Boolean = false,
)
