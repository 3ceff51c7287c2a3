package de.jalletix.domain.backup

/**
 * How a backup archive is locked: with a password, with a recovery key, or with the [Keychain]
 * key of this installation.
 */
sealed interface BackupKeySource {
    /**
     * Not a data class, and toString is overridden, so the secret characters never show up in logs
     * or string templates.
     */
    class Password(val chars: CharArray) : BackupKeySource {
        override fun toString(): String = "Password(<redacted>)"
    }

    class RecoveryKey(val chars: CharArray) : BackupKeySource {
        override fun toString(): String = "RecoveryKey(<redacted>)"
    }

    /** The random per-installation key held in the OS credential store. */
    data object Keychain : BackupKeySource
}
