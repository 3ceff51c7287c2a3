/*
 * Checks that the registry database file keeps its rows between two separate opens. Each use block
 * closes its handle before the next open, so the second block can only see what was written to
 * disk. Upserting the same preference key twice leaves the last value, c2, rather than failing on
 * the duplicate key. The company's created_at comes back equal to the Instant written.
 */
package de.jalletix.data

import de.jalletix.data.driver.DriverFactory
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Instant

class RegistryDatabaseTest {

    @Test
    fun `the registry keeps a company and a preference across reopening`() {
        val file = File(Files.createTempDirectory("registry").toFile(), "app.db")
        val now = Instant.parse("2026-03-01T09:30:00Z")
        DriverFactory.openRegistryDatabaseHandle(file).use { handle ->
            val q = handle.database.registryQueries
            q.insertRegisteredCompany("c1", "Muster GmbH", "/data/c1/company.db", now, null)
            q.upsertAppPref("lastCompany", "c1")
            q.upsertAppPref("lastCompany", "c2")
        }
        DriverFactory.openRegistryDatabaseHandle(file).use { handle ->
            val q = handle.database.registryQueries
            val company = q.selectRegisteredCompanyById("c1").executeAsOne()
            assertEquals("Muster GmbH", company.name)
            assertEquals(now, company.created_at)
            assertEquals("c2", q.selectAppPref("lastCompany").executeAsOne())
        }
    }
}
