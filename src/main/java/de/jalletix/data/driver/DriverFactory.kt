package de.jalletix.data.driver

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.data.migration.MigrationRunner
import de.jalletix.data.registry.AppRegistryDatabase
import java.io.File
import java.security.SecureRandom
import java.util.Properties
import org.sqlite.mc.SQLiteMCChacha20Config

/**
 * Opens company and registry databases on pooled sqlite-jdbc drivers with the same foreign-key and
 * busy-timeout settings.
 */
object DriverFactory {

    private const val BUSY_TIMEOUT_MS = 5000
    private const val KEY_BYTES = 32

    fun newEncryptionKey(): String {
        val bytes = ByteArray(KEY_BYTES)
        SecureRandom().nextBytes(bytes)
        // 32 random bytes become a 64-character hex string, the format decodeHex turns back into
        // the raw ChaCha20 key.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    fun openCompanyDatabase(dbFile: File, encryption: CompanyDbEncryption): JalleTixDatabase =
        openCompanyDatabaseHandle(dbFile, encryption).database

    fun openCompanyDatabase(dbFile: File, keyHex: String): JalleTixDatabase =
        openCompanyDatabase(dbFile, CompanyDbEncryption.RawKey(keyHex))

    fun openCompanyDatabaseHandle(
        dbFile: File,
        encryption: CompanyDbEncryption,
        /** Where the pre-migration backup is written; defaults to a `backups` directory next to
         *  [dbFile]. */
        migrationBackupDir: File? = null,
    ): OpenDatabase<JalleTixDatabase> {
        // SQLite can create the database file but not missing parent directories.
        dbFile.parentFile?.mkdirs()
        val driver = openSqliteDriver(dbFile, propertiesFor(encryption))
        try {
            applyPragmas(driver)
            // Only a file with user_version 0 and no tables gets a fresh schema. Anything else
            // goes through migration and reconciliation, so existing data is kept.
            if (isUninitialized(driver)) {
                createSchemaAtomically(driver)
            } else {
                // Back up and migrate an existing database if needed.
                MigrationRunner { migrationBackupDir ?: File(dbFile.parentFile, "backups") }
                    .migrateIfNeeded(dbFile.nameWithoutExtension, dbFile, driver)
                // Repair schema drift against the current schema without dropping data.
                SchemaReconciler(JalleTixDatabase.Schema, extras = SchemaExtras::applyTo).reconcile(
                    driver,
                    dbFile,
                    migrationBackupDir ?: File(dbFile.parentFile, "backups"),
                )
            }
            // applyPragmas may itself throw on a corrupt/wrong-key file (runs queries); it must be
            // inside the try so the pool is closed rather than leaked on failure.
        } catch (t: Throwable) {
            // SECURITY: on any failure close+discard the driver/pool — never return it open.
            driver.close()
            // Rethrown unchanged so callers see the original cause, which
            // IntegrityCheck.isCorruption can classify.
            throw t
        }
        // Reached only after setup succeeded. From here the returned handle owns the driver and
        // must close it.
        return OpenDatabase(DatabaseFactory.createCompanyDatabase(driver), driver, dbFile)
    }

    fun openCompanyDatabaseHandle(dbFile: File, keyHex: String): OpenDatabase<JalleTixDatabase> =
        openCompanyDatabaseHandle(dbFile, CompanyDbEncryption.RawKey(keyHex))

    private fun isUninitialized(driver: SqlDriver): Boolean {
        val version = queryLong(driver, "PRAGMA user_version")
        val tables = queryLong(driver, "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table'")
        // Both must be zero. A file with tables but user_version 0 is treated as existing.
        return version == 0L && tables == 0L
    }

    private fun createSchemaAtomically(driver: SqlDriver) {
        val transacter = object : TransacterImpl(driver) {}
        // Schema, extras and user_version 1 commit together or not at all. A failure therefore
        // cannot leave a partial schema that the next open would treat as an existing database.
        transacter.transaction(noEnclosing = false) {
            JalleTixDatabase.Schema.create(driver)
            SchemaExtras.applyTo(driver)
            setUserVersion(driver, 1L)
        }
    }

    /**
     * Reads the first column of the first row. A NULL reads as 0.
     */
    private fun queryLong(driver: SqlDriver, sql: String): Long =
        driver.executeQuery(null, sql, { c -> c.next(); QueryResult.Value(c.getLong(0) ?: 0L) }, 0).value

    // Defaults applied to every connection in the pool:
    //  - foreign_keys: enforced per-connection and OFF by default.
    //  - busy_timeout: defaults to 0, which turns ordinary WAL write contention into an immediate
    //    "database is locked" instead of waiting.
    private fun Properties.withConnectionDefaults(): Properties = apply {
        // applyPragmas sets the same values through statements. As properties they apply to every
        // connection the pool opens.
        setProperty("foreign_keys", "true")
        setProperty("busy_timeout", BUSY_TIMEOUT_MS.toString())
    }

    private fun propertiesFor(encryption: CompanyDbEncryption): Properties =
        propertiesForCipher(encryption).withConnectionDefaults()

    /** The cipher properties alone, before the connection defaults are added. The raw key is used
     *  directly (unsalted raw key mode), without key derivation. */
    private fun propertiesForCipher(encryption: CompanyDbEncryption): Properties = when (encryption) {
        is CompanyDbEncryption.None -> Properties()
        is CompanyDbEncryption.RawKey -> SQLiteMCChacha20Config.getDefault()
            .withRawUnsaltedKey(decodeHex(encryption.keyHex))
            .build()
            .toProperties()
    }

    // Decodes a hex string into the raw key bytes.
    private fun decodeHex(hex: String): ByteArray {
        require(hex.length % 2 == 0) { "hex key must have an even number of characters" }
        // Byte i comes from characters 2i and 2i+1, high digit first. For example, "a5" gives
        // 10*16+5 = 165, stored as the signed byte -91.
        return ByteArray(hex.length / 2) { i ->
            val hi = Character.digit(hex[i * 2], 16)
            val lo = Character.digit(hex[i * 2 + 1], 16)
            // Character.digit returns -1 for a non-hex character, so input like "0g" is rejected.
            require(hi >= 0 && lo >= 0) { "hex key contains a non-hex character" }
            ((hi shl 4) + lo).toByte()
        }
    }

    fun openRegistryDatabase(dbFile: File): AppRegistryDatabase =
        openRegistryDatabaseHandle(dbFile).database

    fun openRegistryDatabaseHandle(dbFile: File): OpenDatabase<AppRegistryDatabase> {
        val isNew = !dbFile.exists()
        dbFile.parentFile?.mkdirs()
        val driver = openSqliteDriver(dbFile, Properties().withConnectionDefaults())
        try {
            applyPragmas(driver)
            // Only a file that did not exist gets the schema. An existing file, even an empty one,
            // relies on reconciliation.
            if (isNew) AppRegistryDatabase.Schema.create(driver)
            // Schema drift repair for the registry.
            SchemaReconciler(AppRegistryDatabase.Schema).reconcile(driver, dbFile, File(dbFile.parentFile, "backups"))
        } catch (t: Throwable) {
            driver.close()
            throw t
        }
        return OpenDatabase(DatabaseFactory.createRegistryDatabase(driver), driver)
    }

    /** Open a pooled sqlite-jdbc driver on [dbFile]. */
    fun openSqliteDriver(dbFile: File, properties: Properties): SqlDriver =
        PooledSqliteDriver("jdbc:sqlite:${dbFile.absolutePath}", properties)

    /**
     * The `jdbc:sqlite` connection properties that open an encrypted company DB keyed by [keyHex] —
     * the same properties [openCompanyDatabaseHandle] uses (raw/unsalted ChaCha20 key).
     */
    fun rawKeyProperties(keyHex: String): Properties = propertiesFor(CompanyDbEncryption.RawKey(keyHex))

    private fun applyPragmas(driver: SqlDriver) {
        driver.execute(null, "PRAGMA foreign_keys = ON", 0).value
        driver.execute(null, "PRAGMA journal_mode = WAL", 0).value
        driver.execute(null, "PRAGMA busy_timeout = $BUSY_TIMEOUT_MS", 0).value
    }

    private fun setUserVersion(driver: SqlDriver, version: Long) {
        driver.execute(null, "PRAGMA user_version = $version", 0).value
    }
}
