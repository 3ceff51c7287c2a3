package de.jalletix.domain.backup

import app.cash.sqldelight.db.SqlDriver
import de.jalletix.core.ids.AppClock
import de.jalletix.core.ids.IdGenerator
import de.jalletix.data.driver.DatabaseSnapshot
import de.jalletix.data.registry.AppRegistryDatabase
import de.jalletix.data.secret.SecretAccessDeniedException
import de.jalletix.domain.AppInfo
import de.jalletix.domain.RawSql
import de.jalletix.domain.company.CompanyWorkspaceService
import de.jalletix.domain.logging.Log
import de.jalletix.domain.session.CompanySession
import de.jalletix.registry.Backup_record
import de.jalletix.registry.RegistryQueries
import java.io.File
import java.nio.file.Files
import java.nio.file.FileStore
import java.nio.file.StandardCopyOption
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.time.Instant

/**
 * Creates, lists, verifies and retains encrypted backup archives for the open company.
 *
 * A backup holds a snapshot of the company database plus its document and asset files
 * in one `.rdbackup` archive, written atomically under a name that is not yet taken.
 * Records live in the app registry; archive files without a record are still found
 * through their own header.
 */
class BackupService(
    private val session: CompanySession,
    private val workspaceService: CompanyWorkspaceService,
    private val registry: AppRegistryDatabase,
    private val keyStore: BackupKeyStore,
    private val clock: AppClock,
    /** Key-derivation work factor for newly written backups. */
    private val kdfIterations: Int = BackupCrypto.DEFAULT_ITERATIONS,
) {
    private val q: RegistryQueries get() = registry.registryQueries

    /** The backup folder: a per-company override, else the built-in default. */
    fun defaultFolder(): File {
        val open = session.requireOpen()
        // A blank override counts as no override.
        val override = open.settings?.backup_folder?.takeIf { it.isNotBlank() }
        return override?.let(::File) ?: open.paths.backupsDir(open.companyId)
    }

    /**
     * Create one encrypted backup of the open company and register it.
     *
     * @param source how the archive is protected.
     * @param retention if set, how many backups per pool [enforceRetention] keeps in [folder] afterwards.
     */
    fun createBackup(
        source: BackupKeySource,
        kind: BackupKind = BackupKind.MANUAL,
        folder: File = defaultFolder(),
        retention: Int? = null,
    ): BackupEntry {
        val open = session.requireOpen()
        val driver = checkNotNull(open.driver) { "the open company has no raw driver" }
        val createdAt = clock.now()

        // A fresh id per run keeps parallel runs from sharing a work folder. The finally block
        // removes it, and the database snapshot with it, whether or not the run succeeds.
        val workDir = File(open.paths.root, "tmp/backup-${IdGenerator.newId()}").also { it.mkdirs() }
        try {
            folder.mkdirs()
            // Fail early with a clear message on an unwritable folder instead of
            // surfacing the first low-level IO error mid-write.
            if (!folder.isDirectory || !java.nio.file.Files.isWritable(folder.toPath())) {
                throw BackupException(
                    BackupException.Kind.IO,
                    "backup folder is not writable: ${folder.path}",
                )
            }
            // A failed sweep must not block the backup. The sweep runs before this run's own .part
            // file exists.
            runCatching { CrashLeftovers.sweepPartFiles(folder) } // leftovers of a crashed run

            // 1. snapshot of the company database
            val snapshot = File(workDir, "company.db")
            DatabaseSnapshot.create(driver, snapshot)

            // 2. document files, keyed by archive path
            val docsRoot = File(open.paths.companyDir(open.companyId), "documents")
            // The map keeps insertion order: documents sorted by path first, then assets. This
            // gives a stable archive order. The two prefixes keep equal relative paths from the
            // two roots apart.
            val docEntries = linkedMapOf<String, File>() // archive path -> file
            if (docsRoot.isDirectory) {
                docsRoot.walkTopDown().filter { it.isFile }.sortedBy { it.path }.forEach { file ->
                    docEntries["documents/" + file.relativeTo(docsRoot).invariantSeparatorsPath] = file
                }
            }
            // Company asset files.
            val assetsRoot = File(open.paths.companyDir(open.companyId), "assets")
            if (assetsRoot.isDirectory) {
                assetsRoot.walkTopDown().filter { it.isFile }.sortedBy { it.path }.forEach { file ->
                    docEntries["assets/" + file.relativeTo(assetsRoot).invariantSeparatorsPath] = file
                }
            }

            // A null key is reported as KEY_MISSING. A denied keychain read becomes
            // KEY_ACCESS_DENIED with a message meant for the user.
            val dbKey = try {
                workspaceService.databaseKeyFor(open.workspaceId)
            } catch (e: SecretAccessDeniedException) {
                throw BackupException(
                    kind = BackupException.Kind.KEY_ACCESS_DENIED,
                    message = "JalleTix darf den Schlüssel der Firma nicht aus dem Schlüsselbund lesen. " +
                        "Bitte die Abfrage des Schlüsselbunds mit „Immer erlauben\u201c bestätigen und es erneut versuchen.",
                    cause = e,
                )
            } ?: throw BackupException(
                BackupException.Kind.KEY_MISSING,
                "database key of ${open.workspaceId} not found in the secret store",
            )

            // 3. header and archive key
            val keyMode = when (source) {
                is BackupKeySource.Password -> BackupKeyMode.PASSWORD
                is BackupKeySource.RecoveryKey -> BackupKeyMode.RECOVERY_KEY
                BackupKeySource.Keychain -> BackupKeyMode.KEYCHAIN
            }
            val header = BackupCrypto.newHeader(
                mode = keyMode,
                iterations = kdfIterations,
                workspaceId = open.workspaceId,
                companyId = open.companyId,
                companyName = open.company.name,
                createdAt = createdAt.toString(),
                appVersion = AppInfo.version,
                schemaVersion = 1L,
                kind = kind.name,
            )
            // Each key is derived from the header, so the header has to exist first, and the same
            // header is the one written into the stream. Password and recovery key take the
            // characters, while the keychain mode takes the stored hex key.
            val archiveKey = when (source) {
                is BackupKeySource.Password -> BackupCrypto.keyFor(header, source.chars, null)
                is BackupKeySource.RecoveryKey -> BackupCrypto.keyFor(header, source.chars, null)
                BackupKeySource.Keychain -> BackupCrypto.keyFor(header, null, keyStore.keychainKeyHex())
            }

            // The manifest carries the database key and the hashes and sizes of the files as they
            // are before the archive is written.
            val manifest = BackupManifest(
                appVersion = AppInfo.version,
                schemaVersion = 1L,
                companyId = open.companyId,
                workspaceId = open.workspaceId,
                companyName = open.company.name,
                createdAt = createdAt.toString(),
                kind = kind.name,
                companyDirAtBackup = open.paths.companyDir(open.companyId).absolutePath,
                dbKeyHex = dbKey,
                db = BackupFileEntry("company.db", BackupArchive.sha256(snapshot), snapshot.length()),
                files = docEntries.map { (path, file) ->
                    BackupFileEntry(path, BackupArchive.sha256(file), file.length())
                },
                counts = countsOf(driver),
            )

            // 4. write atomically: .part then rename; refuse to overwrite
            var fileName: String
            var partFile: File
            // Creating the .part file reserves the name; a run that loses the race picks the next one.
            do {
                fileName = uniqueName(folder, open.company.name, createdAt)
                partFile = File(folder, "$fileName.part")
            } while (!partFile.createNewFile())
            try {
                partFile.outputStream().buffered().use { out ->
                    val enc = BackupCrypto.encryptingStream(out, header, archiveKey)
                    BackupArchive.writeZip(enc, manifest, snapshot, docEntries)
                }
                // The .part file sits in the target folder, so the move stays inside one
                // directory. Nothing passes REPLACE_EXISTING; the name from uniqueName was free
                // when it was checked.
                Files.move(partFile.toPath(), File(folder, fileName).toPath(), StandardCopyOption.ATOMIC_MOVE)
            } catch (t: Throwable) {
                // This runs on every failure, including a failed rename, and then rethrows the
                // original error unchanged.
                partFile.delete()
                Log.error("Backup", "Sicherungsdatei konnte nicht geschrieben werden (${kind.name})", t)
                throw t
            }

            val finalFile = File(folder, fileName)
            val recordId = IdGenerator.newId()
            q.insertBackupRecord(
                id = recordId,
                workspace_id = open.workspaceId,
                company_id = open.companyId,
                company_name = open.company.name,
                file_path = finalFile.absolutePath,
                created_at = createdAt,
                size_bytes = finalFile.length(),
                kind = kind.name,
                app_version = AppInfo.version,
                schema_version = 1L,
                sha256 = BackupArchive.sha256(finalFile),
                last_verified_at = null,
                verify_status = null,
            )

            // Verify the new archive right away; the result is stored on the record and
            // a failed verification does not fail the backup.
            runCatching { verify(entryOf(q.selectBackupRecordById(recordId).executeAsOne()), source.secretChars()) }

            if (retention != null) {
                // Passing the new file as protect keeps it even when its verification failed or
                // did not run.
                enforceRetention(folder, open.workspaceId, retention, protect = finalFile)
            }
            return entryOf(q.selectBackupRecordById(recordId).executeAsOne())
        } finally {
            workDir.deleteRecursively()
        }
    }

    private fun uniqueName(folder: File, company: String, now: Instant): String {
        // Example: "Müller & Söhne GmbH" becomes "Mueller-Soehne-GmbH". A name with no ASCII
        // letters or digits left becomes "Firma", and the slug is at most 24 characters.
        val slug = company.replace("ä", "ae").replace("ö", "oe").replace("ü", "ue")
            .replace("Ä", "Ae").replace("Ö", "Oe").replace("Ü", "Ue").replace("ß", "ss")
            .replace(Regex("[^A-Za-z0-9]+"), "-").trim('-').take(24).ifEmpty { "Firma" }
        val stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
            .withZone(ZoneOffset.UTC)
            .format(java.time.Instant.ofEpochSecond(now.epochSeconds))
        var name = "JalleTix-$slug-$stamp.rdbackup"
        var n = 2
        // The first clash gets the suffix -2, then -3 and so on.
        while (File(folder, name).exists() || File(folder, "$name.part").exists()) name = "JalleTix-$slug-$stamp-${n++}.rdbackup"
        return name
    }

    private fun countsOf(driver: SqlDriver): BackupCounts = BackupCounts(
        customers = countRows(driver, "customer"),
        suppliers = countRows(driver, "supplier"),
        salesDocuments = countRows(driver, "sales_document"),
        incomingInvoices = countRows(driver, "incoming_invoice"),
        documents = countRows(driver, "document"),
        bookings = countRows(driver, "journal_entry"),
        bankTransactions = countRows(driver, "bank_transaction"),
        catalogItems = countRows(driver, "catalog_item"),
        auditEvents = countRows(driver, "audit_event"),
    )

    /**
     * Delete old backups of [workspaceId] in [folder]. Backups are grouped into pools
     * (daily, weekly, everything else); each pool keeps up to [keep] verified-good
     * backups, and unverified ones only among the newest [keep] while good slots remain.
     *
     * [protect] and the newest verified-good backup of the workspace are always kept.
     * Pre-restore copies are never deleted here.
     */
    fun enforceRetention(folder: File, workspaceId: String, keep: Int, protect: File? = null) {
        // Throws IllegalArgumentException when keep is zero or negative.
        require(keep >= 1) { "retention must keep at least one backup" }
        // Newest first; ties broken by file time, name length and name so the order
        // is deterministic.
        val newestFirst = compareByDescending<BackupEntry> { it.createdAt }
            .thenByDescending { it.file.lastModified() }
            .thenByDescending { it.file.name.length }
            .thenByDescending { it.file.name }
        // PRE_RESTORE archives and archives of other workspaces in a shared folder never reach the
        // deletion loop.
        val all = scanFolder(folder)
            .filter { it.workspaceId == workspaceId && it.kind != "PRE_RESTORE" }
            .sortedWith(newestFirst)
        // The newest good backup is looked up across all known archives of the
        // workspace, not only those in this folder.
        val newestGoodPath = (all + list(workspaceId).filter { it.exists })
            .asSequence()
            .filter { it.verifyStatus == VerifyStatus.OK }
            .sortedWith(newestFirst)
            .firstOrNull()?.file?.absolutePath

        // MANUAL and every other kind that is neither DAILY nor WEEKLY share the single OTHER
        // pool.
        all.groupBy { it.retentionPool() }.forEach { (_, entries) ->
            // Only verified-good archives count against [keep].
            var kept = 0
            // Example with keep = 2 and a pool ordered newest first as [unverified, OK, OK, OK]:
            // the unverified one is kept because its index 0 < 2 and kept = 0, the next two OK
            // ones raise kept to 2, and the last OK one is deleted. Unverified entries never fill
            // a slot, but they only survive among the first keep positions.
            entries.forEachIndexed { index, entry ->
                val isProtected = protect != null && entry.file.absolutePath == protect.absolutePath
                val isKeeper = entry.file.absolutePath == newestGoodPath
                val keepByCount = when {
                    isProtected || isKeeper -> true
                    entry.verifyStatus == VerifyStatus.OK -> kept < keep
                    else -> index < keep && kept < keep
                }
                // Protected and keeper entries that are verified OK still use up a slot, so they
                // count against keep like any other good backup.
                if (entry.verifyStatus == VerifyStatus.OK && keepByCount) kept++
                if (!keepByCount) {
                    // The file's delete result is not checked. The record is looked up by absolute
                    // path, so an archive that was never registered has no record to remove.
                    entry.file.delete()
                    q.selectBackupRecordByPath(entry.file.absolutePath).executeAsOneOrNull()
                        ?.let { q.deleteBackupRecord(it.id) }
                    Log.info("Backup", "Aufbewahrung: alte Sicherung entfernt (${entry.kind})")
                }
            }
        }
    }

    /** The newest registered backup of [kind] for the workspace. */
    fun latestOfKind(workspaceId: String, kind: BackupKind): BackupEntry? =
        q.selectBackupRecords(workspaceId).executeAsList().map(::entryOf)
            .filter { it.kind == kind.name }
            .maxByOrNull { it.createdAt }

    /**
     * Every backup known for [workspaceId]: registry records **plus** `.rdbackup` files of
     * that workspace found in [folder] and the default folder that the registry does not
     * know about, newest first.
     */
    fun list(workspaceId: String, folder: File? = null): List<BackupEntry> {
        val fromRegistry = q.selectBackupRecords(workspaceId).executeAsList().map(::entryOf)
        val known = fromRegistry.map { it.file.absolutePath }.toSet()
        // defaultFolder() throws when no company is open, so it is left out in that case.
        // distinct() compares paths as given, not canonical paths.
        val folders = listOfNotNull(folder, runCatching { defaultFolder() }.getOrNull()).distinct()
        val fromFolders = folders.flatMap { scanFolder(it) }
            .filter { it.workspaceId == workspaceId && it.file.absolutePath !in known }
        return (fromRegistry + fromFolders).sortedByDescending { it.createdAt }
    }

    /**
     * True when [folder] lies on the same file store as the company's live data. False
     * when no company is open or the file stores cannot be determined.
     */
    fun isOnSameVolumeAsData(folder: File): Boolean {
        // Uses the current value instead of requireOpen() so that it returns false rather than
        // throwing.
        val open = session.current.value ?: return false
        return runCatching {
            fileStoreOf(folder) == fileStoreOf(open.paths.companyDir(open.companyId))
        }.getOrDefault(false)
    }

    /** The newest backup for the workspace, or null if none exist. */
    fun latest(workspaceId: String): BackupEntry? =
        q.selectLatestBackupRecord(workspaceId).executeAsOneOrNull()?.let(::entryOf)

    fun scanFolder(folder: File): List<BackupEntry> =
        folder.listFiles { f -> f.isFile && f.extension == "rdbackup" }.orEmpty().mapNotNull { file ->
            val header = runCatching { BackupCrypto.readHeader(file) }.getOrNull() ?: return@mapNotNull null
            val registered = q.selectBackupRecordByPath(file.absolutePath).executeAsOneOrNull()
            if (registered != null) {
                entryOf(registered)
            } else {
                BackupEntry(
                    id = null,
                    file = file,
                    workspaceId = header.workspaceId,
                    companyName = header.companyName,
                    createdAt = runCatching { Instant.parse(header.createdAt) }.getOrDefault(Instant.fromEpochMilliseconds(file.lastModified())),
                    sizeBytes = file.length(),
                    kind = header.kind,
                    appVersion = header.appVersion,
                    schemaVersion = header.schemaVersion,
                    sha256 = null,
                    lastVerifiedAt = null,
                    verifyStatus = VerifyStatus.UNVERIFIED,
                    keyMode = header.keyMode,
                )
            }
        }

    /** Verify the archive by reading it fully; persists the result on the record where it says something about the archive. */
    fun verify(entry: BackupEntry, password: CharArray? = null): VerifyOutcome {
        // An unreadable header is a fault of the archive itself, so it is stored as FAILED.
        val header = runCatching { BackupCrypto.readHeader(entry.file) }.getOrElse {
            val error = it as? BackupException ?: BackupException(BackupException.Kind.IO, it.message ?: "unreadable", it)
            return recordVerification(entry, VerifyOutcome.Failed(error))
        }
        // Falls back to a stored password for this header when the caller gives none.
        val pwArg = password ?: keyStore.storedPasswordFor(header)
        val keyHexArg = if (header.keyMode == BackupKeyMode.KEYCHAIN) keyStore.keychainKeyHex(false) else null
        val outcome = try {
            val (_, manifest) = BackupArchive.read(entry.file, password = pwArg, keychainKeyHex = keyHexArg)
            VerifyOutcome.Ok(manifest)
        } catch (e: BackupException) {
            VerifyOutcome.Failed(e)
        }
        return recordVerification(entry, outcome)
    }

    /**
     * Write the verification result onto the record, unless the failure only means the
     * secret was wrong or missing: that says nothing about the archive itself.
     */
    private fun recordVerification(entry: BackupEntry, outcome: VerifyOutcome): VerifyOutcome {
        if (outcome is VerifyOutcome.Failed) {
            Log.warn("Backup", "Prüfung einer Sicherung fehlgeschlagen: ${outcome.error.kind}")
        }
        // A wrong or missing secret leaves the stored status unchanged.
        val needsPassword = outcome is VerifyOutcome.Failed && (
            outcome.error.kind == BackupException.Kind.WRONG_PASSWORD ||
                outcome.error.kind == BackupException.Kind.KEY_MISSING
            )
        if (!needsPassword) {
            // Verifying an unregistered archive gives it a registry record.
            val id = entry.id ?: registerBackup(entry)
            q.updateBackupVerification(clock.now(), if (outcome is VerifyOutcome.Ok) "OK" else "FAILED", id)
        }
        return outcome
    }

    /** The record id for the entry's file, registering the archive first if it has no record. */
    private fun registerBackup(entry: BackupEntry): String {
        // Looking up the path first means a file is never registered twice.
        q.selectBackupRecordByPath(entry.file.absolutePath).executeAsOneOrNull()?.let { return it.id }
        val id = IdGenerator.newId()
        q.insertBackupRecord(
            id = id,
            workspace_id = entry.workspaceId,
            company_id = null,
            company_name = entry.companyName,
            file_path = entry.file.absolutePath,
            created_at = entry.createdAt,
            size_bytes = entry.sizeBytes,
            kind = entry.kind,
            app_version = entry.appVersion,
            schema_version = entry.schemaVersion,
            sha256 = entry.sha256 ?: runCatching { BackupArchive.sha256(entry.file) }.getOrDefault(""),
            last_verified_at = null,
            verify_status = null,
        )
        return id
    }

    /** Delete the archive file and its registry record. */
    fun delete(entry: BackupEntry) {
        // The record is removed even when the file was already gone.
        entry.file.delete()
        q.selectBackupRecordByPath(entry.file.absolutePath).executeAsOneOrNull()?.let { q.deleteBackupRecord(it.id) }
    }

    internal fun entryOf(r: Backup_record): BackupEntry {
        val file = File(r.file_path)
        // A null or unknown stored status reads as UNVERIFIED.
        val verifyStatus = runCatching { VerifyStatus.valueOf(r.verify_status.orEmpty()) }.getOrDefault(VerifyStatus.UNVERIFIED)
        // keyMode is null when the file is missing or its header cannot be read.
        val keyMode = if (file.exists()) runCatching { BackupCrypto.readHeader(file).keyMode }.getOrNull() else null
        return BackupEntry(
            id = r.id,
            file = file,
            workspaceId = r.workspace_id,
            companyName = r.company_name,
            createdAt = r.created_at,
            sizeBytes = r.size_bytes,
            kind = r.kind,
            appVersion = r.app_version,
            schemaVersion = r.schema_version,
            sha256 = r.sha256,
            lastVerifiedAt = r.last_verified_at,
            verifyStatus = verifyStatus,
            keyMode = keyMode,
            exists = file.exists(),
        )
    }

    /**
     * The table name is put straight into the SQL text; the only callers are the fixed names in
     * countsOf.
     */
    private fun countRows(driver: SqlDriver, table: String): Long =
        RawSql.queryLong(driver, "SELECT COUNT(*) FROM $table")

    private fun BackupEntry.retentionPool(): String = when (kind) {
        "DAILY" -> "DAILY"
        "WEEKLY" -> "WEEKLY"
        else -> "OTHER"
    }

}

/** The file store of [f], or of its nearest existing ancestor. */
private fun fileStoreOf(f: File): FileStore {
    // Walking up to an existing ancestor lets a folder that does not exist yet resolve to the
    // store it would be created on.
    var cur: File? = f.absoluteFile
    while (cur != null && !cur.exists()) cur = cur.parentFile
    val anchor = cur ?: f.absoluteFile
    return Files.getFileStore(anchor.toPath())
}
