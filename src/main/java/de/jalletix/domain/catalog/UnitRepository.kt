package de.jalletix.domain.catalog

import de.jalletix.data.Unit
import de.jalletix.data.db.JalleTixDatabase

object UnitRepository {

    fun toDomain(row: Unit): CatalogUnit = CatalogUnit(
        id = row.id,
        companyId = row.company_id,
        code = row.code,
        name = row.name,
        isCustom = row.is_custom,
        archived = row.archived,
    )

    fun findById(db: JalleTixDatabase, id: String): CatalogUnit? =
        db.catalogQueries.selectUnitById(id).executeAsOneOrNull()?.let { toDomain(it) }

    fun findByCode(db: JalleTixDatabase, companyId: String, code: String): CatalogUnit? =
        db.catalogQueries.selectUnitByCode(companyId, code).executeAsOneOrNull()?.let { toDomain(it) }

    fun listActive(db: JalleTixDatabase, companyId: String): List<CatalogUnit> =
        db.catalogQueries.selectUnitsByCompany(companyId).executeAsList().map { toDomain(it) }

    /**
     * executeAsOne expects exactly one row, which a count query supplies.
     */
    fun usageCount(db: JalleTixDatabase, unitId: String): Long =
        db.catalogQueries.countCatalogItemsUsingUnit(unitId).executeAsOne()

    fun insertCustom(db: JalleTixDatabase, id: String, companyId: String, code: String, name: String) {
        // The final true marks every unit created here as custom, which UpdateUnitUseCase requires
        // before it allows a rename.
        db.catalogQueries.insertUnit(id, companyId, code, name, true)
    }

    fun rename(db: JalleTixDatabase, id: String, code: String, name: String) {
        db.catalogQueries.updateUnit(code, name, id)
    }

    fun setArchived(db: JalleTixDatabase, id: String, archived: Boolean) {
        db.catalogQueries.setUnitArchived(archived, id)
    }
}
