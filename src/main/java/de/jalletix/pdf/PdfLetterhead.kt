package de.jalletix.pdf

/**
 * Absender-Kontaktdaten für den Briefkopf: Telefon, E-Mail, Web, Bankname,
 * Geschäftsführung und Finanzamt.
 */
data class PdfLetterhead(
    val phone: String? = null,
    val email: String? = null,
    val website: String? = null,
    val bankName: String? = null,
    val managementLine: String? = null,
    val taxOffice: String? = null,
)
