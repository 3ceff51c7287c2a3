/*
 * Seeds demo bookkeeping for one company. It first posts and finalizes a cash opening balance of
 * 250,00. It then adds a 2380,00 customer payment, linked to the invoice it pays, but only when
 * that invoice exists and has a customer.
 */
package de.jalletix.domain.accounting.demo

import de.jalletix.core.money.Money
import de.jalletix.domain.accounting.AccountingEngine
import de.jalletix.domain.accounting.JournalService
import de.jalletix.domain.demo.DemoContext
import de.jalletix.domain.demo.DemoContributor
import kotlinx.datetime.LocalDate

/** Demo-Buchhaltungsbelege. */
class AccountingDemoData : DemoContributor {
    override val order = 80

    override suspend fun seed(ctx: DemoContext) {
        val db = ctx.db
        val companyId = ctx.companyId

        JournalService.postAndFinalize(
            db = db,
            companyId = companyId,
            bookingDate = LocalDate(2026, 1, 1),
            documentDate = LocalDate(2026, 1, 1),
            description = "Eröffnungsbestand Kasse",
            lines = AccountingEngine.cashOpeningBalance(Money.parseGerman("250,00")),
            profile = "demo",
            now = ctx.now,
            reference = "EB-KASSE"
        )

        // Finds the invoice by its number among the company's "RECHNUNG" documents. If none
        // matches, firstOrNull returns null and the payment is skipped.
        val invoice = db.salesQueries
            .selectSalesDocumentsByCompanyAndType(companyId, "RECHNUNG")
            .executeAsList()
            .firstOrNull { it.number == "RE-2026-0141" }
        val customerId = invoice?.customer_id
        // customer_id is nullable, so both checks are needed before payment lines can be built for
        // a customer.
        if (invoice != null && customerId != null) {
            // Unlike the opening balance, the payment stays a draft and records the invoice as its
            // source entity.
            JournalService.createDraft(
                db = db,
                companyId = companyId,
                bookingDate = LocalDate(2026, 9, 27),
                documentDate = LocalDate(2026, 9, 27),
                description = "Zahlung Kaiser & Partner",
                lines = AccountingEngine.customerPayment(
                    customerId = customerId,
                    salesDocumentId = invoice.id,
                    amount = Money.parseGerman("2380,00")
                ),
                reference = invoice.number,
                sourceEntityType = "SALES_DOCUMENT",
                sourceEntityId = invoice.id,
                now = ctx.now
            )
        }
    }
}
