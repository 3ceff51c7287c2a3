package de.jalletix.data.secret

/** Provides storage for secrets (keys, tokens, device secrets). */
interface SecretStore {
    /**
     * Returns the secret for [key], or `null` when the credential is genuinely **absent**.
     *
     * A credential store that exists but explicitly refuses the read **throws
     * [SecretAccessDeniedException]** rather than returning `null`.
     */
    fun getSecret(key: String): String?

    /** Stores [value] for [key]. */
    fun setSecret(key: String, value: String)

    /** Removes the secret for [key]. Deleting an absent key is a no-op. */
    fun deleteSecret(key: String)
}
