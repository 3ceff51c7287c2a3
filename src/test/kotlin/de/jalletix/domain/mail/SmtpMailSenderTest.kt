/*
 * Runs SmtpMailSender against an in-process GreenMail SMTP server on a dynamic port and checks
 * what arrives: subject, recipient, body and attachment bytes. It also covers the login-only
 * connection test and the refusal to send without TLS unless allowPlaintextForTests is set. The
 * remaining tests cover distinct messages for a wrong password, an unreachable port and a
 * malformed recipient, and show that a line break in a subject cannot add headers.
 */
package de.jalletix.domain.mail

import com.icegreen.greenmail.junit5.GreenMailExtension
import com.icegreen.greenmail.util.GreenMailUtil
import com.icegreen.greenmail.util.ServerSetupTest
import de.jalletix.core.error.Outcome
import jakarta.mail.internet.MimeMultipart
import java.net.ServerSocket
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.extension.RegisterExtension

class SmtpMailSenderTest {
    @JvmField
    @RegisterExtension
    val server = GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())

    /** A PDF starts with a comment of high bytes that marks it as binary. */
    private val pdf = "%PDF-1.7\n%".toByteArray() + byteArrayOf(-30, -29, -49, -45) + "\n1 0 obj<<>>endobj\n%%EOF\n".toByteArray()

    @BeforeTest
    fun user() {
        // Login name and address both equal the account address, and the password matches the
        // default in account().
        server.setUser("buero@firma.example", "buero@firma.example", "geheim")
    }

    private fun account(password: String = "geheim", port: Int = server.smtp.port) = ConfiguredEmailAccount(
        EmailAccount(senderName = "Firma GmbH", address = "buero@firma.example", host = "127.0.0.1", port = port),
        password,
    )

    /**
     * The body uses CRLF line breaks; the body check below only looks for a substring.
     */
    private fun message(to: String = "kunde@beispiel.example", subject: String = "Rechnung RE-2026-0042") =
        MailMessage(
            to = listOf(to), subject = subject, body = "Guten Tag,\r\nanbei die Rechnung.",
            attachments = listOf(MailAttachment("Rechnung_RE-2026-0042.pdf", pdf, "application/pdf")),
        )

    @Test
    fun `a mail with a PDF attachment arrives at the SMTP server with its subject and attachment`() {
        assertIs<Outcome.Success<Unit>>(SmtpMailSender(allowPlaintextForTests = true).send(account(), "Firma GmbH", message()))

        val received = server.receivedMessages.single()
        assertEquals("Rechnung RE-2026-0042", received.subject)
        assertEquals("kunde@beispiel.example", received.allRecipients.single().toString())
        val parts = received.content as MimeMultipart
        assertTrue(GreenMailUtil.getBody(parts.getBodyPart(0)).contains("anbei die Rechnung."))
        val attachment = parts.getBodyPart(1)
        assertEquals("Rechnung_RE-2026-0042.pdf", attachment.fileName)
        assertTrue(attachment.contentType.startsWith("application/pdf"))
        assertContentEquals(pdf, attachment.inputStream.readBytes())
    }

    @Test
    fun `the connection test logs in without sending`() {
        assertIs<Outcome.Success<Unit>>(SmtpMailSender(allowPlaintextForTests = true).testConnection(account()))
        assertEquals(0, server.receivedMessages.size)
    }

    @Test
    fun `without plaintext allowed the sender insists on TLS and sends nothing`() {
        // Without the flag, the test server's plaintext SMTP leads to this TLS failure, and
        // nothing is delivered.
        val failure = assertIs<Outcome.Failure>(SmtpMailSender().send(account(), "Firma GmbH", message()))
        assertEquals("Sichere Verbindung zum Mail-Server nicht möglich.", failure.error.what)
        assertEquals(0, server.receivedMessages.size)
    }

    @Test
    fun `failures name their cause - wrong password, unreachable server, invalid recipient`() {
        // The 5-second timeout bounds how long the unreachable-port case may take.
        val plain = SmtpMailSender(timeoutMillis = 5_000, allowPlaintextForTests = true)
        val login = assertIs<Outcome.Failure>(plain.send(account(password = "falsch"), "Firma GmbH", message()))
        assertEquals("Anmeldung beim Mail-Server fehlgeschlagen.", login.error.what)

        // Binding port 0 yields a free port, and closing the socket at once leaves nothing
        // listening there.
        val closedPort = ServerSocket(0).use { it.localPort }
        val offline = assertIs<Outcome.Failure>(plain.send(account(port = closedPort), "Firma GmbH", message()))
        assertEquals("Mail-Server nicht erreichbar.", offline.error.what)

        val address = assertIs<Outcome.Failure>(plain.send(account(), "Firma GmbH", message(to = "kunde@")))
        // The explanation quotes the rejected address in double quotes.
        assertTrue(address.error.why.contains("\"kunde@\""))
        // None of the three failures delivered a message.
        assertEquals(0, server.receivedMessages.size)
    }

    @Test
    fun `line breaks in the subject cannot add headers`() {
        SmtpMailSender(allowPlaintextForTests = true)
            .send(account(), "Firma GmbH", message(subject = "Rechnung\r\nBcc: fremd@beispiel.example"))
        val received = server.receivedMessages.single()
        // The CRLF turns into a single space, and there is still only one recipient, so no Bcc
        // header was added.
        assertEquals("Rechnung Bcc: fremd@beispiel.example", received.subject)
        assertEquals(1, received.allRecipients.size)
    }
}
