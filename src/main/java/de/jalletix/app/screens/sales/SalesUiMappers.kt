package de.jalletix.app.screens.sales

import de.jalletix.app.navigation.Route
import de.jalletix.app.navigation.SalesDocumentType
import de.jalletix.core.format.GermanFormat
import de.jalletix.core.money.Money
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.sales.SalesDocStatus
import de.jalletix.domain.sales.SalesDocument
import de.jalletix.domain.sales.SalesExportFormat
import de.jalletix.domain.sales.RECEIVABLE_TYPES
import de.jalletix.domain.sales.derivedOrderStatus
import de.jalletix.domain.sales.isOverdue
import de.jalletix.ui.components.RdTone

import kotlinx.datetime.LocalDate

/** Bare document type → the numbering domain's doc type. */
internal fun SalesDocumentType.toDomainDocType(): NumberSequenceDocType = when (this) {
    // Invoice maps only to RECHNUNG, so partial and final invoices are never produced from a bare
    // type.
    SalesDocumentType.Quote -> NumberSequenceDocType.ANGEBOT
    SalesDocumentType.Order -> NumberSequenceDocType.AUFTRAGSBESTAETIGUNG
    SalesDocumentType.DeliveryNote -> NumberSequenceDocType.LIEFERSCHEIN
    SalesDocumentType.Invoice -> NumberSequenceDocType.RECHNUNG
    SalesDocumentType.CreditNote -> NumberSequenceDocType.GUTSCHRIFT
    SalesDocumentType.Dunning -> NumberSequenceDocType.MAHNUNG
}

/** Any concrete doc type → the bare document type the center groups it under
    (invoices bundle normal/partial/final). */
internal fun NumberSequenceDocType.toRouteType(): SalesDocumentType = when (this) {
    NumberSequenceDocType.ANGEBOT -> SalesDocumentType.Quote
    NumberSequenceDocType.AUFTRAGSBESTAETIGUNG -> SalesDocumentType.Order
    NumberSequenceDocType.LIEFERSCHEIN -> SalesDocumentType.DeliveryNote
    NumberSequenceDocType.RECHNUNG,
    NumberSequenceDocType.ABSCHLAGSRECHNUNG,
    NumberSequenceDocType.SCHLUSSRECHNUNG -> SalesDocumentType.Invoice
    NumberSequenceDocType.GUTSCHRIFT -> SalesDocumentType.CreditNote
    NumberSequenceDocType.MAHNUNG -> SalesDocumentType.Dunning
}

/** The doc types listed for a document-center tab. */
internal fun SalesDocumentType.listedDocTypes(): List<NumberSequenceDocType> = when (this) {
    // Must list the same invoice kinds that toRouteType folds into Invoice, or those documents
    // would not show up in the tab.
    SalesDocumentType.Invoice -> listOf(NumberSequenceDocType.RECHNUNG,
        NumberSequenceDocType.ABSCHLAGSRECHNUNG, NumberSequenceDocType.SCHLUSSRECHNUNG)
    else -> listOf(toDomainDocType())
}

fun statusLabel(status: SalesDocStatus): String {
    val s = salesStrings
    return when (status) {
        SalesDocStatus.DRAFT -> s.statusDraft
        // Finalized and sent share one label and one tone, so the chip does not tell them apart.
        SalesDocStatus.FINALIZED, SalesDocStatus.SENT -> s.statusOpen
        SalesDocStatus.PARTIALLY_PAID -> s.statusPartiallyPaid
        SalesDocStatus.PAID -> s.statusPaid
        SalesDocStatus.OVERDUE -> s.statusOverdue
        SalesDocStatus.CANCELLED -> s.statusCancelled
        SalesDocStatus.CREDITED -> s.statusCredited
        SalesDocStatus.ACCEPTED -> s.statusAccepted
        SalesDocStatus.REJECTED -> s.statusRejected
        SalesDocStatus.EXPIRED -> s.statusExpired
    }
}

/**
 * Mirrors statusLabel's grouping; DRAFT, CANCELLED and EXPIRED all render gray.
 */
fun statusTone(status: SalesDocStatus): RdTone = when (status) {
    SalesDocStatus.DRAFT -> RdTone.Gray
    SalesDocStatus.FINALIZED, SalesDocStatus.SENT -> RdTone.Blue
    SalesDocStatus.PARTIALLY_PAID -> RdTone.Amber
    SalesDocStatus.PAID, SalesDocStatus.ACCEPTED -> RdTone.Green
    SalesDocStatus.OVERDUE, SalesDocStatus.REJECTED -> RdTone.Red
    SalesDocStatus.CANCELLED, SalesDocStatus.EXPIRED -> RdTone.Gray
    SalesDocStatus.CREDITED -> RdTone.Purple
}

/** An overdue document (see [isOverdue]) shows as Überfällig; otherwise its own status. */
internal fun effectiveStatus(status: SalesDocStatus, dueDate: LocalDate?, today: LocalDate): SalesDocStatus =
    if (isOverdue(dueDate, status, today)) SalesDocStatus.OVERDUE else status

/**
 * The status chip the editor shows for [doc]. An overdue receivable shows "Überfällig".
 * [orderInvoices] are the invoices linked to [doc]; the remaining status derives from them
 * via [derivedOrderStatus].
 */
internal fun editorStatus(
    doc: SalesDocument,
    today: LocalDate,
    orderInvoices: List<SalesDocument> = emptyList(),
): SalesDocStatus = when {
    // Order matters because the first matching branch wins. Overdue beats credited and expired. A
    // credited receivable with a positive outstanding amount falls back to SENT or FINALIZED
    // depending on sentAt. An offer whose validUntil equals today is still valid, and one with a
    // null validUntil never expires. Only documents that none of these branches catch reach
    // derivedOrderStatus.
    isOverdue(doc, today) -> SalesDocStatus.OVERDUE
    // A credited receivable that still has an outstanding amount reads as open again.
    doc.status == SalesDocStatus.CREDITED && doc.docType in RECEIVABLE_TYPES &&
        doc.outstanding.isPositive ->
        if (doc.sentAt != null) SalesDocStatus.SENT else SalesDocStatus.FINALIZED
    // A sent offer past its validity date reads as Expired, not Sent.
    doc.docType == de.jalletix.domain.numbering.NumberSequenceDocType.ANGEBOT &&
        doc.status == SalesDocStatus.SENT &&
        doc.validUntil?.let { it < today } == true -> SalesDocStatus.EXPIRED
    else -> derivedOrderStatus(doc, orderInvoices)
}

fun exportFormatLabel(format: SalesExportFormat): String {
    val s = salesStrings
    return when (format) {
        SalesExportFormat.PDF -> s.formatPdf
        SalesExportFormat.XRECHNUNG -> s.formatXRechnung
        SalesExportFormat.ZUGFERD -> s.formatZugferd
    }
}

internal fun money(value: Money): String = GermanFormat.money(value)
/**
 * A missing date renders as an em dash rather than an empty string, so blank fields stay visible.
 */
internal fun date(value: LocalDate?): String = value?.let { GermanFormat.date(it) } ?: "—"

/**
 * The route uses the grouped type, so partial and final invoices open in the Invoice editor, while
 * docId keeps the concrete document.
 */
internal fun editorRoute(doc: SalesDocument) =
    Route.SalesDocumentEditor(doc.docType.toRouteType(), id = doc.id, displayLabel = doc.number)
