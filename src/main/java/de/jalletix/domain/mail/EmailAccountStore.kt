package de.jalletix.domain.mail

import de.jalletix.data.secret.SecretAccessDeniedException
import de.jalletix.data.secret.SecretStore
import de.jalletix.domain.settings.AppPreferences

/**
 * Haelt das Mail-Konto: Einstellungen liegen in den [AppPreferences],
 * das Passwort im [SecretStore].
 */
class EmailAccountStore(
    private val prefs: AppPreferences,
    private val secrets: SecretStore,
) : EmailAccountSource {

    /** Konto inklusive Passwort, oder null, solange etwas fehlt. */
    override fun configured(): ConfiguredEmailAccount? {
        // The settings check comes first, so incomplete settings return null without reading the
        // secret store. The password read can throw MailPasswordUnavailableException, and that
        // propagates from here.
        val account = load().takeIf { it.isComplete } ?: return null
        val password = password() ?: return null
        return ConfiguredEmailAccount(account, password)
    }

    /** Die gespeicherten Einstellungen. Kein Passwort, das steht im Tresor. */
    fun load(): EmailAccount = EmailAccount(
        senderName = prefs.get(K_SENDER).orEmpty(),
        address = prefs.get(K_ADDRESS).orEmpty(),
        host = prefs.get(K_HOST).orEmpty(),
        port = prefs.get(K_PORT)?.toIntOrNull() ?: 587,
        security = prefs.get(K_SECURITY)
            ?.let { name -> MailSecurity.entries.firstOrNull { it.name == name } }
            ?: MailSecurity.STARTTLS,
        username = prefs.get(K_USER).orEmpty(),
    )

    /**
     * Speichert die Einstellungen. Das Passwort wird nur angefasst, wenn [password]
     * nicht null ist; ein leeres Passwort löscht das gemerkte.
     */
    fun save(account: EmailAccount, password: String? = null) {
        // The password is written before the settings. If the secret store throws, no settings are
        // saved.
        if (password != null) {
            if (password.isEmpty()) secrets.deleteSecret(SECRET_KEY) else secrets.setSecret(SECRET_KEY, password)
        }
        // Values are stored trimmed, so load returns trimmed values. Port and security are stored
        // as text, and load falls back to 587 and STARTTLS if they cannot be read.
        prefs.put(K_SENDER, account.senderName.trim())
        prefs.put(K_ADDRESS, account.address.trim())
        prefs.put(K_HOST, account.host.trim())
        prefs.put(K_PORT, account.port.toString())
        prefs.put(K_SECURITY, account.security.name)
        prefs.put(K_USER, account.username.trim())
    }

    /** Das gemerkte Passwort oder null, wenn keines oder ein leeres gespeichert ist. */
    fun password(): String? = readPassword()?.takeIf { it.isNotEmpty() }

    /** Ob ein nicht leeres Passwort gemerkt ist. */
    fun hasPassword(): Boolean = !readPassword().isNullOrEmpty()

    /** Liest das Passwort roh aus dem Tresor. */
    private fun readPassword(): String? = try {
        // Null means nothing is stored. Only SecretAccessDeniedException is translated; other
        // exceptions pass through unchanged.
        secrets.getSecret(SECRET_KEY)
    } catch (denied: SecretAccessDeniedException) {
        // Tresor vorhanden, aber nicht zugänglich: als eigener Fehler weitergeben.
        throw MailPasswordUnavailableException(denied)
    }

    /** Löscht die Einstellungen und das Passwort. */
    fun clear() {
        // The settings are removed before the secret. If deleteSecret throws, the settings are
        // already gone.
        listOf(K_SENDER, K_ADDRESS, K_HOST, K_PORT, K_SECURITY, K_USER).forEach { prefs.remove(it) }
        secrets.deleteSecret(SECRET_KEY)
    }

    /**
     * Reads the password on every access, so it can throw MailPasswordUnavailableException.
     */
    val isConfigured: Boolean get() = configured() != null

    companion object {
        /** Schlüssel im Secret-Speicher. */
        const val SECRET_KEY = "mail.smtp.password"
        /**
         * These keys are the persisted names. Renaming one loses the value already saved under it.
         */
        private const val K_SENDER = "mail.senderName"
        private const val K_ADDRESS = "mail.address"
        private const val K_HOST = "mail.host"
        private const val K_PORT = "mail.port"
        private const val K_SECURITY = "mail.security"
        private const val K_USER = "mail.username"
    }
}
