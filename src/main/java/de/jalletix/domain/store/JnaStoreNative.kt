package de.jalletix.domain.store

import com.sun.jna.Pointer

/** [StoreNative] über JNA. Übernimmt die `char*`-Ownership: liest den String und ruft `rd_free` auf. */
class JnaStoreNative(private val lib: RdLib) : StoreNative {

    /** Liest das von einem rd_*-Aufruf gelieferte `char*` und gibt es über `rd_free` zurück (kein Speicherleck). */
    private fun take(p: Pointer?): String =
        p?.let { try { it.getString(0, "UTF-8")!! } finally { lib.rd_free(it) } }
            ?: """{"status":"failed","message":"Keine Antwort vom App Store."}"""

    /**
     * Each rd_sk_* result goes through take, which copies the string and then frees it. A null
     * result becomes a failed-status JSON, so callers always receive JSON.
     */
    override fun products(idsJson: String): String = take(lib.rd_sk_products(idsJson))

    override fun purchase(productId: String): String = take(lib.rd_sk_purchase(productId))

    override fun restore(productId: String): String = take(lib.rd_sk_restore(productId))

    override fun entitlement(productId: String): String = take(lib.rd_sk_entitlement(productId))

    // Darf nicht vom Nativ-Callback-Thread werfen — Fehler des Handlers werden daher abgefangen.
    private var updateCallback: RdLib.UpdateCallback? = null
    override fun startUpdates(onUpdate: (String) -> Unit) {
        // String wird synchron kopiert.
        val cb = object : RdLib.UpdateCallback {
            override fun invoke(json: Pointer?) {
                // A null update is dropped without calling onUpdate.
                if (json != null) runCatching { onUpdate(json.getString(0, "UTF-8")) }
            }
        }
        updateCallback = cb            // stark halten, damit der GC den Callback nicht einsammelt.
        lib.rd_sk_start_updates(cb)
    }

    companion object {
        /** Lädt die Nativ-Bibliothek und liefert das StoreNative — oder null, wenn sie nicht ladbar ist. */
        internal fun loadOrNull(): StoreNative? = RdNativeLibrary.load()?.let { JnaStoreNative(it) }
    }
}
