/*
 * Sends mail over SMTP with Jakarta Mail and tests whether the server accepts a connection and
 * login. `send` validates the account and recipients, builds session properties and a multipart
 * MIME message, then connects, sends and closes the transport. `testConnection` takes the same
 * path but stops after login. Any exception from either path goes to `mapFailure`, which walks the
 * cause chain and returns an `AppError` with a cause and a next step, so neither method throws for
 * SMTP or network errors.
 */
package de.jalletix.domain.mail

import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome
import de.jalletix.core.validation.EmailValidator
import de.jalletix.domain.logging.Log
import jakarta.activation.DataHandler
import jakarta.mail.AuthenticationFailedException
import jakarta.mail.Message
import jakarta.mail.MessagingException
import jakarta.mail.SendFailedException
import jakarta.mail.Session
import jakarta.mail.Transport
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import jakarta.mail.util.ByteArrayDataSource
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Date
import java.util.Properties
import javax.net.ssl.SSLException

/** Führt [block] aus und schließt den Transport danach; Fehler beim Schließen werden ignoriert. */
private inline fun <R> Transport.useQuietly(block: (Transport) -> R): R = try {
    block(this)
} finally {
    try {
        close()
    } catch (e: MessagingException) {
        // Schließ-Fehler überdecken nie den (ggf. erfolgreichen) Sendeversuch
    }
}

/**
 * SMTP-Versand mit Jakarta Mail.
 *
 * Ohne [allowPlaintextForTests] wird immer verschlüsselt: STARTTLS (erzwungen) oder SSL/TLS,
 * jeweils nur TLS 1.2/1.3 und mit Prüfung des Servernamens im Zertifikat.
 * Nachrichten werden als multipart/mixed mit Textteil und Anhängen aufgebaut.
 */
class SmtpMailSender(
    private  val timeoutMillis: Int = DEFAULT_TIMEOUT_MILLIS,
    private  val allowPlaintextForTests: Boolean = false,
) : MailTransport {
    /**
     * Validation runs before any session or socket is created, so a bad account or address is
     * reported without contacting the server. Exceptions from building, connecting or sending all
     * end in the catch below and come back as a failed `Outcome`.
     */
    override fun send(account: ConfiguredEmailAccount, companyName: String, message: MailMessage): Outcome<Unit> {
        val acc = account.account
        validate(acc, message)?.let {
            return Outcome.failure(it)
        }
        return try {
            // Each call builds its own session from freshly computed properties, so a change to
            // host, port or security takes effect on the next send.
            val session = Session.getInstance(sessionProperties(acc, timeoutMillis, allowPlaintextForTests))
            val mime = buildMimeMessage(session, acc, companyName, message)
            val transport = session.getTransport("smtp")
            try {
                // The host is trimmed here as it is in the properties. The password comes from the
                // configured account, not from `acc`.
                transport.connect(acc.host.trim(), acc.port, acc.effectiveUsername, account.password)
                // `allRecipients` is read from the headers set in `buildMimeMessage`, so the
                // envelope holds exactly the TO and CC addresses.
                transport.sendMessage(mime, mime.allRecipients)
            } finally {
                // Verbindung immer schließen; Fehler beim Schließen werden ignoriert
                try {
                    transport.close()
                } catch (e: MessagingException) {
                }
            }

            Outcome.success(Unit)
        } catch (t: Exception) {
            // Only the exception class name is logged, so addresses, message text and server
            // replies stay out of the log.
            Log.warn("Mail", "SMTP-Versand fehlgeschlagen (${t.javaClass.simpleName})")
            Outcome.failure(mapFailure(t, acc))
        }
    }

    /**
     * Prüft nur Verbindungsaufbau und Anmeldung beim Server; es wird keine Nachricht erzeugt
     * oder gesendet.
     */
    override fun testConnection(account: ConfiguredEmailAccount): Outcome<Unit> {
        val acc = account.account
        // Only the account itself is checked here. There are no recipients to validate, and the
        // final flag differs from the one used in `validate`.
        acc.problem()?.let {
            return Outcome.failure(AppError("Die Verbindung wurde nicht getestet.", it, "Bitte die Angaben ergänzen.", false))
        }
        return try {
            val session = Session.getInstance(sessionProperties(acc, timeoutMillis, allowPlaintextForTests))
            val transport = session.getTransport("smtp")
            try {
                transport.connect(acc.host.trim(), acc.port, acc.effectiveUsername, account.password)
            } finally {
                // Fehler beim Schließen werden ignoriert
                try {
                    transport.close()
                } catch (e: MessagingException) {
                }
            }
            Outcome.success(Unit)
        } catch (t: Exception) {
            Log.warn("Mail", "SMTP-Verbindungstest fehlgeschlagen (${t.javaClass.simpleName})")
            Outcome.failure(mapFailure(t, acc))
        }
    }

    /**
     * Checks run in a fixed order and the first problem found is returned. The order is account
     * problem, then an empty TO list, then the first invalid address in TO followed by CC. A
     * message with only CC recipients is rejected. `null` means the message may be sent.
     */
    private fun validate(acc: EmailAccount, m: MailMessage): AppError? {
        acc.problem()?.let {
            return AppError("Die E-Mail wurde nicht gesendet.", it, "Bitte das Konto unter Einstellungen > E-Mail-Versand prüfen.", true)
        }
        if (m.to.isEmpty()) return AppError(
            "Die E-Mail wurde nicht gesendet.", "Es fehlt ein Empfänger.", "Bitte eine E-Mail-Adresse eintragen.", true
        )
        (m.to + m.cc).firstOrNull { !EmailValidator.isValid(it) }?.let {
            return AppError(
                "Die E-Mail wurde nicht gesendet.", "\"$it\" ist keine gültige E-Mail-Adresse.",
                "Bitte die Adresse korrigieren.", true
            )
        }
        return null
    }

    companion object {
        /** Verbindungsaufbau, Lesen und Schreiben haben je dieses Timeout. */ const
        /**
         * The value is in milliseconds, so 20 seconds for each phase.
         */
        val DEFAULT_TIMEOUT_MILLIS: Int = 20_000

        /**
         * Builds the SMTP settings that `send` and `testConnection` both use. Host and sender
         * address are trimmed, and every value is stored as a string.
         */
        internal fun sessionProperties(
            acc: EmailAccount,
            timeoutMillis: Int = DEFAULT_TIMEOUT_MILLIS,
            allowPlaintextForTests: Boolean = false,
        ): Properties {
            val host = acc.host.trim()
            val p = Properties()
            p["mail.smtp.host"] = host
            p["mail.smtp.port"] = acc.port.toString()
            // Authentication is always requested, which matches the credentials passed to
            // `connect`.
            p["mail.smtp.auth"] = "true"
            // Timeouts für Verbindungsaufbau, Lesen und Schreiben
            p["mail.smtp.connectiontimeout"] = timeoutMillis.toString()
            p["mail.smtp.timeout"] = timeoutMillis.toString()
            p["mail.smtp.writetimeout"] = timeoutMillis.toString()
            // fester Name im EHLO statt des lokalen Rechnernamens
            p["mail.smtp.localhost"] = "[127.0.0.1]"
            // Envelope-From = Absenderadresse
            p["mail.smtp.from"] = acc.address.trim()
            // When the flag is set, no TLS keys are written, so the connection stays unencrypted
            // whatever `acc.security` says.
            if (!allowPlaintextForTests) {
                // Zertifikat gegen den Servernamen prüfen, nur TLS 1.2 und 1.3 zulassen
                p["mail.smtp.ssl.checkserveridentity"] = "true"
                p["mail.smtp.ssl.protocols"] = "TLSv1.2 TLSv1.3"
                when (acc.security) {
                    // With STARTTLS required, the connection fails if the server does not offer
                    // the upgrade. It does not continue in plain text.
                    MailSecurity.STARTTLS -> {
                        // STARTTLS ist Pflicht, ohne Verschlüsselung wird nicht gesendet
                        p["mail.smtp.starttls.enable"] = "true"
                        p["mail.smtp.starttls.required"] = "true"
                    }
                    // With SSL, TLS starts at the very first byte, which is the setup usually used
                    // on port 465.
                    MailSecurity.SSL -> p["mail.smtp.ssl.enable"] = "true"
                }
            }
            return p
        }

        /**
         * Builds the complete message: From, TO, optional CC, subject and date, then one text part
         * followed by the attachments in list order.
         */
        internal fun buildMimeMessage(session: Session, acc: EmailAccount, companyName: String, m: MailMessage): MimeMessage {
            val mime = MimeMessage(session)
            // Absender mit UTF-8-kodiertem Anzeigenamen, ohne Namen nur die Adresse
            val senderName = acc.senderNameOrDefault(companyName)
            // A blank sender name gives a bare address. Otherwise the name is flattened to one
            // line and encoded as UTF-8.
            mime.setFrom(
                if (senderName.isBlank()) InternetAddress(acc.address.trim())
                else InternetAddress(acc.address.trim(), singleLine(senderName), "UTF-8"),
            )
            // Strict parsing throws on a malformed address. The exception is caught in `send` and
            // falls through to the generic case in `mapFailure`.
            mime.setRecipients(Message.RecipientType.TO, m.to.map { InternetAddress(it.trim(), true) }.toTypedArray())
            // The CC header is written only when there is at least one CC address.
            if (m.cc.isNotEmpty())
                mime.setRecipients(Message.RecipientType.CC, m.cc.map { InternetAddress(it.trim(), true) }.toTypedArray())
            mime.setSubject(singleLine(m.subject), "UTF-8")
            mime.setSentDate(Date())

            // Text-Teil in UTF-8, CRLF wird zu LF vereinheitlicht
            val text = MimeBodyPart()
            // For example, "Hallo\r\nGruß" becomes "Hallo\nGruß" before encoding.
            text.setText(m.body.replace("\r\n", "\n"), "UTF-8")
            // The text part is added first, so mail clients show it as the body and treat the
            // later parts as attachments.
            val body = MimeMultipart("mixed")
            body.addBodyPart(text)
            for (a in m.attachments) {
                val part = MimeBodyPart()
                // The attachment bytes are wrapped in memory with the MIME type taken from the
                // attachment.
                part.dataHandler = DataHandler(ByteArrayDataSource(a.bytes, a.mimeType))
                part.fileName = singleLine(a.fileName)
                part.setDisposition("attachment")
                body.addBodyPart(part)
            }
            // `saveChanges` must come after `setContent` so the headers describe the final
            // multipart.
            mime.setContent(body)
            // aktualisiert die Header (u. a. Message-ID) passend zum Inhalt
            mime.saveChanges()
            return mime
        }

        /** Betreff/Dateiname/Absendername dürfen keine Zeilenumbrüche enthalten (Header-Injection). */
        private fun singleLine(s: String): String = s.replace(Regex("[\\r\\n]+"), " ").trim()

        /**
         * Übersetzt Verbindungs- und Protokollfehler anhand der Ausnahmekette in eine
         * verständliche Ursache mit nächstem Schritt.
         */
        internal fun mapFailure(t: Throwable, acc: EmailAccount): AppError {
            // The chain starts at `t` and follows `cause` for at most 8 entries. It stops when the
            // cause is null or the throwable is its own cause.
            val chain = generateSequence(t) { it.cause?.takeIf { c -> c !== it } }.take(8).toList()
            // Provider hints are chosen by matching text in the host name, or for Gmail also the
            // domain of the sender address. For example, host "smtp.gmail.com" selects the
            // app-password advice.
            val isGmail = acc.host.contains("gmail", ignoreCase = true) ||
                acc.address.substringAfter('@').equals("gmail.com", ignoreCase = true)
            val isOutlook = acc.host.contains("outlook", ignoreCase = true) ||
                acc.host.contains("office365", ignoreCase = true)
            val what = "Die E-Mail wurde nicht gesendet."
            // Klassennamen und gekürzte Meldungen der Ausnahmekette für die Diagnose
            val details = chain.joinToString(" <- ") { "${it.javaClass.simpleName}: ${(it.message ?: "").take(200)}" }

            // The first matching branch wins. A login rejection wrapped around an SSL error is
            // therefore reported as a login problem.
            return when {
                chain.any { it is AuthenticationFailedException } -> AppError(
                    "Anmeldung beim Mail-Server fehlgeschlagen.",
                    when {
                        isGmail -> "Gmail hat das Passwort abgelehnt. Gmail verlangt ein App-Passwort, nicht das normale Passwort."
                        isOutlook -> "Microsoft hat die Anmeldung abgelehnt. Outlook.com schaltet die Anmeldung per Passwort schrittweise ab."
                        else -> "Benutzername oder Passwort wurde vom Server nicht akzeptiert."
                    },
                    when {
                        isGmail -> "Ein App-Passwort im Google-Konto erzeugen (Sicherheit, Bestätigung in zwei Schritten) und unter Einstellungen > E-Mail-Versand eintragen."
                        isOutlook -> "Alternativ \"Im Mail-Programm öffnen\" verwenden."
                        else -> "Zugangsdaten unter Einstellungen > E-Mail-Versand prüfen. Bei manchen Anbietern ist ein eigenes App-/E-Mail-Passwort nötig."
                    },
                    true, details,
                )
                chain.any { it is UnknownHostException } -> AppError(
                    "Mail-Server nicht gefunden.",
                    "Der Servername \"${acc.host.trim()}\" ist unbekannt oder es besteht keine Internetverbindung.",
                    "Internetverbindung und Servernamen unter Einstellungen > E-Mail-Versand prüfen.",
                    true, details,
                )
                // Timeouts, refused connections and unreachable routes are all reported as an
                // unreachable server, together with host and port.
                chain.any { it is SocketTimeoutException } || chain.any { it is ConnectException } ||
                    chain.any { it is NoRouteToHostException } -> AppError(
                    "Mail-Server nicht erreichbar.",
                    "Der Server ${acc.host.trim()}:${acc.port} antwortet nicht (Zeitüberschreitung oder blockiert).",
                    "Internetverbindung, Port und Verschlüsselung prüfen (587 mit STARTTLS oder 465 mit SSL/TLS). Firmen-Firewalls sperren den Mail-Versand oft.",
                    true, details,
                )
                // Any message in the chain that mentions "STARTTLS", in any letter case, also
                // counts as a TLS problem.
                chain.any { it is SSLException } || chain.any { it.message.orEmpty().contains("STARTTLS", ignoreCase = true) } -> AppError(
                    "Sichere Verbindung zum Mail-Server nicht möglich.",
                    "Die Verschlüsselung (TLS) konnte nicht hergestellt werden. Entweder passen Port und" +
                        " Verschlüsselung nicht zusammen oder das Zertifikat des Servers wird nicht akzeptiert.",
                    "587 gehört meist zu STARTTLS, 465 zu SSL/TLS. Unverschlüsselt sendet JalleTix aus" +
                        " Sicherheitsgründen nie.",
                    true, details,
                )

                // Unlike the checks above, this one looks only at the outermost exception, not at
                // the whole chain.
                t is SendFailedException -> AppError(
                    what, "Der Server hat die Nachricht oder einen Empfänger abgelehnt.",
                    "Empfänger-Adresse prüfen. Bei großen Anhängen: Viele Anbieter begrenzen die Größe (meist 20 bis 25 MB).",
                    true,
                    details,
                )
                else -> AppError(
                    what, "Der Mail-Server hat die Nachricht nicht angenommen.",
                    "Einstellungen prüfen oder \"Im Mail-Programm öffnen\" verwenden.", true,
                    details,
                )
            }
        }
    }
}
