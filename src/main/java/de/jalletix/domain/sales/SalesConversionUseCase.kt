/*
 * Turns one or more stored sales documents into a new draft: quote to order confirmation, invoice,
 * delivery note, Abschlagsrechnung or Schlussrechnung, or several delivery notes to one invoice.
 * Each public method loads its source through SalesRepository and builds the header in baseDraft.
 * It then picks the lines: copied item lines, one generated line per VAT group, or merged
 * delivery-note items. persistWithRecalc computes the totals and inserts the draft. Only after
 * that insert do quoteToOrder and deliveryNotesToInvoice update the source documents. The class
 * holds only the session and clock, so every call reads the current database afresh.
 */
package de.jalletix.domain.sales

import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome
import de.jalletix.core.format.GermanFormat
import de.jalletix.core.ids.AppClock
import de.jalletix.core.ids.IdGenerator
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.core.money.Quantity
import de.jalletix.core.money.UnitPrice
import de.jalletix.core.money.VatRate
import de.jalletix.domain.company.CompanySettingsRepository
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.session.CompanySession
import de.jalletix.model.invoice.VatCategoryCode

/**
 * Converts sales documents into follow-up documents. Each conversion builds a new draft
 * with fresh line ids, recalculates its totals in [persistWithRecalc] and saves it;
 * [SalesDocument.sourceDocumentId] points back to the source.
 */
class SalesConversionUseCase(
    private val session: CompanySession,
    private val clock: AppClock = SystemAppClock,
) {

    /**
     * Shared failure for an unknown id; every caller returns it before writing anything, which is
     * why dataSaved is true.
     */
    private fun notFound(): AppError = AppError(
        what = "Dokument nicht gefunden.",
        why = "Ungültige ID.",
        action = "Liste neu laden.",
        dataSaved = true,
    )

    /**
     * Builds an empty-total header copied from the source. Callers may override parentOrderId,
     * which defaults to the source's own value.
     */
    private fun baseDraft(
        source: SalesDocument,
        targetType: NumberSequenceDocType,
        parentOrderId: String? = source.parentOrderId,
    ): SalesDocument {
        val now = clock.now()
        val db = session.requireDb()
        // A due date is looked up only for target types that need one; it stays null when the
        // source has no customer or the customer row is missing.
        val dueDate = if (targetType.needsDueDate()) {
            source.customerId
                ?.let { id -> db.contactsQueries.selectCustomerById(id).executeAsOneOrNull() }
                ?.let { customer ->
                    val company = CompanySettingsRepository.getCompany(db, source.companyId)
                    // A second use case is created only to compute the default due date from
                    // today, the customer and the company's payment-term days.
                    DraftSalesDocumentUseCase(session, clock)
                        .defaultDueDate(clock.today(), customer, company.default_payment_term_days)
                }
        } else {
            null
        }
        // The money fields start at zero and are filled in by persistWithRecalc; number stays null
        // and status DRAFT, so no number is taken here.
        return SalesDocument(
            id = IdGenerator.newId(),
            companyId = source.companyId,
            docType = targetType,
            status = SalesDocStatus.DRAFT,
            number = null,
            issueDate = clock.today(),
            servicePeriod = source.servicePeriod,
            dueDate = dueDate,
            customerId = source.customerId,
            currency = source.currency,
            exportFormat = source.exportFormat,
            pdfTemplate = source.pdfTemplate,
            subtotalNet = Money.zero(),
            taxTotal = Money.zero(),
            grandTotal = Money.zero(),
            prepaid = Money.zero(),
            duePayable = Money.zero(),
            paid = Money.zero(),
            validUntil = null,
            sourceDocumentId = source.id,
            parentOrderId = parentOrderId,
            createdAt = now,
            updatedAt = now,
        )
    }

    /** Copies the source's ITEM lines with fresh ids and renumbered positions. */
    private fun copyLines(source: SalesDocument): List<SalesLine> =
        source.lines.filter { it.lineType == SalesLineType.ITEM }.mapIndexed { index, l ->
            l.copy(id = IdGenerator.newId(), position = index + 1)
        }

    /**
     * Only the fields mapped into SalesLineInput reach the calculation; net, tax and gross on the
     * incoming lines are ignored and replaced by the calculated totals.lines.
     */
    private fun persistWithRecalc(draft: SalesDocument, lines: List<SalesLine>): SalesDocument {
        val db = session.requireDb()
        // A line without a VAT rate is calculated at 19 %.
        val inputs = lines.map { line ->
            SalesLineInput(
                id = line.id,
                position = line.position,
                catalogItemId = line.catalogItemId,
                lineType = line.lineType,
                name = line.name,
                description = line.description,
                quantity = line.quantity,
                unitCode = line.unitCode,
                unitPrice = line.unitPrice,
                discountPercent = line.discountPercent,
                discountAmount = line.discountAmount,
                vatRate = line.vatRate ?: VatRate.ofInt(19),
                itemKind = line.itemKind,
            )
        }
        // computeTotals yields the header sums, the recalculated lines and the tax summary, all
        // copied into the stored document.
        val totals = computeTotals(db, draft, inputs)
        // duePayable is the grand total minus prepaid. Prepaid is zero unless the caller set it,
        // e.g. 1190.00 minus 357.00 prepaid gives 833.00.
        val complete = draft.copy(
            subtotalNet = totals.subtotalNet,
            taxTotal = totals.taxTotal,
            grandTotal = totals.grandTotal,
            duePayable = totals.grandTotal.minus(draft.prepaid),
            lines = totals.lines,
            taxSummary = totals.taxSummary,
        )
        // The returned document is the same object that was inserted, so callers see exactly what
        // was saved.
        SalesRepository.insertDraft(db, complete, clock.now())
        return complete
    }

    /** Runs [block] and turns a runtime exception into a failed outcome. */
    private fun guarded(block: () -> Outcome<SalesDocument>): Outcome<SalesDocument> =
        try {
            // Only RuntimeException is caught; a failure outcome returned by block passes through
            // unchanged.
            block()
        } catch (e: RuntimeException) {
            // The exception's message becomes the reason, with its toString as the fifth argument;
            // a null message falls back to a fixed text.
            Outcome.failure(AppError(
                "Umwandlung nicht möglich.",
                e.message ?: "Unbekannter Fehler.",
                "Erneut versuchen.",
                true,
                e.toString(),
            ))
        }

    /**
     * Order confirmation from a quote, `sourceDocumentId` = the quote. A quote that is
     * no longer a draft is marked ACCEPTED afterwards.
     */
    fun quoteToOrder(quoteId: String): Outcome<SalesDocument> {
        // Not wrapped in guarded, so a runtime exception from loading, recalculating or saving
        // reaches the caller.
        val db = session.requireDb()
        val quote = SalesRepository.findById(db, quoteId)
            ?: return Outcome.failure(notFound())
        // An order confirmation starts its own chain, so parentOrderId is cleared instead of being
        // inherited from the quote.
        val draft = baseDraft(quote, NumberSequenceDocType.AUFTRAGSBESTAETIGUNG, parentOrderId = null)
            .copy(documentDiscountPercent = quote.documentDiscountPercent)
        val order = persistWithRecalc(draft, copyLines(quote))
        // The status update runs after the order is saved; a quote still in DRAFT keeps its
        // status.
        if (quote.status != SalesDocStatus.DRAFT) {
            SalesRepository.updateStatus(db, quoteId, SalesDocStatus.ACCEPTED, clock.now())
        }
        return Outcome.success(order)
    }

    /** Auftrag/Lieferschein/Quote → Rechnung, lineage kept. */
    fun toInvoiceDraft(sourceId: String): Outcome<SalesDocument> {
        val db = session.requireDb()
        val source = SalesRepository.findById(db, sourceId)
            ?: return Outcome.failure(notFound())
        // Delivery notes go through the multi-note path, so they get the same finalized,
        // not-cancelled and unbilled checks and are marked billed.
        if (source.docType == NumberSequenceDocType.LIEFERSCHEIN) {
            return deliveryNotesToInvoice(listOf(sourceId))
        }
        // An order confirmation becomes the parent of the invoice; any other source passes on the
        // parent it already has.
        val parentOrderId = if (source.docType == NumberSequenceDocType.AUFTRAGSBESTAETIGUNG) {
            source.id
        } else {
            source.parentOrderId
        }
        val draft = baseDraft(source, NumberSequenceDocType.RECHNUNG, parentOrderId)
            .copy(documentDiscountPercent = source.documentDiscountPercent)
        return Outcome.success(persistWithRecalc(draft, copyLines(source)))
    }

    /** Auftrag → Lieferschein. */
    fun orderToDeliveryNote(orderId: String): Outcome<SalesDocument> {
        val db = session.requireDb()
        val order = SalesRepository.findById(db, orderId)
            ?: return Outcome.failure(notFound())
        // Unlike the invoice conversions, the order's header discount is not copied onto the
        // delivery note.
        val draft = baseDraft(order, NumberSequenceDocType.LIEFERSCHEIN, parentOrderId = order.id)
        return Outcome.success(persistWithRecalc(draft, copyLines(order)))
    }

    /**
     * Abschlagsrechnung from an order: the percentage is applied to the order's net
     * basis per VAT rate. The order itself is not marked as billed.
     */
    fun orderToAbschlag(orderId: String, percent: Decimal): Outcome<SalesDocument> = guarded {
        // Runs inside guarded, so a calculation error becomes a failure outcome instead of an
        // exception.
        val db = session.requireDb()
        val order = SalesRepository.findById(db, orderId)
            ?: return@guarded Outcome.failure(notFound())
        Outcome.success(abschlagFrom(order, percent, parentOrderId = order.id))
    }

    /**
     * Same as orderToAbschlag but for a quote, so the Abschlagsrechnung has no parent order.
     */
    fun quoteToAbschlag(quoteId: String, percent: Decimal): Outcome<SalesDocument> = guarded {
        val db = session.requireDb()
        val quote = SalesRepository.findById(db, quoteId)
            ?: return@guarded Outcome.failure(notFound())
        Outcome.success(abschlagFrom(quote, percent, parentOrderId = null))
    }

    private fun abschlagFrom(
        source: SalesDocument,
        percent: Decimal,
        parentOrderId: String?,
    ): SalesDocument {
        // The percent becomes a fraction with six decimals, e.g. 30 gives 0.300000.
        val share = percent.divide(Decimal.HUNDRED, 6)
        // Per VAT rate of the source, the percentage of its net basis; a source without
        // a tax summary counts as a single 19 % group over its whole net subtotal.
        val groups = source.taxSummary.ifEmpty {
            listOf(SalesTaxSummaryRow(
                VatCategoryCode.STANDARD,
                VatRate.ofInt(19),
                source.subtotalNet, Money.zero(),
            ))
        }
        // One line per VAT group: a 1000.00 net basis at 19 % with percent 30 gives a line with
        // quantity one and a unit price and net of 300.00.
        val lines = groups.mapIndexed { index, group ->
            val netShare = group.netBasis.times(share)
            // The rate label is added only when there are several groups, e.g. " (19 % USt)" next
            // to " (7 % USt)".
            val rateLabel = if (groups.size > 1) {
                " (${GermanFormat.percent(group.vatRate.percent)} USt)"
            } else {
                ""
            }
            // The name uses the source number, or its id while it has none; tax and gross are zero
            // here because persistWithRecalc recalculates them.
            SalesLine(
                id = IdGenerator.newId(),
                position = index + 1,
                name = "Abschlag $percent% zu ${source.number ?: source.id}$rateLabel",
                quantity = Quantity.ONE,
                unitCode = "C62",
                unitPrice = UnitPrice.of(netShare.amount),
                net = netShare,
                vatCategory = null,
                vatRate = group.vatRate,
                taxAmount = Money.zero(),
                gross = Money.zero(),
                itemKind = source.lines.firstOrNull { it.vatRate == group.vatRate }?.itemKind,
            )
        }
        // Abschlag lines are passed directly instead of through copyLines, so their SalesLineType
        // is whatever the SalesLine default is.
        return persistWithRecalc(
            baseDraft(source, NumberSequenceDocType.ABSCHLAGSRECHNUNG, parentOrderId),
            lines,
        )
    }

    /**
     * Final invoice from an order: takes over the header discount and all item lines,
     * and stores the sum of the order's prepaid deductions (net plus VAT) as `prepaid`.
     */
    fun orderToSchlussrechnung(orderId: String): Outcome<SalesDocument> = guarded {
        val db = session.requireDb()
        val order = SalesRepository.findById(db, orderId)
            ?: return@guarded Outcome.failure(notFound())
        // Only one live final invoice per order.
        val existingFinal = SalesRepository.liveFinalInvoicesForOrder(db, orderId)
        if (existingFinal.isNotEmpty()) {
            return@guarded Outcome.failure(AppError(
                what = "Schlussrechnung existiert bereits.",
                why = "Zu ${order.number ?: "diesem Auftrag"} gibt es schon eine finalisierte Schlussrechnung.",
                action = "Die bestehende Schlussrechnung öffnen oder zuerst stornieren.",
                dataSaved = true,
            ))
        }
        // The deductions are summed gross from a zero in the order's currency, e.g. two of 300.00
        // net plus 57.00 VAT give prepaid 714.00.
        val deductions = SalesSettlement.prepaidDeductionsFor(db, orderId)
        val prepaid = deductions.fold(
            Money.zero(order.currency),
        ) { acc, deduction -> acc.plus(deduction.netAmount).plus(deduction.vatAmount) }
        // prepaid is set before recalculation so that persistWithRecalc can subtract it into
        // duePayable.
        val draft = baseDraft(order, NumberSequenceDocType.SCHLUSSRECHNUNG, parentOrderId = order.id)
            .copy(documentDiscountPercent = order.documentDiscountPercent, prepaid = prepaid)
        Outcome.success(persistWithRecalc(draft, copyLines(order)))
    }

    /**
     * Multi-document invoice: several finalized, unbilled Lieferscheine of ONE
     * customer → one invoice draft carrying all their lines, sourceDocumentId pointing
     * at the first. All inputs are marked billed once the draft exists.
     */
    fun deliveryNotesToInvoice(deliveryNoteIds: List<String>): Outcome<SalesDocument> {
        // Checked before the database is touched, so an empty selection never reaches findById.
        if (deliveryNoteIds.isEmpty()) {
            return Outcome.failure(AppError(
                what = "Kein Lieferschein ausgewählt.",
                why = "Mindestens ein Lieferschein wird benötigt.",
                action = "Lieferscheine auswählen.",
                dataSaved = true,
            ))
        }
        val db = session.requireDb()
        // Ids that are not found are dropped; the size check below then fails the whole call if
        // any id was unknown.
        val notes = deliveryNoteIds.mapNotNull { SalesRepository.findById(db, it) }
        if (notes.size != deliveryNoteIds.size) {
            return Outcome.failure(notFound())
        }
        // A note qualifies only as a delivery note that is neither DRAFT nor CANCELLED and has no
        // billing invoice; the first note that fails is named in the error.
        val bad = notes.firstOrNull {
            !(it.docType == NumberSequenceDocType.LIEFERSCHEIN && it.status != SalesDocStatus.DRAFT &&
                it.status != SalesDocStatus.CANCELLED && it.billedInDocumentId == null)
        }
        if (bad != null) {
            return Outcome.failure(AppError(
                what = "Lieferschein kann nicht berechnet werden.",
                why = "${bad.number ?: "Der Entwurf"} ist nicht finalisiert, storniert oder bereits berechnet.",
                action = "Nur finalisierte, noch nicht berechnete Lieferscheine wählen.",
                dataSaved = true,
            ))
        }
        // Every note is compared with the first note's customer; two notes without a customer
        // count as the same.
        val customerId = notes.first().customerId
        if (notes.any { it.customerId != customerId }) {
            return Outcome.failure(AppError(
                what = "Lieferscheine gehören zu unterschiedlichen Kunden.",
                why = "Alle Lieferscheine müssen denselben Kunden haben.",
                action = "Auswahl korrigieren.",
                dataSaved = true,
            ))
        }
        // Item lines from all notes are merged in the given order and numbered across notes, e.g.
        // two and three items give positions 1 to 5.
        val lines = notes.flatMap { note -> note.lines.filter { it.lineType == SalesLineType.ITEM } }
            .mapIndexed { index, l -> l.copy(id = IdGenerator.newId(), position = index + 1) }
        // The header, currency and parent order come from the first note, and sourceDocumentId is
        // set to that note.
        val draft = baseDraft(
            notes.first(), NumberSequenceDocType.RECHNUNG, parentOrderId = notes.first().parentOrderId,
        ).copy(sourceDocumentId = notes.first().id)
        val invoice = persistWithRecalc(draft, lines)
        // Notes are marked billed only after the invoice is saved, and all of them point to the
        // new invoice id.
        SalesRepository.markDeliveryNotesBilled(db, deliveryNoteIds, invoice.id, clock.now())
        return Outcome.success(invoice)
    }
}
