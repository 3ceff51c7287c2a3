package de.jalletix.data.driver

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

/**
 * SQLite-native integrity check for an open connection. `PRAGMA integrity_check` walks the
 * b-tree structure; `PRAGMA foreign_key_check` reports orphaned references.
 *
 * A failure is classified as corruption by its message (see [isCorruption]); any other failure
 * yields an inconclusive report.
 */
object IntegrityCheck {

    // Runs against the open connection, which already uses the correct key.
    fun run(driver: SqlDriver, quick: Boolean = false): IntegrityReport {
        // Declared outside the try so rows read before a corruption error still appear in the
        // report.
        val problems = ArrayList<String>()
        return try {
            driver.executeQuery(
                identifier = null,
                sql = if (quick) "PRAGMA quick_check" else "PRAGMA integrity_check",
                mapper = { cursor ->
                    while (cursor.next().value) {
                        val line = cursor.getString(0)
                        // integrity_check and quick_check return a single "ok" row when clean; any
                        // other row is a problem.
                        if (line != null && line != "ok") problems.add(line)
                    }
                    QueryResult.Unit
                },
                parameters = 0,
            ).value
            // Returns no rows when clean. The columns read are table, rowid and parent table, and
            // at most 20 rows are listed.
            driver.executeQuery(
                identifier = null,
                sql = "PRAGMA foreign_key_check",
                mapper = { cursor ->
                    var n = 0
                    while (cursor.next().value && n < 20) {   // cap the report at 20 violations
                        problems.add(
                            "foreign key violation in table ${cursor.getString(0)} " +
                                "(rowid ${cursor.getLong(1)}) -> ${cursor.getString(2)}",
                        )
                        n++
                    }
                    QueryResult.Unit
                },
                parameters = 0,
            ).value
            IntegrityReport(problems.isEmpty(), problems)
        } catch (t: Throwable) {
            // Falls back to the class name, then "unknown", when the exception has no message.
            val reason = t.message ?: t::class.simpleName ?: "unknown"
            // Only the corruption branch keeps the partial problems; the inconclusive branch
            // replaces them.
            if (isCorruption(t)) {
                IntegrityReport(ok = false, messages = problems + "integrity check aborted: $reason")
            } else {
                // Not provably file damage (locks, driver/system failure) — surface, never suggest restore.
                IntegrityReport(ok = false, messages = listOf("integrity check could not run: $reason"), inconclusive = true)
            }
        }
    }

    fun isCorruption(t: Throwable): Boolean {
        var c: Throwable? = t
        // The whole cause chain is searched, since the SQLite error may arrive wrapped in other
        // exceptions.
        while (c != null) {
            val m = c.message?.lowercase().orEmpty()
            if ("malformed" in m || "not a database" in m || "sqlite_corrupt" in m ||
                "sqlite_notadb" in m || "file is encrypted" in m) return true
            c = c.cause
        }
        return false
    }
}
