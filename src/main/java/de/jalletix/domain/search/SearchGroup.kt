package de.jalletix.domain.search

/** All hits of one entity type. */
data class SearchGroup(
    val type: SearchEntityType,
    val hits: List<SearchHit>,
)
