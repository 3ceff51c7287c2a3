package de.jalletix.domain.contacts.csv

import de.jalletix.domain.contacts.TaxHandling

/**
 * Matching ignores case and surrounding spaces; the constant names and the editor's German labels
 * are understood. Null, blank or unknown values become STANDARD.
 */
fun parseTaxHandlingCell(raw: String?): TaxHandling =
    when (raw?.trim()?.lowercase()) {
        "reverse_charge", "§13b", "13b", "§13b · bauleistung", "bauleistung" -> TaxHandling.REVERSE_CHARGE
        "intra_eu", "eu b2b", "eu b2b · reverse charge", "innergemeinschaftlich" -> TaxHandling.INTRA_EU
        "export", "drittland", "ausfuhr" -> TaxHandling.EXPORT
        "public_xrechnung", "xrechnung", "öffentlich · xrechnung", "öffentlich" -> TaxHandling.PUBLIC_XRECHNUNG
        "exempt", "steuerbefreit", "steuerfrei" -> TaxHandling.EXEMPT
        else -> TaxHandling.STANDARD
    }
