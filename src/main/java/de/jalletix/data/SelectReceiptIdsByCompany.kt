/*
 * Holds three non-null strings per row: an id, a document id and a status.
 */
package de.jalletix.data

data class SelectReceiptIdsByCompany(
    val id: String,
    val document_id: String,
    val status: String,
)
