/*
 * Implements PurchaseBackend with no store behind it: it lists no products, reports no
 * entitlement, and answers every purchase or restore with StoreResult.Failed carrying a German
 * message.
 */
package de.jalletix.domain.store

/** No-op-Bezahlhintergrund: keine verfügbaren Produkte, jeder Kauf/jede Wiederherstellung scheitert sauber mit einer Meldung. */
object NoopPurchaseBackend : PurchaseBackend {
    /**
     * Always false, consistent with the empty product list and failed results below.
     */
    override val isAvailable = false
    override fun products(productIds: List<String>): List<StoreProduct> = emptyList()
    override fun purchase(productId: String): StoreResult =
        StoreResult.Failed("Der Kauf über den App Store ist in dieser Version nicht verfügbar.")
    override fun restore(): StoreResult =
        StoreResult.Failed("Käufe wiederherstellen ist in dieser Version nicht verfügbar.")
    /**
     * Null means no entitlement is held.
     */
    override fun currentEntitlement(): StoreEntitlement? = null
}
