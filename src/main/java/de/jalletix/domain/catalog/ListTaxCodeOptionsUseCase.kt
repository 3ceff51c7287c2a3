package de.jalletix.domain.catalog

import de.jalletix.data.db.JalleTixDatabase

/** Lists the company's tax code options for catalog items. */
class ListTaxCodeOptionsUseCase {
    /**
     * Passes straight through to the repository, with no filtering here.
     */
    fun execute(
        db: JalleTixDatabase,
        companyId: String,
    ): List<TaxCodeOption> = CatalogItemRepository.taxCodeOptions(db, companyId)
}
