/*
 * Exercises the catalog screens' view models on a fresh company session per test instance, closed
 * after each test: the item editor and the items list, the units dialog held inside
 * ItemsViewModel, and the CSV import wizard. Each test writes through one view model and checks
 * the result through another, so what is seen has gone through the database.
 */
package de.jalletix.app.screens.catalog

import de.jalletix.app.screens.contacts.openTestSession
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CatalogViewModelsTest {
    private val session = openTestSession()

    @AfterTest
    fun close() = session.close()

    /**
     * Fills a new item and returns the editor state after save; load(null) starts a blank item,
     * and price is German-formatted text with a comma as decimal separator.
     */
    private fun saveItem(sku: String, name: String, price: String): ItemEditorUiState {
        val vm = ItemEditorViewModel(session)
        vm.load(null)
        vm.setSku(sku); vm.setName(name); vm.setNetPriceText(price)
        vm.save()
        return vm.state.value
    }

    @Test
    fun `the item editor saves an item that the list shows, and the list archives it into the archived tab`() {
        val saved = saveItem("LEI-1", "Elektroplanung", "95,00")
        assertTrue(saved.saved, saved.error.toString())
        val items = ItemsViewModel(session)
        items.refresh()
        val item = items.state.value.items.single()
        assertEquals("Elektroplanung", item.name)
        items.toggleSelect(item.id)
        items.archiveSelected()
        // Archiving removes the item from the active list; setFilter(false) switches to the
        // archived tab, where its id is the only one.
        assertTrue(items.state.value.items.isEmpty())
        items.setFilter(false)
        assertEquals(listOf(item.id), items.state.value.items.map { it.id })
    }

    @Test
    fun `the units dialog adds a unit, lists it with the others and renames it, and the items list names it anew`() {
        val items = ItemsViewModel(session)
        items.setNewUnitName("Palette")
        items.addUnit()
        assertNull(items.state.value.error)
        assertTrue(items.state.value.showUnitsDialog)
        val added = items.state.value.unitRows.single { it.unit.name == "Palette" }
        // A successful add empties the input field.
        assertEquals("", items.state.value.newUnitName)
        items.renameUnit(added.unit.id, "Europalette")
        assertNull(items.state.value.error)
        assertEquals("Europalette", items.state.value.unitRows.single { it.unit.id == added.unit.id }.unit.name)
        // After refresh the list's own unit list carries the new name as well.
        items.refresh()
        assertEquals("Europalette", items.state.value.units.single { it.id == added.unit.id }.name)
    }

    @Test
    fun `the catalog CSV wizard imports a file with one bad price and reports one item`() {
        val vm = CatalogCsvImportWizardViewModel(session)
        vm.loadFile("artikel.csv", "Art.-Nr.;Bezeichnung;Typ;Preis netto\nLEI-1;Planung;Leistung;1.450,50\nLEI-2;Prüfung;Leistung;abc\n".toByteArray())
        // Three steps take the wizard from the loaded file to the preview and the fourth runs the
        // import. "1.450,50" is a German price with thousands separator and parses, "abc" does
        // not, so only the first row is valid and imported.
        vm.goNext(); vm.goNext(); vm.goNext()
        assertEquals(listOf(true, false), vm.state.value.preview.map { it.isValid })
        vm.goNext()
        assertEquals(1, vm.state.value.importedCount)
        val items = ItemsViewModel(session).also { it.refresh() }
        assertEquals(listOf("Planung"), items.state.value.items.map { it.name })
    }
}
