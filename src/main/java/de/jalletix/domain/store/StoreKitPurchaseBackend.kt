/*
 * Bridges a native store interface to PurchaseBackend by turning its JSON string replies into
 * products, purchase results and the current entitlement. Entitlements from purchase, restore,
 * refresh and pushed updates all go through accept. accept keeps the session copy and persists it
 * only when its JWS verifies. currentEntitlement prefers the session, falls back to one lazy cache
 * read, and works under a single lock.
 */
package de.jalletix.domain.store

import java.io.File
import java.time.Instant

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

class StoreKitPurchaseBackend internal constructor(
    private val native: StoreNative?,
    private val cache: StoreEntitlementCache,
    private val verifier: AppleJwsVerifier = AppleJwsVerifier(),
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val productId: String = "de.jalletix.app.fullversion",
    private val async: (() -> Unit) -> Unit = { work -> Thread({ work() }, "storekit-start").apply { isDaemon = true }.start() },
) : PurchaseBackend {
    override val isAvailable: Boolean get() = native != null

    // Guards session, cached and loadedFromCache together, so a revocation cannot interleave with
    // a cache load or an accept.
    private val lock = Any()
    // Entitlement seen during this run; it is returned even when its JWS does not verify.
    private var session: StoreEntitlement? = null
    // Marks the disk cache as consulted or superseded, so a later read cannot bring back a cleared
    // or replaced entry.
    private var loadedFromCache = false
    private var cached: StoreEntitlement? = null

    // May be set and invoked on different threads.
    @Volatile
    var onChanged: (() -> Unit)? = null

    // True only when a JWS is present and the verifier returns a non-null result for this product
    // at the current time.
    private fun verifies(e: StoreEntitlement): Boolean =
        e.jws?.let { verifier.verify(it, productId, nowMillis()) } != null

    fun start() {
        native ?: return
        // Each step is wrapped on its own, so a failing subscription still lets the initial
        // refresh run.
        async {
            runCatching { native?.startUpdates(::onUpdate) }
            runCatching { refresh() }
        }
    }

    fun refresh() {
        native ?: return
        val json = parse(native.entitlement(productId))
        // Any other status, or output that cannot be parsed, leaves state untouched but still
        // notifies listeners.
        when (json?.string("status")) {
            "success" -> accept(json?.entitlement())
            "none" -> synchronized(lock) {
                // Also marks the cache as loaded, so currentEntitlement returns null instead of
                // rereading the file.
                session = null; cached = null; loadedFromCache = true; cache.clear()
            }
            else -> {}
        }
        onChanged?.invoke()
    }

    internal fun onUpdate(json: String) {
        val body = parse(json) ?: return
        val entitlement = body.entitlement() ?: return
        // Updates for other products are dropped without notifying listeners.
        if (entitlement.productId != productId) return
        if (body.bool("revoked")) {
            synchronized(lock) {
                session = null; cached = null; loadedFromCache = true; cache.clear()
            }
        } else {
            accept(entitlement)
        }
        onChanged?.invoke()
    }

    override fun currentEntitlement(): StoreEntitlement? {
        synchronized(lock) {
            session?.let { return it }
            if (!loadedFromCache) {
                loadedFromCache = true
                // A cached entry for another product, or one whose JWS no longer verifies, reads
                // as null.
                cached = cache.read()?.takeIf { it.productId == productId && verifies(it) }
            }
            return cached
        }
    }

    private fun accept(entitlement: StoreEntitlement?) {
        entitlement ?: return
        if (entitlement.productId != productId) return
        synchronized(lock) {
            session = entitlement
            // Unverified entitlements stay session-only. A failed write is ignored, and the
            // in-memory copy is kept.
            if (verifies(entitlement)) {
                cached = entitlement; loadedFromCache = true
                runCatching { cache.write(entitlement) }
            }
        }
    }

    override fun products(productIds: List<String>): List<StoreProduct> {
        native ?: return emptyList()
        val json = parse(native.products(JsonArray(productIds.map { JsonPrimitive(it) }).toString())) ?: return emptyList()
        // Only a value whose content is true passes, either JSON true or the string "true".
        if (!json.bool("ok")) return emptyList()
        val array = json["products"] as? JsonArray ?: return emptyList()
        return array.mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            // Entries lacking id or displayPrice are skipped, and a missing displayName becomes
            // empty.
            StoreProduct(
                id = obj.string("id") ?: return@mapNotNull null,
                displayName = obj.string("displayName").orEmpty(),
                displayPrice = obj.string("displayPrice") ?: return@mapNotNull null,
            )
        }
    }

    override fun purchase(productId: String): StoreResult = resolve(UNAVAILABLE) { parse(it.purchase(productId)) }

    override fun restore(): StoreResult = resolve(UNAVAILABLE) { parse(it.restore(productId)) }

    // unavailable applies only when native is null. Thrown errors, unparsable replies and a
    // success without a readable entitlement all give UNAVAILABLE. For example, status "error"
    // with message "x" yields Failed("x").
    private fun resolve(unavailable: String, block: (StoreNative) -> JsonObject?): StoreResult {
        val n = native ?: return StoreResult.Failed(unavailable)
        val json = runCatching { block(n) }.getOrNull() ?: return StoreResult.Failed(UNAVAILABLE)
        return when (json.string("status")) {
            "success" -> json.entitlement()?.also(::accept)?.let(StoreResult::Success)
                ?: StoreResult.Failed(UNAVAILABLE)
            "pending" -> StoreResult.Pending
            "none" -> StoreResult.NothingToRestore
            "cancelled" -> StoreResult.Cancelled
            else -> StoreResult.Failed(json.string("message") ?: UNAVAILABLE)
        }
    }

    private fun parse(raw: String): JsonObject? =
        runCatching { Json.parseToJsonElement(raw).jsonObject }.getOrNull()

    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun JsonObject.bool(key: String): Boolean = (this[key] as? JsonPrimitive)?.contentOrNull == "true"

    private fun JsonObject.entitlement(): StoreEntitlement? {
        val obj = this["entitlement"] as? JsonObject ?: return null
        return StoreEntitlement(
            productId = obj.string("productId") ?: return null,
            transactionId = obj.string("transactionId") ?: return null,
            purchasedAt = obj.string("purchasedAt")?.takeIf { runCatching { Instant.parse(it) }.isSuccess },
            jws = obj.string("jws"),
        )
    }

    companion object {
        private const val UNAVAILABLE =
            "Der App Store ist gerade nicht erreichbar. Bitte Internetverbindung prüfen und erneut versuchen."

        /**
         * Starts immediately; if the native load returns null, the backend is unavailable and
         * start does nothing.
         */
        fun system(licenseDir: File): StoreKitPurchaseBackend =
            StoreKitPurchaseBackend(
                native = JnaStoreNative.loadOrNull(),
                cache = StoreEntitlementCache(File(licenseDir, "store-entitlement.json")),
            ).also { it.start() }
    }
}
