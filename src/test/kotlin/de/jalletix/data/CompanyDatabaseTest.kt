/*
 * Opens encrypted company databases in a temporary directory through DriverFactory and checks what
 * happens around them: keys, search, snapshots, integrity, schema versions, table repair, journal
 * triggers, change signals and rollback. openCompanyDatabaseHandle creates or upgrades the schema
 * on open. raw opens the same file with only the key, so a test can tamper with the file between
 * two handle opens. Each test instance has its own directory and key, so tests share no files.
 */
package de.jalletix.data

import de.jalletix.data.driver.DatabaseSnapshot
import de.jalletix.data.driver.DbChanges
import de.jalletix.data.driver.DriverFactory
import de.jalletix.data.driver.IntegrityCheck
import de.jalletix.domain.RawSql
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class CompanyDatabaseTest {

    private companion object {
        /**
         * A minimal company row with id c1; the tag, account and journal rows in later tests refer
         * to that id.
         */
        const val COMPANY = "INSERT INTO company (id, name, legal_name, street, postal_code, city, created_at, updated_at) " +
            "VALUES ('c1', 'Muster', 'Muster GmbH', 'Hauptstr. 1', '10115', 'Berlin', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z')"
    }

    private val dir: File = Files.createTempDirectory("company-db").toFile()
    private val file = File(dir, "company.db")
    /**
     * A new key for each test instance; every open of file and of its snapshot must use this same
     * key.
     */
    private val key = DriverFactory.newEncryptionKey()

    /**
     * Creates the file and its schema on the first open, adds a company and one tag, then closes
     * the handle so that later opens start from a finished file.
     */
    private fun createWithCompany() = DriverFactory.openCompanyDatabaseHandle(file, key).use { db ->
        db.driver.execute(null, COMPANY, 0)
        db.driver.execute(null, "INSERT INTO tag (id, company_id, name) VALUES ('t1', 'c1', 'Stammkunde')", 0)
    }

    /** Opens the file on a bare driver with the key, without schema work, and runs [block]. */
    private fun <T> raw(block: (app.cash.sqldelight.db.SqlDriver) -> T): T {
        val driver = DriverFactory.openSqliteDriver(file, DriverFactory.rawKeyProperties(key))
        // The finally closes the driver whether block returns or throws.
        try { return block(driver) } finally { driver.close() }
    }

    @Test
    fun `a company database is created encrypted, reopens with its key and is refused with another`() {
        createWithCompany()
        // A plain SQLite file begins with the 16-byte header "SQLite format 3" followed by a NUL;
        // an encrypted file must show other bytes there.
        val header = file.readBytes().copyOf(16).decodeToString()
        assertFalse(header.startsWith("SQLite format 3"), "the file must not be plain SQLite")

        DriverFactory.openCompanyDatabaseHandle(file, key).use { db ->
            assertEquals(listOf("Stammkunde"), RawSql.queryStrings(db.driver, "SELECT name FROM tag"))
            // Opening leaves user_version at 1, which the later tests with 0 and 2 treat as the
            // current schema version.
            assertEquals(1L, RawSql.queryLong(db.driver, "PRAGMA user_version"))
        }
        // Any exception passes this check; what matters is that a different key does not open the
        // file.
        assertFailsWith<Exception> { DriverFactory.openCompanyDatabaseHandle(file, DriverFactory.newEncryptionKey()) }
    }

    /**
     * This test opens a new, empty file, so the full schema, search_index included, is created on
     * this open.
     */
    @Test
    fun `full-text search finds an indexed entry through search_index`() {
        DriverFactory.openCompanyDatabaseHandle(file, key).use { db ->
            val search = db.database.searchQueries
            search.insertSearchIndex("CUSTOMER", "k1", "Bäckerei Schmidt", "Hauptstraße 5 Berlin")
            search.insertSearchIndex("SUPPLIER", "s1", "Druckerei Meyer", "Papier und Toner")
            // Lower-case "toner" matches "Toner" in the second row's body and nothing in the first
            // row.
            val hits = search.searchRanked("toner", 10).executeAsList()
            assertEquals(listOf("s1"), hits.map { it.entity_id })
        }
    }

    @Test
    fun `a snapshot is an encrypted copy that opens with the same key`() {
        createWithCompany()
        val copy = File(dir, "snapshots/company-copy.db")
        // The snapshot goes to a path inside a snapshots folder that the test never creates
        // itself.
        DriverFactory.openCompanyDatabaseHandle(file, key).use { db -> DatabaseSnapshot.create(db.driver, copy) }
        assertFalse(copy.readBytes().copyOf(16).decodeToString().startsWith("SQLite format 3"))
        DriverFactory.openCompanyDatabaseHandle(copy, key).use { db ->
            assertEquals(listOf("Stammkunde"), RawSql.queryStrings(db.driver, "SELECT name FROM tag"))
        }
        // A second snapshot to a path that already exists is refused with
        // IllegalArgumentException.
        DriverFactory.openCompanyDatabaseHandle(file, key).use { db ->
            assertFailsWith<IllegalArgumentException> { DatabaseSnapshot.create(db.driver, copy) }
        }
    }

    @Test
    fun `the integrity check passes a sound file and reports a damaged one as corrupt`() {
        createWithCompany()
        // The file was just written and closed by createWithCompany, so the check must report it
        // as ok.
        assertTrue(raw { IntegrityCheck.run(it) }.ok)

        // Overwrite the middle of the file, where table pages lie, with garbage.
        RandomAccessFile(file, "rw").use { f ->
            f.seek(f.length() / 2)
            f.write(ByteArray(8192) { 0x5A })
        }
        val report = raw { IntegrityCheck.run(it) }
        assertFalse(report.ok)
        // corrupt is asserted on its own, apart from ok, and the messages are shown if the
        // assertion fails.
        assertTrue(report.corrupt, report.messages.toString())
    }

    @Test
    fun `a database written by a newer schema version is refused and left unchanged`() {
        createWithCompany()
        // user_version 2 is above the version 1 that opening writes, so the file must look as if a
        // newer schema wrote it.
        raw { it.execute(null, "PRAGMA user_version = 2", 0) }
        val before = file.readBytes()
        // The refusal must be an IllegalStateException whose message contains "newer".
        val error = assertFailsWith<IllegalStateException> { DriverFactory.openCompanyDatabaseHandle(file, key) }
        assertTrue("newer" in error.message.orEmpty())
        // The whole file is compared byte for byte, so even a header write during the refusal
        // would fail the test.
        assertTrue(before.contentEquals(file.readBytes()))
        assertFalse(File(dir, "backups").exists(), "a refused database gets no backup")
    }

    @Test
    fun `an older database is backed up before its version is raised`() {
        createWithCompany()
        // user_version 0 makes the file look older than the current version 1, which forces a
        // migration on the next open.
        raw { it.execute(null, "PRAGMA user_version = 0", 0) }
        DriverFactory.openCompanyDatabaseHandle(file, key).use { db ->
            assertEquals(1L, RawSql.queryLong(db.driver, "PRAGMA user_version"))
            assertEquals(listOf("Stammkunde"), RawSql.queryStrings(db.driver, "SELECT name FROM tag"))
        }
        // Exactly one backup must be made, in a backups folder beside the file, and it is found by
        // "pre-migration" in its name.
        val backups = File(dir, "backups").listFiles().orEmpty().filter { "pre-migration" in it.name }
        assertEquals(1, backups.size)
    }

    @Test
    fun `a table missing from an existing database is recreated on open, with the data kept`() {
        createWithCompany()
        // Dropping report_snapshot leaves user_version at 1, so the open must restore the table
        // even though no version change is due.
        raw { it.execute(null, "DROP TABLE report_snapshot", 0) }
        DriverFactory.openCompanyDatabaseHandle(file, key).use { db ->
            assertTrue("report_snapshot" in RawSql.userTables(db.driver))
            assertEquals(listOf("Stammkunde"), RawSql.queryStrings(db.driver, "SELECT name FROM tag"))
        }
    }

    @Test
    fun `a journal entry finalizes only when balanced and is frozen afterwards`() {
        DriverFactory.openCompanyDatabaseHandle(file, key).use { db ->
            val sql = listOf(
                COMPANY,
                "INSERT INTO chart_of_accounts (id, code, name) VALUES ('skr', 'SKR03', 'SKR 03')",
                "INSERT INTO account (id, company_id, chart_of_accounts_id, number, name, account_type, created_at) " +
                    "VALUES ('bank', 'c1', 'skr', '1200', 'Bank', 'ASSET', '2026-01-01T00:00:00Z')",
                "INSERT INTO account (id, company_id, chart_of_accounts_id, number, name, account_type, created_at) " +
                    "VALUES ('rev', 'c1', 'skr', '8400', 'Erlöse', 'REVENUE', '2026-01-01T00:00:00Z')",
                "INSERT INTO journal_entry (id, company_id, booking_date, document_date, description, created_at) " +
                    "VALUES ('e1', 'c1', '2026-02-01', '2026-02-01', 'Rechnung 1', '2026-02-01T00:00:00Z')",
                "INSERT INTO journal_entry_line (id, journal_entry_id, position, account_id, debit) VALUES ('l1', 'e1', 1, 'bank', 1190)",
                "INSERT INTO journal_entry_line (id, journal_entry_id, position, account_id, credit) VALUES ('l2', 'e1', 2, 'rev', 1000)",
            )
            // The statements run one at a time. The entry starts as DRAFT through the column
            // default and is not balanced: debit 1190 against credit 1000.
            sql.forEach { db.driver.execute(null, it, 0) }
            val finalize = "UPDATE journal_entry SET status = 'FINAL', hash = 'h', finalized_at = '2026-02-01T00:00:00Z' WHERE id = 'e1'"
            // The unbalanced finalize goes straight through the driver, so the database itself
            // must reject it.
            assertFailsWith<Exception> { db.driver.execute(null, finalize, 0) }

            // Raising the credit to 1190 balances the entry, and the same UPDATE now passes.
            db.driver.execute(null, "UPDATE journal_entry_line SET credit = 1190 WHERE id = 'l2'", 0)
            db.driver.execute(null, finalize, 0)
            // Once the entry is FINAL, changing its header, changing a line and deleting the entry
            // must each be rejected.
            assertFailsWith<Exception> { db.driver.execute(null, "UPDATE journal_entry SET description = 'x' WHERE id = 'e1'", 0) }
            assertFailsWith<Exception> { db.driver.execute(null, "UPDATE journal_entry_line SET debit = 1 WHERE id = 'l1'", 0) }
            assertFailsWith<Exception> { db.driver.execute(null, "DELETE FROM journal_entry WHERE id = 'e1'", 0) }
            // The entry survives every refused change and is still FINAL.
            assertEquals(listOf("FINAL"), RawSql.queryStrings(db.driver, "SELECT status FROM journal_entry"))
        }
    }

    @Test
    fun `only a write that changes rows signals a data change`() {
        DriverFactory.openCompanyDatabaseHandle(file, key).use { db ->
            db.driver.execute(null, COMPANY, 0)
            // DbChanges.version is compared across writes and must only grow.
            val before = DbChanges.version
            db.driver.execute(null, "UPDATE company SET name = 'x' WHERE id = 'none'", 0)
            // An UPDATE that matches no row leaves the version unchanged.
            assertEquals(before, DbChanges.version)
            db.driver.execute(null, "UPDATE company SET name = 'Neu' WHERE id = 'c1'", 0)
            // An UPDATE that changes one row raises the version.
            assertTrue(DbChanges.version > before)
        }
    }

    @Test
    fun `a failed transaction rolls back and frees the writer for the next one`() {
        DriverFactory.openCompanyDatabaseHandle(file, key).use { db ->
            db.driver.execute(null, COMPANY, 0)
            // error() throws IllegalStateException, which must come out of the transaction block
            // after the insert of A is undone.
            assertFailsWith<IllegalStateException> {
                db.database.transaction {
                    db.driver.execute(null, "INSERT INTO tag (id, company_id, name) VALUES ('t1', 'c1', 'A')", 0)
                    error("abort")
                }
            }
            // A second transaction must start and commit normally, which shows the failed one
            // released the writer.
            db.database.transaction {
                db.driver.execute(null, "INSERT INTO tag (id, company_id, name) VALUES ('t2', 'c1', 'B')", 0)
            }
            // Only B is present, because A was rolled back.
            assertEquals(listOf("B"), RawSql.queryStrings(db.driver, "SELECT name FROM tag"))
        }
    }

    @Test
    fun `a full-text table missing from an existing database is recreated on open`() {
        createWithCompany()
        // search_index is dropped on a bare driver. The handle must recreate it, and new rows must
        // then be found by searchRanked.
        raw { it.execute(null, "DROP TABLE search_index", 0) }
        DriverFactory.openCompanyDatabaseHandle(file, key).use { db ->
            val search = db.database.searchQueries
            search.insertSearchIndex("SUPPLIER", "s1", "Druckerei Meyer", "Papier und Toner")
            assertEquals(listOf("s1"), search.searchRanked("toner", 10).executeAsList().map { it.entity_id })
        }
    }
}
