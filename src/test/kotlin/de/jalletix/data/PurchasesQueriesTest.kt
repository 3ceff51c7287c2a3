/*
 * Checks that PurchasesQueries writes an incoming invoice and its line and reads them back through
 * a shared in-memory database, and that list totals and duplicate searches follow the payment
 * status. The invoice starts OPEN and is found by both duplicate searches. One status update then
 * flips it to PAID. After that, the open sum is gone, while gross, VAT and tax code come back
 * unchanged through the adapters. All queries are built once per test instance from one driver, so
 * the insert and every later read see the same data.
 */
package de.jalletix.data

import de.jalletix.core.money.Quantity
import de.jalletix.core.money.UnitPrice
import de.jalletix.core.money.VatRate
import de.jalletix.data.adapter.InstantAdapter
import de.jalletix.data.adapter.LocalDateAdapter
import de.jalletix.data.adapter.MoneyCentsAdapter
import de.jalletix.data.adapter.QuantityAdapter
import de.jalletix.data.adapter.UnitPriceAdapter
import de.jalletix.data.adapter.VatRateAdapter
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

class PurchasesQueriesTest {
    private val driver = QueriesTestDb.driver()
    private val q = PurchasesQueries(
        driver,
        Incoming_invoice.Adapter(
            LocalDateAdapter, LocalDateAdapter, MoneyCentsAdapter, MoneyCentsAdapter, MoneyCentsAdapter,
            InstantAdapter, InstantAdapter,
        ),
        Incoming_invoice_line.Adapter(QuantityAdapter, UnitPriceAdapter, MoneyCentsAdapter, VatRateAdapter, MoneyCentsAdapter),
        Expense.Adapter(
            LocalDateAdapter, MoneyCentsAdapter, MoneyCentsAdapter, MoneyCentsAdapter, VatRateAdapter,
            InstantAdapter, InstantAdapter,
        ),
        Receipt.Adapter(LocalDateAdapter, MoneyCentsAdapter, MoneyCentsAdapter, MoneyCentsAdapter, InstantAdapter, InstantAdapter),
    )
    /**
     * Builds Money from a stored cent count through the same adapter the queries use, so expected
     * values compare equal to what the rows decode to.
     */
    private fun cents(value: Long) = MoneyCentsAdapter.decode(value)

    private val now = Instant.parse("2026-04-01T08:00:00Z")

    @Test
    fun `an incoming invoice is open until its payment marks it paid`() {
        q.insertIncomingInvoice(
            id = "i1", company_id = "c1", supplier_id = "s1", invoice_number = "ER-77",
            invoice_date = LocalDate(2026, 3, 28), due_date = LocalDate(2026, 4, 11), net = cents(10000),
            vat = cents(1900), gross = cents(11900), currency = "EUR", category_account_id = null,
            payment_status = "OPEN", document_id = null, source = "MANUAL", einvoice_format = null,
            buyer_reference = null, validation_report_json = null, notes = null, journal_entry_id = null,
            created_at = now, updated_at = now,
        )
        q.insertIncomingInvoiceLine(
            "il1", "i1", 1, "Druckerpapier", Quantity.parseGerman("10"), "C62", UnitPrice.parseGerman("10"),
            cents(10000), VatRate.ofInt(19), cents(1900), null, "VST19",
        )
        // open_cents equals the single open invoice's gross of 11900, and total counts it as one
        // invoice.
        val open = q.selectIncomingInvoiceListTotals("c1").executeAsOne()
        assertEquals(1L, open.total)
        assertEquals(11900L, open.open_cents)
        // Both duplicate searches match the invoice just written: once by supplier and invoice
        // number, once by supplier, gross amount and invoice date.
        assertEquals(listOf("i1"), q.selectPossibleDuplicatesByNumber("c1", "s1", "ER-77").executeAsList().map { it.id })
        assertEquals(
            listOf("i1"),
            q.selectPossibleDuplicatesByAmount("c1", "s1", cents(11900), LocalDate(2026, 3, 28)).executeAsList().map { it.id },
        )

        val paidAt = Instant.parse("2026-04-05T12:00:00Z")
        // The arguments are the new status, the new updated_at and the id, in the order the
        // generated statement binds them.
        q.updateIncomingInvoicePaymentStatus("PAID", paidAt, "i1")

        val invoice = q.selectIncomingInvoiceById("i1").executeAsOne()
        assertEquals("PAID", invoice.payment_status)
        assertEquals(paidAt, invoice.updated_at)
        assertEquals(cents(11900), invoice.gross)
        // With no OPEN invoice left, the sum runs over no rows and SQL yields NULL rather than 0.
        assertNull(q.selectIncomingInvoiceListTotals("c1").executeAsOne().open_cents)
        val page = q.selectIncomingInvoicesPage("c1", 50, 0).executeAsList().single()
        assertEquals("PAID", page.payment_status)
        // The line keeps its VAT amount and tax code through the adapters, independent of the
        // header's status change.
        val line = q.selectLinesByIncomingInvoice("i1").executeAsList().single()
        assertEquals(cents(1900), line.vat_amount)
        assertEquals("VST19", line.tax_code)
    }
}
