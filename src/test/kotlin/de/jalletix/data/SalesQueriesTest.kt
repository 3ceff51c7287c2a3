/*
 * Holds QueriesTestDb, which builds the in-memory schema shared by the query tests in this
 * package. Also holds a SalesQueries test that writes a draft invoice with lines and tax summary
 * rows, finalizes it and reads it back. The draft and line helpers fill every column by name, so
 * only the values a test varies are parameters. Finalizing runs twice: the first call changes one
 * row and the second changes none, so the first number and hash stay. A Query.Listener checks that
 * these writes notify open queries.
 */
package de.jalletix.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import de.jalletix.core.money.Money
import de.jalletix.core.money.Quantity
import de.jalletix.core.money.UnitPrice
import de.jalletix.core.money.VatRate
import de.jalletix.data.adapter.DecimalAdapter
import de.jalletix.data.adapter.InstantAdapter
import de.jalletix.data.adapter.LocalDateAdapter
import de.jalletix.data.adapter.MoneyCentsAdapter
import de.jalletix.data.adapter.QuantityAdapter
import de.jalletix.data.adapter.UnitPriceAdapter
import de.jalletix.data.adapter.VatRateAdapter
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * Turns the CREATE statements of the generated schema source into a live in-memory SQLite schema,
 * for tests that need real tables without the generated database class.
 */
internal object QueriesTestDb {
    /**
     * An in-memory database with the tables and indexes of JalleTixDatabaseImpl.Schema, read from
     * its source while that class is still out of the build.
     */
    fun driver(): SqlDriver {
        // Each call opens a separate in-memory connection, so tests never share rows.
        val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY)
        // The path is relative, so the tests must run with the module directory as working
        // directory. Only the text between create( and migrate( is scanned, which keeps migration
        // statements out.
        val source = File("src/main/java/de/jalletix/data/db/data/JalleTixDatabaseImpl.kt").readText()
            .substringAfter("override fun create(").substringBefore("override fun migrate(")
        // Matches driver.execute(null, ...) with either a triple-quoted string followed by
        // .trimMargin() in group 1 or a plain literal without quotes in group 2. Group 1 is
        // trimmed the way the generated code would, and an empty group 1 falls back to group 2.
        // Only table and index creation passes the filter. Statements run in source order with
        // zero parameters.
        Regex("""driver\.execute\(\s*null,\s*(?:"{3}(.*?)"{3}\.trimMargin\(\)|"([^"]*)")""", RegexOption.DOT_MATCHES_ALL)
            .findAll(source)
            .map { it.groupValues[1].trimMargin().ifEmpty { it.groupValues[2] } }
            .filter { it.startsWith("CREATE TABLE") || it.startsWith("CREATE INDEX") || it.startsWith("CREATE UNIQUE INDEX") }
            .forEach { driver.execute(null, it, 0) }
        return driver
    }
}

class SalesQueriesTest {
    private val driver = QueriesTestDb.driver()
    /**
     * Every adapter list is positional and must match the typed columns of its generated table in
     * order.
     */
    private val q = SalesQueries(
        driver,
        Sales_document.Adapter(
            LocalDateAdapter, LocalDateAdapter, LocalDateAdapter, LocalDateAdapter, LocalDateAdapter,
            MoneyCentsAdapter, MoneyCentsAdapter, MoneyCentsAdapter, MoneyCentsAdapter, MoneyCentsAdapter,
            MoneyCentsAdapter, MoneyCentsAdapter, DecimalAdapter, MoneyCentsAdapter,
            InstantAdapter, InstantAdapter, InstantAdapter, InstantAdapter,
        ),
        Sales_line.Adapter(
            QuantityAdapter, UnitPriceAdapter, DecimalAdapter, MoneyCentsAdapter, MoneyCentsAdapter,
            VatRateAdapter, MoneyCentsAdapter, MoneyCentsAdapter,
        ),
        Invoice_tax_summary.Adapter(VatRateAdapter, MoneyCentsAdapter, MoneyCentsAdapter),
        Recurring_template.Adapter(LocalDateAdapter),
        Dunning_level_config.Adapter(MoneyCentsAdapter, DecimalAdapter),
        Payment_allocation.Adapter(MoneyCentsAdapter, InstantAdapter),
        Customer.Adapter(InstantAdapter, InstantAdapter),
    )
    private fun cents(value: Long): Money = MoneyCentsAdapter.decode(value)

    private val created = Instant.parse("2026-03-02T09:00:00Z")
    private val finalized = Instant.parse("2026-03-02T10:30:00Z")

    /**
     * A DRAFT RECHNUNG without a number and with totals of 15000 net plus 2250 tax giving 17250
     * gross, which match the two lines and two summary rows the test adds.
     */
    private fun insertDraftInvoice(id: String) = q.insertSalesDocument(
        id = id, company_id = "c1", doc_type = "RECHNUNG", status = "DRAFT", number = null,
        issue_date = LocalDate(2026, 3, 2), service_period_from = null, service_period_to = null,
        due_date = LocalDate(2026, 3, 16), valid_until = null, customer_id = "k1", currency = "EUR",
        export_format = "PDF", pdf_template = null, buyer_reference = null, leitweg_id = null,
        subtotal_net_cents = cents(15000), tax_total_cents = cents(2250), grand_total_cents = cents(17250),
        prepaid_cents = cents(0), due_payable_cents = cents(17250), paid_cents = cents(0),
        source_document_id = null, corrects_document_id = null, parent_order_id = null,
        billed_in_document_id = null, dunning_level = null, dunning_fee_cents = null,
        recurring_template_id = null, snapshot_json = null, hash = null, notes = null, reason = null,
        source_document_ids_json = null, document_discount_percent = null, credited_cents = cents(0),
        storno_of_document_id = null, created_at = created, updated_at = created, finalized_at = null,
        sent_at = null, sent_manually = false,
    )

    /**
     * A quantity-1 line whose unit price equals its net amount, with gross stored as net plus tax;
     * for example, net 10000 and tax 1900 give gross 11900.
     */
    private fun insertLine(id: String, documentId: String, position: Long, net: Long, rate: Int, tax: Long) =
        q.insertSalesLine(
            id = id, sales_document_id = documentId, position = position, catalog_item_id = null,
            line_type = "ITEM", name = "Position $position", description = null,
            quantity = Quantity.parseGerman("1"), unit_code = "C62", unit_price = UnitPrice.of(cents(net).amount),
            discount_percent = null, discount_amount_cents = null, net_cents = cents(net),
            vat_category = "S", vat_rate = VatRate.ofInt(rate), tax_amount_cents = cents(tax),
            gross_cents = cents(net + tax), item_kind = null,
        )

    @Test
    fun `a draft invoice with two lines is finalized once and reads back frozen`() {
        insertDraftInvoice("d1")
        // Written out of order: reads come back by position.
        insertLine("l2", "d1", 2, 5000, 7, 350)
        insertLine("l1", "d1", 1, 10000, 19, 1900)
        q.insertInvoiceTaxSummary("t1", "d1", "S", VatRate.ofInt(19), cents(10000), cents(1900), null, "UST19")
        q.insertInvoiceTaxSummary("t2", "d1", "S", VatRate.ofInt(7), cents(5000), cents(350), null, "UST7")
        // With no number yet, d1 is listed as the company's only draft.
        assertEquals(listOf("d1"), q.selectDraftSalesDocuments("c1").executeAsList().map { it.id })

        val header = q.selectSalesDocumentById("d1")
        var notified = 0
        // Kept in a variable so the same listener instance can be removed after the two finalize
        // calls.
        val listener = Query.Listener { notified++ }
        header.addListener(listener)

        // The arguments are status, number, snapshot JSON, hash, two timestamps and id. The second
        // call brings a new number and hash and must change no row.
        val first = q.finalizeSalesDocument("FINALIZED", "RE-2026-0001", "{}", "h1", finalized, finalized, "d1")
        val second = q.finalizeSalesDocument("FINALIZED", "RE-2026-0002", "{}", "h2", finalized, finalized, "d1")
        header.removeListener(listener)

        assertEquals(1L, first.value)
        assertEquals(0L, second.value)
        assertTrue(notified > 0, "a write to sales_document must notify queries on it")
        val doc = q.selectSalesDocumentByNumber("c1", "RECHNUNG", "RE-2026-0001").executeAsOne()
        assertEquals("FINALIZED", doc.status)
        assertEquals("h1", doc.hash)
        assertEquals(finalized, doc.finalized_at)
        // Finalizing leaves created_at, the totals and the due date at their draft values.
        assertEquals(created, doc.created_at)
        assertEquals(cents(17250), doc.due_payable_cents)
        assertEquals(LocalDate(2026, 3, 16), doc.due_date)
        assertEquals(emptyList(), q.selectDraftSalesDocuments("c1").executeAsList())

        val lines = q.selectLinesByDocument("d1").executeAsList()
        // Lines come back by position, not by insert order: l1 (position 1) comes before l2.
        assertEquals(listOf("l1", "l2"), lines.map { it.id })
        // Gross is read as stored: 10000 + 1900 = 11900 and 5000 + 350 = 5350.
        assertEquals(listOf(cents(11900), cents(5350)), lines.map { it.gross_cents })
        assertEquals(VatRate.ofInt(7), lines[1].vat_rate)
        val summary = q.selectTaxSummaryByDocument("d1").executeAsList()
        // The expected order puts UST19 before UST7, the order in which the summary rows were
        // inserted.
        assertEquals(listOf("UST19", "UST7"), summary.map { it.tax_code })
        // Summing the rows' 1900 and 350 must give the header's tax total of 2250.
        assertEquals(cents(2250), summary.fold(cents(0)) { acc, row -> acc + row.vat_amount_cents })
    }
}
