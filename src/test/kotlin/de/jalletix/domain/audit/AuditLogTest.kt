/*
 * Exercises AuditLog's hash chain on an encrypted company database opened directly through
 * DriverFactory, with no session. Events are appended with AuditLog.append and checked with
 * verifyChain. They are then altered by raw SQL once the append-only triggers are dropped, so each
 * test can show where verification reports the break. The second test registers an anchor file
 * that keeps its own event count, and detach removes that registration before the handle closes.
 * The last test checks the exact text that the CanonicalJson builder produces.
 */
package de.jalletix.domain.audit

import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.data.driver.DriverFactory
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Instant

class AuditLogTest {
    private val dir = Files.createTempDirectory("audit").toFile().apply { deleteOnExit() }
    private val dbFile = dir.resolve("company.db")
    private val handle = DriverFactory.openCompanyDatabaseHandle(dbFile, DriverFactory.newEncryptionKey())
    private val driver = handle.driver
    private val db: JalleTixDatabase = handle.database
    private val now = Instant.parse("2026-09-28T10:00:00Z")

    @AfterTest
    fun detach() {
        // Unregistering before the close leaves AuditLog holding no anchor store for a database
        // handle that is closed.
        AuditLog.unregisterAnchorStore(db)
        handle.close()
    }

    // Someone with direct write access to the file can drop the append-only triggers first.
    private fun tamper(sql: String) {
        driver.execute(null, "DROP TRIGGER IF EXISTS audit_event_no_update", 0)
        driver.execute(null, "DROP TRIGGER IF EXISTS audit_event_no_delete", 0)
        driver.execute(null, "DROP TRIGGER IF EXISTS audit_chain_head_no_decrease", 0)
        driver.execute(null, sql, 0)
    }

    /**
     * Each event gets its own entity id, new-state hash and metadata; the returned events carry
     * the sequences the log assigned.
     */
    private fun appendThree() = (1..3).map { n ->
        AuditLog.append(
            db, "c1", "local", "JOURNAL_ENTRY", "je-$n", AuditOperation.FINALIZE_BOOKING, now,
            newStateHash = "h$n", metadataJson = """{"n":$n}""",
        )
    }

    @Test
    fun `an intact chain verifies and a tampered row breaks it at that row`() {
        val events = appendThree()
        assertEquals(listOf(1L, 2L, 3L), events.map { it.sequence })
        assertEquals(ChainVerificationResult.Valid, AuditLog.verifyChain(db))

        // Only the content of row 2 changes, and the result must name exactly that sequence, not a
        // later one.
        tamper("UPDATE audit_event SET metadata_json = '{\"n\":9}' WHERE sequence = 2")

        val result = AuditLog.verifyChain(db)
        assertTrue(result is ChainVerificationResult.Broken && result.atSequence == 2L, "$result")
    }

    @Test
    fun `a removed tail is caught by the anchor file even when the chain head is rewritten`() {
        val anchor = AuditAnchorFile.forDatabaseFile(dbFile)
        AuditLog.registerAnchorStore(db, anchor)
        val events = appendThree()
        // After the three appends, the registered anchor file records three events.
        assertEquals(3L, anchor.read()?.eventCount)

        tamper("DELETE FROM audit_event WHERE sequence = 3")
        // The head is rewritten to describe event 2 as the last one, so the database alone looks
        // consistent; only the anchor's count of 3 exposes the removed row, which is reported as
        // sequence 3.
        tamper("UPDATE audit_chain_head SET event_count = 2, last_sequence = 2, last_hash = '${events[1].auditHash}'")

        val result = AuditLog.verifyChain(db)
        assertTrue(result is ChainVerificationResult.Broken && result.atSequence == 3L, "$result")
    }

    @Test
    fun `canonical JSON keeps call order, escapes text and writes null`() {
        val text = CanonicalJson.obj {
            string("b", "say \"hi\"")
            string("a", null)
            beginArray("lines")
            beginObject(); number("n", 1); endObject()
            beginObject(); number("n", 2); endObject()
            endArray()
        }
        // The expected text contains no whitespace, so any change in spacing in CanonicalJson
        // output breaks this comparison.
        assertEquals("""{"b":"say \"hi\"","a":null,"lines":[{"n":1},{"n":2}]}""", text)
    }
}
