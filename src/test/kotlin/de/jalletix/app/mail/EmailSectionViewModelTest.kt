/*
 * Drives the e-mail settings view model against an in-process GreenMail SMTP server. The test
 * saves an account, tests its login once with the stored password and once with a wrong one, and
 * saves an edited quote template. Accounts and secrets live in in-memory stores, and templates are
 * kept in the SalesCompany session. The session is closed after the test.
 */
package de.jalletix.app.mail

import com.icegreen.greenmail.junit5.GreenMailExtension
import com.icegreen.greenmail.util.ServerSetupTest
import de.jalletix.app.screens.settings.EmailSectionState
import de.jalletix.app.screens.settings.EmailSectionViewModel
import de.jalletix.data.secret.InMemorySecretStore
import de.jalletix.domain.licensing.inMemoryPreferences
import de.jalletix.domain.mail.EmailAccountStore
import de.jalletix.domain.mail.EmailTemplateService
import de.jalletix.domain.mail.SmtpMailSender
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.sales.SalesCompany
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.extension.RegisterExtension
import org.junit.jupiter.api.io.TempDir

class EmailSectionViewModelTest {
    @JvmField
    @RegisterExtension
    val server = GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())

    @TempDir lateinit var root: File
    /**
     * Kept so close() can shut the session even if the test fails after creating it. It stays null
     * if no company was made.
     */
    private var company: SalesCompany? = null

    @AfterTest
    fun close() {
        company?.session?.close()
    }

    private fun await(vm: EmailSectionViewModel, what: (EmailSectionState) -> Boolean): EmailSectionState =
        runBlocking { withTimeout(20_000) { vm.state.first(what) } }

    @Test
    fun `the saved account's connection test logs in at the SMTP server and a template edit is saved`() {
        val c = SalesCompany(File(root, "data")).also { company = it }
        server.setUser("buero@muster.example", "buero@muster.example", "geheim")
        val store = EmailAccountStore(inMemoryPreferences(), InMemorySecretStore())
        val templates = EmailTemplateService(c.session, c.clock)
        // allowPlaintextForTests lets the sender log in over GreenMail's unencrypted SMTP.
        val vm = EmailSectionViewModel(store, templates, SmtpMailSender(allowPlaintextForTests = true))
        // Templates load in the background; waiting until they are present keeps the edits below
        // from racing that load.
        await(vm) { it.savedTemplates.isNotEmpty() }

        vm.edit { it.copy(address = "buero@muster.example", host = "127.0.0.1", port = server.smtp.port) }
        vm.setPassword("geheim")
        vm.saveAccount()
        // hasPassword turning true marks the save as finished. accountDirty being false shows that
        // the form now matches what was stored.
        val saved = await(vm) { it.hasPassword }
        assertFalse(saved.accountDirty)
        // The password field is empty again: the test reads the stored password.
        vm.testConnection()
        val tested = await(vm) { !it.testing && it.accountFeedback != null }
        assertEquals("Die Anmeldung beim Mail-Server hat geklappt.", tested.accountFeedback!!.text)
        assertFalse(tested.accountFeedback!!.error)
        // The connection test only logs in, so GreenMail has received no message.
        assertEquals(0, server.receivedMessages.size)

        vm.setPassword("falsch")
        vm.testConnection()
        // A password typed into the field is used for the test in place of the stored one, so the
        // wrong password gives error feedback.
        assertTrue(await(vm) { !it.testing && it.accountFeedback != null }.accountFeedback!!.error)

        vm.selectTemplateType(NumberSequenceDocType.ANGEBOT)
        vm.editTemplate { it.copy(subject = "Ihr Angebot {Nummer}") }
        assertTrue(vm.state.value.templateDirty)
        vm.saveTemplate()
        // saveTemplate clears the dirty flag synchronously, and the service then returns the new
        // subject with its placeholder unchanged.
        assertFalse(vm.state.value.templateDirty)
        assertEquals("Ihr Angebot {Nummer}", templates.template(NumberSequenceDocType.ANGEBOT).subject)
    }
}
