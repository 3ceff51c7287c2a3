/*
 * Builds a throwaway VAT-liable company for purchase tests. A temp folder holds the registry
 * database and the company files, and a session adopts the newly created company. The purchase
 * repositories are wired onto that one session, and tests read account ids and posted journal
 * lines through the session's database. The fixture is AutoCloseable and must be closed to release
 * its databases and delete the folder.
 */
package de.jalletix.domain.purchases

import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.data.driver.DriverFactory
import de.jalletix.data.secret.InMemorySecretStore
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.company.CompanyWorkspaceService
import de.jalletix.domain.company.NewCompanyRequest
import de.jalletix.domain.documents.DocumentArchiveService
import de.jalletix.domain.purchases.ocr.HeuristicGermanOcrEngine
import de.jalletix.domain.session.CompanySession
import java.io.File
import java.nio.file.Files
import kotlin.time.Instant

/** A new SKR03 company (VAT-liable) in a temp folder, opened in a session, with the purchase repositories on it. */
internal class PurchasesFixture : AutoCloseable {
    /**
     * Each fixture gets its own temp folder, so tests share no database.
     */
    private val dir: File = Files.createTempDirectory("purchases").toFile()
    private val paths = WorkspacePaths(dir)
    val registry = DriverFactory.openRegistryDatabaseHandle(File(dir, "registry.db"))
    private val workspaces = CompanyWorkspaceService(paths, InMemorySecretStore(), registry.database)
    val session = CompanySession(workspaces, paths).apply {
        adopt(workspaces.create(NewCompanyRequest(name = "Muster GmbH", legalName = "Muster GmbH", street = "Hauptstr. 1", postalCode = "04109", city = "Leipzig")))
    }
    /**
     * A getter, so each access asks the session again instead of holding a database handle.
     */
    val db get() = session.requireDb()
    val archive = DocumentArchiveService(session)
    val matcher = SupplierMatcher(session)
    /**
     * The same matcher instance is handed to tests that confirm receipts as open payables.
     */
    val incoming = IncomingInvoiceRepository(session, matcher)
    val expenses = ExpenseRepository(session)
    val receipts = ReceiptsRepository(session, archive, HeuristicGermanOcrEngine())
    /**
     * A constant timestamp for imports and bookings, so results do not depend on the wall clock.
     */
    val now = Instant.parse("2026-03-20T10:00:00Z")

    /**
     * Resolves an account number in this company's chart to its id; executeAsOne fails when the
     * number has no row.
     */
    fun account(number: String): String =
        db.accountingQueries.selectAccountByCompanyAndNumber(session.requireCompanyId(), number).executeAsOne().id

    fun accountNumber(id: String): String = db.accountingQueries.selectAccountById(id).executeAsOne().number

    /** Account number -> (debit, credit) of one journal entry. */
    fun postings(entryId: String): Map<String, Pair<Money, Money>> =
        db.accountingQueries.selectLinesByEntry(entryId).executeAsList()
            .groupBy { accountNumber(it.account_id) }
            .mapValues { (_, ls) -> ls.fold(Money.zero() to Money.zero()) { (d, c), l -> (d + l.debit) to (c + l.credit) } }

    /**
     * The session closes before the registry handle, and both close before the folder and its
     * database files are deleted.
     */
    override fun close() {
        session.close()
        registry.close()
        dir.deleteRecursively()
    }
}

/**
 * Parses a plain decimal string such as "289.00" into Money for expected amounts.
 */
internal fun eur(s: String) = Money.of(Decimal.parsePlain(s))
