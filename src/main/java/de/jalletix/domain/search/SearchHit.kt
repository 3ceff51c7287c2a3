package de.jalletix.domain.search

/**
 * One search result, identified by its [type] and [id].
 */
data class SearchHit(
    val type: SearchEntityType,
    val id: String,
    val title: String,
    val subtitle: String?,
    /** Formatted amount, null if the entity has none. */
    val amount: String?,
    /** Secondary reference, may be null. */
    val ref: String?,
)
