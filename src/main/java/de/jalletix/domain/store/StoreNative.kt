/*
 * Native store calls exchanging JSON strings, plus a callback for pushed entitlement updates.
 */
package de.jalletix.domain.store

internal interface StoreNative {
    fun products(idsJson: String): String
    fun purchase(productId: String): String
    fun restore(productId: String): String
    fun entitlement(productId: String): String
    fun startUpdates(onUpdate: (String) -> Unit)
}
