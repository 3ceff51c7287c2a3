/*
 * Drives bank accounts and statement imports through their services on a new company from
 * companySession, with a clock fixed at 2026-03-10T09:00Z. Most calls return an Outcome; ok()
 * unwraps a success and fails the test otherwise. An import takes two steps: prepare parses the
 * file bytes, and commit writes the transactions to a chosen account, with preview able to run in
 * between. The CAMT, CSV and MT940 statement texts at the end of the class feed these tests. The
 * last test adds a posted supplier invoice and asks MatchingEngine for payment suggestions.
 */
package de.jalletix.domain.banking

import de.jalletix.core.error.Outcome
import de.jalletix.core.ids.FixedAppClock
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.core.money.Quantity
import de.jalletix.core.money.UnitPrice
import de.jalletix.core.money.VatRate
import de.jalletix.data.driver.DriverFactory
import de.jalletix.data.secret.InMemorySecretStore
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.company.CompanyWorkspaceService
import de.jalletix.domain.company.NewCompanyRequest
import de.jalletix.domain.session.CompanySession
import java.nio.file.Files
import de.jalletix.domain.accounting.JournalService
import de.jalletix.domain.documents.DocumentArchiveService
import de.jalletix.domain.purchases.IncomingInvoiceRepository
import de.jalletix.domain.purchases.ManualIncomingInvoiceRequest
import de.jalletix.domain.purchases.ManualLineRequest
import de.jalletix.domain.purchases.SupplierMatcher
import de.jalletix.model.invoice.VatCategoryCode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

class BankingJobsTest {
    private val session = companySession()
    /**
     * These are getters, so each use asks the session again, and the session must hold an adopted
     * company.
     */
    private val db get() = session.requireDb()
    private val companyId get() = session.requireCompanyId()
    /**
     * The fixed clock serves the account and import services; the opening date 2026-01-01 used in
     * input is set separately.
     */
    private val clock = FixedAppClock(Instant.parse("2026-03-10T09:00:00Z"))
    private val accounts = BankAccountService(session, clock)
    private val imports = BankImportService(session, DocumentArchiveService(session), clock)

    private fun eur(text: String) = Money.parseGerman(text)
    /**
     * Fails the test, showing the outcome's text, unless the outcome is a success, and returns the
     * value inside it.
     */
    private fun <T> Outcome<T>.ok(): T = assertIs<Outcome.Success<T>>(this, "$this").value

    /**
     * Every account gets the same name, bank and opening date, and only the opening amount and
     * IBAN vary; the default IBAN is the one that appears in the CAMT and CSV data.
     */
    private fun input(opening: String, iban: String = "DE89 3704 0044 0532 0130 00") =
        BankAccountInput("Geschäftskonto", "Commerzbank", iban, null, eur(opening), LocalDate(2026, 1, 1))

    /**
     * prepare and then commit, and both must succeed.
     */
    private fun import(fileName: String, bytes: ByteArray, accountId: String, saveTemplateAs: String? = null) =
        imports.commit(imports.prepare(fileName, bytes).ok(), accountId, saveTemplateAs = saveTemplateAs).ok()

    /**
     * Reads the company's bank transactions through the paging query, with mostly null arguments.
     */
    private fun transactions() = db.bankingQueries.selectBankTransactionsPage(
        companyId, null, null, 0, null, null, null, null, null, null, LocalDate(9999, 12, 31), null, "", 100,
    ).executeAsList()

    /**
     * The number of bank transactions that the query counts as open for this company.
     */
    private fun openTransactions() = db.bankingQueries.countOpenBankTransactionsByCompany(companyId).executeAsOne()

    @Test
    fun `a bank account posts its opening balance, a changed one is reversed and reposted, and a deactivated one leaves the list`() {
        val account = accounts.create(input("1.000,00")).ok()
        // The opening balance is posted to the ledger, so the ledger balance equals the opening
        // amount.
        assertEquals(eur("1.000,00"), accounts.list().single().ledgerBalance)

        accounts.update(account.id, input("1.500,00")).ok()
        val entries = JournalService.journalEntriesForSource(db, "BANK_ACCOUNT_OPENING", account.id)
        // Changing the opening from 1.000,00 to 1.500,00 leaves three entries for this source: the
        // first opening, now REVERSED, and two FINAL ones. The list is sorted because its order is
        // not checked.
        assertEquals(listOf("FINAL", "FINAL", "REVERSED"), entries.map { it.status }.sorted())
        assertEquals(eur("1.500,00"), accounts.list().single().ledgerBalance)

        accounts.setActive(account.id, false)
        // A deactivated account is left out by default but still returned with includeInactive.
        assertTrue(accounts.list().isEmpty())
        assertEquals(listOf(account.id), accounts.list(includeInactive = true).map { it.account.id })
    }

    @Test
    fun `a second bank account gets a ledger account of its own, and a known or invalid IBAN is refused`() {
        val first = accounts.create(input("0,00")).ok()
        val second = accounts.create(input("0,00", iban = "DE02 1203 0000 0000 2020 51")).ok()
        val numbers = listOf(first, second).map { a ->
            db.accountingQueries.selectAccountById(a.ledger_account_id!!).executeAsOne().number
        }
        // The first account's ledger account is numbered 1200, and the second account gets 1210.
        assertEquals(listOf("1200", "1210"), numbers)

        // This is the first account's IBAN in lower case without spaces, so it must be recognised
        // as already known.
        assertIs<Outcome.Failure>(accounts.create(input("0,00", iban = "de89370400440532013000")))
        // The same digits with check digits 00, a value the IBAN check-digit rule never produces.
        assertIs<Outcome.Failure>(accounts.create(input("0,00", iban = "DE00370400440532013000")))
        // Neither refused input created an account.
        assertEquals(2, accounts.list().size)
    }

    @Test
    fun `a CAMT statement imported twice adds its transactions once, and undo removes them`() {
        val account = accounts.create(input("1.000,00")).ok()
        val prepared = imports.prepare("camt.xml", camt053.toByteArray()).ok()
        // The statement names the account's own IBAN, so prepare proposes that account.
        assertEquals(account.id, prepared.suggestedAccountId)

        val first = imports.commit(prepared, account.id).ok()
        // One debit entry, plus one credit entry split into two transaction details, gives 3
        // transactions.
        assertEquals(3, first.imported)
        val again = import("camt-kopie.xml", camt053.toByteArray(), account.id)
        // The same content under another file name: all 3 rows count as duplicates, nothing is
        // imported, no import id is returned, and the history below holds one entry.
        assertNull(again.importId)
        assertEquals(0 to 3, again.imported to again.duplicates)
        assertEquals(3L, openTransactions())
        // The opening 1.000,00 minus 119,00 plus 160,00 gives 1.041,00; the duplicate import added
        // nothing.
        assertEquals(eur("1.041,00"), accounts.list().single().balance)

        val history = imports.history().single()
        assertTrue(history.canUndo)
        // undo returns the number of transactions it removed.
        assertEquals(3, imports.undo(first.importId!!).ok())
        assertEquals(0L, openTransactions())
        assertEquals(false, imports.history().single().canUndo)
        // A second undo of the same import fails.
        assertIs<Outcome.Failure>(imports.undo(first.importId!!))
        // After the undo the same file imports again.
        assertEquals(3, import("camt.xml", camt053.toByteArray(), account.id).imported)
    }

    @Test
    fun `a CSV statement imports its readable rows and saves its column mapping for the next file of that bank`() {
        val account = accounts.create(input("0,00")).ok()
        // The file is encoded as ISO-8859-1. Of its three data rows, the one with "kein Datum" as
        // booking date is skipped and the other two are imported.
        val result = import("umsaetze.csv", csv.toByteArray(Charsets.ISO_8859_1), account.id, saveTemplateAs = "Sparkasse")
        assertEquals(2 to 1, result.imported to result.skipped)

        val next = imports.prepare("umsaetze-april.csv", csv.toByteArray(Charsets.ISO_8859_1)).ok()
        // A later file with the same columns is offered the saved "Sparkasse" mapping, and that is
        // the only template that exists.
        assertEquals("Sparkasse", next.suggestedTemplate?.name)
        assertEquals(listOf("Sparkasse"), imports.listTemplates().map { it.name })
    }

    @Test
    fun `an MT940 statement of another account is refused until the user confirms it`() {
        // This account's IBAN differs from the one in the MT940 :25: field.
        val account = accounts.create(input("0,00", iban = "DE02 1203 0000 0000 2020 51")).ok()
        val prepared = imports.prepare("mt940.sta", mt940.toByteArray(Charsets.ISO_8859_1)).ok()
        // preview flags the IBAN difference; commit without confirmation then fails and writes
        // nothing.
        assertTrue(imports.preview(prepared, account.id).ok().ibanMismatch)
        assertIs<Outcome.Failure>(imports.commit(prepared, account.id))
        assertEquals(0L, openTransactions())

        // With allowIbanMismatch set, both :61: lines are imported.
        assertEquals(2, imports.commit(prepared, account.id, allowIbanMismatch = true).ok().imported)
    }

    @Test
    fun `an outgoing payment is suggested for the open supplier invoice its reference names`() {
        val account = accounts.create(input("0,00")).ok()
        val matcher = SupplierMatcher(session)
        val incoming = IncomingInvoiceRepository(session, matcher)
        // The id of the ledger account numbered 4930, used as the invoice's category account.
        val office = db.accountingQueries.selectAccountByCompanyAndNumber(companyId, "4930").executeAsOne().id
        // The supplier name matches the creditor name in the CAMT debit; first takes the supplier
        // from the returned pair.
        val supplier = matcher.matchOrCreate("Müller Bürobedarf GmbH", null, null, clock.now()).first
        // Quantity 1 at 100 with 19% VAT makes 119,00 gross, the same amount as the CAMT debit.
        val line = ManualLineRequest("Papier", Quantity.of(Decimal.ONE), "C62", UnitPrice.of(Decimal.parsePlain("100")),
            VatCategoryCode.STANDARD, VatRate.ofInt(19))
        val invoice = incoming.createManual(
            ManualIncomingInvoiceRequest(supplier, "4711", LocalDate(2026, 3, 1), null, categoryAccountId = office, notes = null, lines = listOf(line)),
            clock.now(),
        )
        // The invoice is posted before the statement is imported.
        incoming.postToAccounting(invoice.id, "local", clock.now()).ok()
        import("camt.xml", camt053.toByteArray(), account.id)

        val engine = MatchingEngine(session)
        // The only debit in the CAMT data is the 119,00 payment with remittance text "Rechnung
        // 4711", the number of the invoice.
        val payment = transactions().single { it.amount_cents.isNegative }
        val top = engine.suggest(payment.id).first()
        // The top suggestion must be a payable that points at this invoice, at HIGH level.
        assertEquals(SuggestionKind.PAYABLE to invoice.id, top.kind to top.candidate?.targetId)
        assertEquals(MatchLevel.HIGH, top.level)
        // The incoming payments name no open invoice of this company.
        assertTrue(transactions().filter { it.amount_cents.isPositive }
            .all { tx -> engine.suggest(tx.id).none { it.candidate != null } })
    }

    /**
     * CAMT.053 statement for the default IBAN: a booked debit of 119.00 to the supplier,
     * referencing "Rechnung 4711", and a booked credit of 160.00 split into 100.00 from Anna and
     * 60.00 from Bert.
     */
    private val camt053 = """
        <?xml version="1.0" encoding="UTF-8"?>
        <Document xmlns="urn:iso:std:iso:20022:tech:xsd:camt.053.001.08">
          <BkToCstmrStmt><Stmt>
            <Id>2026-03</Id>
            <Acct><Id><IBAN>DE89 3704 0044 0532 0130 00</IBAN></Id><Ccy>EUR</Ccy></Acct>
            <Ntry>
              <Amt Ccy="EUR">119.00</Amt><CdtDbtInd>DBIT</CdtDbtInd><Sts><Cd>BOOK</Cd></Sts>
              <BookgDt><Dt>2026-03-05</Dt></BookgDt>
              <NtryDtls><TxDtls><Refs><EndToEndId>ER-17</EndToEndId></Refs>
                <RltdPties><Cdtr><Pty><Nm>Müller Bürobedarf GmbH</Nm></Pty></Cdtr></RltdPties>
                <RmtInf><Ustrd>Rechnung 4711</Ustrd></RmtInf></TxDtls></NtryDtls>
            </Ntry>
            <Ntry>
              <Amt Ccy="EUR">160.00</Amt><CdtDbtInd>CRDT</CdtDbtInd><Sts><Cd>BOOK</Cd></Sts>
              <BookgDt><Dt>2026-03-07</Dt></BookgDt>
              <NtryDtls>
                <TxDtls><Amt Ccy="EUR">100.00</Amt><RltdPties><Dbtr><Pty><Nm>Anna</Nm></Pty></Dbtr></RltdPties><RmtInf><Ustrd>RE-2026-0001</Ustrd></RmtInf></TxDtls>
                <TxDtls><Amt Ccy="EUR">60.00</Amt><RltdPties><Dbtr><Pty><Nm>Bert</Nm></Pty></Dbtr></RltdPties><RmtInf><Ustrd>RE-2026-0002</Ustrd></RmtInf></TxDtls>
              </NtryDtls>
            </Ntry>
          </Stmt></BkToCstmrStmt>
        </Document>
    """.trimIndent()

    /**
     * Semicolon-separated CSV with quoted fields and CRLF line ends; the second data row has no
     * valid booking date and an empty value date.
     */
    private val csv = listOf(
        "\"Auftragskonto\";\"Buchungstag\";\"Valutadatum\";\"Buchungstext\";\"Verwendungszweck\";\"Beguenstigter/Zahlungspflichtiger\";\"Kontonummer/IBAN\";\"Betrag\";\"Waehrung\"",
        "\"DE89370400440532013000\";\"05.03.26\";\"05.03.26\";\"FOLGELASTSCHRIFT\";\"Strom März\";\"Stadtwerke Köln\";\"DE02120300000000202051\";\"-234,56\";\"EUR\"",
        "\"DE89370400440532013000\";\"kein Datum\";\"\";\"GUTSCHRIFT\";\"Zahlung\";\"Anna\";\"\";\"10,00\";\"EUR\"",
        "\"DE89370400440532013000\";\"08.03.26\";\"08.03.26\";\"GUTSCHRIFT\";\"RE 4712\";\"Carla\";\"\";\"50,00\";\"EUR\"",
    ).joinToString("\r\n")

    /**
     * MT940 statement with an opening balance of C 1000,00, a debit of 119,00, a credit of 250,50
     * and a closing balance of C 1131,50, which is 1000,00 − 119,00 + 250,50.
     */
    private val mt940 = listOf(
        ":20:STARTUMS",
        ":25:DE89370400440532013000",
        ":28C:00003/001",
        ":60F:C260301EUR1000,00",
        ":61:2603060305DR119,00NMSCNONREF//BANKREF1",
        ":86:177?00SEPA-UEBERWEISUNG?20EREF+RE-2026-17?21SVWZ+Rechnung 4711",
        "?31DE02120300000000202051?32Mueller Buerobedarf GmbH",
        ":61:260307C250,50NMSCNONREF",
        ":86:166?00GUTSCHRIFT?20Zahlung Kunde?32Anna Schmidt",
        ":62F:C260307EUR1131,50",
        "-",
    ).joinToString("\r\n")
}

/** A company created as the onboarding does, in a temporary workspace, and opened in a session. */
internal fun companySession(): CompanySession {
    // Each call gets its own temporary directory, registry and in-memory secrets, so no two
    // sessions share state.
    val paths = WorkspacePaths(Files.createTempDirectory("banking").toFile().apply { deleteOnExit() })
    val registry = DriverFactory.openRegistryDatabase(paths.registryDbFile)
    val workspaces = CompanyWorkspaceService(paths, InMemorySecretStore(), registry)
    val request = NewCompanyRequest("Muster", "Muster GmbH", street = "Hauptstr. 1", postalCode = "10115", city = "Berlin", vatId = "DE123456789")
    // adopt opens the created company, so the returned session can serve requireDb straight away.
    return CompanySession(workspaces, paths).apply { adopt(workspaces.create(request)) }
}
