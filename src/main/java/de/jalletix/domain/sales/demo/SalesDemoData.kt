/*
 * Seeds a company's demo sales data through the real sales use cases, so each finalized document
 * receives its number from the live number sequences, and the code checks that number against the
 * designed one. All use cases share the context session and one clock fixed at the context time.
 * Local helpers look up customers and cache them, build lines from designed gross amounts, insert
 * and recalculate drafts, and finalize them or fail. The run goes in a fixed order: the invoice
 * history, then each sequence is moved to its next number, then quotes, orders, delivery notes,
 * invoices with payments, credit notes, dunning and one archived customer. Later steps find
 * earlier documents through maps keyed by document number.
 */
package de.jalletix.domain.sales.demo

import de.jalletix.core.error.Outcome
import de.jalletix.core.ids.FixedAppClock
import de.jalletix.core.ids.IdGenerator
import de.jalletix.core.money.CurrencyCode
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.core.money.Quantity
import de.jalletix.core.money.UnitPrice
import de.jalletix.core.money.VatRate
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.domain.contacts.Customer
import de.jalletix.domain.contacts.CustomerRepository
import de.jalletix.domain.contacts.TaxHandling
import de.jalletix.domain.demo.DemoContext
import de.jalletix.domain.demo.DemoContributor
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.numbering.NumberSequenceService
import de.jalletix.domain.sales.DraftSalesDocumentUseCase
import de.jalletix.domain.sales.DunningUseCase
import de.jalletix.domain.sales.FinalizeSalesDocumentUseCase
import de.jalletix.domain.sales.ManualPaymentUseCase
import de.jalletix.domain.sales.SalesConversionUseCase
import de.jalletix.domain.sales.SalesDocStatus
import de.jalletix.domain.sales.SalesDocument
import de.jalletix.domain.sales.SalesExportFormat
import de.jalletix.domain.sales.SalesLineInput
import de.jalletix.domain.sales.SalesRepository
import de.jalletix.domain.sales.ServicePeriodRange

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

/** Seeds the sales demo: quotes, orders, delivery notes, invoices, credit notes, payments and dunning. */
public class SalesDemoData : DemoContributor {
    override val order: Int = 40

    override suspend fun seed(ctx: DemoContext) {
        val db = ctx.db
        val cid = ctx.companyId
        // Every use case gets this single clock fixed at ctx.now, so all timestamps written during
        // seeding are the same instant.
        val clock = FixedAppClock(ctx.now)
        val drafts = DraftSalesDocumentUseCase(ctx.session, clock)
        val finalizer = FinalizeSalesDocumentUseCase(ctx.session, clock)
        val payments = ManualPaymentUseCase(ctx.session, clock)
        val conversions = SalesConversionUseCase(ctx.session, clock)
        // Caches customers by customer number, so each customer is read from the database at most
        // once while it is found.
        val customers = HashMap<String, Customer>()

        // The `return null` inside getOrPut returns from cust itself, so nothing is cached for a
        // customer that is not found. Callers then skip that seed item with return@forEach.
        fun cust(number: String): Customer? = customers.getOrPut(number) {
            CustomerRepository.getByNumber(db, cid, number) ?: return null
        }

        // Builds a single flat-rate line whose net unit price is derived back from a designed
        // gross amount, so the recalculated document comes out at the designed total.
        fun singleLine(
            cust: Customer,
            grossCents: Long,
            name: String,
            sub: String? = null,
        ): List<SalesLineInput> {
            // Reverse-charge customers get a 0 % line and all other customers get 19 %. The same
            // rate is passed both to the gross-to-net conversion and to the line.
            val rate = if (cust.taxHandling == TaxHandling.REVERSE_CHARGE) 0 else 19
            // The net cent count is read as an unscaled value with two decimal places, so 10000
            // becomes 100.00.
            val net = Money.of(Decimal.ofUnscaled(SalesDemoDesign.netCentsForGross(grossCents, rate), 2))
            return listOf(
                SalesLineInput(
                    id = IdGenerator.newId(),
                    position = 1,
                    name = name,
                    description = sub,
                    quantity = Quantity.ONE,
                    unitCode = "pauschal",
                    unitPrice = UnitPrice.of(net.amount),
                    vatRate = VatRate.ofInt(rate),
                ),
            )
        }

        // Creates a DRAFT document with no number, EUR currency and all money totals at zero, and
        // stores it. The document returned by recalculate carries the line totals, so callers must
        // use that result and not the zeroed draft built here.
        fun newDraft(
            docType: NumberSequenceDocType,
            custId: String,
            issue: LocalDate,
            due: LocalDate?,
            lines: List<SalesLineInput>,
            format: SalesExportFormat = SalesExportFormat.PDF,
            valid: LocalDate? = null,
            period: ServicePeriodRange? = null,
            parentOrderId: String? = null,
            sourceDocumentId: String? = null,
            correctsDocumentId: String? = null,
            reason: String? = null,
            buyerReference: String? = null,
        ): SalesDocument {
            val draft = SalesDocument(
                id = IdGenerator.newId(), companyId = cid, docType = docType, status = SalesDocStatus.DRAFT,
                number = null, issueDate = issue, servicePeriod = period, dueDate = due, validUntil = valid,
                customerId = custId, currency = CurrencyCode.EUR, exportFormat = format,
                buyerReference = buyerReference, pdfTemplate = null,
                subtotalNet = de.jalletix.core.money.Money.zero(), taxTotal = de.jalletix.core.money.Money.zero(),
                grandTotal = de.jalletix.core.money.Money.zero(),
                prepaid = de.jalletix.core.money.Money.zero(),
                paid = de.jalletix.core.money.Money.zero(),
                duePayable = de.jalletix.core.money.Money.zero(),
                sourceDocumentId = sourceDocumentId, correctsDocumentId = correctsDocumentId,
                parentOrderId = parentOrderId,
                reason = reason, createdAt = ctx.now, updatedAt = ctx.now,
                finalizedAt = null,
            )
            // The draft is inserted before recalculate receives it, together with its lines.
            SalesRepository.insertDraft(db, draft, ctx.now)
            return drafts.recalculate(draft, lines)
        }

        // Finalizes with the actor "demo". Any outcome other than Success throws and stops the
        // whole seed, and the message includes the document type, the customer and the outcome.
        fun finalizeDraft(draft: SalesDocument): SalesDocument {
            val result = finalizer.finalize(draft.id, "demo")
            return (result as? Outcome.Success)?.value
                ?: error("demo seed: could not finalize ${draft.docType} for ${draft.customerId}: $result")
        }

        // Throws IllegalStateException when the assigned number is not the expected one. This
        // makes sure the sequences and the order of seeding still match the design.
        fun assertNumber(doc: SalesDocument, expected: String) {
            check(doc.number == expected) { "demo seed: expected $expected but got ${doc.number}" }
        }

        // --- Invoice history: numbers must come out as RE-2026-0001 onward ---
        SalesHistoryPlan.invoices.forEachIndexed { index, h ->
            val customer = cust(h.customerNumber) ?: return@forEachIndexed
            // The history amount is given in whole euros. For example, netEuros 1200 becomes
            // 120000 at scale 2, which is 1200.00.
            val net = Money.of(Decimal.ofUnscaled(h.netEuros * 100, 2))
            // History lines take their VAT rate from the plan entry and not from the customer's
            // tax handling, unlike singleLine.
            val line = SalesLineInput(
                id = IdGenerator.newId(),
                position = 1,
                name = h.title,
                description = null,
                quantity = Quantity.ONE,
                unitCode = "pauschal",
                unitPrice = UnitPrice.of(net.amount),
                vatRate = VatRate.ofInt(h.ratePercent),
            )
            // The due date is the issue date plus the customer's payment terms, or plus 14 days
            // when no terms are set. XRECHNUNG invoices use the customer number as buyer
            // reference.
            val draft = newDraft(
                NumberSequenceDocType.RECHNUNG, customer.id, h.issue,
                h.issue.plus(DatePeriod(days = customer.paymentTermsDays ?: 14)),
                listOf(line), format = h.format,
                buyerReference = if (h.format == SalesExportFormat.XRECHNUNG) h.customerNumber else null,
            )
            // The expected number is built from the entry's position in the list, so index 0
            // expects RE-2026-0001 and index 11 expects RE-2026-0012.
            finalizeDraft(draft)
                .also { assertNumber(it, "RE-2026-" + (index + 1).toString().padStart(4, '0')) }
        }
        // Continue each number sequence at its designed first number after the seeded history.
        SalesDemoDesign.firstNumbers.forEach { (docType, next) ->
            NumberSequenceService.setNext(db, cid, docType, ctx.today.year, next.toLong(), "demo", ctx.now)
        }

        // --- Quotes (AN-2026-0053..0058) ---
        data class QuoteSeed(val no: String, val cust: String, val issue: LocalDate, val until: LocalDate?, val title: String, val state: SalesDocStatus?)
        // A null state keeps the status set by finalization. The other states are written directly
        // afterwards.
        val quotes = listOf(
            QuoteSeed("AN-2026-0053", "K-10044", LocalDate(2026, 8, 11), LocalDate(2026, 9, 10), "Elektroinstallation Werkstatt", SalesDocStatus.REJECTED),
            QuoteSeed("AN-2026-0054", "K-10047", LocalDate(2026, 8, 20), LocalDate(2026, 9, 19), "Beleuchtung Gastraum", SalesDocStatus.EXPIRED),
            QuoteSeed("AN-2026-0055", "K-10050", LocalDate(2026, 9, 2), LocalDate(2026, 10, 2), "LED-Schienensystem Atelier", SalesDocStatus.ACCEPTED),
            QuoteSeed("AN-2026-0056", "K-10031", LocalDate(2026, 9, 8), LocalDate(2026, 10, 8), "Sanierung Schaltanlage Umspannwerk", SalesDocStatus.ACCEPTED),
            QuoteSeed("AN-2026-0057", "K-10009", LocalDate(2026, 9, 16), LocalDate(2026, 10, 16), "Elektroinstallation Praxisräume", null),
            QuoteSeed("AN-2026-0058", "K-10024", LocalDate(2026, 9, 21), LocalDate(2026, 10, 21), "Elektroinstallation Neubau Connewitz", null),
        )
        // Keyed by quote number, so orders can point to their source quote.
        val quoteDocs = HashMap<String, SalesDocument>()
        quotes.forEach { q ->
            val customer = cust(q.cust) ?: return@forEach
            /**
             * first throws NoSuchElementException if the design has no document with this number.
             */
            val design = SalesDemoDesign.documents.first { it.number == q.no }
            /**
             * Quotes have no due date and use validUntil instead.
             */
            val draft = newDraft(NumberSequenceDocType.ANGEBOT, customer.id, q.issue, null,
                singleLine(customer, design.grossCents, q.title),
                valid = q.until)
            val doc = finalizeDraft(draft).also { assertNumber(it, q.no) }
            /**
             * The status is changed through the repository after finalization, without going
             * through any use case.
             */
            q.state?.let { SalesRepository.updateStatus(db, doc.id, it, ctx.now) }
            /**
             * The finalized document is stored, not the draft.
             */
            quoteDocs[q.no] = doc
        }
        // an open draft quote for AN-2026-0059
        cust("K-10012")?.let { customer ->
            val design = SalesDemoDesign.documents.first { it.number == "AN-2026-0059" }
            // This quote is left as a draft and never finalized, so its number stays null. The
            // returned document is discarded.
            newDraft(NumberSequenceDocType.ANGEBOT, customer.id, LocalDate(2026, 9, 28), null,
                singleLine(customer, design.grossCents, "Elektroprüfung Kanzleiräume"),
                valid = LocalDate(2026, 10, 28))
        }

        // --- Orders (AB-2026-0027..0031) ---
        data class OrderSeed(val no: String, val cust: String, val issue: LocalDate, val quote: String?, val title: String)
        // Only AB-2026-0030 and AB-2026-0031 come from quotes. The others have no source document.
        val orderSeeds = listOf(
            OrderSeed("AB-2026-0027", "K-10040", LocalDate(2026, 7, 14), null, "Sanierung Treppenhausbeleuchtung"),
            OrderSeed("AB-2026-0028", "K-10019", LocalDate(2026, 7, 30), null, "Elektroinstallation Lagerhalle"),
            OrderSeed("AB-2026-0029", "K-10024", LocalDate(2026, 8, 12), null, "Elektroinstallation Neubau Connewitz"),
            OrderSeed("AB-2026-0030", "K-10050", LocalDate(2026, 9, 3), "AN-2026-0055", "LED-Schienensystem Atelier"),
            OrderSeed("AB-2026-0031", "K-10031", LocalDate(2026, 9, 10), "AN-2026-0056", "Sanierung Schaltanlage Umspannwerk"),
        )
        // Keyed by order number, for use by delivery notes and invoices.
        val orders = HashMap<String, SalesDocument>()
        orderSeeds.forEach { o ->
            val customer = cust(o.cust) ?: return@forEach
            val design = SalesDemoDesign.documents.first { it.number == o.no }
            /**
             * If the referenced quote was skipped because of a missing customer, the lookup gives
             * null and the order has no source document.
             */
            val order = newDraft(NumberSequenceDocType.AUFTRAGSBESTAETIGUNG, customer.id, o.issue, null,
                singleLine(customer, design.grossCents, o.title),
                sourceDocumentId = o.quote?.let { quoteDocs[it]?.id })
                .let { finalizeDraft(it) }.also { assertNumber(it, o.no) }
            orders[o.no] = order
        }

        // --- Delivery notes (LS-2026-0041..0044) ---
        data class DeliverySeed(val no: String, val cust: String, val issue: LocalDate, val order: String, val name: String, val qty: String, val unit: String)
        // Quantities are German-format strings, parsed by the line helper.
        val deliverySeeds = listOf(
            DeliverySeed("LS-2026-0041", "K-10050", LocalDate(2026, 9, 5), "AB-2026-0030", "LED-Schienensystem 6 m", "1", "Stück"),
            DeliverySeed("LS-2026-0042", "K-10024", LocalDate(2026, 9, 9), "AB-2026-0029", "Kabelkanal, Abzweigdosen", "1", "Set"),
            DeliverySeed("LS-2026-0043", "K-10031", LocalDate(2026, 9, 18), "AB-2026-0031", "Leitungsschutzschalter B16", "12", "Stück"),
            DeliverySeed("LS-2026-0044", "K-10024", LocalDate(2026, 9, 25), "AB-2026-0029", "Unterverteilung, 100 m NYM-J", "1", "Set"),
        )
        // Delivery notes are kept here so they can be marked as billed after the invoices exist.
        val deliveries = HashMap<String, SalesDocument>()
        deliverySeeds.forEach { d ->
            val customer = cust(d.cust) ?: return@forEach
            /**
             * Delivery note lines are priced at 0,00 and linked to their order through
             * parentOrderId.
             */
            val note = newDraft(NumberSequenceDocType.LIEFERSCHEIN, customer.id, d.issue, null,
                listOf(line(d.name, "Material", d.qty, d.unit, "0,00")), parentOrderId = orders[d.order]?.id)
                .let { finalizeDraft(it) }.also { assertNumber(it, d.no) }
            deliveries[d.no] = note
        }
        // A second delivery note that stays a draft without a number and is not linked to an
        // order.
        cust("K-10044")?.let { customer ->
            newDraft(NumberSequenceDocType.LIEFERSCHEIN, customer.id, LocalDate(2026, 9, 28), null,
                listOf(line("FI-Schutzschalter 40 A", "Material", "1", "Stück", "0,00")))
        }

        // --- Invoices RE-2026-0132..0141 ---
        data class InvoiceSeed(
            val no: String, val cust: String, val issue: LocalDate, val due: LocalDate,
            val fmt: SalesExportFormat, val title: String,
            val paidOn: LocalDate? = null, val partialPaid: Pair<LocalDate, String>? = null,
            val order: String? = null,
        )
        // paidOn records a payment of the full gross amount. partialPaid pairs a date with a
        // German-format amount.
        val invoiceSeeds = listOf(
            InvoiceSeed("RE-2026-0132", "K-10009", LocalDate(2026, 7, 9), LocalDate(2026, 7, 23), SalesExportFormat.PDF, "Elektroprüfung Praxisräume", paidOn = LocalDate(2026, 7, 20)),
            InvoiceSeed("RE-2026-0133", "K-10024", LocalDate(2026, 7, 14), LocalDate(2026, 7, 28), SalesExportFormat.ZUGFERD, "Elektroinstallation Rohbau", paidOn = LocalDate(2026, 8, 5)),
            InvoiceSeed("RE-2026-0134", "K-10044", LocalDate(2026, 7, 20), LocalDate(2026, 8, 3), SalesExportFormat.ZUGFERD, "Prüfung und Wartung Anlage"),
            InvoiceSeed("RE-2026-0135", "K-10012", LocalDate(2026, 8, 25), LocalDate(2026, 9, 8), SalesExportFormat.XRECHNUNG, "Elektroinstallation Kanzlei", paidOn = LocalDate(2026, 9, 3)),
            InvoiceSeed("RE-2026-0136", "K-10047", LocalDate(2026, 8, 29), LocalDate(2026, 9, 12), SalesExportFormat.PDF, "Beleuchtung Gastraum"),
            InvoiceSeed("RE-2026-0137", "K-10040", LocalDate(2026, 9, 2), LocalDate(2026, 9, 16), SalesExportFormat.ZUGFERD, "Sanierung Treppenhausbeleuchtung", order = "AB-2026-0027"),
            InvoiceSeed("RE-2026-0138", "K-10019", LocalDate(2026, 9, 15), LocalDate(2026, 9, 29), SalesExportFormat.ZUGFERD, "Elektroinstallation Lagerhalle", paidOn = LocalDate(2026, 9, 22), order = "AB-2026-0028"),
            InvoiceSeed("RE-2026-0139", "K-10050", LocalDate(2026, 9, 18), LocalDate(2026, 10, 2), SalesExportFormat.PDF, "LED-Schienensystem Atelier", order = "AB-2026-0030"),
            InvoiceSeed("RE-2026-0140", "K-10031", LocalDate(2026, 9, 22), LocalDate(2026, 10, 6), SalesExportFormat.XRECHNUNG, "1. Abschlagsrechnung zu AB-2026-0031", partialPaid = LocalDate(2026, 9, 26) to "3000,00", order = "AB-2026-0031"),
            InvoiceSeed("RE-2026-0141", "K-10012", LocalDate(2026, 9, 24), LocalDate(2026, 10, 8), SalesExportFormat.XRECHNUNG, "Elektroinstallation Kanzlei, 2. Bauabschnitt"),
        )
        // Keyed by invoice number, for later billing links, credit notes and dunning.
        val invoices = HashMap<String, SalesDocument>()
        invoiceSeeds.forEach { seed ->
            val customer = cust(seed.cust) ?: return@forEach
            val design = SalesDemoDesign.documents.first { it.number == seed.no }
            val lines = singleLine(customer, design.grossCents, seed.title)
            // This is null when there is no order reference or when the order was skipped.
            val parentOrder = seed.order?.let { orders[it] }
            val buyerReference = if (seed.fmt == SalesExportFormat.XRECHNUNG) seed.cust else null
            // RE-2026-0140 is built from its order through the conversion use case. If its order
            // is missing, it falls through to a plain invoice draft.
            val draft = when {
                seed.no == "RE-2026-0140" && parentOrder != null -> {
                    // Abschlagsrechnung over 30 % of the order via the real use case.
                    val abschlag = conversions.orderToAbschlag(parentOrder.id, Decimal.fromInt(30))
                        .let { (it as? Outcome.Success)?.value }
                        ?: error("demo seed: could not create the Abschlag for ${parentOrder.number}")
                    // The dates, format and buyer reference of the converted draft are replaced,
                    // and the draft is recalculated with the single designed line, so its total
                    // follows the design.
                    drafts.recalculate(
                        abschlag.copy(issueDate = seed.issue, dueDate = seed.due,
                            exportFormat = seed.fmt, buyerReference = buyerReference),
                        lines,
                    )
                }
                else -> newDraft(NumberSequenceDocType.RECHNUNG, customer.id, seed.issue, seed.due,
                    lines, format = seed.fmt, parentOrderId = parentOrder?.id, buyerReference = buyerReference)
            }
            // All invoices go through the same finalize path, whichever way the draft was made.
            val invoice = finalizeDraft(draft).also { assertNumber(it, seed.no) }
            invoices[seed.no] = invoice
            // A full payment uses the grand total that finalization produced.
            seed.paidOn?.let { payments.recordPayment(invoice.id, invoice.grandTotal, it) }
            // For RE-2026-0140 this records 3000,00 on 2026-09-26 and leaves the rest open.
            seed.partialPaid?.let { (on, amount) ->
                payments.recordPayment(invoice.id, Money.parseGerman(amount), on)
            }
        }
        // Mark two delivery notes as billed (Lieferscheine merged into RE-2026-0139 / RE-2026-0140).
        deliveries["LS-2026-0041"]?.let { dn -> invoices["RE-2026-0139"]?.let { inv ->
            SalesRepository.markDeliveryNotesBilled(db, listOf(dn.id), inv.id, ctx.now)
        } }
        // Marking a note as billed needs both the note and the invoice. If either is missing,
        // nothing is written.
        deliveries["LS-2026-0043"]?.let { dn -> invoices["RE-2026-0140"]?.let { inv ->
            SalesRepository.markDeliveryNotesBilled(db, listOf(dn.id), inv.id, ctx.now)
        } }

        // --- RE-2026-0142: open multi-line draft invoice ---
        cust("K-10024")?.let { customer ->
            val lines = listOf(
                line("Planung Elektroinstallation EG", "Leistung", "12", "Std.", "78,00"),
                line("Montage Unterverteilung", "Leistung", "1", "pauschal", "1450,00"),
                line("NYM-J 3×1,5 mm²", "Material · ART-2210", "100", "m", "1,29"),
                line("Prüfung & Dokumentation DGUV V3", "Leistung", "1", "pauschal", "1585,00"),
            ).mapIndexed { i, l -> l.copy(position = i + 1) }
            // This invoice stays a draft. Its four lines are renumbered to positions 1 to 4. Net
            // is 12 × 78,00 + 1450,00 + 100 × 1,29 + 1585,00 = 4100,00, 19 % VAT adds 779,00, and
            // the gross is 4879,00, which matches the unscaled 487900 checked below.
            val draft = newDraft(
                NumberSequenceDocType.RECHNUNG, customer.id, LocalDate(2026, 9, 28), LocalDate(2026, 10, 12),
                lines, format = SalesExportFormat.ZUGFERD,
                period = ServicePeriodRange(LocalDate(2026, 9, 1), LocalDate(2026, 9, 25)),
                parentOrderId = orders["AB-2026-0029"]?.id,
            )
            // The draft's gross must match the designed total.
            check(draft.grandTotal.amount == Decimal.ofUnscaled(487900, 2)) {
                "demo seed: RE-2026-0142 gross is ${draft.grandTotal}"
            }
        }

        // --- Credit notes GS-2026-0005..0008 ---
        data class CreditSeed(val no: String, val cust: String, val issue: LocalDate, val reason: String)
        // Credit notes carry the reason both as the line name and as the document reason, with
        // "Korrektur" as the line description.
        listOf(
            CreditSeed("GS-2026-0005", "K-10044", LocalDate(2026, 6, 3), "Korrektur Menge Pos. 2"),
            CreditSeed("GS-2026-0006", "K-10047", LocalDate(2026, 7, 22), "Storno · doppelte Berechnung"),
            CreditSeed("GS-2026-0007", "K-10019", LocalDate(2026, 9, 11), "Preisnachlass Pos. 3"),
        ).forEach { g ->
            val customer = cust(g.cust) ?: return@forEach
            /**
             * The designed gross is looked up by the credit note's number, the same way as for
             * other documents.
             */
            val design = SalesDemoDesign.documents.first { it.number == g.no }
            newDraft(NumberSequenceDocType.GUTSCHRIFT, customer.id, g.issue, null,
                singleLine(customer, design.grossCents, g.reason, "Korrektur"),
                reason = g.reason)
                .let { finalizeDraft(it) }.also { assertNumber(it, g.no) }
        }
        // A draft partial credit note with no number, pointing to RE-2026-0137 when that invoice
        // exists.
        cust("K-10040")?.let { customer ->
            val design = SalesDemoDesign.documents.first { it.number == "GS-2026-0008" }
            newDraft(NumberSequenceDocType.GUTSCHRIFT, customer.id, LocalDate(2026, 9, 28), null,
                singleLine(customer, design.grossCents, "Preisnachlass Material", "Korrektur zu RE-2026-0137"),
                correctsDocumentId = invoices["RE-2026-0137"]?.id, reason = "Teilgutschrift Material")
        }

        // --- Dunning ---
        val dunning = DunningUseCase(ctx.session, clock)
        // Default dunning levels are seeded before the run is proposed.
        dunning.seedDefaultLevels()
        // Proposals are computed for ctx.today, so which invoices are overdue depends on the demo
        // date.
        val proposals = dunning.proposeDunningRun(ctx.today)
        // Dunning drafts for RE-2026-0134 and RE-2026-0136 at their suggested level.
        listOf("RE-2026-0134", "RE-2026-0136").forEach { no ->
            val invoice = invoices[no] ?: return@forEach
            // If no proposal, or no suggested level, exists for the invoice, no dunning draft is
            // created.
            val proposal = proposals.firstOrNull { it.invoice.id == invoice.id }
            proposal?.suggestedLevel?.let { dunning.createDunningDraft(invoice.id, it) }
        }

        // --- Archive one customer ---
        cust("K-10009")?.let { CustomerRepository.setArchived(db, it.id, true, ctx.now) }
    }

    /**
     * The line helper always uses position 1, so callers with several lines renumber them.
     * Quantity and price are parsed from German format, and the rate defaults to 19 %.
     */
    private fun line(name: String, desc: String?, qty: String, unit: String, price: String, rate: Int = 19): SalesLineInput =
        SalesLineInput(
            id = IdGenerator.newId(),
            position = 1,
            name = name,
            description = desc,
            quantity = Quantity.parseGerman(qty),
            unitCode = unit,
            unitPrice = UnitPrice.parseGerman(price),
            vatRate = VatRate.ofInt(rate),
        )
}
