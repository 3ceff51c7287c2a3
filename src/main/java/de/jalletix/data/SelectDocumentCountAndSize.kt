/*
 * Pairs a non-null count with a byte total that may be null.
 */
package de.jalletix.data

data class SelectDocumentCountAndSize(
    val cnt: Long,
    val total_bytes: Long?,
)
