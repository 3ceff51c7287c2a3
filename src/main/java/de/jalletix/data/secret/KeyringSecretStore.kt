package de.jalletix.data.secret

import com.github.javakeyring.BackendNotSupportedException
import com.github.javakeyring.Keyring
import com.github.javakeyring.PasswordAccessException
import java.util.concurrent.ConcurrentHashMap

/**
 * [SecretStore] backed by the OS credential store via [com.github.javakeyring:java-keyring].
 * Entries are filed under a stable [service] name and a per-account key.
 *
 * **Caching contract:** the first [getSecret] for a key goes to the OS store and the result —
 * value *or* absence — is cached; later reads are pure memory reads. [setSecret]/[deleteSecret]
 * go to the OS store and update the cache.
 *
 * **Denial distinction:** a "no stored credentials" response ([PasswordAccessException] whose
 * message matches one of the known not-found messages) means *absent* — returns null. Any other
 * access failure means the credential store exists but access is denied and is surfaced as
 * [SecretAccessDeniedException]. [BackendNotSupportedException] (no usable store at all) is
 * likewise mapped to [SecretAccessDeniedException].
 */
class KeyringSecretStore(
    private val service: String,
    private val reader: (service: String, key: String) -> String?,
) : SecretStore {

    /**
     * Each default read opens and closes its own Keyring instance.
     */
    constructor(service: String = "JalleTix") : this(service, { svc, key ->
        Keyring.create().use { kr -> kr.getPassword(svc, key) }
    })

    /**
     * This wrapper lets the cache record absence, since ConcurrentHashMap cannot hold null values.
     */
    private class Cached(val value: String?)

    /** Per-key result cache: one OS `secret.get` per key per session, covering both hits and absences. */
    private val cache = ConcurrentHashMap<String, Cached>()

    override fun getSecret(key: String): String? {
        // A cached null also returns here, so an absent key is not queried again.
        cache[key]?.let { return it.value }
        val value: String? = try {
            reader(service, key)
        } catch (e: PasswordAccessException) {
            // A null or unrecognized message counts as a denial, not as absence.
            if (isNotFound(e.message)) {
                null // credential truly absent
            } else {
                throw SecretAccessDeniedException(
                    key,
                    "OS credential store refused '$key': ${e.message}",
                    e,
                )
            }
        } catch (e: BackendNotSupportedException) {
            throw SecretAccessDeniedException(key, "No usable OS credential store: ${e.message}", e)
        }
        // Denials throw before this point and are never cached, so the next read asks the OS store
        // again.
        cache[key] = Cached(value)
        return value
    }

    /**
     * The write is skipped only when the cached value is equal; a cached absence never matches.
     */
    override fun setSecret(key: String, value: String) {
        // Idempotent re-store of the same value does not reopen the credential store.
        if (cache[key]?.value == value) return
        Keyring.create().use { kr -> kr.setPassword(service, key, value) }
        cache[key] = Cached(value)
    }

    override fun deleteSecret(key: String) {
        try {
            Keyring.create().use { kr -> kr.deletePassword(service, key) }
        } catch (e: PasswordAccessException) {
            // Idempotent: deleting an already-absent credential is a success.
            if (!isNotFound(e.message) && !isAbsentOnDelete(e.message)) {
                throw SecretAccessDeniedException(
                    key,
                    "OS credential store refused deleting '$key': ${e.message}",
                    e,
                )
            }
        }
        // Records absence so the next read is served from memory without an OS query.
        cache[key] = Cached(null)
    }

    companion object {
        /**
         * True when a [PasswordAccessException] message means "no credentials stored under this key"
         * (`"No stored credentials match"` or `"Password not Found"`, case-insensitive prefix) — as
         * opposed to a genuine denial/backend failure.
         */
        internal fun isNotFound(message: String?): Boolean =
            message != null && (message.startsWith("No stored credentials match", ignoreCase = true) ||
                    message.startsWith("Password not Found", ignoreCase = true))

        /**
         * True when a delete's message means the credential was absent: Windows `"Error code 1168"`,
         * macOS `"No password to delete"`, KWallet `"Password cannot be deleted, it is not in wallet"`.
         */
        internal fun isAbsentOnDelete(message: String?): Boolean =
            message != null && (message == "Error code 1168" ||
                    message.startsWith("No password to delete", ignoreCase = true) ||
                    message.startsWith("Password cannot be deleted, it is not in wallet", ignoreCase = true))
    }
}
