package de.jalletix.domain.store

/**
 * Ergebnis eines Einkaufs/Wiederherstellens: Produkt, Transaktion und optional Kaufzeitpunkt
 * sowie das signierte JWS.
 */
data class StoreEntitlement(
    val productId: String,
    val transactionId: String,
    val purchasedAt: String? = null,
    val jws: String? = null,
)
