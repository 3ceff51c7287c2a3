/*
 * Checks SidebarBadgeService's counts with and without an open company. Before any company is
 * adopted it returns the default SidebarBadgeCounts. After a company is adopted, a bank account
 * and three transactions are inserted by SQL, and only the two UNMATCHED ones are counted.
 */
package de.jalletix.domain.session

import de.jalletix.data.driver.DriverFactory
import de.jalletix.data.secret.InMemorySecretStore
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.company.CompanyWorkspaceService
import de.jalletix.domain.company.NewCompanyRequest
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class SidebarBadgeServiceTest {

    @Test
    fun `unmatched bank transactions are counted, and nothing without an open company`() {
        val paths = WorkspacePaths(Files.createTempDirectory("badges").toFile()).also { it.ensureAppRoot() }
        val service = CompanyWorkspaceService(paths, InMemorySecretStore(), DriverFactory.openRegistryDatabase(paths.registryDbFile))
        val session = CompanySession(service, paths)
        val badges = SidebarBadgeService(session)
        // With no company adopted yet, counts() equals a default-constructed SidebarBadgeCounts.
        assertEquals(SidebarBadgeCounts(), badges.counts())

        session.adopt(service.create(NewCompanyRequest(name = "Muster", legalName = "Muster GmbH", street = "Hauptstr. 1", postalCode = "10115", city = "Berlin")))
        val driver = session.requireOpen().driver!!
        // Replaces the placeholder CID with the real company id and runs the statement with no
        // bound parameters.
        fun sql(text: String) = driver.execute(null, text.replace("CID", session.requireCompanyId()), 0)
        sql("INSERT INTO bank_account (id, company_id, name, opening_balance_date, created_at) VALUES ('b1', 'CID', 'Giro', '2026-01-01', '2026-01-01T00:00:00Z')")
        // Two UNMATCHED transactions and one MATCHED one, so the expected badge count is 2.
        listOf("t1" to "UNMATCHED", "t2" to "UNMATCHED", "t3" to "MATCHED").forEach { (id, status) ->
            sql("INSERT INTO bank_transaction (id, bank_account_id, booking_date, amount_cents, fingerprint, created_at, status) VALUES ('$id', 'b1', '2026-02-01', 100, '$id', '2026-02-01T00:00:00Z', '$status')")
        }
        assertEquals(SidebarBadgeCounts(unmatchedBankTransactions = 2), badges.counts())
    }
}
