package de.jalletix.domain.catalog

import de.jalletix.data.db.JalleTixDatabase

/** Lists the company's account options for catalog items. */
class ListAccountOptionsUseCase {
    /**
     * Passes straight through to the repository, with no filtering here.
     */
    fun execute(
        db: JalleTixDatabase,
        companyId: String,
    ): List<AccountOption> = CatalogItemRepository.accountOptions(db, companyId)
}
