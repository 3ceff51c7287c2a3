/*
 * Provides a fresh encrypted company database with one inserted company row, for tests that call
 * repositories and use cases directly. close shuts the database handle first and only then deletes
 * the folder that holds the database file.
 */
package de.jalletix.domain.catalog

import de.jalletix.core.ids.IdGenerator
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.data.driver.DriverFactory
import de.jalletix.data.driver.OpenDatabase
import java.io.File
import java.nio.file.Files
import kotlin.time.Instant

/** An encrypted company database in a temporary folder, holding one company row. */
internal class CompanyTestDb : AutoCloseable {
    /**
     * One fixed instant serves as the company's created and updated time and as the tests' now.
     */
    val now: Instant = Instant.parse("2026-03-02T09:00:00Z")
    /**
     * Each instance gets its own folder, so tests never share a database.
     */
    private val dir: File = Files.createTempDirectory("jalletix-test").toFile()
    private val handle: OpenDatabase<JalleTixDatabase> =
        DriverFactory.openCompanyDatabaseHandle(File(dir, "company.db"), DriverFactory.newEncryptionKey())
    val db: JalleTixDatabase = handle.database
    val companyId: String = IdGenerator.newId()

    init {
        db.companyQueries.insertCompany(
            companyId, "Muster Elektro", "Muster Elektro GmbH", "GmbH", null, "Hauptstraße 1", "04109", "Leipzig",
            "DE", null, null, null, null, null, null, null, null, null, null, null, "MODERN", "EUR", "SKR03",
            "EUER", true, false, "SOLL", 14, "RE-{JJJJ}-{####}", "AN-{JJJJ}-{####}", null, null, null, null, now, now,
        )
    }

    /** Adds a unit as company creation seeds it (not custom). */
    fun standardUnit(code: String, name: String): String {
        val id = IdGenerator.newId()
        db.catalogQueries.insertUnit(id, companyId, code, name, false)
        return id
    }

    override fun close() {
        handle.close()
        dir.deleteRecursively()
    }
}
