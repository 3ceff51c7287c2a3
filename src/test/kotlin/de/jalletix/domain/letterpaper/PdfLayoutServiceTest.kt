/*
 * Tests saving and previewing PDF layouts for a newly created company. The layout service is wired
 * with the sales export use case, which renders through the PDF renderer and the e-invoice writer.
 * A save is validated first: a refused layout leaves the current layout at its default, and an
 * accepted one becomes current and can be rendered as a preview with its issues listed.
 */
package de.jalletix.domain.letterpaper

import de.jalletix.core.error.Outcome
import de.jalletix.data.driver.DriverFactory
import de.jalletix.data.secret.InMemorySecretStore
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.company.CompanyWorkspaceService
import de.jalletix.domain.company.NewCompanyRequest
import de.jalletix.domain.sales.SalesExportUseCase
import de.jalletix.domain.sales.SalesRenderService
import de.jalletix.domain.session.CompanySession
import de.jalletix.einvoice.desktop.MustangEInvoiceWriter
import de.jalletix.model.invoice.PdfBlockPlacement
import de.jalletix.model.invoice.PdfLayout
import de.jalletix.model.invoice.PdfLayoutBlock
import de.jalletix.model.invoice.PdfPageNumberPosition
import de.jalletix.pdf.PdfLayoutIssueKind
import de.jalletix.pdf.PdfRendererImpl
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class PdfLayoutServiceTest {

    private val paths = WorkspacePaths(Files.createTempDirectory("pdflayout").toFile()).also { it.ensureAppRoot() }
    private val registry = DriverFactory.openRegistryDatabase(paths.registryDbFile)
    private val session = CompanySession(CompanyWorkspaceService(paths, InMemorySecretStore(), registry), paths).also {
        it.adopt(
            CompanyWorkspaceService(paths, InMemorySecretStore(), registry).create(
                NewCompanyRequest(name = "Muster", legalName = "Muster GmbH", street = "Hauptstr. 1", postalCode = "10115", city = "Berlin"),
            ),
        )
    }
    private val layouts = PdfLayoutService(
        session, SalesExportUseCase(session, SalesRenderService(session), PdfRendererImpl(), MustangEInvoiceWriter()),
    )

    @Test
    fun `a layout with a block in the address window is refused, a valid one is saved and previewed`() {
        // Places the title at x 25 mm, y 60 mm, which the save treats as the address window and
        // refuses with a reason naming Adressfenster.
        val blocked = PdfLayout().with(PdfLayoutBlock.TITLE, PdfBlockPlacement(xMm = 25f, yMm = 60f))
        val refused = assertIs<Outcome.Failure>(layouts.save(blocked, null))
        assertTrue(refused.error.why.contains("Adressfenster"), refused.error.why)
        // After the refused save, the current layout still equals the default PdfLayout().
        assertEquals(PdfLayout(), layouts.current())

        val moved = PdfLayout(pageNumberPosition = PdfPageNumberPosition.BOTTOM_CENTER)
        assertIs<Outcome.Success<*>>(layouts.save(moved, null))
        assertEquals(moved, layouts.current())
        val preview = layouts.preview(moved, null)
        // The preview bytes begin with the PDF signature %PDF.
        assertEquals("%PDF", preview.pdf.copyOf(4).decodeToString())
        assertTrue(preview.issues.none { it.kind == PdfLayoutIssueKind.ADDRESS_WINDOW })
        // The fresh company yields no preview candidates.
        assertEquals(emptyList(), layouts.previewCandidates())
    }
}
