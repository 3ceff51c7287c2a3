package de.jalletix.domain.sales

import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.model.invoice.InvoiceTypeCode

/**
 * Only the invoice family and credit notes map. Offers, orders, delivery notes and dunning letters
 * yield null.
 */
fun NumberSequenceDocType.toInvoiceTypeCodeOrNull(): InvoiceTypeCode? = when (this) {
    NumberSequenceDocType.RECHNUNG -> InvoiceTypeCode.COMMERCIAL_INVOICE
    NumberSequenceDocType.ABSCHLAGSRECHNUNG -> InvoiceTypeCode.PARTIAL_INVOICE
    NumberSequenceDocType.SCHLUSSRECHNUNG -> InvoiceTypeCode.FINAL_INVOICE
    NumberSequenceDocType.GUTSCHRIFT -> InvoiceTypeCode.CREDIT_NOTE
    else -> null
}

/**
 * Whether documents of this type need a concrete `due_date`: the invoice family and
 * dunning letters.
 */
fun NumberSequenceDocType.needsDueDate(): Boolean =
    this == NumberSequenceDocType.RECHNUNG ||
        this == NumberSequenceDocType.ABSCHLAGSRECHNUNG ||
        this == NumberSequenceDocType.SCHLUSSRECHNUNG ||
        this == NumberSequenceDocType.MAHNUNG

/** Human title word for the document ("Rechnung", "Angebot", "Auftragsbestätigung", …). */
fun NumberSequenceDocType.titleWord(): String = when (this) {
    // No else branch, so adding a doc type fails to compile until it gets a title.
    NumberSequenceDocType.RECHNUNG -> "Rechnung"
    NumberSequenceDocType.ABSCHLAGSRECHNUNG -> "Abschlagsrechnung"
    NumberSequenceDocType.SCHLUSSRECHNUNG -> "Schlussrechnung"
    NumberSequenceDocType.GUTSCHRIFT -> "Gutschrift"
    NumberSequenceDocType.ANGEBOT -> "Angebot"
    NumberSequenceDocType.AUFTRAGSBESTAETIGUNG -> "Auftragsbestätigung"
    NumberSequenceDocType.LIEFERSCHEIN -> "Lieferschein"
    NumberSequenceDocType.MAHNUNG -> "Mahnung"
}
