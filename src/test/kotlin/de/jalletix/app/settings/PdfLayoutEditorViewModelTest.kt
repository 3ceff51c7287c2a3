/*
 * Sets up a company workspace in a temporary directory, with a registry database, an in-memory
 * secret store and an adopted session. On top of it sits a PdfLayoutService backed by the sales
 * PDF export. The test drives PdfLayoutEditorViewModel through loading the rendered page, dragging
 * the info block 8 mm down and saving. The layout the service then holds must equal the normalized
 * draft the editor had after the drag.
 */
package de.jalletix.app.settings

import de.jalletix.app.screens.settings.pdflayout.DragMode
import de.jalletix.app.screens.settings.pdflayout.LayoutGeometry
import de.jalletix.app.screens.settings.pdflayout.PdfLayoutEditorViewModel
import de.jalletix.data.driver.DriverFactory
import de.jalletix.data.secret.InMemorySecretStore
import de.jalletix.data.workspace.WorkspacePaths
import de.jalletix.domain.company.CompanyWorkspaceService
import de.jalletix.domain.company.NewCompanyRequest
import de.jalletix.domain.letterpaper.PdfLayoutService
import de.jalletix.domain.sales.SalesExportUseCase
import de.jalletix.domain.sales.SalesRenderService
import de.jalletix.domain.session.CompanySession
import de.jalletix.einvoice.desktop.MustangEInvoiceWriter
import de.jalletix.model.invoice.PdfLayout
import de.jalletix.model.invoice.PdfLayoutBlock
import de.jalletix.pdf.PdfRendererImpl
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class PdfLayoutEditorViewModelTest {
    private val paths = WorkspacePaths(Files.createTempDirectory("pdflayout-editor").toFile()).also { it.ensureAppRoot() }
    private val registry = DriverFactory.openRegistryDatabase(paths.registryDbFile)
    private val workspaces = CompanyWorkspaceService(paths, InMemorySecretStore(), registry)
    /**
     * adopt opens the newly created company in the session that both the export use case and the
     * layout service are given.
     */
    private val session = CompanySession(workspaces, paths).also {
        it.adopt(workspaces.create(NewCompanyRequest(name = "Muster", legalName = "Muster GmbH", street = "Hauptstr. 1", postalCode = "10115", city = "Berlin")))
    }
    private val layouts = PdfLayoutService(
        session, SalesExportUseCase(session, SalesRenderService(session), PdfRendererImpl(), MustangEInvoiceWriter()),
    )

    @Test
    fun `the editor loads the page, a dragged block moves and saving persists the layout`() {
        val vm = PdfLayoutEditorViewModel(layouts)
        // Loading counts as done only once the loaded flag is set, first is non-empty and images
        // are rendered. The 60-second limit covers rendering the page.
        val loaded = runBlocking { withTimeout(60_000) { vm.state.first { it.loaded && it.first.isNotEmpty() && it.images.isNotEmpty() } } }
        val info = assertNotNull(loaded.rect(PdfLayoutBlock.INFO_BLOCK))

        // beginDrag, dragBy and endDrag are called in this order, moving the block as one drag of
        // 0 mm sideways and 8 mm down.
        vm.beginDrag(PdfLayoutBlock.INFO_BLOCK, DragMode.MOVE)
        vm.dragBy(0f, 8f)
        vm.endDrag()
        val moved = vm.state.value
        // The edge may snap to a guide within the magnet range.
        assertEquals(info.yMm + 8f, moved.rect(PdfLayoutBlock.INFO_BLOCK)!!.yMm, LayoutGeometry.SNAP_MM)
        // After the move the draft must differ from a default PdfLayout.
        assertNotEquals(PdfLayout(), moved.draft)

        vm.save()
        val saved = runBlocking { withTimeout(60_000) { vm.state.first { !it.saving && it.feedback != null } } }
        assertFalse(saved.feedback!!.error, saved.feedback.text)
        assertFalse(saved.dirty)
        // The stored layout is compared with the normalized draft, not with the raw one.
        assertEquals(moved.draft.normalized(), layouts.current())
    }
}
