package de.jalletix.domain.search

import de.jalletix.data.db.JalleTixDatabase

/**
 * Maintains the search index for entities.
 */
interface SearchIndexer {
    /** (Re)build the search row(s) for one entity from its current data. */
    fun reindex(db: JalleTixDatabase, type: SearchEntityType, entityId: String)

    fun remove(db: JalleTixDatabase, type: SearchEntityType, entityId: String)

    companion object {
        /** Indexer used by default; can be replaced. */
        @Volatile
        var default: SearchIndexer = DbSearchIndexer
    }
}
