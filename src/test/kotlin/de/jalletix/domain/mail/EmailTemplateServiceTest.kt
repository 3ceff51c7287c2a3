/*
 * Checks EmailTemplateService against a company freshly created in a temporary workspace. A saved
 * template is read back for its own document type and for related invoice types. A blank subject
 * is refused without touching the stored template, and a reset restores the default.
 */
package de.jalletix.domain.mail

import de.jalletix.core.error.Outcome
import de.jalletix.core.ids.SystemAppClock
import de.jalletix.data.driver.DriverFactory
import de.jalletix.data.secret.InMemorySecretStore
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.company.CompanyWorkspaceService
import de.jalletix.domain.company.NewCompanyRequest
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.session.CompanySession
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class EmailTemplateServiceTest {
    /**
     * Each test instance gets its own temporary directory, so the registry and company databases
     * start empty.
     */
    private val paths = WorkspacePaths(Files.createTempDirectory("mail-templates").toFile()).also { it.ensureAppRoot() }
    private val registry = DriverFactory.openRegistryDatabase(paths.registryDbFile)
    /**
     * The session adopts the company created here, which gives the service an open company to
     * store templates in.
     */
    private val session = CompanySession(CompanyWorkspaceService(paths, InMemorySecretStore(), registry), paths).also {
        it.adopt(
            CompanyWorkspaceService(paths, InMemorySecretStore(), registry).create(
                NewCompanyRequest(name = "Muster", legalName = "Muster GmbH", street = "Hauptstr. 1", postalCode = "10115", city = "Berlin"),
            ),
        )
    }

    @Test
    fun `an edited template holds for its document type and the invoices that share it, and resets to the default`() {
        val templates = EmailTemplateService(session, SystemAppClock)
        val edited = EmailTemplate("Ihre {Dokumentart} {Nummer}", "Hallo {Ansprechpartner},\nanbei Ihre {Dokumentart}.")
        assertEquals(templates.default(NumberSequenceDocType.RECHNUNG), templates.template(NumberSequenceDocType.RECHNUNG))

        assertIs<Outcome.Success<Unit>>(templates.save(NumberSequenceDocType.RECHNUNG, edited))
        // RECHNUNG and SCHLUSSRECHNUNG read the same stored template, while ANGEBOT keeps its
        // default.
        assertEquals(edited, templates.template(NumberSequenceDocType.SCHLUSSRECHNUNG))
        assertEquals(templates.default(NumberSequenceDocType.ANGEBOT), templates.template(NumberSequenceDocType.ANGEBOT))

        // A subject of only spaces is refused as a Failure, and the template saved before stays in
        // place.
        assertIs<Outcome.Failure>(templates.save(NumberSequenceDocType.RECHNUNG, edited.copy(subject = "  ")))
        assertEquals(edited, templates.template(NumberSequenceDocType.RECHNUNG))

        // Resetting ABSCHLAGSRECHNUNG also brings RECHNUNG back to the default, so these invoice
        // types share one stored entry.
        templates.reset(NumberSequenceDocType.ABSCHLAGSRECHNUNG)
        assertEquals(templates.default(NumberSequenceDocType.RECHNUNG), templates.template(NumberSequenceDocType.RECHNUNG))
    }
}
