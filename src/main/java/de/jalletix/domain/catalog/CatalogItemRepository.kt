package de.jalletix.domain.catalog

import de.jalletix.core.money.VatRate
import de.jalletix.data.Catalog_item
import de.jalletix.data.db.JalleTixDatabase
import kotlin.time.Instant

object CatalogItemRepository {

    /**
     * The stored item_type text must match a CatalogItemType constant name exactly, otherwise
     * valueOf throws IllegalArgumentException.
     */
    fun toDomain(row: Catalog_item) = CatalogItem(
        id = row.id,
        companyId = row.company_id,
        sku = row.sku,
        name = row.name,
        description = row.description,
        itemType = CatalogItemType.valueOf(row.item_type),
        unitId = row.unit_id,
        netPrice = row.net_price,
        vatCodeId = row.vat_code_id,
        revenueAccountId = row.revenue_account_id,
        costAccountId = row.cost_account_id,
        active = row.active,
        notes = row.notes,
        createdAt = row.created_at,
        updatedAt = row.updated_at,
    )

    /**
     * Returns null when no row matches the id.
     */
    fun findById(db: JalleTixDatabase, id: String): CatalogItem? =
        db.catalogQueries.selectCatalogItemById(id).executeAsOneOrNull()?.let { toDomain(it) }

    /**
     * The lookup is scoped to one company, so the same SKU may exist under different companies;
     * the create use case relies on this to reject duplicates.
     */
    fun findBySku(db: JalleTixDatabase, companyId: String, sku: String): CatalogItem? =
        db.catalogQueries.selectCatalogItemBySku(companyId, sku).executeAsOneOrNull()?.let { toDomain(it) }

    fun listActive(db: JalleTixDatabase, companyId: String): List<CatalogItem> =
        db.catalogQueries.selectCatalogItemsByCompany(companyId)
            .executeAsList()
            .map { toDomain(it) }

    /**
     * The active filter and the search term may be null, and the query receives them unchanged, so
     * null presumably means no restriction; limit and offset are passed through without checks.
     */
    fun page(
        db: JalleTixDatabase,
        companyId: String,
        active: Boolean?,
        queryText: String?,
        limit: Long,
        offset: Long,
    ): List<CatalogItem> {
        // Blank search text means no filter.
        val term = queryText?.trim()?.takeIf { it.isNotEmpty() }
        return db.catalogQueries.selectCatalogItemsPage(
            companyId,
            active,
            term,
            limit,
            offset,
        ).executeAsList().map { toDomain(it) }
    }

    fun count(
        db: JalleTixDatabase,
        companyId: String,
        active: Boolean?,
        queryText: String?,
    ): Long {
        // Same normalization as in page, so a total always matches the pages fetched with the same
        // filter; keep both in step.
        val term = queryText?.trim()?.takeIf { it.isNotEmpty() }
        return db.catalogQueries.countCatalogItems(companyId, active, term)
            .executeAsOne()
            .toLong()
    }

    /**
     * Counts the sales lines that reference this item.
     */
    fun usageCount(db: JalleTixDatabase, itemId: String): Long =
        db.catalogQueries.countSalesLinesUsingItem(itemId).executeAsOne().toLong()

    fun insert(db: JalleTixDatabase, item: CatalogItem) {
        db.catalogQueries.insertCatalogItem(
            item.id,
            item.companyId,
            item.sku,
            item.name,
            item.description,
            item.itemType.name,
            item.unitId,
            item.netPrice,
            item.vatCodeId,
            item.revenueAccountId,
            item.costAccountId,
            item.active,
            item.notes,
            item.createdAt,
            item.updatedAt,
        )
    }

    /**
     * Writes neither companyId, active nor createdAt; the id comes last because the query uses it
     * to select the row, and the active flag only changes through setActive.
     */
    fun update(db: JalleTixDatabase, item: CatalogItem) {
        db.catalogQueries.updateCatalogItem(
            item.sku,
            item.name,
            item.description,
            item.itemType.name,
            item.unitId,
            item.netPrice,
            item.vatCodeId,
            item.revenueAccountId,
            item.costAccountId,
            item.notes,
            item.updatedAt,
            item.id,
        )
    }

    fun setActive(
        db: JalleTixDatabase,
        id: String,
        active: Boolean,
        now: Instant,
    ) {
        // The flag and the update time are written together, with the id as the row key.
        db.catalogQueries.setCatalogItemActive(active, now, id)
    }

    fun taxCodeOptions(db: JalleTixDatabase, companyId: String): List<TaxCodeOption> =
        db.catalogQueries.selectTaxCodesForCompany(companyId)
            .executeAsList()
            .map {
                TaxCodeOption(
                    id = it.id,
                    code = it.code,
                    name = it.name,
                    rate = it.rate ?: VatRate.ZERO,
                )
            }

    fun accountOptions(db: JalleTixDatabase, companyId: String): List<AccountOption> =
        db.catalogQueries.selectAccountsForCompany(companyId)
            .executeAsList()
            .map {
                AccountOption(
                    id = it.id,
                    number = it.number,
                    name = it.name,
                )
            }

    /**
     * Returns the rate of the company's tax code with the given id.
     */
    fun resolveVatRate(
        db: JalleTixDatabase,
        companyId: String,
        vatCodeId: String?,
    ): VatRate {
        // No tax code selected means zero VAT.
        if (vatCodeId == null) return VatRate.ZERO
        // Loads the company's whole tax code list on each call; an id not in that list also falls
        // back to zero.
        return taxCodeOptions(db, companyId).firstOrNull { it.id == vatCodeId }?.rate ?: VatRate.ZERO
    }
}
