/*
 * Tests DocumentsViewModel directly and through DocumentsScreen composed off-screen. The first
 * test imports a PDF receipt, waits for its card, opens it with DocumentViewerViewModel and runs
 * the archive's integrity check. The second stores a chosen category in the list preferences,
 * starts Koin with the documents module and the fixture's session, and renders the screen in an
 * ImageComposeScene under its own ViewModelStoreOwner. It then finds the view model the screen
 * created and reads which category it came back on.
 */
package de.jalletix.app.screens.documents

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import de.jalletix.app.di.documentsModule
import de.jalletix.app.navigation.Route
import de.jalletix.app.shell.AppListPrefs
import de.jalletix.domain.purchases.PurchasesFixture
import de.jalletix.domain.purchases.receiptPdf
import de.jalletix.domain.settings.AppPreferences
import de.jalletix.einvoice.desktop.MustangEInvoiceReader
import de.jalletix.ui.components.LocalRdListPrefs
import de.jalletix.ui.theme.RdPlatform
import de.jalletix.ui.theme.RdTheme
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

class DocumentsViewModelTest {
    private val fx = PurchasesFixture()

    /**
     * The second test starts a global Koin context, which has to be stopped before the next test
     * can start one; the fixture closes after that.
     */
    @AfterTest fun close() {
        stopKoin()
        fx.close()
    }

    @Test
    fun importedDocumentIsListedOpensInTheViewerAndPassesTheIntegrityCheck() = runBlocking<Unit> {
        val vm = DocumentsViewModel(fx.archive, fx.session)
        // The view model loads in the background; the test waits for that before importing.
        withTimeout(20_000) { vm.state.first { !it.loading } }
        vm.importPicked(listOf(Triple("quittung.pdf", receiptPdf("Tankstelle Nord", "Brutto: 50,00"), "application/pdf")))

        val s = withTimeout(20_000) { vm.state.first { st -> st.cards.any { it.fileName == "quittung.pdf" } } }
        // The first category entry is the all-category, counting the one imported card.
        assertEquals(DocumentsStrings.categoryAll to 1, s.categories.first())
        // A card click opens the viewer on the card's id.
        val viewer = DocumentViewerViewModel(fx.archive, MustangEInvoiceReader())
        viewer.load(s.cards.single().id)
        assertEquals(DocumentViewerKind.PDF, viewer.state.value.kind)
        assertEquals(1, viewer.state.value.pdfPageCount)
        // renderPdfPage(0) must return an image for the single page.
        assertNotNull(viewer.renderPdfPage(0))
        vm.checkIntegrity()
        assertTrue(vm.state.value.integrityOk)
    }

    @OptIn(ExperimentalComposeUiApi::class)
    @Test
    fun `the screen comes back on the chosen category after a restart and after leaving it, a route's category wins`() {
        val first = DocumentsViewModel(fx.archive, fx.session)
        first.importPicked(listOf(Triple("quittung.pdf", receiptPdf("Tankstelle Nord", "Brutto: 50,00"), "application/pdf")))
        // Once a second category appears its label is the chosen one; index 0 is the all-category.
        val chosen = runBlocking { withTimeout(20_000) { first.state.first { it.categories.size > 1 } } }.categories[1].first
        // The list preferences as the shell hands them to its screens.
        val prefs = AppListPrefs(AppPreferences(fx.registry.database))
        // Stored under the screen's key before any visit, as an earlier run would have left it.
        prefs.setState("documents", mapOf("category" to chosen))
        startKoin { modules(documentsModule, module { single { fx.session } }) }
        // The first visit is a start (the view model is new and loads in the background), the
        // second comes back to the same view model.
        val owner = object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() }
        // Composes the screen for a route and renders 30 frames 50 ms apart in both frame time and
        // wall time so background loading can finish, then finds the single DocumentsViewModel in
        // the store and returns its selected category.
        fun visit(route: Route.Documents): String {
            val scene = ImageComposeScene(900, 600, Density(1f)) {
                CompositionLocalProvider(LocalViewModelStoreOwner provides owner, LocalRdListPrefs provides prefs) {
                    RdTheme(RdPlatform.Mac) { DocumentsScreen(route) }
                }
            }
            repeat(30) { scene.render(it * 50_000_000L); Thread.sleep(50) }
            scene.close()
            val vm = owner.viewModelStore.keys().map { owner.viewModelStore[it] }.filterIsInstance<DocumentsViewModel>().single()
            return vm.state.value.selectedCategory
        }
        // The first visit restores the category from the preferences, the second returns to the
        // same view model, and the third passes an initial category on the route, which wins but
        // leaves the stored preference unchanged.
        assertEquals(chosen, visit(Route.Documents()))
        assertEquals(chosen, visit(Route.Documents()))
        assertEquals(DocumentsStrings.categoryAll, visit(Route.Documents(initialCategory = DocumentsStrings.categoryAll)))
        assertEquals(chosen, prefs.state("documents")["category"])
        // Clearing the store clears the view models it holds.
        owner.viewModelStore.clear()
    }
}
