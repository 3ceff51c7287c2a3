package de.jalletix.domain.backup

import de.jalletix.data.registry.AppRegistryDatabase
import de.jalletix.data.secret.SecretAccessDeniedException
import de.jalletix.data.secret.SecretStore

/**
 * Where the backup-module secrets live and which mode is active. The active mode is a
 * non-sensitive registry preference; the secrets themselves are kept in the [SecretStore].
 *
 * The keychain key is created lazily on first read.
 */
class BackupKeyStore(
    private val secretStore: SecretStore,
    private val registry: AppRegistryDatabase,
) {
    /**
     * A missing preference, or a stored name that no longer matches a constant, falls back to
     * KEYCHAIN.
     */
    fun getMode(): BackupKeyMode =
        registry.registryQueries.selectAppPref(PREF_MODE).executeAsOneOrNull()
            ?.let { runCatching { BackupKeyMode.valueOf(it) }.getOrNull() }
            ?: BackupKeyMode.KEYCHAIN

    fun setMode(value: BackupKeyMode) {
        registry.registryQueries.upsertAppPref(PREF_MODE, value.name)
    }

    /**
     * Read a secret, converting the credential store refusing the read to a German
     * [BackupException].
     */
    private fun read(key: String): String? = try {
        secretStore.getSecret(key)
    } catch (e: SecretAccessDeniedException) {
        throw BackupException(BackupException.Kind.KEY_ACCESS_DENIED, ACCESS_DENIED_MESSAGE, e)
    }

    /**
     * Best-effort read that never throws: a denied keychain access is treated as "no secret" rather
     * than an error.
     */
    private fun readOrNull(key: String): String? =
        try { read(key) } catch (_: BackupException) { null }

    /** Whether a password is stored; a denied read counts as stored. */
    fun hasStoredPassword(): Boolean =
        try { read(SECRET_PASSWORD) != null } catch (_: BackupException) { true }

    fun storePassword(password: CharArray) {
        // Throws IllegalArgumentException before anything is written, so a short password leaves
        // the secret and the mode unchanged.
        require(password.size >= MIN_PASSWORD_LENGTH) { "password too short" }
        // The secret is written before the mode switches, so if setSecret throws, the mode never
        // points at a missing password.
        secretStore.setSecret(SECRET_PASSWORD, String(password))
        setMode(BackupKeyMode.PASSWORD)
    }

    /**
     * Drop the stored password/recovery code and revert to [BackupKeyMode.KEYCHAIN].
     */
    fun clearPassword() {
        secretStore.deleteSecret(SECRET_PASSWORD)
        secretStore.deleteSecret(SECRET_RECOVERY)
        setMode(BackupKeyMode.KEYCHAIN)
    }

    /**
     * Generate and store a new recovery code, drop a stored password and switch to
     * [BackupKeyMode.RECOVERY_KEY].
     */
    fun createRecoveryKey(): String {
        val code = RecoveryCode.generate()
        secretStore.setSecret(SECRET_RECOVERY, code)
        // A recovery key replaces the password, and the mode switches only after the new code is
        // saved.
        secretStore.deleteSecret(SECRET_PASSWORD)
        setMode(BackupKeyMode.RECOVERY_KEY)
        return code
    }

    /**
     * Whether the **active** mode can restore an archive without this keychain — i.e. the password
     * or recovery code needed to unlock a backup is still stored. A denied read falls back to
     * whether the mode is not [BackupKeyMode.KEYCHAIN].
     */
    fun isPortable(): Boolean = try {
        when (getMode()) {
            BackupKeyMode.PASSWORD -> read(SECRET_PASSWORD) != null
            BackupKeyMode.RECOVERY_KEY -> read(SECRET_RECOVERY) != null
            BackupKeyMode.KEYCHAIN -> false
        }
    } catch (_: BackupException) {
        // The mode is re-read here because the read that was denied may have run inside the when.
        getMode() != BackupKeyMode.KEYCHAIN
    }

    /**
     * The random per-installation key, lazily created in the keychain. Returned hex-encoded.
     *
     * @param create whether to generate the key when absent.
     */
    fun keychainKeyHex(create: Boolean = true): String? {
        // A denied read throws here instead of returning null, so an existing key is never
        // overwritten by a fresh one.
        val existing = read(SECRET_KEYCHAIN_KEY)
        if (existing != null) return existing
        if (!create) return null
        // 32 bytes become 64 lowercase hex characters; a negative byte such as -1 formats as "ff".
        val fresh = BackupCrypto.randomBytes(32)
            .joinToString("") { "%02x".format(it) }
        secretStore.setSecret(SECRET_KEYCHAIN_KEY, fresh)
        return fresh
    }

    /**
     * The key source for the active mode, or `null` when the password or recovery code for it is
     * not stored.
     */
    fun automaticSource(): BackupKeySource? = when (getMode()) {
        BackupKeyMode.KEYCHAIN -> BackupKeySource.Keychain
        // Unlike storedPasswordFor, a denied read propagates as BackupException.
        BackupKeyMode.PASSWORD -> read(SECRET_PASSWORD)?.toCharArray()?.let { BackupKeySource.Password(it) }
        BackupKeyMode.RECOVERY_KEY -> read(SECRET_RECOVERY)?.toCharArray()?.let { BackupKeySource.RecoveryKey(it) }
    }

    /**
     * The password/recovery-key stored for the key mode of a given backup header. Null for a
     * keychain-sealed archive.
     */
    fun storedPasswordFor(header: BackupHeader): CharArray? = when (header.keyMode) {
        // A denied read yields null here, the same as an absent secret.
        BackupKeyMode.PASSWORD -> readOrNull(SECRET_PASSWORD)?.toCharArray()
        BackupKeyMode.RECOVERY_KEY -> readOrNull(SECRET_RECOVERY)?.toCharArray()
        BackupKeyMode.KEYCHAIN -> null
    }

    /**
     * Renaming these keys leaves already stored secrets and the preference unreachable.
     */
    companion object {
        const val PREF_MODE = "backup.keyMode"
        const val SECRET_PASSWORD = "backup-password"
        const val SECRET_KEYCHAIN_KEY = "backup-key"
        const val SECRET_RECOVERY = "backup-recovery-code"
        const val MIN_PASSWORD_LENGTH = 8
        const val ACCESS_DENIED_MESSAGE =
            "JalleTix darf den Backup-Schlüssel nicht aus dem Schlüsselbund lesen. " +
                "Bitte die Abfrage des Schlüsselbunds mit „Immer erlauben“ bestätigen und es erneut versuchen."
    }
}
