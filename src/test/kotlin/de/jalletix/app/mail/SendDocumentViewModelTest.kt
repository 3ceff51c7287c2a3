/*
 * Exercises the send-document view model in three ways: direct delivery over SMTP to GreenMail,
 * handing the mail to a mail program and confirming it later, and a slow action overtaken by
 * loading another document. setUp() creates a finalized invoice, a stored account whose password
 * matches the GreenMail user, and a MailAppLauncher with a FileOpener supplied by the test. It
 * then wraps these in the SendDocumentUseCase behind the view model. Each test first calls
 * load(id) and waits until loading ends, because sending and opening use the loaded recipient and
 * subject. Invoice status is checked straight in the database through SalesRepository.
 */
package de.jalletix.app.mail

import com.icegreen.greenmail.junit5.GreenMailExtension
import com.icegreen.greenmail.util.ServerSetupTest
import de.jalletix.app.screens.mail.SendDocumentState
import de.jalletix.app.screens.mail.SendDocumentViewModel
import de.jalletix.app.screens.mail.SendResult
import de.jalletix.data.secret.InMemorySecretStore
import de.jalletix.domain.licensing.inMemoryPreferences
import de.jalletix.domain.mail.EmailAccount
import de.jalletix.domain.mail.EmailAccountStore
import de.jalletix.domain.mail.EmailTemplateService
import de.jalletix.domain.mail.FileOpener
import de.jalletix.domain.mail.HostOs
import de.jalletix.domain.mail.MailApp
import de.jalletix.domain.mail.MailAppLauncher
import de.jalletix.domain.mail.SendDocumentUseCase
import de.jalletix.domain.mail.SmtpMailSender
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.sales.SalesCompany
import de.jalletix.domain.sales.SalesDocStatus
import de.jalletix.domain.sales.SalesRepository
import jakarta.mail.internet.MimeMultipart
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.extension.RegisterExtension
import org.junit.jupiter.api.io.TempDir

class SendDocumentViewModelTest {
    @JvmField
    @RegisterExtension
    val server = GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())

    @TempDir lateinit var root: File
    /**
     * Lets close() shut the session that setUp() opened, even when a test fails. It stays null if
     * setUp() never ran.
     */
    private var company: SalesCompany? = null

    @AfterTest
    fun close() {
        company?.session?.close()
    }

    /** A finalized invoice and the send view model joined as mailModule joins it, the transport allowing GreenMail's plain SMTP. */
    private fun setUp(
        opened: MutableList<File> = mutableListOf(),
        opener: FileOpener = FileOpener { opened += it; true },
    ): Pair<SendDocumentViewModel, String> {
        val c = SalesCompany(File(root, "data")).also { company = it }
        val invoice = c.finalized(c.draft(NumberSequenceDocType.RECHNUNG, c.line(1, "Elektroinstallation", "2", "100.00", 19)))
        server.setUser("buero@muster.example", "buero@muster.example", "geheim")
        val accounts = EmailAccountStore(inMemoryPreferences(), InMemorySecretStore())
        // The account is stored with the same login as the GreenMail user, so the direct send
        // authenticates.
        accounts.save(EmailAccount(address = "buero@muster.example", host = "127.0.0.1", port = server.smtp.port), "geheim")
        // With HostOs.OTHER and an injected opener, no real program is launched. The default
        // opener records each file it is given and reports success.
        val launcher = MailAppLauncher(File(root, "tmp/mail"), HostOs.OTHER, opener = opener)
        val useCase = SendDocumentUseCase(
            c.session, c.export, EmailTemplateService(c.session, c.clock), accounts,
            SmtpMailSender(allowPlaintextForTests = true), launcher, c.clock,
        )
        return SendDocumentViewModel(useCase) to invoice.id
    }

    private fun await(vm: SendDocumentViewModel, what: (SendDocumentState) -> Boolean): SendDocumentState =
        runBlocking { withTimeout(20_000) { vm.state.first(what) } }

    @Test
    fun `the dialog sends the invoice over SMTP with its PDF and marks it as sent`() {
        val (vm, id) = setUp()
        vm.load(id)
        // Sending reads the recipient and subject of the loaded state, so the test waits for
        // loading to end first.
        val loaded = await(vm) { !it.loading }
        assertNull(loaded.loadError)
        // Direct sending is offered because an SMTP account with a password is stored.
        assertTrue(loaded.canSendDirect)
        assertEquals("buchhaltung@kunde.de", loaded.to)
        // The subject is filled from the template and contains the invoice's assigned number.
        assertTrue(loaded.subject.contains("RE-2026-0001"), loaded.subject)

        vm.send()
        // The wait also ends on an error, so a failed send shows up in assertIs rather than as a
        // timeout.
        val sent = assertIs<SendResult.Sent>(await(vm) { it.result != null || it.error != null }.result)
        assertEquals(listOf("buchhaltung@kunde.de"), sent.recipients)
        assertTrue(sent.markedSent)

        val mail = server.receivedMessages.single()
        assertEquals(loaded.subject, mail.subject)
        // Body part 0 holds the text and part 1 the PDF attachment, named after the document type
        // and number.
        assertEquals("Rechnung_RE-2026-0001.pdf", (mail.content as MimeMultipart).getBodyPart(1).fileName)
        val doc = SalesRepository.findHeaderById(company!!.session.requireDb(), id)!!
        assertEquals(SalesDocStatus.SENT, doc.status)
    }

    @Test
    fun `handed to the mail program, the invoice is marked as sent only on confirmation`() {
        val opened = mutableListOf<File>()
        val (vm, id) = setUp(opened)
        vm.load(id)
        await(vm) { !it.loading }
        vm.setTo("kunde@")
        vm.openInMailApp(MailApp.SYSTEM_DEFAULT)
        // An incomplete address is rejected synchronously through toError, before anything is
        // handed to the opener.
        assertEquals("\"kunde@\" ist keine gültige E-Mail-Adresse.", vm.state.value.toError)

        vm.setTo("buchhaltung@kunde.de")
        vm.openInMailApp(MailApp.SYSTEM_DEFAULT)
        val open = assertIs<SendResult.OpenedInMailApp>(await(vm) { it.result != null || it.error != null }.result)
        assertTrue(open.canMarkSent)
        // The opener receives exactly one file, an .eml message that the mail program can open.
        assertTrue(opened.single().name.endsWith(".eml"))
        val db = company!!.session.requireDb()
        // Handing the mail over does not change the status; it stays FINALIZED until the user
        // confirms.
        assertEquals(SalesDocStatus.FINALIZED, SalesRepository.findHeaderById(db, id)!!.status)

        vm.markAsSent()
        assertEquals(1, await(vm) { it.sentCount > 0 }.sentCount)
        assertEquals(SalesDocStatus.SENT, SalesRepository.findHeaderById(db, id)!!.status)
        // The mail-program path sends nothing over SMTP.
        assertEquals(0, server.receivedMessages.size)
    }

    @Test
    fun `an action still running when another document is loaded leaves that document alone`() {
        // The latch blocks the opener, so openInMailApp is still running when the second document
        // is loaded.
        val release = CountDownLatch(1)
        val (vm, id) = setUp(opener = FileOpener { release.await(); true })
        val c = company!!
        val other = c.finalized(c.draft(NumberSequenceDocType.RECHNUNG, c.line(1, "Wartung", "1", "80.00", 19)))
        vm.load(id)
        await(vm) { !it.loading }
        vm.openInMailApp(MailApp.SYSTEM_DEFAULT)

        vm.load(other.id)
        // busy is still true because the first action is held in the opener.
        assertTrue(vm.state.value.busy)
        // Releasing the latch lets the first action finish. Its result must not be applied to the
        // document loaded meanwhile.
        release.countDown()
        val after = await(vm) { !it.busy && !it.loading }
        assertEquals(other.id, after.documentId)
        assertNull(after.result)
    }
}
