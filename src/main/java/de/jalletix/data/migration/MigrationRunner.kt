package de.jalletix.data.migration

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import de.jalletix.data.DataLog
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.io.nameWithoutExtension
import kotlin.time.Clock

/**
 * Schema version handling for `company.db`.
 *
 * Schema versions are tracked in SQLite's `PRAGMA user_version`.
 *
 * The flow is:
 *  * on open the database's `user_version` is compared against [CURRENT_SCHEMA_VERSION],
 *  * before the version is raised, the WAL is checkpointed into the main file and the file
 *    is copied to the company's backup directory (`<name>-pre-migration-<timestamp>.db`),
 *  * `user_version` is then set to [CURRENT_SCHEMA_VERSION].
 *
 * A database that is *newer* than what this build knows is refused.
 */
internal class MigrationRunner(
    /** Provides the backup directory for a company id. */
    private val backupDir: (String) -> File,
) {
    /**
     * Reads the `user_version` of an open driver; 0 if it is not set.
     */
    fun currentVersion(driver: SqlDriver): Long =
        driver
            .executeQuery(
                identifier = null,
                sql = "PRAGMA user_version",
                mapper = { cursor ->
                    cursor.next()
                    QueryResult.Value(cursor.getLong(0) ?: 0L)
                },
                parameters = 0,
            ).value

    /**
     * Brings the opened database up to [CURRENT_SCHEMA_VERSION], backing it up first.
     * Throws if the database's schema is newer than this build supports.
     */
    fun migrateIfNeeded(
        companyId: String,
        dbFile: File,
        driver: SqlDriver,
    ) {
        // A fresh or unversioned database reads as 0 here and takes the backup path below.
        val current = currentVersion(driver)
        // Matching versions return before any checkpoint or copy, so an up-to-date database is
        // opened without writing a backup.
        if (current == CURRENT_SCHEMA_VERSION) return
        // A newer database is logged and then rejected by error(), which throws
        // IllegalStateException before any backup or version write.
        if (current > CURRENT_SCHEMA_VERSION) {
            DataLog.error(
                "Migration",
                "Datenbankschema v$current ist neuer als diese App (v$CURRENT_SCHEMA_VERSION) - " +
                    "nicht geöffnet",
            )
            error(
                "company.db schema version $current is newer than this app supports " +
                    "($CURRENT_SCHEMA_VERSION) - refusing to open",
            )
        }
        DataLog.info("Migration", "Schema-Migration v$current -> v$CURRENT_SCHEMA_VERSION, Sicherung wird angelegt")
        // Flush WAL/SHM into the main file before copying it.
        driver.execute(null, "PRAGMA wal_checkpoint(TRUNCATE)", 0).value
        // Backup runs before the version write, so the copy keeps the old user_version. If the
        // copy throws, the version is not raised and the next open tries again.
        backupBeforeMigration(companyId, dbFile)
        // Written last so only a successfully backed-up database ends up at the new version.
        setUserVersion(driver, CURRENT_SCHEMA_VERSION)
    }

    /** Copies the database file to the company's backup directory. Returns the copy. */
    private fun backupBeforeMigration(
        companyId: String,
        dbFile: File,
    ): File {
        val dir = backupDir(companyId)
        // The mkdirs result is ignored; if the directory cannot be made, the copy below throws.
        dir.mkdirs()
        // Instant text is ISO-8601. Colons are replaced because Windows file names reject them,
        // e.g. "T10:15:30Z" becomes "T10-15-30Z".
        val stamp = Clock.System.now().toString().replace(":", "-")
        // For "company.db" this gives "company-pre-migration-<stamp>.db".
        val target = File(dir, "${dbFile.nameWithoutExtension}-pre-migration-$stamp.db")
        // Without REPLACE_EXISTING an existing target makes this throw rather than overwrite.
        // COPY_ATTRIBUTES also carries over the file times.
        Files.copy(dbFile.toPath(), target.toPath(), StandardCopyOption.COPY_ATTRIBUTES)
        return target
    }

    private fun setUserVersion(
        driver: SqlDriver,
        version: Long,
    ) {
        // Integer literal interpolation only — never user input.
        driver.execute(null, "PRAGMA user_version = $version", 0).value
    }

    companion object {
        /**
         * The schema version this build writes.
         */
        const val CURRENT_SCHEMA_VERSION: Long = 1L
    }
}
