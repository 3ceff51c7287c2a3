package de.jalletix.data.secret

/**
 * Thrown by [SecretStore.getSecret] when the backing credential store exists but explicitly
 * **denies** the read — as opposed to reporting the credential as simply *absent*.
 * [KeyringSecretStore] throws this on any [com.github.javakeyring.PasswordAccessException] that is
 * *not* a "no stored credentials" response, and when no usable OS credential store exists.
 */
class SecretAccessDeniedException(
    /** The secret key whose read was denied. */
    val key: String,
    message: String? = null,
    cause: Throwable? = null,
) : RuntimeException(message ?: "Access to the secret '$key' was denied by the OS credential store", cause)
