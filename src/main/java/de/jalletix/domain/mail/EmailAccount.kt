package de.jalletix.domain.mail

import de.jalletix.core.validation.EmailValidator

/** Ein SMTP-Konto: Adresse, Server und Zugangsdaten. Ohne Passwort. */
data class EmailAccount(
    val senderName: String = "",
    val address: String = "",
    val host: String = "",
    val port: Int = 587,
    val security: MailSecurity = MailSecurity.STARTTLS,
    /** Login, falls es von der Absender-Adresse abweicht; leer heisst: die Adresse. */
    val username: String = "",
) {
    /**
     * Derived from host on every read and never stored.
     */
    val provider: MailProvider get() = MailProvider.forHost(host)

    /** Der tatsaechlich verwendete Login. Leerer Benutzername heisst: die Adresse selbst. */
    val effectiveUsername: String
        get() = username.trim().ifBlank { address.trim() }

    /** Absendername; leer faellt er auf den Firmennamen zurueck. */
    fun senderNameOrDefault(companyName: String): String = senderName.trim().ifBlank { companyName.trim() }

    /** Ob genug eingetragen ist, um eine Verbindung aufzubauen. */
    val isComplete: Boolean get() =
        EmailValidator.isValid(address) &&
            host.isNotBlank() &&
            port in 1..65535 &&
            effectiveUsername.isNotBlank()

    /**
     * Returns only the first problem, in this order, or null if there is none. The login needs no
     * check: a non-blank address makes effectiveUsername non-blank, so null here implies
     * isComplete.
     */
    fun problem(): String? = when {
        address.isBlank() -> "Bitte die Absender-Adresse eintragen."
        !EmailValidator.isValid(address) -> "Die Absender-Adresse sieht nicht richtig aus."
        host.isBlank() -> "Bitte den SMTP-Server eintragen."
        // For example, port 0 or 70000 is rejected.
        port !in 1..65535 -> "Der Port muss zwischen 1 und 65535 liegen."
        else -> null
    }

    /** Setzt host, port und Verschlüsselung auf den Server des Anbieters; OTHER lässt alles wie es ist. */
    fun withProvider(p: MailProvider): EmailAccount =
        if (p == MailProvider.OTHER) this else copy(host = p.host, port = p.port, security = p.security)
}
