/*
 * Bundles a query's type-grouped hits with elapsed time.
 */
package de.jalletix.domain.search

data class SearchResults(
    val query: String,
    val groups: List<SearchGroup>,
    val elapsedMillis: Long,
) {
    val flat: List<SearchHit> get() = groups.flatMap { it.hits }
    /**
     * A group with zero hits still makes this false.
     */
    val isEmpty: Boolean get() = groups.isEmpty()
}
