package de.jalletix.domain.backup

import kotlinx.serialization.Serializable

/**
 * Manifest eines Backups. Trägt auch den DB-Key.
 *
 * NIE loggen (dbKeyHex).
 */
@Serializable
public data class BackupManifest(
    val format: Int = 1,
    val appVersion: String,
    val schemaVersion: Long,
    val companyId: String,
    val workspaceId: String,
    val companyName: String,
    /** Zeitpunkt der Erstellung. */
    val createdAt: String,
    /** Art des Backups, Inhaltsverzeichnis steht in [files]. */
    val kind: String,
    /** Firmenverzeichnis zum Zeitpunkt des Backups. */
    val companyDirAtBackup: String,
    /** DB-Schlüssel als Hex-String. NIE loggen. */
    val dbKeyHex: String,
    /** Datenbank-Eintrag. */
    val db: BackupFileEntry,
    /** Gesicherte Dateien. */
    val files: List<BackupFileEntry>,
    val counts: BackupCounts,
) {
    /** `dbKeyHex` darf nie in Log-Ausgaben landen. */
    override fun toString(): String =
        "BackupManifest(company=$companyName, created=$createdAt, dbKeyHex=<redacted>)"
}
