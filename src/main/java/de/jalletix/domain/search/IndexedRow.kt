package de.jalletix.domain.search

/** Eine indexierte Datenzeile. */
data class IndexedRow(
    val type: SearchEntityType,
    val id: String,
    val title: String,
    val subtitle: String?,
    val amount: String?,
    val ref: String?,
    val text: String,
)
