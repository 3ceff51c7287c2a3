package de.jalletix.domain.catalog

import de.jalletix.data.db.JalleTixDatabase

/** Lists a company's active units. */
class ListUnitsUseCase {
    /**
     * Returns only active units. executeWithUsage runs one separate usage query for each unit.
     */
    fun execute(
        db: JalleTixDatabase,
        companyId: String,
    ): List<CatalogUnit> = UnitRepository.listActive(db, companyId)

    /** Every active unit with its usage count. */
    fun executeWithUsage(
        db: JalleTixDatabase,
        companyId: String,
    ): List<CatalogUnitRow> =
        UnitRepository.listActive(db, companyId).map { unit ->
            CatalogUnitRow(unit, UnitRepository.usageCount(db, unit.id))
        }
}
