package de.jalletix.app.screens.documents

import de.jalletix.domain.purchases.PurchasesFixture
import de.jalletix.domain.purchases.receiptPdf
import de.jalletix.einvoice.desktop.MustangEInvoiceReader
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class DocumentsViewModelTest {
    private val fx = PurchasesFixture()

    @AfterTest fun close() = fx.close()

    @Test
    fun importedDocumentIsListedOpensInTheViewerAndPassesTheIntegrityCheck() = runBlocking<Unit> {
        val vm = DocumentsViewModel(fx.archive, fx.session)
        withTimeout(20_000) { vm.state.first { !it.loading } }
        vm.importPicked(listOf(Triple("quittung.pdf", receiptPdf("Tankstelle Nord", "Brutto: 50,00"), "application/pdf")))

        val s = withTimeout(20_000) { vm.state.first { st -> st.cards.any { it.fileName == "quittung.pdf" } } }
        assertEquals(DocumentsStrings.categoryAll to 1, s.categories.first())
        // A card click opens the viewer on the card's id.
        val viewer = DocumentViewerViewModel(fx.archive, MustangEInvoiceReader())
        viewer.load(s.cards.single().id)
        assertEquals(DocumentViewerKind.PDF, viewer.state.value.kind)
        assertEquals(1, viewer.state.value.pdfPageCount)
        assertNotNull(viewer.renderPdfPage(0))
        vm.checkIntegrity()
        assertTrue(vm.state.value.integrityOk)
    }
}
