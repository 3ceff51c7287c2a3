package de.jalletix.data

/**
 * Verknüpfung eines Dokuments mit einer Entität. Das Ziel ist polymorph über
 * [entity_type] + [entity_id] angegeben.
 */
data class Document_link(
    val id: String,
    val document_id: String,
    val entity_type: String,
    val entity_id: String,
)
