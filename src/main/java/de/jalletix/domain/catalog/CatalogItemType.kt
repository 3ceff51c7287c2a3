package de.jalletix.domain.catalog

/** Art eines Stammdatenartikels (Leistung / Produkt). */
enum class CatalogItemType {
    /**
     * Stored by name, so renaming a constant breaks existing rows.
     */
    SERVICE,
    PRODUCT,
}
