/*
 * Checks how MailAppLauncher hands a prepared message to a mail program. Every outside effect is
 * replaced by recording lambdas: commands it would run, files it would open, which paths exist,
 * environment variables and sandbox state. Depending on the host OS and the installed apps, it
 * either runs a command or writes an .eml draft and opens it with the system. The tests then
 * inspect the recorded commands and opened files.
 */
package de.jalletix.domain.mail

import de.jalletix.core.error.Outcome
import jakarta.mail.Session
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import java.io.File
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class MailAppLauncherTest {
    @TempDir lateinit var temp: File

    private val opened = mutableListOf<File>()
    private val commands = mutableListOf<LaunchCommand>()
    /**
     * These attachment bytes include negative values, so the round-trip checks compare binary
     * content byte for byte.
     */
    private val pdf = byteArrayOf(37, 80, 68, 70, -30, -29, -49, -45)

    private fun message(to: String = "kunde@beispiel.example") = MailMessage(
        to = listOf(to), subject = "Rechnung RE-2026-0042", body = "Guten Tag,\nanbei die Rechnung.",
        attachments = listOf(MailAttachment("Rechnung_RE-2026-0042.pdf", pdf, "application/pdf")),
    )

    /**
     * Builds a launcher over temp/mail. Its runner records each command and returns the given
     * outcome, its opener records each file and reports success, and only paths in installed
     * exist. ProgramFiles is answered with C:\Programme, matching the Thunderbird path the third
     * test marks as installed.
     */
    private fun launcher(
        os: HostOs,
        installed: Set<String> = emptySet(),
        outcome: ProcessOutcome = ProcessOutcome(0),
        sandboxed: Boolean = false,
    ) = MailAppLauncher(
        File(temp, "mail"), os = os,
        runner = { command, _ -> commands += command; outcome },
        opener = { file -> opened += file; true },
        exists = { it.path in installed },
        env = { if (it == "ProgramFiles") "C:\\Programme" else null },
        sandboxed = { sandboxed },
    )

    @Test
    fun `the eml route hands an unsent draft with its attachment to the system, also for a chosen app in the sandbox`() {
        // Host OTHER has no app route. On a sandboxed Mac, even an explicit APPLE_MAIL choice is
        // not used. Both results report SYSTEM_DEFAULT.
        val plain = launcher(HostOs.OTHER).open(null, message())
        val sandbox = launcher(HostOs.MAC, setOf("/System/Applications/Mail.app"), sandboxed = true)
            .open(MailApp.APPLE_MAIL, message())
        for (result in listOf(plain, sandbox)) {
            assertEquals(MailApp.SYSTEM_DEFAULT, assertIs<Outcome.Success<MailLaunchResult>>(result).value.app)
        }
        // No command ran in either case, and both drafts went through the opener.
        assertTrue(commands.isEmpty())
        assertEquals(2, opened.size)
        // Parses the last opened file as MIME. This shows the draft carries the subject, the
        // X-Unsent header set to 1, and the attachment as its second body part.
        val eml = MimeMessage(Session.getInstance(Properties()), opened.last().inputStream())
        assertEquals("Rechnung RE-2026-0042", eml.subject)
        assertEquals("1", eml.getHeader("X-Unsent", null))
        val attachment = (eml.content as MimeMultipart).getBodyPart(1)
        assertEquals("Rechnung_RE-2026-0042.pdf", attachment.fileName)
        assertContentEquals(pdf, attachment.inputStream.readBytes())
    }

    @Test
    fun `Apple Mail gets the message through osascript, and a refused automation permission is explained`() {
        val mail = setOf("/System/Applications/Mail.app")
        // With Mail.app present, options() lists Apple Mail before the system default.
        assertEquals(listOf(MailApp.APPLE_MAIL, MailApp.SYSTEM_DEFAULT), launcher(HostOs.MAC, mail).options())

        // Passing null as the app still leads to Apple Mail here, since the single recorded
        // command starts with osascript.
        assertIs<Outcome.Success<MailLaunchResult>>(launcher(HostOs.MAC, mail).open(null, message()))
        val argv = commands.single().argv
        assertEquals("/usr/bin/osascript", argv.first())
        assertTrue("Rechnung RE-2026-0042" in argv && "kunde@beispiel.example" in argv)
        // The last argument names a file that holds the attachment bytes.
        assertContentEquals(pdf, File(argv.last()).readBytes())

        // An exit code of 1 with this stderr text is turned into the specific failure message
        // checked below.
        val denied = launcher(HostOs.MAC, mail, ProcessOutcome(1, stderr = "Not authorized to send Apple events to Mail. (-1743)"))
        val failure = assertIs<Outcome.Failure>(denied.open(MailApp.APPLE_MAIL, message()))
        assertEquals("JalleTix darf Apple Mail nicht steuern.", failure.error.what)
    }

    @Test
    fun `Thunderbird composes from its command line, an address with an apostrophe goes as eml instead`() {
        val thunderbird = setOf("C:\\Programme\\Mozilla Thunderbird\\thunderbird.exe")
        // ProcessOutcome(null), named running here, still yields Success for Thunderbird.
        val running = ProcessOutcome(null)
        assertIs<Outcome.Success<MailLaunchResult>>(launcher(HostOs.WINDOWS, thunderbird, running).open(MailApp.THUNDERBIRD, message()))
        val compose = commands.single().argv
        assertEquals(listOf("C:\\Programme\\Mozilla Thunderbird\\thunderbird.exe", "-compose"), compose.take(2))
        // Each field of the -compose argument is wrapped in single quotes.
        assertTrue(compose[2].startsWith("to='kunde@beispiel.example',subject='Rechnung RE-2026-0042',message='"))

        // An apostrophe in the recipient leads to the eml route instead. The command count stays
        // at one, and exactly one file is opened.
        val apostrophe = launcher(HostOs.WINDOWS, thunderbird, running).open(MailApp.THUNDERBIRD, message(to = "o'neil@beispiel.example"))
        assertEquals(MailApp.SYSTEM_DEFAULT, assertIs<Outcome.Success<MailLaunchResult>>(apostrophe).value.app)
        assertEquals(1, commands.size)
        assertEquals(1, opened.size)
    }
}
