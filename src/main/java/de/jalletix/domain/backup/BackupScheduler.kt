/*
 * Decides from the open company's settings whether an automatic backup is due, and creates it
 * through the backup service without asking. runIfDue handles the daily or weekly interval.
 * isOnCloseDue and runOnClose apply the on-close setting, with a five-minute gap measured against
 * the newest backup of any kind. Every creation path ends in the private run, which loads the key
 * source, writes the backup, emits notifications and wipes the loaded secret. Each failure goes
 * through fail, which logs it, emits an error notification and returns a Failed result instead of
 * throwing.
 */
package de.jalletix.domain.backup

import de.jalletix.core.ids.AppClock
import de.jalletix.data.Company_settings
import de.jalletix.domain.company.CompanySettingsRepository
import de.jalletix.domain.logging.Log
import de.jalletix.domain.notifications.NotificationKind
import de.jalletix.domain.notifications.NotificationService
import de.jalletix.domain.session.CompanySession
import de.jalletix.domain.session.OpenCompany
import java.io.File
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Entscheidet, ob ein automatisches Backup fällig ist, und erstellt es ohne
 * Rückfrage. Alle Fehler werden zu Benachrichtigungen und Logeinträgen.
 */
class BackupScheduler(
    private val session: CompanySession,
    private val backups: BackupService,
    private val keyStore: BackupKeyStore,
    private val notifications: NotificationService,
    private val clock: AppClock,
) {
    /**
     * Prüft Frequenz-Backups (täglich/wöchentlich). Gibt [AutoBackupResult.Skipped]
     * zurück, wenn kein Backup fällig ist, sonst das Ergebnis einer erzeugten Sicherung.
     */
    fun runIfDue(): AutoBackupResult {
        val open = session.current.value ?: return AutoBackupResult.Skipped("no company open")
        val settings = CompanySettingsRepository.getSettings(open.database, open.companyId)
            ?: return AutoBackupResult.Skipped("no settings")
        // The interval is matched case-insensitively, so "daily" and "Weekly" are both accepted.
        // Any other value skips before the backup history is queried.
        val kind = when (settings.backup_interval.uppercase()) {
            "DAILY" -> BackupKind.DAILY
            "WEEKLY" -> BackupKind.WEEKLY
            else -> return AutoBackupResult.Skipped("automatic backups are off")
        }
        val latest = backups.latestOfKind(open.workspaceId, kind)
        // With no earlier backup of this kind, a backup is always due.
        val due = latest == null || when (kind) {
            // Weekly counts elapsed time, so a backup 6 days 23 hours old is not yet due. Daily
            // compares calendar dates in the system time zone instead, so a backup from 23:50
            // yesterday makes one due at 00:10 today.
            BackupKind.WEEKLY -> clock.now() - latest.createdAt >= 7.toDuration(DurationUnit.DAYS)
            else -> clock.now().toLocalDateTime(TimeZone.currentSystemDefault()).date !=
                latest.createdAt.toLocalDateTime(TimeZone.currentSystemDefault()).date
        }
        if (!due) return AutoBackupResult.Skipped("last backup is recent")
        return run(kind, settings.backup_folder, settings.backup_retention_count.toInt())
    }

    /**
     * Backup beim Schließen: nur wenn die Einstellung aktiv ist und das letzte Backup
     * mindestens fünf Minuten alt ist.
     */
    fun isOnCloseDue(): Boolean {
        val open = session.current.value ?: return false
        val settings = CompanySettingsRepository.getSettings(open.database, open.companyId)
            ?: return false
        if (!settings.backup_on_close) return false
        // Unlike runIfDue, this looks at the newest backup of any kind, so a recent daily backup
        // also suppresses the on-close one. No backup at all counts as due.
        val latest = backups.latest(open.workspaceId) ?: return true
        return clock.now() - latest.createdAt >= MIN_GAP
    }

    /**
     * Repeats every check of isOnCloseDue, so calling it without that check still skips correctly.
     * For example, a backup 4 minutes old yields the skip message naming 5 minutes.
     */
    fun runOnClose(): AutoBackupResult {
        val open = session.current.value ?: return AutoBackupResult.Skipped("no company open")
        val settings = CompanySettingsRepository.getSettings(open.database, open.companyId)
            ?: return AutoBackupResult.Skipped("no settings")
        if (!settings.backup_on_close) return AutoBackupResult.Skipped("backup on close is off")
        val latest = backups.latest(open.workspaceId)
        if (latest != null && clock.now() - latest.createdAt < MIN_GAP) {
            return AutoBackupResult.Skipped("backup is less than ${MIN_GAP.inWholeMinutes} minutes old")
        }
        return run(BackupKind.ON_CLOSE, settings.backup_folder, settings.backup_retention_count.toInt())
    }

    private fun run(kind: BackupKind, folderSetting: String?, retention: Int): AutoBackupResult {
        val source = try {
            // A thrown BackupException and a null source both end in fail before any folder is
            // touched, so there is no secret to wipe in those cases.
            keyStore.automaticSource()
        } catch (e: BackupException) {
            // Die genaue Meldung des Schlüsselbunds verwenden, sonst eine allgemeine.
            return fail(e.message ?: "JalleTix darf den Backup-Schlüssel nicht aus dem Schlüsselbund lesen. Bitte die Abfrage des Schlüsselbunds mit „Immer erlauben“ bestätigen und es erneut versuchen.")
        } ?: return fail("Kein Backup-Passwort hinterlegt. Bitte in den Einstellungen ein Passwort speichern oder den Schlüsselbund verwenden.")
        // A null or blank folder setting leaves folder null, which selects the createBackup
        // overload without a folder argument.
        val folder = folderSetting?.takeIf { it.isNotBlank() }?.let { File(it) }
        return try {
            val entry = if (folder != null) {
                // A retention of zero or below is raised to 1.
                backups.createBackup(source, kind, folder, retention.coerceAtLeast(1))
            } else {
                backups.createBackup(source, kind, retention = retention.coerceAtLeast(1))
            }
            notifications.emit(
                NotificationKind.SUCCESS,
                title = "Datensicherung erstellt",
                sub = entry.file.name,
                route = "backup",
                source = "BACKUP",
            )
            Log.info("Backup", "Automatische Sicherung erstellt (${kind.name}, ${entry.sizeBytes / 1024} KiB, ${entry.verifyStatus})")
            // Keychain-backed backups get an extra warning after the success notification, telling
            // the user they can be restored only on this computer.
            if (source == BackupKeySource.Keychain) {
                notifications.emit(
                    NotificationKind.WARNING,
                    title = "Sicherung nur auf diesem Rechner wiederherstellbar",
                    sub = "Bitte unter Einstellungen > Datensicherung ein Backup-Passwort oder einen Wiederherstellungsschlüssel festlegen.",
                    route = "backup",
                    source = "BACKUP",
                )
            }
            AutoBackupResult.Created(entry)
        } catch (e: Exception) {
            // Any exception is caught here, not only BackupException. Only the IO kind gets the
            // folder message, which names the default folder when none is set; all other
            // exceptions use their own message.
            val message = when {
                e is BackupException && e.kind == BackupException.Kind.IO ->
                    "Der Sicherungsordner ist nicht erreichbar oder nicht beschreibbar (${folder?.path ?: "Standardordner"})."
                else -> e.message ?: "Unbekannter Fehler"
            }
            fail(message)
        } finally {
            // Das geladene Geheimnis nach Gebrauch aus dem Speicher entfernen.
            source.secretChars()?.fill('\u0000')
        }
    }

    /**
     * Shared by key-loading and backup-creation failures: logs the message, raises an error
     * notification and returns the result rather than throwing.
     */
    private fun fail(message: String): AutoBackupResult.Failed {
        Log.error("Backup", "Automatische Sicherung fehlgeschlagen: $message")
        notifications.emit(
            NotificationKind.ERROR,
            title = "Datensicherung fehlgeschlagen",
            sub = message,
            route = "backup",
            source = "BACKUP",
        )
        return AutoBackupResult.Failed(message)
    }

    companion object {
        /**
         * Shared by isOnCloseDue and runOnClose, and also shown in the skip message through
         * inWholeMinutes.
         */
        val MIN_GAP: Duration = 5.toDuration(DurationUnit.MINUTES)
    }
}
