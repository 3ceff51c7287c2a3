package de.jalletix.domain.backup

import de.jalletix.data.driver.IntegrityReport
import java.io.File

/**
 * A staged restore: the backup's contents sit in a staging directory next to
 * its header, manifest and the integrity report of the staged database.
 * [close] discards the staging directory.
 */
class PreparedRestore internal constructor(
    val backupFile: File,
    val header: BackupHeader,
    val manifest: BackupManifest,
    /** The staged workspace tree. */
    internal val stagingDir: File,
    /** Integrity report of the staged database. */
    val databaseIntegrity: IntegrityReport,
) : AutoCloseable {

    /**
     * The Boolean result of deleteRecursively is dropped, so a partial delete is not reported and
     * close never throws for it.
     */
    override fun close() {
        stagingDir.deleteRecursively()
    }
}
