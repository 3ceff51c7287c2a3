/*
 * Pairs a document id with its storage path; both are non-null.
 */
package de.jalletix.data

data class SelectDocumentStoragePaths(
    val id: String,
    val storage_path: String,
)
