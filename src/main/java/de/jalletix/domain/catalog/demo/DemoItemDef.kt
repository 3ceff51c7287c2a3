package de.jalletix.domain.catalog.demo

import de.jalletix.domain.catalog.CatalogItemType

/**
 * Eine Demo-Position in reinen Rohwerten. Die Beziehungen zu Einheit, Steuersatz und Erlöskonto
 * ergeben sich aus dem Kontext und werden erst beim Einfügen aufgelöst.
 */
internal data class DemoItemDef(
    val sku: String,
    val name: String,
    val description: String,
    val type: CatalogItemType,
    val unitCode: String,
    val netPriceGerman: String,
    val active: Boolean,
)
