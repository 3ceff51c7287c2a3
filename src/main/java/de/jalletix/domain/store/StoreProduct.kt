/*
 * Store product as listed, with a preformatted price for display.
 */
package de.jalletix.domain.store

data class StoreProduct(
    val id: String,
    val displayName: String,
    val displayPrice: String,
)
