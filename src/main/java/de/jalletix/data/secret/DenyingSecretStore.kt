package de.jalletix.data.secret

/**
 * A [SecretStore] decorator that simulates OS credential-store denial on demand: every `secret.get`
 * whose key is in [deniedKeys] — or any key at all while [denyAll] is set — throws
 * [SecretAccessDeniedException] instead of consulting the delegate. `set`/`delete` always delegate
 * normally.
 */
class DenyingSecretStore(private val delegate: SecretStore = InMemorySecretStore()) : SecretStore {
    /** Denies every `secret.get`, independent of the requested key. */
    var denyAll: Boolean = false

    /** Per-account keys whose `secret.get` is denied; lets one account's key deny while another's resolves. */
    val deniedKeys: MutableSet<String> = mutableSetOf()

    override fun getSecret(key: String): String? {
        // denyAll takes precedence over deniedKeys, and a denied read never reaches the delegate.
        if (denyAll || key in deniedKeys) {
            throw SecretAccessDeniedException(key, "simulated keychain denial for '$key'")
        }
        return delegate.getSecret(key)
    }

    /**
     * Writes and deletes bypass denial, so a denied key can be stored and reads back once the
     * denial is lifted.
     */
    override fun setSecret(key: String, value: String) = delegate.setSecret(key, value)

    override fun deleteSecret(key: String) = delegate.deleteSecret(key)
}
