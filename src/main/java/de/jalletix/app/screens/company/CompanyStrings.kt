/*
 * Points the shared CompanyStrings value at DeCompanyStrings and fixes an ordered list of
 * legal-form labels.
 */
package de.jalletix.app.screens.company

val CompanyStrings: CompanyStringsSpec = DeCompanyStrings

val LEGAL_FORM_OPTIONS: List<String> = listOf(
    "Einzelunternehmen",
    "Freiberufler",
    "GbR",
    "UG (haftungsbeschränkt)",
    "GmbH",
    "GmbH & Co. KG",
    "KG",
    "OHG",
    "AG",
)
