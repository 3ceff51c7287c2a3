package de.jalletix.domain.store

/**
 * Injizierbarer Zugang zum nativen Kaufweg. Die Implementierung liefert nur rohe Backend-Fakten
 * (Produkte, Kaufergebnis, signiertes Entitlement) und trifft keine Unlock-Entscheidung.
 */
interface PurchaseBackend {
    /** true → Store/StoreKit in dieser Session nutzbar. */
    val isAvailable: Boolean

    /** Produkte (Titel + lokalisierter Preis) im UI-Modell für die angefragten Identifier. */
    fun products(productIds: List<String> = listOf(FULL_VERSION_PRODUCT_ID)): List<StoreProduct>

    /** Löst den Kauf des Produkts aus und liefert das rohe Ergebnis. */
    fun purchase(productId: String = FULL_VERSION_PRODUCT_ID): StoreResult

    /** Lädt die vorhandenen Käufe neu. */
    fun restore(): StoreResult

    /** Aktuelles Entitlement (signierte Berechtigung), oder null → Store nicht aktiv. */
    fun currentEntitlement(): StoreEntitlement?
}

/** Produkt-Identifier der Voll-Version. */
const val FULL_VERSION_PRODUCT_ID = "de.jalletix.app.fullversion"
/**
 * A fixed display string with its own currency sign, not a parsed amount; unlike a StoreProduct's
 * localized price it is the same for every locale and storefront.
 */
const val FALLBACK_FULL_VERSION_PRICE = "79 €"
