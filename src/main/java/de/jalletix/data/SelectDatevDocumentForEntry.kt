/*
 * Immutable document record with id, original filename, storage path and MIME type, all non-null.
 */
package de.jalletix.data

data class SelectDatevDocumentForEntry(
    val id: String,
    val original_filename: String,
    val storage_path: String,
    val mime_type: String,
)
