/*
 * Serves paged catalog searches. execute fetches one page of matching items plus the total match
 * count for the same filter. counts returns the totals for all, active and archived items matching
 * the query.
 */
package de.jalletix.domain.catalog

import de.jalletix.data.db.JalleTixDatabase

/** Paged free-text and active-filter search over the catalog. */
class SearchCatalogItemsUseCase {
    @Suppress("LongParameterList")
    fun execute(
        db: JalleTixDatabase,
        companyId: String,
        active: Boolean?,
        queryText: String?,
        page: Int,
        pageSize: Int = 50,
    ): CatalogItemPage {
        // Negative pages are clamped to 0, and the offset is computed as a Long. For example, page
        // 3 with size 50 skips 150 rows.
        val safePage = page.coerceAtLeast(0)
        val offset = safePage.toLong() * pageSize
        val items = CatalogItemRepository.page(db, companyId, active, queryText, pageSize.toLong(), offset)
        val total = CatalogItemRepository.count(db, companyId, active, queryText)
        return CatalogItemPage(items, total)
    }

    /** Counts for all, active and archived items matching the query. */
    fun counts(
        db: JalleTixDatabase,
        companyId: String,
        queryText: String?,
    ): CatalogItemTabCounts =
        CatalogItemTabCounts(
            CatalogItemRepository.count(db, companyId, null, queryText),
            CatalogItemRepository.count(db, companyId, true, queryText),
            CatalogItemRepository.count(db, companyId, false, queryText),
        )
}
