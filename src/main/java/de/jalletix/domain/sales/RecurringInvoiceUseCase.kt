/*
 * Creates recurring invoice templates and turns the due ones into draft invoices. createTemplate
 * stores the template as JSON, along with the interval's name and the start date as the first next
 * run date. generateDue reads the session company's due rows and decodes each one. For each row it
 * resolves the customer and tax scenario, computes totals, inserts a draft and moves the next run
 * date one interval forward.
 */
package de.jalletix.domain.sales

import app.cash.sqldelight.db.QueryResult
import de.jalletix.core.ids.AppClock
import de.jalletix.core.ids.IdGenerator
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.core.money.CurrencyCode
import de.jalletix.core.money.Money
import de.jalletix.core.money.VatRate
import de.jalletix.data.Recurring_template
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.domain.company.CompanySettingsRepository
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.session.CompanySession
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus
import kotlinx.serialization.json.Json

/** Reads and writes the template JSON stored on a recurring_template row. */
private val recurringJson = Json { ignoreUnknownKeys = true }

/**
 * Recurring invoices. Generates draft invoices from stored templates
 * on their due date.
 */
class RecurringInvoiceUseCase(
    private val session: CompanySession,
    private val clock: AppClock = SystemAppClock,
) {
    private fun db(): JalleTixDatabase = session.requireDb()

    fun createTemplate(
        name: String,
        template: RecurringDocumentTemplate,
        interval: RecurringInterval,
        startDate: LocalDate,
    ): String {
        val id = IdGenerator.newId()
        // The interval is stored by enum name and read back with valueOf, so renaming a constant
        // breaks existing rows.
        db().salesQueries.insertRecurringTemplate(
            id = id,
            company_id = session.requireCompanyId(),
            name = name,
            sales_document_template_json = recurringJson.encodeToString(
                RecurringDocumentTemplate.serializer(), template,
            ),
            interval = interval.name,
            next_run_date = startDate,
            active = true,
            last_generated_document_id = null,
        )
        return id
    }

    fun listTemplates(): List<Recurring_template> =
        db().salesQueries.selectRecurringTemplatesByCompany(session.requireCompanyId())
            .executeAsList()

    fun dueTemplates(asOf: LocalDate = clock.today()): List<Recurring_template> =
        db().salesQueries.selectRecurringTemplatesDue(session.requireCompanyId(), asOf)
            .executeAsList()

    /**
     * Filters only by template id, not by the session's company as the other queries here do.
     */
    fun setActive(templateId: String, active: Boolean): QueryResult<Long> =
        db().salesQueries.setRecurringTemplateActive(active, templateId)

    /**
     * Generates a draft invoice for each due template and advances the
     * next-run date by one interval. Returns the generated drafts.
     */
    fun generateDue(asOf: LocalDate = clock.today()): List<SalesDocument> {
        val db = db()
        val companyId = session.requireCompanyId()
        // Loaded once per run, this supplies the small-business flag and the fallback payment term
        // for every template.
        val company = CompanySettingsRepository.getCompany(db, companyId)
        val generated = mutableListOf<SalesDocument>()
        // If a template's JSON fails to decode, the exception leaves the loop, and drafts already
        // inserted for earlier rows stay.
        for (row in dueTemplates(asOf)) {
            val template = recurringJson.decodeFromString(
                RecurringDocumentTemplate.serializer(), row.sales_document_template_json,
            )
            // With no customerId or no matching row, customer is null: the tax scenario gets a
            // null tax handling and the draft gets no due date.
            val customer = template.customerId?.let {
                db.contactsQueries.selectCustomerById(it).executeAsOneOrNull()
            }
            val scenario = SalesTaxScenarioResolver.resolve(
                company.kleinunternehmer,
                customer?.tax_handling,
            )
            // Positions are 1-based in template order, and each run gives every line a fresh id.
            val inputs = template.lines.mapIndexed { index, l ->
                SalesLineInput(
                    id = IdGenerator.newId(),
                    position = index + 1,
                    name = l.name,
                    description = l.description,
                    quantity = l.quantity,
                    unitCode = l.unitCode,
                    unitPrice = l.unitPrice,
                    discountPercent = l.discountPercent,
                    vatRate = VatRate.ofInt(19),
                )
            }
            // The calculator's lines and tax summary become the draft's lines, rather than the
            // template's raw lines.
            val totals = SalesLineCalculator.compute(
                inputs, scenario, null, CurrencyCode.EUR,
                SalesTaxNotices.provider(db, companyId),
            )
            val now = clock.now()
            val issueDate = asOf
            // The customer's payment terms take precedence over the company default; with a 14-day
            // term, the due date is 14 days after asOf.
            val dueDate = if (customer != null) issueDate.plus(
                (customer.payment_terms_days ?: company.default_payment_term_days).toInt(),
                DateTimeUnit.DAY,
            ) else null
            // Created as an unnumbered DRAFT with nothing paid, so the whole grand total is due;
            // recurringTemplateId links it to its template.
            val doc = SalesDocument(
                id = IdGenerator.newId(),
                companyId = companyId,
                docType = NumberSequenceDocType.RECHNUNG,
                status = SalesDocStatus.DRAFT,
                number = null,
                issueDate = issueDate,
                servicePeriod = null,
                dueDate = dueDate,
                validUntil = null,
                customerId = template.customerId,
                currency = CurrencyCode.EUR,
                exportFormat = SalesExportFormat.PDF,
                pdfTemplate = null,
                subtotalNet = totals.subtotalNet,
                taxTotal = totals.taxTotal,
                grandTotal = totals.grandTotal,
                paid = Money.zero(),
                duePayable = totals.grandTotal,
                prepaid = Money.zero(),
                recurringTemplateId = row.id,
                notes = template.notes,
                createdAt = now,
                updatedAt = now,
                lines = totals.lines,
                taxSummary = totals.taxSummary,
            )
            SalesRepository.insertDraft(db, doc, now)
            val interval = RecurringInterval.valueOf(row.interval)
            // Advances from the stored next run date, not from asOf, so a template several periods
            // behind moves one interval per call and stays due; month steps clamp to a shorter
            // month's last day.
            val nextRun = when (interval) {
                RecurringInterval.MONTHLY -> row.next_run_date.plus(1, DateTimeUnit.MONTH)
                RecurringInterval.QUARTERLY -> row.next_run_date.plus(3, DateTimeUnit.MONTH)
                RecurringInterval.YEARLY -> row.next_run_date.plus(1, DateTimeUnit.YEAR)
            }
            // Runs after the insert and records the new next run date and this draft as the last
            // generated document.
            db.salesQueries.updateRecurringTemplateAfterRun(nextRun, doc.id, row.id)
            generated += doc
        }
        return generated
    }
}
