/*
 * Tests the logging pieces. It covers the file logger's redaction and its size-based rotation, and
 * the redactor's handling of registered terms, key-value secrets and tax numbers. It also covers
 * names registered from an open company session and dropped after close, and the error reporter,
 * which folds repeats together and stays silent after a company close. The redactor holds its
 * terms globally, so the second test clears them in finally.
 */
package de.jalletix.domain.logging

import de.jalletix.data.driver.DriverFactory
import de.jalletix.data.secret.InMemorySecretStore
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.company.CompanyWorkspaceService
import de.jalletix.domain.company.NewCompanyRequest
import de.jalletix.domain.session.CompanyCloseTracker
import de.jalletix.domain.session.CompanySession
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
        // The IBAN, the e-mail address and the euro amount come out as [IBAN], [email] and
        // [amount] in the written line.
        Log.info("Bank", "Import DE89 3704 0044 0532 0130 00 von max@example.com über 1.234,56 €")
        val line = File(dir, AppLogger.LOG_NAME).readText()
        assertTrue(line.contains("INFO  [Bank] Import [IBAN] von [email] über [amount]"), line)

        // With 200 bytes per file and 60-character messages, six warnings spill over several
        // files; rotation keeps jalletix.log, .1 and .2 and never creates .3, so maxFiles counts
        // the current file too.
        val small = AppLogger(dir, maxBytes = 200, maxFiles = 3)
        repeat(6) { small.warn("T", "x".repeat(60)) }
        assertEquals(listOf("jalletix.log", "jalletix.log.1", "jalletix.log.2"), small.files().map { it.name })
        assertFalse(File(dir, "jalletix.log.3").exists())
    }

    @Test
    fun `registered names, sensitive keys and tax ids are scrubbed, plain numbers stay`() {
        // HOLZWURM GMBH matches the registered Holzwurm GmbH whatever its case, and the value
        // after customer= is hidden. The tax number is replaced while 2048 stays, and the
        // two-letter term leaves ab 12.3.4 unchanged.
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
    fun `the open company's own and its customers' names are redacted, and dropped once it is closed`() {
        val paths = WorkspacePaths(Files.createTempDirectory("redact").toFile()).also { it.ensureAppRoot() }
        val service = CompanyWorkspaceService(paths, InMemorySecretStore(), DriverFactory.openRegistryDatabase(paths.registryDbFile))
        val session = CompanySession(service, paths)
        session.adopt(service.create(NewCompanyRequest(name = "Holzwurm", legalName = "Holzwurm Zimmerei GmbH", street = "Hauptstr. 1", postalCode = "10115", city = "Berlin")))
        // Inserts a customer straight through the driver, so registerCompanyNames has a customer
        // name to pick up besides the company's legal name.
        session.requireOpen().driver!!.execute(
            null,
            "INSERT INTO customer (id, company_id, customer_number, type, first_name, last_name, created_at, updated_at) " +
                "VALUES ('k1', '${session.requireCompanyId()}', 'K-1', 'PERSON', 'Erika', 'Mustermann', '2026-01-01T00:00:00Z', '2026-01-01T00:00:00Z')",
            0,
        )
        LogRedactor.registerCompanyNames(session)
        assertEquals("[name] mahnt [name]", LogRedactor.redact("Holzwurm Zimmerei GmbH mahnt Erika Mustermann"))

        // Registering again from the closed session leaves Holzwurm unredacted.
        session.close()
        LogRedactor.registerCompanyNames(session)
        assertEquals("Holzwurm", LogRedactor.redact("Holzwurm"))
    }

    @Test
    fun `a repeat within two seconds is collapsed and an error right after a company close is not shown`() {
        val reporter = ErrorReporter()
        // The user sees a generic German message instead of the exception text, and the same
        // exception reported again straight away keeps the first report's id.
        reporter.report(IllegalStateException("kaputt"))
        val first = reporter.current.value!!
        assertEquals("Ein unerwarteter Fehler ist aufgetreten.", first.error.what)
        reporter.report(IllegalStateException("kaputt"))
        assertEquals(first.id, reporter.current.value!!.id)

        reporter.dismiss()
        // markClosed just before an error about a closed database connection makes the reporter
        // show nothing.
        CompanyCloseTracker.markClosed()
        reporter.report(IllegalStateException("database connection closed"))
        assertNull(reporter.current.value)
    }
}
