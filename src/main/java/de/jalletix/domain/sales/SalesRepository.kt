package de.jalletix.domain.sales

import de.jalletix.core.ids.IdGenerator
import de.jalletix.core.money.CurrencyCode
import de.jalletix.core.money.Money
import de.jalletix.data.Sales_document
import de.jalletix.data.Sales_line
import de.jalletix.data.SelectOverdueInvoicesForDunning
import de.jalletix.data.adapter.MoneyCentsAdapter
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.model.invoice.VatCategoryCode
import de.jalletix.pdf.PdfTemplate
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * The data-access surface for the sales document family. A thin SQLDelight wrapper that builds
 * nothing; it reads, inserts, updates and deletes `sales_document` / `sales_line` /
 * `invoice_tax_summary` rows.
 *
 * Finalization (status + number + hash + snapshot + timestamps) is a single UPDATE.
 */
public object SalesRepository {

    // ---- reads ----

    public fun findById(db: JalleTixDatabase, id: String): SalesDocument? =
        db.salesQueries.selectSalesDocumentById(id).executeAsOneOrNull()?.toDomain()?.let { withLines(db, it) }

    /** Header-only lookup, without lines or tax summary. */
    public fun findHeaderById(db: JalleTixDatabase, id: String): SalesDocument? =
        db.salesQueries.selectSalesDocumentById(id).executeAsOneOrNull()?.toDomain()

    /**
     * Header-only: lines and the tax summary are not loaded. The type is matched by its enum name,
     * which is the same form insertHeader stores.
     */
    public fun listByType(
        db: JalleTixDatabase,
        companyId: String,
        docType: NumberSequenceDocType,
    ): List<SalesDocument> =
        db.salesQueries.selectSalesDocumentsByCompanyAndType(companyId, docType.name).executeAsList().map { it.toDomain() }

    /**
     * Each requested type is passed to the query as its enum name. The results are header-only,
     * like listByType.
     */
    public fun listByTypes(
        db: JalleTixDatabase,
        companyId: String,
        docTypes: List<NumberSequenceDocType>,
    ): List<SalesDocument> =
        db.salesQueries.selectSalesDocumentsByCompanyAndTypes(companyId, docTypes.map { it.name })
            .executeAsList().map { it.toDomain() }

    /**
     * Header-only lookup by source document id. Call withLines on a result when its lines are
     * needed.
     */
    public fun listBySource(db: JalleTixDatabase, sourceId: String): List<SalesDocument> =
        db.salesQueries.selectSalesDocumentsBySource(sourceId).executeAsList().map { it.toDomain() }

    /** The documents whose parent order is [parentOrderId]. */
    public fun listByParentOrder(db: JalleTixDatabase, parentOrderId: String): List<SalesDocument> =
        db.salesQueries.selectSalesDocumentsByParentOrder(parentOrderId).executeAsList().map { it.toDomain() }

    /** The documents of one type whose parent order is [parentOrderId]. */
    public fun listByParentOrderAndType(
        db: JalleTixDatabase,
        parentOrderId: String,
        docType: NumberSequenceDocType,
    ): List<SalesDocument> =
        db.salesQueries.selectSalesDocumentsByParentOrderAndType(parentOrderId, docType.name)
            .executeAsList().map { it.toDomain() }

    /** A customer's delivery notes not yet billed, with their lines. */
    public fun listUnbilledDeliveryNotes(
        db: JalleTixDatabase,
        companyId: String,
        customerId: String,
    ): List<SalesDocument> =
        db.salesQueries.selectUnbilledDeliveryNotesByCustomer(companyId, customerId)
            .executeAsList().map { withLines(db, it.toDomain()) }

    /** Draft documents of a company across all document types. */
    public fun listDrafts(db: JalleTixDatabase, companyId: String): List<SalesDocument> =
        db.salesQueries.selectDraftSalesDocuments(companyId).executeAsList().map { it.toDomain() }

    /**
     * The number is looked up within one company and one document type. executeAsOneOrNull returns
     * null when no row matches and throws if the query yields more than one row. A match is
     * returned with its lines and tax summary loaded.
     */
    public fun findByNumber(
        db: JalleTixDatabase,
        companyId: String,
        docType: NumberSequenceDocType,
        number: String,
    ): SalesDocument? =
        db.salesQueries.selectSalesDocumentByNumber(companyId, docType.name, number)
            .executeAsOneOrNull()?.toDomain()?.let { withLines(db, it) }

    /** Invoices overdue as of [asOf] — the dunning candidates. */
    public fun overdueForDunning(
        db: JalleTixDatabase,
        companyId: String,
        asOf: LocalDate,
    ): List<SalesDocument> =
        db.salesQueries.selectOverdueInvoicesForDunning(companyId, asOf)
            .executeAsList().map { it.toDomain() }

    /** The Abschlag invoices of an order, with their lines. */
    public fun abschlaegeForOrder(db: JalleTixDatabase, orderId: String): List<SalesDocument> =
        db.salesQueries.selectAbschlaegeForOrder(orderId).executeAsList()
            .map { withLines(db, it.toDomain()) }

    /** Sum of the Abschläge' due-payable minus their credited amount for an order. */
    public fun invoicedSumForOrder(db: JalleTixDatabase, orderId: String): Money =
        db.salesQueries.selectAbschlaegeForOrder(orderId).executeAsList().map { it.toDomain() }
            .fold(Money.zero()) { acc, ab -> acc + ab.duePayable - ab.credited }

    /** Net charged so far on an order: the live invoices' due-payable minus their credited amount. */
    public fun billedSumForOrder(db: JalleTixDatabase, orderId: String): Money {
        // Header rows are enough here because only the duePayable and credited totals are read.
        val invoices = db.salesQueries.selectLiveInvoicesForOrder(orderId)
            .executeAsList().map { it.toDomain() }
        // This is the same fold as invoicedSumForOrder, but over the live-invoice query. For
        // example, invoices with duePayable 10.00 and 5.00, where the second has credited 2.00,
        // give 0 + (10.00 − 0) + (5.00 − 2.00) = 13.00.
        return invoices.fold(Money.zero()) { acc, inv -> acc + inv.duePayable - inv.credited }
    }

    /** All live invoices of an order. */
    public fun liveInvoicesForOrder(db: JalleTixDatabase, orderId: String): List<SalesDocument> =
        db.salesQueries.selectLiveInvoicesForOrder(orderId).executeAsList().map { it.toDomain() }

    /** The live final invoices of an order. */
    public fun liveFinalInvoicesForOrder(db: JalleTixDatabase, orderId: String): List<SalesDocument> =
        db.salesQueries.selectLiveFinalInvoicesForOrder(orderId).executeAsList().map { it.toDomain() }

    /** The finalized credit notes for a document, with their lines. */
    public fun finalizedCreditNotesFor(db: JalleTixDatabase, documentId: String): List<SalesDocument> =
        db.salesQueries.selectFinalizedCreditNotesFor(documentId).executeAsList()
            .map { withLines(db, it.toDomain()) }

    /**
     * The PRODUCT/SERVICE kind flag of a linked catalog item.
     * `null` when there is no row or the value is neither.
     */
    public fun catalogItemKind(db: JalleTixDatabase, catalogItemId: String): SalesItemKind? =
        when (db.salesQueries.selectCatalogItemKind(catalogItemId).executeAsOneOrNull()) {
            "PRODUCT" -> SalesItemKind.PRODUCT
            "SERVICE" -> SalesItemKind.SERVICE
            else -> null
        }

    /** The total allocated against a document. */
    public fun paidSum(db: JalleTixDatabase, documentId: String): Money =
        MoneyCentsAdapter.decode(db.salesQueries.selectAllocationsSumByDocument(documentId).executeAsOne())

    /** Returns [doc] with its lines and tax summary loaded. */
    public fun withLines(db: JalleTixDatabase, doc: SalesDocument): SalesDocument =
        doc.copy(
            lines = db.salesQueries.selectLinesByDocument(doc.id).executeAsList().map { it.toDomain() },
            taxSummary =
                db.salesQueries.selectTaxSummaryByDocument(doc.id).executeAsList().map {
                    // The arguments are positional, so their order must follow the
                    // SalesTaxSummaryRow constructor. VatCategoryCode.valueOf throws
                    // IllegalArgumentException if the stored category is not an enum constant
                    // name.
                    SalesTaxSummaryRow(
                        VatCategoryCode.valueOf(it.vat_category),
                        it.vat_rate,
                        it.net_basis_cents,
                        it.vat_amount_cents,
                        it.exemption_reason,
                        it.tax_code,
                    )
                },
        )

    // ---- persist ----

    /** Insert a new DRAFT (header + lines + tax summary); a blank id gets a generated one. */
    public fun insertDraft(db: JalleTixDatabase, doc: SalesDocument, now: Instant): String {
        // A blank id (empty or whitespace only) is replaced by a generated one. A non-blank caller
        // id is kept as is.
        val id = doc.id.ifBlank { IdGenerator.newId() }
        // The copy forces DRAFT status and sets createdAt and updatedAt both to now, whatever the
        // caller's document held. All other fields, including number, hash and finalizedAt, are
        // written as given.
        insertHeader(db, doc.copy(id = id, status = SalesDocStatus.DRAFT, createdAt = now, updatedAt = now))
        // The resolved id is passed here rather than doc.id, because doc.id may be blank and the
        // child rows must point at the stored header.
        replaceLines(db, id, doc.lines)
        replaceTaxSummary(db, id, doc.taxSummary)
        // The id is returned so a caller that passed a blank id learns the generated one.
        return id
    }

    /**
     * Writes every column straight from the document with no defaults or checks. Status and
     * timestamps must already be set, which is why insertDraft applies them before calling this.
     */
    private fun insertHeader(db: JalleTixDatabase, doc: SalesDocument) {
        // Encodings on write: enums are stored by name, currency by its ISO code, dunningLevel is
        // widened to Long, and sourceDocumentIds is stored as JSON via StringListJson. The mappers
        // below reverse each of these, so both sides must change together.
        db.salesQueries.insertSalesDocument(
            id = doc.id,
            company_id = doc.companyId,
            doc_type = doc.docType.name,
            status = doc.status.name,
            number = doc.number,
            issue_date = doc.issueDate,
            service_period_from = doc.servicePeriod?.from,
            service_period_to = doc.servicePeriod?.to,
            due_date = doc.dueDate,
            valid_until = doc.validUntil,
            customer_id = doc.customerId,
            currency = doc.currency.isoCode,
            export_format = doc.exportFormat.name,
            pdf_template = doc.pdfTemplate?.name,
            buyer_reference = doc.buyerReference,
            leitweg_id = doc.leitwegId,
            subtotal_net_cents = doc.subtotalNet,
            tax_total_cents = doc.taxTotal,
            grand_total_cents = doc.grandTotal,
            prepaid_cents = doc.prepaid,
            due_payable_cents = doc.duePayable,
            paid_cents = doc.paid,
            source_document_id = doc.sourceDocumentId,
            corrects_document_id = doc.correctsDocumentId,
            parent_order_id = doc.parentOrderId,
            billed_in_document_id = doc.billedInDocumentId,
            dunning_level = doc.dunningLevel?.toLong(),
            dunning_fee_cents = doc.dunningFee,
            recurring_template_id = doc.recurringTemplateId,
            snapshot_json = doc.snapshotJson,
            hash = doc.hash,
            notes = doc.notes,
            reason = doc.reason,
            source_document_ids_json = StringListJson.encode(doc.sourceDocumentIds),
            document_discount_percent = doc.documentDiscountPercent,
            credited_cents = doc.credited,
            storno_of_document_id = doc.stornoOfDocumentId,
            created_at = doc.createdAt,
            updated_at = doc.updatedAt,
            finalized_at = doc.finalizedAt,
            sent_at = doc.sentAt,
            sent_manually = doc.sentManually,
        )
    }

    /** Replace a document's lines (delete all + reinsert) — used by insert and a draft content edit. */
    public fun replaceLines(db: JalleTixDatabase, documentId: String, lines: List<SalesLine>) {
        // Deleting first makes a repeated call replace the lines instead of adding to them. An
        // empty list leaves the document with no lines.
        db.salesQueries.deleteLinesByDocument(documentId)
        // Line positions are stored as given, with no renumbering. Each line keeps its id unless
        // the id is blank, in which case it gets a new one.
        lines.forEach { l ->
            db.salesQueries.insertSalesLine(
                id = l.id.ifBlank { IdGenerator.newId() },
                sales_document_id = documentId,
                position = l.position.toLong(),
                catalog_item_id = l.catalogItemId,
                line_type = l.lineType.name,
                name = l.name,
                description = l.description,
                quantity = l.quantity,
                unit_code = l.unitCode,
                unit_price = l.unitPrice,
                discount_percent = l.discountPercent,
                discount_amount_cents = l.discountAmount,
                net_cents = l.net,
                vat_category = l.vatCategory?.name,
                vat_rate = l.vatRate,
                tax_amount_cents = l.taxAmount,
                gross_cents = l.gross,
                item_kind = l.itemKind?.name,
            )
        }
    }

    /** Replace a document's per-(category, rate) tax summary. */
    public fun replaceTaxSummary(db: JalleTixDatabase, documentId: String, rows: List<SalesTaxSummaryRow>) {
        // Same delete-then-insert pattern as replaceLines, so an empty list clears the summary.
        db.salesQueries.deleteTaxSummaryByDocument(documentId)
        // Every summary row gets a fresh id on each replacement, so summary row ids do not stay
        // stable across edits.
        rows.forEach { r ->
            db.salesQueries.insertInvoiceTaxSummary(
                id = IdGenerator.newId(),
                sales_document_id = documentId,
                vat_category = r.vatCategory.name,
                vat_rate = r.vatRate,
                net_basis_cents = r.netBasis,
                vat_amount_cents = r.vatAmount,
                exemption_reason = r.exemptionReason,
                tax_code = r.taxCode,
            )
        }
    }

    /** Set the reason on a draft document. */
    public fun updateDraftReason(db: JalleTixDatabase, id: String, reason: String, now: Instant) {
        // The arguments are bound in the generated query's order: reason, then now as the update
        // time, then id. This method does not check the document's status.
        db.salesQueries.updateSalesDocumentReason(reason, now, id)
    }

    /**
     * Update a draft's header fields + replace its lines and tax summary. Status / number / hash are
     * NOT touched. Always returns `true`.
     */
    public fun updateDraft(db: JalleTixDatabase, doc: SalesDocument, now: Instant): Boolean {
        // Only the listed header columns change. Status, number, hash, paid, credited, the
        // document links, the dunning fields, reason and sourceDocumentIds keep their stored
        // values.
        db.salesQueries.updateSalesDocumentDraft(
            issue_date = doc.issueDate,
            service_period_from = doc.servicePeriod?.from,
            service_period_to = doc.servicePeriod?.to,
            due_date = doc.dueDate,
            valid_until = doc.validUntil,
            customer_id = doc.customerId,
            currency = doc.currency.isoCode,
            export_format = doc.exportFormat.name,
            pdf_template = doc.pdfTemplate?.name,
            buyer_reference = doc.buyerReference,
            leitweg_id = doc.leitwegId,
            subtotal_net_cents = doc.subtotalNet,
            tax_total_cents = doc.taxTotal,
            grand_total_cents = doc.grandTotal,
            prepaid_cents = doc.prepaid,
            due_payable_cents = doc.duePayable,
            notes = doc.notes,
            document_discount_percent = doc.documentDiscountPercent,
            updated_at = now,
            id = doc.id,
        )
        // The child rows are replaced even when the header UPDATE matched no row, because the
        // affected-row count is not read.
        replaceLines(db, doc.id, doc.lines)
        replaceTaxSummary(db, doc.id, doc.taxSummary)
        // The result is constant; unlike finalize, there is no row-count check to report.
        return true
    }

    /**
     * Only the header delete query is issued here. This method does not call deleteLinesByDocument
     * or deleteTaxSummaryByDocument itself.
     */
    public fun deleteDraft(db: JalleTixDatabase, id: String) {
        // Which rows the query removes, for example whether it restricts the delete to drafts, is
        // decided in its SQL. Nothing is checked in this method first.
        db.salesQueries.deleteSalesDocumentDraft(id)
    }

    /**
     * Finalize a DRAFT in one UPDATE: set status + number + hash + snapshot + timestamps. Returns
     * whether exactly one row was updated.
     */
    public fun finalize(
        db: JalleTixDatabase,
        id: String,
        status: SalesDocStatus,
        number: String?,
        snapshotJson: String,
        hash: String,
        now: Instant,
    ): Boolean =
        db.salesQueries.finalizeSalesDocument(
            status = status.name,
            number = number,
            snapshot_json = snapshotJson,
            hash = hash,
            finalized_at = now,
            updated_at = now,
            id = id,
        ).value == 1L

    /**
     * Sets the status and updated_at only. No other column changes, and the result of the UPDATE
     * is not checked.
     */
    public fun updateStatus(db: JalleTixDatabase, id: String, status: SalesDocStatus, now: Instant) {
        db.salesQueries.updateSalesDocumentStatus(status.name, now, id)
    }

    /**
     * Writes the given paid amount directly, without the allocation recompute and negative clamp
     * that updateSettlement applies.
     */
    public fun updatePayment(db: JalleTixDatabase, id: String, paid: Money, status: SalesDocStatus, now: Instant) {
        db.salesQueries.updateSalesDocumentPayment(paid, status.name, now, id)
    }

    /**
     * Recompute a document's settlement from its allocation set and set the
     * `paid`/`credited`/status/`updated_at` columns in one row-write, returning the refreshed
     * row. `paid = max(0, payments)` via [paidSum]; the status comes from [settlementStatus].
     */
    public fun updateSettlement(
        db: JalleTixDatabase,
        id: String,
        credited: Money,
        now: Instant,
    ): SalesDocument {
        // Fails fast with IllegalStateException when no document has this id, before any write.
        // The header read here is used to derive the status.
        val doc = checkNotNull(findHeaderById(db, id)) { "sales_document $id not found" }
        // paidSum decodes the allocation sum, which the query returns as stored cents, into Money.
        val sum = paidSum(db, id)
        // A negative allocation sum is clamped to zero in that sum's currency. For example, −3.00
        // becomes 0.00, while 12.50 stays 12.50.
        val paid = if (sum.isNegative) Money.zero(sum.currency) else sum
        // The new status is derived from the header as read before the write, together with the
        // clamped paid amount and the caller's credited amount.
        val status = settlementStatus(doc, paid, credited)
        // credited is written exactly as passed. It is not clamped or recomputed.
        db.salesQueries.updateSalesDocumentSettlement(paid, credited, status.name, now, id)
        // The row is read again so the returned document reflects the columns just written. The !!
        // assumes the row still exists after the UPDATE.
        return findHeaderById(db, id)!!
    }

    /**
     * Mark a document as sent: one `UPDATE` sets `status` (= [status]), `sent_at` (= [now]) and
     * `sent_manually` together, mirroring [updateSettlement].
     */
    public fun markSent(db: JalleTixDatabase, id: String, status: SalesDocStatus, manually: Boolean, now: Instant) {
        // now is bound to two of the query's parameters, so the timestamps written in this single
        // statement come from the same instant.
        db.salesQueries.markSalesDocumentSent(status.name, now, manually, now, id)
    }

    /**
     * Stamp delivery notes as billed-in [invoiceId] — one `UPDATE` each.
     */
    public fun markDeliveryNotesBilled(
        db: JalleTixDatabase,
        deliveryNoteIds: List<String>,
        invoiceId: String,
        now: Instant,
    ) {
        // One UPDATE is issued per id, and an empty list issues none. If a later id fails, the
        // earlier ones stay stamped unless the caller runs this inside a transaction.
        deliveryNoteIds.forEach { db.salesQueries.markDeliveryNotesBilled(invoiceId, now, it) }
    }

    // ---- mappers ----

    private fun Sales_document.toDomain() =
        SalesDocument(
            id = id,
            companyId = company_id,
            docType = NumberSequenceDocType.valueOf(doc_type),
            status = SalesDocStatus.valueOf(status),
            number = number,
            issueDate = issue_date,
            servicePeriod = servicePeriodOf(service_period_from, service_period_to),
            dueDate = due_date,
            validUntil = valid_until,
            customerId = customer_id,
            currency = CurrencyCode.entries.first { it.isoCode == currency },
            exportFormat = SalesExportFormat.valueOf(export_format),
            pdfTemplate = pdf_template?.let { PdfTemplate.valueOf(it) },
            buyerReference = buyer_reference,
            leitwegId = leitweg_id,
            subtotalNet = subtotal_net_cents,
            taxTotal = tax_total_cents,
            grandTotal = grand_total_cents,
            prepaid = prepaid_cents,
            duePayable = due_payable_cents,
            paid = paid_cents,
            sourceDocumentId = source_document_id,
            correctsDocumentId = corrects_document_id,
            parentOrderId = parent_order_id,
            billedInDocumentId = billed_in_document_id,
            dunningLevel = dunning_level?.toInt(),
            dunningFee = dunning_fee_cents,
            recurringTemplateId = recurring_template_id,
            snapshotJson = snapshot_json,
            hash = hash,
            notes = notes,
            reason = reason,
            createdAt = created_at,
            updatedAt = updated_at,
            finalizedAt = finalized_at,
            sentAt = sent_at,
            sentManually = sent_manually,
            sourceDocumentIds = StringListJson.decode(source_document_ids_json),
            documentDiscountPercent = document_discount_percent,
            credited = credited_cents,
            stornoOfDocumentId = storno_of_document_id,
        )

    private fun SelectOverdueInvoicesForDunning.toDomain() =
        SalesDocument(
            id = id,
            companyId = company_id,
            docType = NumberSequenceDocType.valueOf(doc_type),
            status = SalesDocStatus.valueOf(status),
            number = number,
            issueDate = issue_date,
            servicePeriod = servicePeriodOf(service_period_from, service_period_to),
            dueDate = due_date,
            validUntil = valid_until,
            customerId = customer_id,
            currency = CurrencyCode.entries.first { it.isoCode == currency },
            exportFormat = SalesExportFormat.valueOf(export_format),
            pdfTemplate = pdf_template?.let { PdfTemplate.valueOf(it) },
            buyerReference = buyer_reference,
            leitwegId = leitweg_id,
            subtotalNet = subtotal_net_cents,
            taxTotal = tax_total_cents,
            grandTotal = grand_total_cents,
            prepaid = prepaid_cents,
            duePayable = due_payable_cents,
            paid = paid_cents,
            sourceDocumentId = source_document_id,
            correctsDocumentId = corrects_document_id,
            parentOrderId = parent_order_id,
            billedInDocumentId = billed_in_document_id,
            dunningLevel = dunning_level?.toInt(),
            dunningFee = dunning_fee_cents,
            recurringTemplateId = recurring_template_id,
            snapshotJson = snapshot_json,
            hash = hash,
            notes = notes,
            reason = reason,
            createdAt = created_at,
            updatedAt = updated_at,
            finalizedAt = finalized_at,
            sentAt = sent_at,
            sentManually = sent_manually,
            sourceDocumentIds = StringListJson.decode(source_document_ids_json),
            documentDiscountPercent = document_discount_percent,
            credited = credited_cents,
            stornoOfDocumentId = storno_of_document_id,
        )

    /**
     * Both dates are required. When only one is set, for example from present and to null, the
     * result is null and the single stored date is dropped on read.
     */
    private fun servicePeriodOf(from: LocalDate?, to: LocalDate?): ServicePeriodRange? =
        if (from != null && to != null) ServicePeriodRange(from, to) else null

    /**
     * position is narrowed from Long to Int. vatCategory uses VatCategoryCode.valueOf and throws
     * on an unknown name, while item_kind goes through SalesItemKind.parse instead.
     */
    private fun Sales_line.toDomain() =
        SalesLine(
            id = id,
            position = position.toInt(),
            catalogItemId = catalog_item_id,
            lineType = SalesLineType.valueOf(line_type),
            name = name,
            description = description,
            quantity = quantity,
            unitCode = unit_code,
            unitPrice = unit_price,
            discountPercent = discount_percent,
            discountAmount = discount_amount_cents,
            net = net_cents,
            vatCategory = vat_category?.let { VatCategoryCode.valueOf(it) },
            vatRate = vat_rate,
            taxAmount = tax_amount_cents,
            gross = gross_cents,
            itemKind = SalesItemKind.parse(item_kind),
        )
}
