package de.jalletix.domain.sales

import de.jalletix.core.ids.AppClock
import de.jalletix.core.ids.IdGenerator
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.core.money.CurrencyCode
import de.jalletix.core.money.Money
import de.jalletix.data.Customer
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.data.tx.TransactionRunner
import de.jalletix.domain.audit.AuditLog
import de.jalletix.domain.audit.AuditOperation
import de.jalletix.domain.company.CompanySettingsRepository
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.session.CompanySession
import java.util.concurrent.ConcurrentHashMap
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

/**
 * Creates, recalculates and deletes sales document drafts. Writes to the same draft are
 * serialised with a per-document lock.
 */
class DraftSalesDocumentUseCase(
    private val session: CompanySession,
    private val clock: AppClock = SystemAppClock,
) {
    /** Per-document write locks for same-device serialisation. */
    private val drafts = ConcurrentHashMap<String, Any>()

    /** Creates an empty draft for [docType], optionally linked to a source document and a customer. */
    fun createDraft(
        docType: NumberSequenceDocType,
        customerId: String? = null,
        parentOrderId: String? = null,
        sourceDocumentId: String? = null,
    ): SalesDocument {
        val db = session.requireDb()
        val companyId = session.requireCompanyId()
        val now = clock.now()
        val today = clock.today()
        val company = CompanySettingsRepository.getCompany(db, companyId)
        // An unknown customer id yields null here, but the draft still keeps that id.
        val customer = customerId?.let { id ->
            db.contactsQueries.selectCustomerById(id).executeAsOneOrNull()
        }
        // This is null when there is no customer row, so such drafts start without a due date.
        val dueDate = customer?.let { defaultDueDate(today, it, company.default_payment_term_days) }
        val zero = Money.zero()
        val document = SalesDocument(
            id = IdGenerator.newId(),
            companyId = companyId,
            docType = docType,
            status = SalesDocStatus.DRAFT,
            number = null,
            issueDate = today,
            servicePeriod = null,
            // Only document types that need a payment due date get one.
            dueDate = if (docType.needsDueDate()) dueDate else null,
            // Angebot default validity: the issue date plus 30 days.
            validUntil = if (docType == NumberSequenceDocType.ANGEBOT) plusDays(today, 30) else null,
            customerId = customerId,
            currency = CurrencyCode.EUR,
            exportFormat = defaultExportFormat(customer),
            pdfTemplate = null,
            subtotalNet = zero,
            taxTotal = zero,
            grandTotal = zero,
            documentDiscountPercent = null,
            paid = zero,
            prepaid = zero,
            duePayable = zero,
            sourceDocumentId = sourceDocumentId,
            parentOrderId = parentOrderId,
            createdAt = now,
            updatedAt = now,
        )
        // The draft row is written before it is returned, so the caller always receives a saved
        // draft.
        SalesRepository.insertDraft(db, document, now)
        return document
    }

    /**
     * Recalculates [doc]'s totals from [inputs] and returns the updated header. When [persist] is true
     * the draft row is written; callers pass `persist = false` to get the totals preview without
     * writing. The company's Kleinunternehmer flag and the customer's tax handling pick the tax
     * scenario.
     */
    fun recalculate(doc: SalesDocument, inputs: List<SalesLineInput>, persist: Boolean = true): SalesDocument {
        // A non-draft fails here, before any read or write.
        require(doc.status == SalesDocStatus.DRAFT) { "only a draft can be recalculated" }
        val db = session.requireDb()
        val totals = computeTotals(db, doc, inputs)
        // Example: a grand total of 119.00 with 19.00 prepaid leaves 100.00 payable.
        val updated = doc.copy(
            subtotalNet = totals.subtotalNet,
            taxTotal = totals.taxTotal,
            grandTotal = totals.grandTotal,
            duePayable = totals.grandTotal.minus(doc.prepaid),
            lines = totals.lines,
            taxSummary = totals.taxSummary,
            updatedAt = clock.now(),
        )
        // With persist false nothing is written, yet the returned copy still carries a fresh
        // updatedAt.
        if (persist) persistDraft(updated)
        return updated
    }

    /** Persists [updated] under the per-document write lock, re-checking the draft is still open. */
    private fun persistDraft(updated: SalesDocument) {
        val db = session.requireDb()
        // The lock serialises writes within this process, and the re-read inside the transaction
        // covers the rest.
        synchronized(lockFor(updated.id)) {
            TransactionRunner.runAtomic(db) {
                val current = db.salesQueries.selectSalesDocumentById(updated.id).executeAsOneOrNull()
                // The row stores the enum name. A document that was finalised or deleted meanwhile
                // is skipped silently, with no error.
                if (current?.status == SalesDocStatus.DRAFT.name) {
                    SalesRepository.updateDraft(db, updated, clock.now())
                }
            }
        }
    }

    /** Persists a draft's header edits without recalculating totals. */
    fun saveHeader(doc: SalesDocument): SalesDocument {
        require(doc.status == SalesDocStatus.DRAFT) { "only a draft can be saved" }
        // This fails early without an open session, before the timestamp is bumped.
        session.requireDb()
        val updated = doc.copy(updatedAt = clock.now())
        persistDraft(updated)
        return updated
    }

    /** Deletes an open draft and records an audit event. */
    fun deleteDraft(documentId: String, profile: String = "local") {
        val db = session.requireDb()
        val companyId = session.requireCompanyId()
        synchronized(lockFor(documentId)) {
            TransactionRunner.runAtomic<Unit>(db) {
                // A missing document is a silent no-op, and no audit entry is written.
                val document = SalesRepository.findHeaderById(db, documentId) ?: return@runAtomic
                // This throws before the delete, so neither the row nor the audit log changes.
                require(document.status == SalesDocStatus.DRAFT) { "only a draft can be deleted" }
                SalesRepository.deleteDraft(db, documentId)
                AuditLog.append(
                    db = db,
                    companyId = companyId,
                    profile = profile,
                    entityType = "SALES_DOCUMENT",
                    entityId = documentId,
                    operation = AuditOperation.DELETE_DRAFT,
                    now = clock.now(),
                    metadataJson = """{"docType":"${document.docType.name}"}""",
                )
            }
        }
        // The lock entry is dropped after release so the map does not keep one per deleted draft.
        // A later write creates a fresh one.
        drafts.remove(documentId)
    }

    /**
     * computeIfAbsent is atomic, so concurrent callers for one id share the same monitor.
     */
    private fun lockFor(id: String): Any = drafts.computeIfAbsent(id) { Any() }

    /** All open drafts of the company. */
    fun listUnsavedDrafts(): List<SalesDocument> = SalesRepository.listDrafts(
        db = session.requireDb(),
        companyId = session.requireCompanyId(),
    )

    /**
     * The default due date for a customer: the issue date plus the customer's payment-terms
     * override, falling back to the company's default payment-term days. An override of `0` is a real
     * "due immediately" answer (Barzahlung) and is kept — it must not fall through to the default.
     */
    fun defaultDueDate(issueDate: LocalDate, customer: Customer, companyDefaultDays: Long): LocalDate {
        // Only null falls back to the company default; 0 stays 0. Example: a 14-day term gives the
        // issue date plus 14 days.
        val days = customer.payment_terms_days ?: companyDefaultDays
        return plusDays(issueDate, days.toInt())
    }

    /**
     * The default sending format: a customer with a Leitweg-ID defaults to XRechnung; every other
     * customer defaults to PDF. This only pre-selects the format.
     */
    private fun defaultExportFormat(customer: Customer?): SalesExportFormat =
        if (customer?.leitwegIdOrNull() != null) SalesExportFormat.XRECHNUNG else SalesExportFormat.PDF

}

/** [date] plus [days] calendar days. */
private fun plusDays(date: LocalDate, days: Int): LocalDate = date.plus(days, DateTimeUnit.DAY)

/**
 * Computes a sales document's line and header totals exactly like [DraftSalesDocumentUseCase]
 * persists them, without writing anything.
 */
fun computeTotals(db: JalleTixDatabase, doc: SalesDocument, inputs: List<SalesLineInput>): SalesDocumentTotals {
        // The company comes from the document, not the session.
        val company = CompanySettingsRepository.getCompany(db, doc.companyId)
        val customer = doc.customerId?.let { id ->
            db.contactsQueries.selectCustomerById(id).executeAsOneOrNull()
        }
        // Without a customer, the tax handling passed here is null.
        val scenario = SalesTaxScenarioResolver.resolve(company.kleinunternehmer, customer?.tax_handling)
        // Catalog lines without a kind get the catalog item's kind looked up.
        val withKinds = inputs.map { input ->
            if (input.itemKind == null && input.catalogItemId != null) {
                input.copy(itemKind = SalesRepository.catalogItemKind(db, input.catalogItemId))
            } else {
                input
            }
        }
        // Only the document discount percent is passed. The document's stored discount amount
        // plays no part in these totals.
        return SalesLineCalculator.compute(
            inputs = withKinds,
            scenario = scenario,
            documentDiscountPercent = doc.documentDiscountPercent,
            currency = doc.currency,
            notices = SalesTaxNotices.provider(db, doc.companyId),
        )
    }

/** A customer's Leitweg-ID, or null when none is stored (such a customer defaults to PDF). */
private fun Customer.leitwegIdOrNull(): String? = leitweg_id?.takeIf { it.isNotBlank() }
