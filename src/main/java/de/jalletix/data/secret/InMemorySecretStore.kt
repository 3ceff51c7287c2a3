/*
 * Holds secrets in a map for this object's lifetime; unset keys read as null and deleting them
 * changes nothing.
 */
package de.jalletix.data.secret

/** Volatile store (no persistence). */
class InMemorySecretStore : SecretStore {
    private val secrets = mutableMapOf<String, String>()
    override fun getSecret(key: String): String? = secrets[key]
    override fun setSecret(key: String, value: String) { secrets[key] = value }
    override fun deleteSecret(key: String) { secrets.remove(key) }
}
