package de.jalletix.domain.mail

import de.jalletix.core.error.Outcome

/** Sendet eine Mail über einen Postausgangsserver. */
interface MailTransport {
    /** Sendet die Mail über das angegebene Konto. */
    fun send(account: ConfiguredEmailAccount, companyName: String, message: MailMessage): Outcome<Unit>

    /** Prüft, ob Servername, Port, Verschlüsselung und Zugangsdaten stimmen. */
    fun testConnection(account: ConfiguredEmailAccount): Outcome<Unit>
}
