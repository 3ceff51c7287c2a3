/*
 * Tests the catalog item and unit use cases on a fresh CompanyTestDb. The item side covers
 * creating, duplicating, archiving, restoring, updating and searching. The unit side covers
 * creating, listing and deleting. Each use case takes the database, company id, profile and
 * timestamp. The assertions check the returned values and also the stored rows and counts.
 */
package de.jalletix.domain.catalog

import de.jalletix.core.error.Outcome
import de.jalletix.core.money.UnitPrice
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CatalogItemsTest {
    private val t = CompanyTestDb()
    private val profile = "local"

    @AfterTest
    fun close() = t.close()

    /**
     * Every item from this helper has a price of 78,00 and notes made only of spaces, so tests
     * vary just the SKU and name.
     */
    private fun input(sku: String?, name: String) = CatalogItemInput(
        sku = sku, name = name, description = null, itemType = CatalogItemType.SERVICE, unitId = null,
        netPrice = UnitPrice.parseGerman("78,00"), vatCodeId = null, revenueAccountId = null,
        costAccountId = null, notes = "  ",
    )

    private fun <T> Outcome<T>.value(): T = assertIs<Outcome.Success<T>>(this).value

    @Test
    fun `an item is created, duplicated, archived and restored`() {
        // SKU and name are trimmed, and the all-space notes are stored as null.
        val item = CreateCatalogItemUseCase().execute(t.db, t.companyId, profile, input(" LEI-100 ", " Elektroplanung "), t.now).value()
        assertEquals("LEI-100", item.sku)
        assertNull(item.notes)

        // The copy gets " (Kopie)" appended to its name, no SKU, and the same net price.
        val copy = DuplicateCatalogItemUseCase().execute(t.db, t.companyId, profile, item.id, t.now).value()
        assertEquals("Elektroplanung (Kopie)", copy.name)
        assertNull(copy.sku)
        assertEquals(UnitPrice.parseGerman("78"), CatalogItemRepository.findById(t.db, copy.id)!!.netPrice)

        // The unknown id is skipped without failing the batch, so two items are archived.
        assertEquals(2, ArchiveCatalogItemUseCase().executeMany(t.db, t.companyId, profile, listOf(item.id, copy.id, "unknown"), t.now).value())
        RestoreCatalogItemUseCase().execute(t.db, t.companyId, profile, copy.id, t.now).value()

        val search = SearchCatalogItemsUseCase()
        // The restored copy and the still archived original split the two items into counts of 1
        // and 1.
        assertEquals(CatalogItemTabCounts(2, 1, 1), search.counts(t.db, t.companyId, null))
        // The lowercase query matches "(Kopie)", so the search ignores case.
        val active = search.execute(t.db, t.companyId, active = true, queryText = "kopie", page = 0)
        assertEquals(listOf(copy.id), active.items.map { it.id })
        // Five audit entries: create, duplicate, two archives, restore.
        assertEquals(5L, t.db.auditQueries.selectLastAuditEvent().executeAsOne().sequence)
    }

    @Test
    fun `a taken SKU or a blank name is refused, an item keeps its own SKU on update`() {
        val create = CreateCatalogItemUseCase()
        val first = create.execute(t.db, t.companyId, profile, input("A-1", "Kabel"), t.now).value()
        val second = create.execute(t.db, t.companyId, profile, input("A-2", "Schalter"), t.now).value()

        // A1 is already taken by the first item, so this create is refused.
        assertIs<Outcome.Failure>(create.execute(t.db, t.companyId, profile, input("A-1", "Noch ein Kabel"), t.now))
        // A name made only of spaces counts as blank.
        assertIs<Outcome.Failure>(create.execute(t.db, t.companyId, profile, input(null, "   "), t.now))
        val update = UpdateCatalogItemUseCase()
        // The second item cannot take the first item's SKU, while the first item may keep its own
        // A-1 on update.
        assertIs<Outcome.Failure>(update.execute(t.db, t.companyId, profile, second.id, input("A-1", "Schalter"), t.now))
        val renamed = update.execute(t.db, t.companyId, profile, first.id, input("A-1", "Kabel NYM"), t.now).value()
        assertEquals("Kabel NYM", CatalogItemRepository.findById(t.db, renamed.id)!!.name)
        // The refused calls left nothing behind, so only the two items exist.
        assertEquals(2L, SearchCatalogItemsUseCase().counts(t.db, t.companyId, null).all)
    }

    @Test
    fun `units get a free code from their name, and a unit in use or a standard unit is not deleted`() {
        val standard = t.standardUnit("HUR", "Stunde")
        val create = CreateUnitUseCase()
        val first = create.execute(t.db, t.companyId, profile, "Pauschale", null, t.now).value()
        val second = create.execute(t.db, t.companyId, profile, "Pauschalen", null, t.now).value()
        // The code is the first five letters of the name in capitals. "Pauschalen" would give
        // PAUSC again, so it gets PAUS2.
        assertEquals("PAUSC", first.code)
        assertEquals("PAUS2", second.code)
        // The explicit code "hur" clashes with the standard unit HUR regardless of case.
        assertIs<Outcome.Failure>(create.execute(t.db, t.companyId, profile, "Stunden", "hur", t.now))

        CreateCatalogItemUseCase().execute(t.db, t.companyId, profile, input(null, "Montage").copy(unitId = first.id), t.now).value()
        val delete = DeleteUnitUseCase()
        // A unit in use by an item cannot be deleted, and neither can a standard unit.
        assertIs<Outcome.Failure>(delete.execute(t.db, t.companyId, profile, first.id, t.now))
        assertIs<Outcome.Failure>(delete.execute(t.db, t.companyId, profile, standard, t.now))
        // Deleting an unused custom unit succeeds, but as the check below shows, the unit is
        // archived rather than removed.
        delete.execute(t.db, t.companyId, profile, second.id, t.now).value()

        val rows = ListUnitsUseCase().executeWithUsage(t.db, t.companyId)
        // The usage list leaves out the archived PAUS2 and counts the one item on PAUSC.
        assertEquals(mapOf("HUR" to 0L, "PAUSC" to 1L), rows.associate { it.unit.code to it.usageCount })
        assertTrue(UnitRepository.findById(t.db, second.id)!!.archived)
        assertFalse(UnitRepository.findById(t.db, first.id)!!.archived)
    }
}
