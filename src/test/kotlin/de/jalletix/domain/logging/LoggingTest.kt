package de.jalletix.domain.logging

import de.jalletix.domain.session.CompanyCloseTracker
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class LoggingTest {

    @Test
    fun `log lines are redacted and the file rotates when it would grow past the limit`() {
        val dir = Files.createTempDirectory("logs").toFile()
        Log.init(dir)
        Log.info("Bank", "Import DE89 3704 0044 0532 0130 00 von max@example.com über 1.234,56 €")
        val line = File(dir, AppLogger.LOG_NAME).readText()
        assertTrue(line.contains("INFO  [Bank] Import [IBAN] von [email] über [amount]"), line)

        val small = AppLogger(dir, maxBytes = 200, maxFiles = 3)
        repeat(6) { small.warn("T", "x".repeat(60)) }
        assertEquals(listOf("jalletix.log", "jalletix.log.1", "jalletix.log.2"), small.files().map { it.name })
        assertFalse(File(dir, "jalletix.log.3").exists())
    }

    @Test
    fun `registered names, sensitive keys and tax ids are scrubbed, plain numbers stay`() {
        LogRedactor.registerSensitiveTerms(listOf("Holzwurm GmbH", "ab"))
        try {
            assertEquals(
                "Kunde [name] customer=[redacted] Steuernr [Steuernr] Version 2048 MB",
                LogRedactor.redact("Kunde HOLZWURM GMBH customer=Meier Steuernr 21/815/08150 Version 2048 MB"),
            )
            assertEquals("ab 12.3.4", LogRedactor.redact("ab 12.3.4"))
        } finally {
            LogRedactor.clearSensitiveTerms()
        }
    }

    @Test
    fun `a repeat within two seconds is collapsed and an error right after a company close is not shown`() {
        val reporter = ErrorReporter()
        reporter.report(IllegalStateException("kaputt"))
        val first = reporter.current.value!!
        assertEquals("Ein unerwarteter Fehler ist aufgetreten.", first.error.what)
        reporter.report(IllegalStateException("kaputt"))
        assertEquals(first.id, reporter.current.value!!.id)

        reporter.dismiss()
        CompanyCloseTracker.markClosed()
        reporter.report(IllegalStateException("database connection closed"))
        assertNull(reporter.current.value)
    }
}
