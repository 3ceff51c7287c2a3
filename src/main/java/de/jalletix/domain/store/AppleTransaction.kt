package de.jalletix.domain.store

/** Die aus einem verifizierten Apple-JWS ausgelesenen Felder einer Transaktion. */
data class AppleTransaction(
    val transactionId: String,
    val productId: String,
    val bundleId: String,
    val purchaseDateMillis: Long?,
    val signedDateMillis: Long?,
    val revoked: Boolean,
    val environment: String?,
)
