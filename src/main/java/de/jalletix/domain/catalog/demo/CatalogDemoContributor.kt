/*
 * Seeds a fixed list of demo catalog items for the context's company. The VAT code and revenue
 * account are looked up once per run, and each item's unit is resolved by its code. Every
 * resulting CatalogItem is inserted with the same creation and update time from the context. Items
 * whose SKU already exists are skipped, so a repeated run adds only the missing ones and never
 * changes existing entries.
 */
package de.jalletix.domain.catalog.demo

import de.jalletix.core.ids.IdGenerator
import de.jalletix.core.money.UnitPrice
import de.jalletix.domain.catalog.CatalogItem
import de.jalletix.domain.catalog.CatalogItemRepository
import de.jalletix.domain.catalog.CatalogItemType
import de.jalletix.domain.catalog.UnitRepository
import de.jalletix.domain.demo.DemoContext
import de.jalletix.domain.demo.DemoContributor

/**
 * Legt Demo-Artikel und -Leistungen an. Positionen, deren Artikelnummer bereits existiert,
 * werden übersprungen.
 */
class CatalogDemoContributor : DemoContributor {

    override val order: Int = 20

    override suspend fun seed(ctx: DemoContext) {
        val taxDb = ctx.db
        val companyId = ctx.companyId
        // If the company has no tax code "UST19", this is null and every seeded item is stored
        // without a VAT code.
        val ust19Id = CatalogItemRepository.taxCodeOptions(taxDb, companyId)
            .firstOrNull { it.code == "UST19" }?.id
        // The same applies to account "8400": if it is missing, revenueAccountId stays null
        // instead of failing the seed.
        val revenueId = CatalogItemRepository.accountOptions(taxDb, companyId)
            .firstOrNull { it.number == "8400" }?.id

        for (def in items) {
            // Matching is by SKU only, so an existing item with that SKU is left untouched even if
            // its name, price or active flag differ from the definition below.
            if (CatalogItemRepository.findBySku(taxDb, companyId, def.sku) != null) continue
            // If the unit code is not found for this company, the item is still inserted, with
            // unitId null.
            val unitId = UnitRepository.findByCode(taxDb, companyId, def.unitCode)?.id
            // The net price strings use German formatting, with a dot for thousands and a comma
            // for decimals, as in "1.450,00". Some carry four decimal places, as in "1,2900".
            CatalogItemRepository.insert(
                taxDb,
                CatalogItem(
                    id = IdGenerator.newId(),
                    companyId = companyId,
                    sku = def.sku,
                    name = def.name,
                    description = def.description,
                    itemType = def.type,
                    unitId = unitId,
                    netPrice = UnitPrice.parseGerman(def.netPriceGerman),
                    vatCodeId = ust19Id,
                    revenueAccountId = revenueId,
                    costAccountId = null,
                    active = def.active,
                    notes = null,
                    createdAt = ctx.now,
                    updatedAt = ctx.now,
                ),
            )
        }
    }

    /**
     * The definitions are inserted in list order. LEI-090 is seeded with active = false, so it
     * exists as an archived entry from the start.
     */
    private val items: List<DemoItemDef> = listOf(
        // Leistungen.
        DemoItemDef(
            "LEI-100", "Elektroplanung",
            "Erstellung eines Elektroplans für die Baumaßnahme inkl. Lastenberechnung.",
            CatalogItemType.SERVICE, "HUR", "78,00", active = true,
        ),
        DemoItemDef(
            "LEI-110", "Montage Unterverteilung",
            "Montage und Anschluss einer neuen Unterverteilung nach VDE 0100.",
            CatalogItemType.SERVICE, "C62", "1.450,00", active = true,
        ),
        DemoItemDef(
            "LEI-120", "Prüfung DGUV V3",
            "Wiederkehrende Prüfung ortsfester elektrischer Anlagen nach DGUV V3.",
            CatalogItemType.SERVICE, "C62", "1.585,00", active = true,
        ),
        // Produkte.
        DemoItemDef(
            "ART-2210", "NYM-J 3×1,5 mm²",
            "Mantelleitung, 3-adrig, Querschnitt 1,5 mm².",
            CatalogItemType.PRODUCT, "MTR", "1,2900", active = true,
        ),
        DemoItemDef(
            "ART-2214", "NYM-J 5×2,5 mm²",
            "Mantelleitung, 5-adrig, Querschnitt 2,5 mm².",
            CatalogItemType.PRODUCT, "MTR", "2,8500", active = true,
        ),
        DemoItemDef(
            "ART-3102", "Leitungsschutzschalter B16",
            "Sicherungsautomat, Charakteristik B, Nennstrom 16 A.",
            CatalogItemType.PRODUCT, "H87", "4,60", active = true,
        ),
        // Weitere Leistung.
        DemoItemDef(
            "LEI-150", "Anfahrt Stadtgebiet",
            "Anfahrtspauschale für Einsätze innerhalb des Stadtgebiets.",
            CatalogItemType.SERVICE, "C62", "35,00", active = true,
        ),
        // Eine archivierte Leistung.
        DemoItemDef(
            "LEI-090", "Notdienst-Zuschlag",
            "Zuschlag für Einsätze außerhalb der regulären Geschäftszeiten.",
            CatalogItemType.SERVICE, "HUR", "45,00", active = false,
        ),
    )
}
