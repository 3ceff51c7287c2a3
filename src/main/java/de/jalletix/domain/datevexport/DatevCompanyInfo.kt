package de.jalletix.domain.datevexport

/**
 * Stammdaten für den DATEV-Header.
 *
 * [fiscalYearStartMonth] ist die Monatszahl (1–12) des Beginns des
 * Wirtschaftsjahres. Standard 1.
 */
data class DatevCompanyInfo(
    /** Mandantenbezeichnung (z. B. Firmenname). */
    val companyName: String,
    /** Kontenrahmen, z. B. "SKR03" oder "SKR04". */
    val chartOfAccounts: String,
    val consultantNumber: String,
    val clientNumber: String,
    val fiscalYearStartMonth: Int = 1,
) {
    /** Kontenrahmen-Code für den Header ohne "SKR"-Präfix; "03", wenn leer. */
    val chartCode: String get() = chartOfAccounts.removePrefix("SKR").ifBlank { "03" }
}
