package de.jalletix.domain.backup

import de.jalletix.core.ids.AppClock
import de.jalletix.core.ids.IdGenerator
import de.jalletix.data.driver.DriverFactory
import de.jalletix.data.driver.IntegrityCheck
import de.jalletix.data.driver.IntegrityReport
import de.jalletix.data.registry.AppRegistryDatabase
import de.jalletix.data.secret.SecretAccessDeniedException
import de.jalletix.data.secret.SecretStore
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.AppInfo
import de.jalletix.domain.audit.AuditLog
import de.jalletix.domain.audit.AuditOperation
import de.jalletix.domain.company.CompanyIntegrityException
import de.jalletix.domain.company.CompanyWorkspaceService
import de.jalletix.domain.logging.Log
import de.jalletix.domain.session.CompanySession
import de.jalletix.registry.Registered_company

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Restore building blocks: staging, verification, two restore modes, version check and the
 * integrity report.
 *
 * - A backup is unpacked into a staging directory and its database is opened and
 *   `integrity_check`-ed before any company is touched.
 * - "Replace" moves the existing company directory to a timestamped `*.replaced-*` copy and
 *   swaps the new one in.
 * - The restored company is set up with its backed-up DB key, so the restored data is
 *   immediately readable.
 */
class RestoreService(
    private val session: CompanySession,
    private val workspaceService: CompanyWorkspaceService,
    private val registry: AppRegistryDatabase,
    private val secretStore: SecretStore,
    private val paths: WorkspacePaths,
    private val keyStore: BackupKeyStore,
    private val clock: AppClock,
) {
    /** Test-only hook after the replace swap, before writes (failure injection). */
    internal var testHookAfterSwap: (() -> Unit)? = null

    /** Header preview of a backup file (unencrypted). */
    fun inspect(file: File): BackupHeader = BackupCrypto.readHeader(file)

    /**
     * Step 1 of restore: reads the backup, stages and verifies it (integrity_check,
     * schema version). Returns the plan data needed to render the preview/decision dialogs.
     * The target company is NOT touched here.
     *
     * @throws BackupException if the backup cannot be read or verified, or its schema is newer
     *   than this app (`NEWER_SCHEMA`).
     */
    fun prepare(file: File, password: CharArray?): PreparedRestore {
        val header = BackupCrypto.readHeader(file)
        val pw = password ?: keyStore.storedPasswordFor(header)
        val keychainKey = if (header.keyMode == BackupKeyMode.KEYCHAIN) {
            // No key is created here, because a freshly created key could not open an existing
            // backup.
            keyStore.keychainKeyHex(create = false)
        } else {
            null
        }
        val staging = File(paths.root, "tmp/restore-${IdGenerator.newId()}")
        staging.mkdirs()
        try {
            val (_, manifest) = BackupArchive.read(file, pw, keychainKey, staging)
            // Only newer schemas are rejected. Older ones pass, and versionCheck reports them as
            // olderSchema.
            if (manifest.schemaVersion > 1L) {
                throw BackupException(
                    BackupException.Kind.NEWER_SCHEMA,
                    "backup schema ${manifest.schemaVersion} is newer than this app (1)",
                )
            }
            // checkDatabase never throws, because open or check errors become a failed report. So
            // prepare still returns on a corrupt database, and the caller must inspect dbReport.
            val dbReport = checkDatabase(File(staging, "company.db"), manifest.dbKeyHex)
            return PreparedRestore(file, header, manifest, staging, dbReport)
        } catch (t: Throwable) {
            // Staging is removed on any failure. On success it belongs to the returned
            // PreparedRestore until close().
            staging.deleteRecursively()
            // Only the exception kind or class name is logged, never its message.
            Log.warn("Restore", "Sicherung konnte nicht vorbereitet werden: ${(t as? BackupException)?.kind ?: t::class.simpleName}")
            throw t
        }
    }

    /** Version/schema comparison for the plan preview. */
    fun versionCheck(manifest: BackupManifest): VersionCheck = VersionCheck(
        backupAppVersion = manifest.appVersion,
        currentAppVersion = AppInfo.version,
        backupSchemaVersion = manifest.schemaVersion,
        currentSchemaVersion = 1L,
        blocked = manifest.schemaVersion > 1L,
        backupFromNewerApp = compareVersions(manifest.appVersion, AppInfo.version) > 0,
        olderSchema = manifest.schemaVersion < 1L,
    )

    private fun checkDatabase(dbFile: File, keyHex: String): IntegrityReport = try {
        DriverFactory.openCompanyDatabaseHandle(dbFile, keyHex).use { IntegrityCheck.run(it.driver) }
    } catch (t: Throwable) {
        IntegrityReport.failed(t.message ?: t.toString())
    }

    /** Companies available as replace targets (registered workspaces). */
    fun replaceTargets(): List<Registered_company> = workspaceService.list()

    /**
     * "Restore as new company": the backup gets a fresh workspaceId and a " (Wiederherstellung)"
     * name suffix only when the backup's workspace is already registered locally. The existing
     * company is not touched.
     */
    fun restoreAsNew(prepared: PreparedRestore): RestoreResult {
        // The suffix is added only when the backup's own workspace id is already registered here.
        val existing = workspaceService.list().any { it.id == prepared.header.workspaceId }
        val displayName = if (existing) {
            "${prepared.manifest.companyName} (Wiederherstellung)"
        } else {
            prepared.manifest.companyName
        }
        // A fresh id is always used, so the existing workspace is never overwritten, even when the
        // same backup is restored twice.
        val workspaceId = IdGenerator.newId()
        val target = paths.companyDir(workspaceId)
        val staged = stage(prepared, workspaceId)
        try {
            // The move comes before registration, so a failed registration is undone by
            // unregistering and deleting the target.
            Files.move(staged.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE)
            workspaceService.registerRestored(workspaceId, displayName, prepared.manifest.dbKeyHex, clock.now())
            appendRestoreEvent(workspaceId, prepared.manifest, mode = "NEW_COMPANY")
        } catch (t: Throwable) {
            Log.error("Restore", "Wiederherstellung als neue Firma fehlgeschlagen - nichts übernommen", t)
            // Best-effort rollback: remove partial registration + directory.
            runCatching { workspaceService.unregister(workspaceId) }
            target.deleteRecursively()
            staged.deleteRecursively()
            throw t
        }
        // prepared is closed only on success. After a failure the caller still owns it.
        prepared.close()
        Log.info("Restore", "Sicherung als neue Firma wiederhergestellt")
        return RestoreResult(workspaceId, prepared.manifest.companyId, displayName, keptPreviousCopy = null)
    }

    /**
     * "Replace existing company": the existing directory is preserved as
     * `…/{workspaceId}.replaced-{timestamp}` (with its secret slot kept under an aliased name).
     *
     * @param typedName must equal the target company's display name (after trimming).
     */
    fun restoreReplacing(
        prepared: PreparedRestore,
        targetWorkspaceId: String,
        typedName: String,
    ): RestoreResult {
        val target = workspaceService.list().firstOrNull { it.id == targetWorkspaceId }
            ?: throw IllegalArgumentException("unknown company $targetWorkspaceId")
        require(typedName.trim() == target.name) { "the typed name does not match the company name" }

        // Staging is built before the session is closed, so a staging failure leaves the open
        // company untouched.
        val staged = stage(prepared, targetWorkspaceId)

        // Release the live session before moving directories/keys.
        if (session.current.value?.workspaceId == targetWorkspaceId) session.close()

        // Timestamps use UTC with second precision. Example: epoch second 0 gives
        // "19700101-000000".
        val timestamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC)
            .format(Instant.ofEpochSecond(clock.now().epochSeconds))
        val directory = paths.companyDir(targetWorkspaceId)
        val slot = "company-db-key-$targetWorkspaceId"
        // The old key is read before anything moves. If access is denied it stays null, and then
        // neither the aliased slot nor the rollback can restore it.
        val existingKey: String? = try {
            secretStore.getSecret(slot)
        } catch (e: SecretAccessDeniedException) {
            Log.warn(
                "Restore",
                "Bisheriger Schlüssel nicht lesbar - wird durch den Schlüssel der Sicherung ersetzt",
                e,
            )
            null
        }
        var preserved: File? = null
        try {
            if (directory.exists()) {
                val existingKeyCaptured = existingKey
                preserved = File(directory.parentFile, "${directory.name}.replaced-$timestamp")
                Files.move(directory.toPath(), preserved.toPath(), StandardCopyOption.ATOMIC_MOVE)
                // Keep a copy of the old key in an aliased slot so the preserved directory stays
                // openable too.
                if (existingKeyCaptured != null) secretStore.setSecret("$slot.replaced-$timestamp", existingKeyCaptured)
            }
            Files.move(staged.toPath(), directory.toPath(), StandardCopyOption.ATOMIC_MOVE)
            // The slot is overwritten only after the new directory is in place, because
            // appendRestoreEvent opens the company with this key.
            secretStore.setSecret(slot, prepared.manifest.dbKeyHex)
            testHookAfterSwap?.invoke()
            appendRestoreEvent(targetWorkspaceId, prepared.manifest, mode = "REPLACE")
        } catch (t: Throwable) {
            Log.error("Restore", "Ersetzen fehlgeschlagen - vorheriger Stand wird zurückgesetzt", t)
            // Roll back: put the preserved original and its key back in place.
            runCatching {
                // Rollback restores a directory only when an original was preserved. Whatever sits
                // at the company path, the restored copy included, is deleted first.
                preserved?.let { old ->
                    if (old.exists()) {
                        if (directory.exists()) directory.deleteRecursively()
                        Files.move(old.toPath(), directory.toPath(), StandardCopyOption.ATOMIC_MOVE)
                    }
                }
                // The previous key goes back only if it was readable at the start.
                existingKey?.let { secretStore.setSecret(slot, it) }
            }.onFailure { Log.error("Restore", "Zurücksetzen nach fehlgeschlagener Wiederherstellung unvollständig", it) }
            staged.deleteRecursively()
            throw t
        }
        prepared.close()
        Log.info("Restore", "Firma aus Sicherung ersetzt (vorheriger Stand aufbewahrt)")
        return RestoreResult(targetWorkspaceId, prepared.manifest.companyId, target.name, preserved)
    }

    /**
     * Builds the final company directory tree from the verified staging content + manifest
     * (rebases absolute paths, provides the derived/exports/backups dirs) and returns the
     * directory (next to the final company directory) ready for an atomic move into place.
     */
    private fun stage(prepared: PreparedRestore, workspaceId: String): File {
        val manifest = prepared.manifest
        paths.ensureAppRoot()
        val target = paths.companyDir(workspaceId)
        // The staging directory sits next to the final directory so that ATOMIC_MOVE stays on one
        // filesystem. Across filesystems the move cannot be atomic.
        val staging = File(target.parentFile, "${target.name}.restoring-${IdGenerator.newId().take(8)}")
        try {
            staging.mkdirs()
            // These directories are created even when the backup does not contain them.
            listOf("documents/derived", "exports", "backups").forEach { File(staging, it).mkdirs() }
            Files.copy(
                File(prepared.stagingDir, "company.db").toPath(),
                File(staging, "company.db").toPath(),
                StandardCopyOption.REPLACE_EXISTING,
            )
            // documents and assets are optional in a backup.
            File(prepared.stagingDir, "documents").takeIf { it.isDirectory }?.copyRecursively(File(staging, "documents"), overwrite = true)
            File(prepared.stagingDir, "assets").takeIf { it.isDirectory }?.copyRecursively(File(staging, "assets"), overwrite = true)
            // Paths are rebased against the final directory, not the staging one, because they
            // must be valid after the move.
            rebasePaths(File(staging, "company.db"), manifest, target)
            return staging
        } catch (t: Throwable) {
            staging.deleteRecursively()
            throw t
        }
    }

    private fun appendRestoreEvent(workspaceId: String, manifest: BackupManifest, mode: String) {
        // The audit entry is written through a normal open, so the restored key must already be
        // registered or stored.
        workspaceService.open(workspaceId, clock.now()).use { handle ->
            AuditLog.append(
                db = handle.database,
                companyId = handle.companyId,
                profile = "local",
                entityType = "COMPANY",
                entityId = handle.companyId,
                operation = AuditOperation.RESTORE_BACKUP,
                now = clock.now(),
                metadataJson = """{"mode":"$mode","backupCreatedAt":"${manifest.createdAt}","backupAppVersion":"${manifest.appVersion}"}""",
            )
        }
    }

    /** Rebases paths stored from the backup origin to the restore target. */
    private fun rebasePaths(dbFile: File, manifest: BackupManifest, newCompanyDir: File) {
        // Trailing separators are trimmed so the "$base/" prefix test in rebase doesn't look for a
        // double slash.
        val oldBase = manifest.companyDirAtBackup.trimEnd('/', '\\')
        DriverFactory.openCompanyDatabaseHandle(dbFile, manifest.dbKeyHex).use { handle ->
            val db = handle.database
            db.backupQueries.selectDocumentStoragePaths().executeAsList().forEach { row ->
                val fixed = rebase(oldBase, newCompanyDir, row.storage_path)
                if (fixed != row.storage_path) {
                    db.backupQueries.updateDocumentStoragePath(fixed, row.id)
                }
            }
            db.companyQueries.selectAllCompanies().executeAsList().forEach { company ->
                val logo = company.logo_path
                if (logo != null) {
                    val fixed = rebase(oldBase, newCompanyDir, logo)
                    // The row's existing updated_at is passed back, so rebasing does not change
                    // the recorded modification time.
                    if (fixed != logo) db.companyQueries.updateCompanyLogoPath(fixed, company.updated_at, company.id)
                }
            }
        }
    }

    private fun rebase(oldBase: String, newCompanyDir: File, path: String): String {
        val normalized = path.replace('\\', '/')
        val oldNormalized = oldBase.replace('\\', '/')
        val relative = when {
            // The trailing slash keeps a sibling such as "/data/ws12" from matching an old base of
            // "/data/ws1". Example: base "C:\x\ws1" and path "C:\x\ws1\documents\a.pdf" give
            // "documents/a.pdf", resolved under the new company directory. A path outside the base
            // that contains "/documents/" is cut after its last such segment. Any other path is
            // returned unchanged, backslashes included.
            normalized.startsWith("$oldNormalized/") -> normalized.removePrefix("$oldNormalized/")
            "/documents/" in normalized -> "documents/" + normalized.substringAfterLast("/documents/")
            else -> return path // not under the old company directory - unchanged
        }
        return File(newCompanyDir, relative).absolutePath
    }

    /**
     * Builds the human-readable integrity problem report. Contains no key material.
     */
    fun integrityReportText(failure: CompanyIntegrityException): String =
        buildString {
            appendLine("JalleTix Integritaetsbericht")
            appendLine("Zeitpunkt: ${clock.now()}")
            appendLine("App-Version: ${AppInfo.version}  Betriebssystem: ${AppInfo.osDescription}")
            appendLine("Firma (Workspace): ${failure.workspaceId}")
            appendLine("Datenbankdatei: ${failure.dbFile.absolutePath} (${failure.dbFile.length()} Bytes)")
            appendLine("Ergebnis: PRAGMA integrity_check meldet ${failure.report.messages.size} Problem(e)")
            failure.report.messages.forEach { line -> appendLine(" - $line") }
        }

    /** The newest existing backup that verifies OK, or null. */
    fun lastGoodBackup(workspaceId: String, backups: BackupService, password: CharArray? = null): BackupEntry? =
        backups.list(workspaceId)
            .filter { it.exists }
            .sortedByDescending { it.createdAt }
            .firstOrNull { backups.verify(it, password) is VerifyOutcome.Ok }

    /**
     * Runs the integrity-failure recovery path: restore the chosen backup into the SAME company
     * (in-place replace → the old directory is preserved), so the broken database file is swapped
     * out for a verified-good one. The live session is released first (restoreReplacing does this).
     */
    fun recoverFromBackup(
        failure: CompanyIntegrityException,
        backup: BackupEntry,
        password: CharArray? = null,
    ): RestoreResult {
        // The registered name is used so the typed-name check in restoreReplacing passes. The
        // backup's name is only a fallback.
        val companyName = workspaceService.list().firstOrNull { it.id == failure.workspaceId }?.name
            ?: backup.companyName
        // use closes prepared on every exit, including when restoreReplacing throws and does not
        // close it itself.
        val prepared = prepare(backup.file, password).use { prepared ->
            check(prepared.databaseIntegrity.ok) { "the chosen backup fails the integrity check" }
            restoreReplacing(prepared, failure.workspaceId, companyName)
        }
        return prepared
    }

    /**
     * Corruption recovery from the dialog: restores the newest backup of [workspaceId] that
     * verifies OK in place of the broken [dbFile]. Returns null when no such backup exists
     * (none at all, or none that opens with [password]).
     */
    fun restoreVerifiedCopy(
        workspaceId: String,
        dbFile: File,
        backups: BackupService,
        password: CharArray? = null,
    ): RestoreResult? {
        val good = lastGoodBackup(workspaceId, backups, password) ?: return null
        Log.warn("Restore", "Beschädigte Datenbank ${dbFile.name} wird aus der letzten gültigen Sicherung ersetzt")
        val companyName = workspaceService.list().firstOrNull { it.id == workspaceId }?.name ?: good.companyName
        return prepare(good.file, password).use { prepared ->
            check(prepared.databaseIntegrity.ok) { "the chosen backup fails the integrity check" }
            restoreReplacing(prepared, workspaceId, companyName)
        }
    }

    companion object {
        /** Compares dotted version strings ("0.6.1"); > 0 when [a] is newer than [b]. */
        fun compareVersions(a: String, b: String): Int {
            // A "-suffix" is dropped and non-numeric parts count as 0. So "1.2-beta" equals
            // "1.2.0", and "0.6.1" vs "0.6" compares 1 with a missing part read as 0, giving a
            // positive result.
            val pa = a.substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }
            val pb = b.substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(pa.size, pb.size)) {
                val cmp = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
                if (cmp != 0) return cmp
            }
            return 0
        }
    }
}
