package de.jalletix.domain.backup

/** Fehler bei der Backup-Erzeugung oder -Wiederherstellung. */
class BackupException(
    val kind: Kind,
    message: String,
    cause: Throwable? = null
) : RuntimeException(message, cause) {

    /**
     * Callers branch on kind, not on the free-text message. NEWER_FORMAT refers to the file format
     * and NEWER_SCHEMA to the schema version; the KEY_ cases concern the key rather than the file.
     */
    enum class Kind {
        /** Passwort falsch. */
        WRONG_PASSWORD,
        /** Datenstruktur beschädigt. */
        CORRUPT,
        /** Datei unvollständig. */
        TRUNCATED,
        /** Datei passt nicht zum Backup-Format. */
        NOT_A_BACKUP,
        /** Dateiformat ist neuer als hier lesbar. */
        NEWER_FORMAT,
        /** Schema-Version liegt über der aktuellen — Restore wäre ein Downgrade. */
        NEWER_SCHEMA,
        /** Der Schlüssel konnte nicht gefunden werden. */
        KEY_MISSING,
        /** Zugriff auf den Schlüssel wurde abgelehnt. */
        KEY_ACCESS_DENIED,
        /** I/O-Fehler beim Lesen/Schreiben. */
        IO,
        /** Ein Hash stimmt nicht überein. */
        HASH_MISMATCH
    }
}
