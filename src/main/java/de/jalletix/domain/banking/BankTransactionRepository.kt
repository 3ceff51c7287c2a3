/*
 * Reads the bank transactions of the session's company for filtered, keyset-paged lists and
 * counts, and shows what has been booked against a transaction. page and count convert a
 * TransactionFilter the same way: amount bounds become cents, and blank search text becomes null.
 * Allocation views are built from allocation rows. Each row also triggers separate lookups of its
 * target record and its journal entry lines, which produce a readable label and booking text.
 */
package de.jalletix.domain.banking

import de.jalletix.core.money.Money
import de.jalletix.data.Bank_transaction
import de.jalletix.data.Reconciliation_allocation
import de.jalletix.data.adapter.MoneyCentsAdapter
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.domain.sales.SalesRepository
import de.jalletix.domain.session.CompanySession
import de.jalletix.domain.tax.TaxPeriodKey
import kotlinx.datetime.LocalDate

/**
 * Holds no state besides the session. Every query runs against whatever database and company the
 * session yields at call time.
 */
class BankTransactionRepository(private val session: CompanySession) {

    /**
     * Both helpers ask the session again on every call instead of storing the result.
     */
    private fun db(): JalleTixDatabase = session.requireDb()
    private fun companyId(): String = session.requireCompanyId()

    fun find(id: String): Bank_transaction?
        = db().bankingQueries.selectBankTransactionById(id).executeAsOneOrNull()

    /** Eine Seite der (gefilterten, keyset-sortierten) Liste. */
    fun page(filter: TransactionFilter, after: TransactionCursor? = null, limit: Int = 100): TransactionPage {
        // Amount bounds are passed as whole cents, and whitespace-only search text is passed as
        // null rather than as an empty pattern.
        val rows = db().bankingQueries.selectBankTransactionsPage(
            companyId = companyId(),
            accountId = filter.accountId,
            status = filter.status,
            openOnly = if (filter.openOnly) 1L else 0L,
            openOrSince = filter.openOrSince,
            fromDate = filter.fromDate,
            toDate = filter.toDate,
            minCents = filter.minAmount?.let { cents(it) },
            maxCents = filter.maxAmount?.let { cents(it) },
            text = filter.text?.trim()?.takeIf { it.isNotBlank() },
            // Ohne Cursor beginnt die Seite nach einem Datum, das später als jedes echte Buchungsdatum liegt.
            cursorDate = after?.date ?: LocalDate(9999, 12, 31),
            cursorDate2 = after?.date,
            cursorId = after?.id ?: "",
            lim = limit.toLong(),
        ).executeAsList()
        // A full page hands out the last row's booking date and id as the next cursor. For
        // example, limit 100 with 100 rows gives a cursor, while 37 rows gives null. If the data
        // ends exactly on a page boundary, a cursor is still returned, and the following call
        // returns no rows.
        val next = if (rows.size >= limit) rows.last().let { TransactionCursor(it.booking_date, it.id) } else null
        return TransactionPage(rows, next)
    }

    /** Gesamtzahl aller Treffer der Filter. */
    fun count(filter: TransactionFilter): Long
        = db().bankingQueries.countBankTransactionsFiltered(
        companyId = companyId(),
        accountId = filter.accountId,
        status = filter.status,
        openOnly = if (filter.openOnly) 1L else 0L,
        openOrSince = filter.openOrSince,
        fromDate = filter.fromDate,
        toDate = filter.toDate,
        minCents = filter.minAmount?.let { cents(it) },
        maxCents = filter.maxAmount?.let { cents(it) },
        text = filter.text?.trim()?.takeIf { it.isNotBlank() },
    ).executeAsOne()

    /** Zähler für offene, zugeordnete und alle Umsätze. `since` engt nur die
     *  zugeordneten Umsätze auf ein Zeitfenster ein. */
    fun counts(accountId: String? = null, since: LocalDate? = null): TransactionCounts =
        TransactionCounts(
            count(TransactionFilter(accountId = accountId, openOnly = true)),
            count(TransactionFilter(accountId = accountId, status = "MATCHED", openOrSince = since)),
            count(TransactionFilter(accountId = accountId)),
        )

    /** Anzahl offener Umsätze der Firma. */
    fun openCount(): Long
        = db().bankingQueries.countOpenBankTransactionsByCompany(companyId()).executeAsOne()

    /** Bereits verbuchte Summe eines Umsatzes. */
    fun allocatedAmount(txId: String): Money
        = db().bankingQueries.selectAllocationsSumByTransaction(txId)
        .executeAsOne().let { MoneyCentsAdapter.decode(it) }

    /** Was bereits buchhalterisch an einem Umsatz hängt ("was wurde verbucht?"). */
    fun allocations(txId: String, includeReversed: Boolean = false): List<AllocationView>
        = db().let { d ->
            (if (includeReversed) d.bankingQueries.selectAllocationsByTransaction(txId)
            else d.bankingQueries.selectActiveAllocationsByTransaction(txId)).executeAsList()
        }.map { AllocationView(it, label(it), bookingText(it)) }

    /** Beschriftungen der aktiven Zuordnungen, mit " + " verbunden; null ohne Zuordnung. */
    fun matchedLabel(txId: String): String?
        = allocations(txId).takeIf { it.isNotEmpty() }?.joinToString(" + ") { it.label }

    /**
     * Uses the same adapter that decodes allocation sums, so filter bounds and stored amounts
     * share one cent unit.
     */
    private fun cents(m: Money): Long = MoneyCentsAdapter.encode(m)

    /** Lesbarer Buchungstext ("Buchung 8400 \u00c4usere an 1200 Bank"). */
    private fun bookingText(a: Reconciliation_allocation): String? {
        // There is no booking text for allocations without a journal entry, for entries without
        // lines, or for entries that lack either a debit or a credit side.
        val entryId = a.journal_entry_id ?: return null
        val db = db()
        val lines = db.accountingQueries.selectLinesByEntry(entryId).executeAsList()
        if (lines.isEmpty()) return null
        // Runs one account query per line. An account that cannot be found shows as "?", and names
        // are shortened, so account 8400 named "Erlöse 19%" becomes "8400 Erlöse".
        fun name(accountId: String) = db.accountingQueries.selectAccountById(accountId)
            .executeAsOneOrNull()?.let { "${it.number} ${it.name.short()}" } ?: "?"
        // Only lines with a positive amount on that side count. distinct lists an account once
        // even if it appears on several lines, so two debit lines on 1200 give a single "1200
        // Bank".
        val debits = lines.filter { it.debit.isPositive }.map { name(it.account_id) }.distinct()
        val credits = lines.filter { it.credit.isPositive }.map { name(it.account_id) }.distinct()
        if (debits.isEmpty() || credits.isEmpty()) return null
        return "Buchung ${debits.joinToString(" + ")} an ${credits.joinToString(" + ")}"
    }

    /**
     * Cuts at the first space, then at the first comma: "Bank, Giro" gives "Bank". A name starting
     * with a space or comma would cut to blank, so the full name is kept instead.
     */
    private fun String.short() = substringBefore(' ').substringBefore(',').ifBlank { this }

    /** Menschenlesbares Gegenbuchungsziel – ohne roman-lange UUIDs. */
    private fun label(a: Reconciliation_allocation): String {
        val db = db()
        // Each known target type is described from its target row. If the id or the row is
        // missing, only the type's generic word remains. Unknown types return the raw type string.
        return when (a.target_type) {
            "SALES_DOCUMENT" -> {
                val doc = a.target_id?.let { SalesRepository.findHeaderById(db, it) }
                val kunde = doc?.customerId?.let { customerName(it) }
                // Number and customer are joined with a middle dot. If both are missing, the text
                // is blank and falls back to "Rechnung".
                listOfNotNull(doc?.number, kunde).joinToString(" \u00b7 ").ifBlank { "Rechnung" }
            }
            "EXPENSE" -> {
                val e = a.target_id?.let { db.purchasesQueries.selectExpenseById(it).executeAsOneOrNull() }
                "Ausgabe" + (e?.merchant?.let { " \u00b7 $it" } ?: "")
            }
            "INCOMING_INVOICE" -> {
                val i = a.target_id?.let { db.purchasesQueries.selectIncomingInvoiceById(it).executeAsOneOrNull() }
                val lieferant = i?.supplier_id?.let {
                    db.contactsQueries.selectSupplierById(it).executeAsOneOrNull()?.name
                }
                listOfNotNull(i?.invoice_number, lieferant).joinToString(" \u00b7 ").ifBlank { "Eingangsrechnung" }
            }
            "CUSTOMER_CREDIT" -> "Kundenguthaben" +
                (a.target_id?.let { customerName(it) }?.let { " \u00b7 $it" } ?: "")
            "TAX_PAYMENT" -> "USt-Vorauszahlung" +
                (a.target_id?.let { TaxPeriodKey.parseOrNull(it)?.shortLabel }?.let { " $it" } ?: "")
            "FEE" -> "Bankgeb\u00fchren"
            "PRIVATE" -> "Privat"
            "DIFFERENCE" -> "Differenz" +
                (a.target_id?.let { db.accountingQueries.selectAccountById(it).executeAsOneOrNull()
                    ?.let { k -> " \u00b7 ${k.number} ${k.name}" } } ?: "")
            else -> a.target_type
        }
    }

    /**
     * Prefers a non-blank company name; otherwise it uses first and last name joined by a space.
     * Returns null if the customer is missing or has no name parts.
     */
    private fun customerName(id: String): String? {
        val c = db().contactsQueries.selectCustomerById(id).executeAsOneOrNull() ?: return null
        return c.company_name?.takeIf { it.isNotBlank() } ?: listOfNotNull(c.first_name, c.last_name).joinToString(" ").ifBlank { null }
    }
}
