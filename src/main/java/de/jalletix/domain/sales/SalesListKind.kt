/*
 * Maps each sales list to the document types whose documents it shows, through the `types` list
 * each constant carries.
 */
package de.jalletix.domain.sales

import de.jalletix.domain.numbering.NumberSequenceDocType

/**
 * The sales lists, each keyed by the [NumberSequenceDocType]s whose documents it shows.
 */
enum class SalesListKind(val types: List<NumberSequenceDocType>) {
    QUOTES(listOf(NumberSequenceDocType.ANGEBOT)),
    ORDERS(listOf(NumberSequenceDocType.AUFTRAGSBESTAETIGUNG)),
    DELIVERY_NOTES(listOf(NumberSequenceDocType.LIEFERSCHEIN)),
    /**
     * The only kind keyed by more than one document type; the other five each map to exactly one.
     */
    INVOICES(
        listOf(
            NumberSequenceDocType.RECHNUNG,
            NumberSequenceDocType.ABSCHLAGSRECHNUNG,
            NumberSequenceDocType.SCHLUSSRECHNUNG,
        ),
    ),
    CREDIT_NOTES(listOf(NumberSequenceDocType.GUTSCHRIFT)),
    DUNNING(listOf(NumberSequenceDocType.MAHNUNG)),
}
