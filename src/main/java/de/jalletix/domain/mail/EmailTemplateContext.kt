/*
 * Gathers a document's type, number, customer, amount, dates and sender into a map from
 * placeholder name to display text. Absent optional values become empty text rather than being
 * left out, and money and dates are formatted with GermanFormat.
 */
package de.jalletix.domain.mail

import de.jalletix.core.format.GermanFormat
import de.jalletix.core.money.Money
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.sales.titleWord

import kotlinx.datetime.LocalDate

/** Werte, die in Betreff und Text der E-Mail-Vorlage eingesetzt werden. */
data class EmailTemplateContext(
    val docType: NumberSequenceDocType,
    val number: String?,
    val customerName: String,
    val contactPerson: String? = null,
    val amount: Money? = null,
    val date: LocalDate? = null,
    val dueDate: LocalDate? = null,
    val companyName: String,
    val senderName: String = companyName,
) {
    /** Die verfügbaren Platzhalter mit ihren Werten. Ein fehlender Wert ergibt einen leeren Text. */
    fun values(): Map<String, String> {
        // Formatted once because the due date appears under two keys, the umlaut spelling and the
        // ASCII spelling, and both must carry the same text.
        val faellig = dueDate?.let(GermanFormat::date).orEmpty()
        // Keys carry no braces. A blank contact person falls back to the customer name. A blank
        // sender name falls back to the company name.
        return mapOf(
            "Dokumentart" to docType.titleWord(),
            "Nummer" to number.orEmpty(),
            "Kunde" to customerName,
            "Ansprechpartner" to (contactPerson?.takeIf(String::isNotBlank) ?: customerName),
            "Betrag" to amount?.let(GermanFormat::money).orEmpty(),
            "Datum" to date?.let(GermanFormat::date).orEmpty(),
            "Fällig" to faellig,
            "Faellig" to faellig, // ASCII-Variante
            "Firma" to companyName,
            "Absender" to senderName.ifBlank { companyName },
        )
    }
}
