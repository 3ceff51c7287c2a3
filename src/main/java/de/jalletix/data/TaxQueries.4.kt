/*
 * Turns rows from the tax, cash-basis, bank and count queries into typed values by reading each
 * column at a fixed zero-based index of a SqlCursor already positioned on one row. The generic
 * mappers pass the typed columns to a lambda supplied by the caller, which builds the result,
 * while the single-value mappers return column 0 directly. Date, timestamp, VAT-mode and
 * debit/credit columns go through the column adapters given to the constructor, so stored text or
 * integers become LocalDate, Instant, InvoiceVat or decoded Long amounts. Columns read with !!
 * throw NullPointerException when the row holds NULL there, while nullable columns are passed on
 * as null. The index order in each mapper must match the column order of its query, and the driver
 * is handed to TransacterImpl.
 */
package de.jalletix.data

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate

// Private row mappers that turn the cursor rows of the tax queries into the values the callers expect.
class TaxQueries(
    driver: SqlDriver,
    private val journal_entryAdapter: Journal_entry.Adapter,
    private val sales_documentAdapter: Sales_document.Adapter,
    private val journal_entry_lineAdapter: Journal_entry_line.Adapter,
    private val incoming_invoiceAdapter: Incoming_invoice.Adapter,
) : TransacterImpl(driver) {

    /**
     * Decodes column 1 into the booking date through the journal entry adapter, and decodes column
     * 4 from an integer into InvoiceVat through the incoming invoice VAT adapter. reverse_charge
     * and vat_amount stay raw Long values. Only supplier_country at index 3 may be NULL. Arguments
     * are evaluated left to right, so a NULL at index 2 throws before the mapper runs.
     */
    private fun <T : Any> mapIncomingVatCheck(
        mapper: (id: String, booking_date: LocalDate, invoice_number: String, supplier_country: String?, vat_mode: InvoiceVat, reverse_charge: Long, vat_amount: Long) -> T,
        cursor: SqlCursor
    ): T = mapper(
            cursor.getString(0)!!,
            journal_entryAdapter.booking_dateAdapter.decode(cursor.getString(1)!!),
            cursor.getString(2)!!,
            cursor.getString(3),
            incoming_invoiceAdapter.vatAdapter.decode(cursor.getLong(4)!!),
            cursor.getLong(5)!!,
            cursor.getLong(6)!!
    )

    /**
     * Returns column 0 as a non-null String, and a NULL there throws NullPointerException.
     */
    private fun mapForeignSupplierDomesticVat(cursor: SqlCursor): String = cursor.getString(0)!!

    /**
     * Both booking_date and document_date are decoded by the journal entry adapters into
     * LocalDate, and sales_document_id at index 4 is the only column that may be NULL. The
     * declared return type is Any?, so callers receive the lambda's value typed as Any? rather
     * than T.
     */
    private fun <T : Any> mapVatEntriesOutsidePeriod(
        mapper: (id: String, booking_date: LocalDate, document_date: LocalDate, booking_number: String, sales_document_id: String?) -> T,
        cursor: SqlCursor,
    ): Any? = mapper(
            cursor.getString(0)!!,
            journal_entryAdapter.booking_dateAdapter.decode(cursor.getString(1)!!),
            journal_entryAdapter.document_dateAdapter.decode(cursor.getString(2)!!),
            cursor.getString(3)!!,
            cursor.getString(4),
    )

    /**
     * Reads a single Long from column 0, and a NULL there throws.
     */
    private fun mapDraftEntriesInPeriod(cursor: SqlCursor): Long = cursor.getLong(0)!!

    /**
     * Only description at index 3 may be NULL. total_cents is taken as the raw Long from index 4
     * without any adapter, unlike the debit and credit columns in the line mappers.
     */
    private fun <T : Any> mapEntriesWithoutDocument(
        mapper: (id: String, booking_date: LocalDate, booking_number: String, description: String?, total_cents: Long) -> T,
        cursor: SqlCursor,
    ): Any? = mapper(
            cursor.getString(0)!!,
            journal_entryAdapter.booking_dateAdapter.decode(cursor.getString(1)!!),
            cursor.getString(2)!!,
            cursor.getString(3),
            cursor.getLong(4)!!,
    )

    /**
     * Maps 28 columns, indices 0 to 27, so the query must select them in exactly this order. Debit
     * and credit at 15 and 16 pass through the journal entry line adapters, while position at 14
     * stays a raw Long. Columns 4 to 6, 11, 12, 17 to 22 and 24 to 27 may be NULL: a line without
     * a vat_code yields null at index 11, but a NULL account_label at 23 throws. vat_mode arrives
     * here as text and is not decoded to InvoiceVat.
     */
    private fun <T : Any> mapPlLines(
        mapper: (entry_id: String, booking_date: LocalDate, document_date: LocalDate, booking_number: String, sales_document_id: String?, description: String?, reference: String?, payment_status: String, source_type: String, line_id: String, account_code: String, vat_code: String?, memo: String?, account_type: String, position: Long, line_debit: Long, line_credit: Long, revenue_account_code: String?, expense_account_code: String?, supplier_country: String?, service_country: String?, supplier_vat_id: String?, customer_vat_id: String?, account_label: String, category: String?, category_flags: String?, vat_mode: String?, incoming_invoice_id: String?) -> T,
        cursor: SqlCursor
    ): T = mapper(
            cursor.getString(0)!!,
            journal_entryAdapter.booking_dateAdapter.decode(cursor.getString(1)!!),
            journal_entryAdapter.document_dateAdapter.decode(cursor.getString(2)!!),
            cursor.getString(3)!!,
            cursor.getString(4),
            cursor.getString(5),
            cursor.getString(6),
            cursor.getString(7)!!,
            cursor.getString(8)!!,
            cursor.getString(9)!!,
            cursor.getString(10)!!,
            cursor.getString(11),
            cursor.getString(12),
            cursor.getString(13)!!,
            cursor.getLong(14)!!,
            journal_entry_lineAdapter.debitAdapter.decode(cursor.getLong(15)!!),
            journal_entry_lineAdapter.creditAdapter.decode(cursor.getLong(16)!!),
            cursor.getString(17),
            cursor.getString(18),
            cursor.getString(19),
            cursor.getString(20),
            cursor.getString(21),
            cursor.getString(22),
            cursor.getString(23)!!,
            cursor.getString(24),
            cursor.getString(25),
            cursor.getString(26),
            cursor.getString(27)
    )

    /**
     * Reads the same 28-column layout as mapCashBasisLinesForDocuments, so a column change in one
     * query needs the same change in both mappers. created_at at index 7 is decoded to an Instant,
     * and debit and credit at 10 and 11 go through the line adapters, while amount_cent at 9 stays
     * raw. id at 0 and id_ at 8 are separate columns. document_open_amount and settled_open_amount
     * use the nullable getLong and become null when absent, whereas source at 27 must be present.
     */
    private fun <T : Any> mapCashBasisLinesInRange(
        mapper: (id: String, booking_date: LocalDate, booking_number: String, source_type: String?, sales_document_id: String?, incoming_invoice_id: String?, payment_status: String?, created_at: Instant, id_: String, amount_cent: Long, debit: Long, credit: Long, description: String?, reference: String?, payment_method: String?, external_reference: String?, account_code: String, account_label: String, account_type: String, account_group: String, vat_code: String?, category: String?, position: Long, category_flags: String?, document_id: String?, document_open_amount: Long?, settled_open_amount: Long?, source: String) -> T,
        cursor: SqlCursor
    ): T = mapper(
            cursor.getString(0)!!,
            journal_entryAdapter.booking_dateAdapter.decode(cursor.getString(1)!!),
            cursor.getString(2)!!,
            cursor.getString(3),
            cursor.getString(4),
            cursor.getString(5),
            cursor.getString(6),
            journal_entryAdapter.created_atAdapter.decode(cursor.getString(7)!!),
            cursor.getString(8)!!,
            cursor.getLong(9)!!,
            journal_entry_lineAdapter.debitAdapter.decode(cursor.getLong(10)!!),
            journal_entry_lineAdapter.creditAdapter.decode(cursor.getLong(11)!!),
            cursor.getString(12),
            cursor.getString(13),
            cursor.getString(14),
            cursor.getString(15),
            cursor.getString(16)!!,
            cursor.getString(17)!!,
            cursor.getString(18)!!,
            cursor.getString(19)!!,
            cursor.getString(20),
            cursor.getString(21),
            cursor.getLong(22)!!,
            cursor.getString(23),
            cursor.getString(24),
            cursor.getLong(25),
            cursor.getLong(26),
            cursor.getString(27)!!
    )

    /**
     * Uses the same column order and nullability as mapCashBasisLinesInRange. source_type,
     * payment_status and the document ids may be NULL, but account_code, account_label,
     * account_type and account_group at 16 to 19 must not be.
     */
    private fun <T : Any> mapCashBasisLinesForDocuments(
        mapper: (id: String, booking_date: LocalDate, booking_number: String, source_type: String?, sales_document_id: String?, incoming_invoice_id: String?, payment_status: String?, created_at: Instant, id_: String, amount_cent: Long, debit: Long, credit: Long, description: String?, reference: String?, payment_method: String?, external_reference: String?, account_code: String, account_label: String, account_type: String, account_group: String, vat_code: String?, category: String?, position: Long, category_flags: String?, document_id: String?, document_open_amount: Long?, settled_open_amount: Long?, source: String) -> T,
        cursor: SqlCursor
    ): T = mapper(
            cursor.getString(0)!!,
            journal_entryAdapter.booking_dateAdapter.decode(cursor.getString(1)!!),
            cursor.getString(2)!!,
            cursor.getString(3),
            cursor.getString(4),
            cursor.getString(5),
            cursor.getString(6),
            journal_entryAdapter.created_atAdapter.decode(cursor.getString(7)!!),
            cursor.getString(8)!!,
            cursor.getLong(9)!!,
            journal_entry_lineAdapter.debitAdapter.decode(cursor.getLong(10)!!),
            journal_entry_lineAdapter.creditAdapter.decode(cursor.getLong(11)!!),
            cursor.getString(12),
            cursor.getString(13),
            cursor.getString(14),
            cursor.getString(15),
            cursor.getString(16)!!,
            cursor.getString(17)!!,
            cursor.getString(18)!!,
            cursor.getString(19)!!,
            cursor.getString(20),
            cursor.getString(21),
            cursor.getLong(22)!!,
            cursor.getString(23),
            cursor.getString(24),
            cursor.getLong(25),
            cursor.getLong(26),
            cursor.getString(27)!!
    )

    /**
     * due_date at index 6 is decoded only when present: the let runs the sales document due-date
     * adapter on non-null text and leaves null otherwise. total_amount is read as text, not as a
     * Long, so the lambda receives it unparsed.
     */
    private fun <T : Any> mapCashBasisSalesDocs(
        mapper: (id: String, invoice_number: String, correction_number: String?, correction_reason: String?, cancellation_number: String?, cancellation_reason: String?, due_date: LocalDate?, total_amount: String) -> T,
        cursor: SqlCursor
    ): T = mapper(
            cursor.getString(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2),
            cursor.getString(3),
            cursor.getString(4),
            cursor.getString(5),
            cursor.getString(6)?.let { sales_documentAdapter.due_dateAdapter.decode(it) },
            cursor.getString(7)!!
    )

    /**
     * Uses the same eight-column layout and due-date handling as mapCashBasisSalesDocs, so a row
     * from either query is mapped identically.
     */
    private fun <T : Any> mapCashBasisCorrectingDocs(
        mapper: (id: String, invoice_number: String, correction_number: String?, correction_reason: String?, cancellation_number: String?, cancellation_reason: String?, due_date: LocalDate?, total_amount: String) -> T,
        cursor: SqlCursor
    ): T = mapper(
            cursor.getString(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2),
            cursor.getString(3),
            cursor.getString(4),
            cursor.getString(5),
            cursor.getString(6)?.let { sales_documentAdapter.due_dateAdapter.decode(it) },
            cursor.getString(7)!!
    )

    /**
     * order_id at index 0 may be NULL, while the issue date at index 1 must be present and is
     * decoded with the sales document issue-date adapter.
     */
    private fun <T : Any> mapFinalInvoiceDatesForOrders(
        mapper: (order_id: String?, issue_date: LocalDate) -> T,
        cursor: SqlCursor,
    ): Any? = mapper(
            cursor.getString(0),
            sales_documentAdapter.issue_dateAdapter.decode(cursor.getString(1)!!),
    )

    /**
     * Returns column 0 of each row as a non-null String.
     */
    private fun mapAbschlaegeForOrders(cursor: SqlCursor): String = cursor.getString(0)!!

    /**
     * Only the id at index 0 is required, and invoice number, due date and total_with_vat may all
     * be NULL. due_date is decoded with the incoming invoice adapter, not the sales document one.
     */
    private fun <T : Any> mapCashBasisIncomingInvoices(
        mapper: (id: String, invoice_number: String?, due_date: LocalDate?, total_with_vat: String?) -> T,
        cursor: SqlCursor
    ): T = mapper(
            cursor.getString(0)!!,
            cursor.getString(1),
            cursor.getString(2)?.let { incoming_invoiceAdapter.due_dateAdapter.decode(it) },
            cursor.getString(3)
    )

    /**
     * Decodes the issue date with the sales document adapter and the booking date with the journal
     * entry adapter, so the lambda receives both as LocalDate values it can compare. order_id may
     * be NULL.
     */
    private fun <T : Any> mapPaidInvoiceDurations(
        mapper: (order_id: String?, id: String, issue_date: LocalDate, booking_date: LocalDate) -> T,
        cursor: SqlCursor,
    ): Any? = mapper(
            cursor.getString(0),
            cursor.getString(1)!!,
            sales_documentAdapter.issue_dateAdapter.decode(cursor.getString(2)!!),
            journal_entryAdapter.booking_dateAdapter.decode(cursor.getString(3)!!),
    )

    /**
     * month stays text as the query delivers it. inflow and outflow are raw Long values, and a
     * NULL in either throws, so every month row must carry numbers in both columns.
     */
    private fun <T : Any> mapBankFlowByMonth(
        mapper: (month: String, inflow: Long, outflow: Long) -> T,
        cursor: SqlCursor
    ): T = mapper(
            cursor.getString(0)!!,
            cursor.getLong(1)!!,
            cursor.getLong(2)!!
    )

    /**
     * Reads column 0 as a Long. A NULL result there, such as a sum over no rows, throws
     * NullPointerException.
     */
    private fun mapBankOpeningTotal(cursor: SqlCursor): Long = cursor.getLong(0)!!

    /**
     * Performs the same single-Long read as mapBankOpeningTotal, applied to column 0 of its own
     * query.
     */
    private fun mapBankNetBefore(cursor: SqlCursor): Long = cursor.getLong(0)!!

    /**
     * The two date columns at 2 and 3 are passed on as raw String? without any adapter, unlike the
     * LocalDate columns elsewhere. balance at 4 must be non-null.
     */
    private fun <T : Any> mapBankAccountBalances(
        mapper: (account_code: String, label: String, opening_balance_date: String?, market_value_date: String?, balance: Long) -> T,
        cursor: SqlCursor
    ): T = mapper(
            cursor.getString(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2),
            cursor.getString(3),
            cursor.getLong(4)!!
    )

    /**
     * Uses the same three-column layout and null rules as mapBankFlowByMonth.
     */
    private fun <T : Any> mapCashFlowByMonth(
        mapper: (month: String, inflow: Long, outflow: Long) -> T,
        cursor: SqlCursor
    ): T = mapper(
            cursor.getString(0)!!,
            cursor.getLong(1)!!,
            cursor.getLong(2)!!
    )

    /**
     * Reads one non-null Long from column 0.
     */
    private fun mapCashBalanceBefore(cursor: SqlCursor): Long = cursor.getLong(0)!!

    /**
     * Each count mapper from here to the end reads a single Long from column 0 with no adapter,
     * and a NULL there throws.
     */
    private fun mapCountOverdueOpenItems(cursor: SqlCursor): Long = cursor.getLong(0)!!

    private fun mapCountOpenItems(cursor: SqlCursor): Long = cursor.getLong(0)!!

    private fun mapCountDraftInvoices(cursor: SqlCursor): Long = cursor.getLong(0)!!

    private fun mapCountRecurringDue(cursor: SqlCursor): Long = cursor.getLong(0)!!

    private fun mapCountEinvoicesWithErrors(cursor: SqlCursor): Long = cursor.getLong(0)!!

    /**
     * Last of the count mappers, and like the others it returns the raw Long exactly as the cursor
     * gives it.
     */
    private fun mapCountFinalEntriesInRange(cursor: SqlCursor): Long = cursor.getLong(0)!!
}
