@file:JvmName("BackupKeyStoreKt")

package de.jalletix.domain.backup

/** The secret characters of a password or recovery-key source; null for the keychain. */
fun BackupKeySource.secretChars(): CharArray? = when (this) {
    is BackupKeySource.Password -> chars
    is BackupKeySource.RecoveryKey -> chars
    // Returns the source's own array, so clearing it also clears the source.
    BackupKeySource.Keychain -> null
}
