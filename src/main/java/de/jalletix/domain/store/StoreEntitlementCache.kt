package de.jalletix.domain.store

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Persistiert das Store-Entitlement (mit signiertem JWS) als kleine JSON-Datei. Die konkrete
 * [File] wird von außen injiziert.
 */
class StoreEntitlementCache(private val file: File) {

    /**
     * Persistiert das Entitlement atomar (write-tmp-then-rename). Ohne `jws` gibt es nichts
     * zu cachen → no-op.
     */
    fun write(e: StoreEntitlement) {
        // An entitlement without jws leaves any existing cache file untouched.
        val jws = e.jws ?: return
        file.parentFile?.mkdirs()
        // The temp file sits in the same directory, so the final move is a rename within one file
        // system.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        val json = buildJsonObject {
            put("productId", e.productId)
            put("transactionId", e.transactionId)
            e.purchasedAt?.let { put("purchasedAt", it) }
            put("jws", jws)
        }
        tmp.writeText(json.toString())
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    /** Entfernt den Cache. Fehlende Datei ist kein Fehler. */
    fun clear() {
        file.delete()
    }

    /** Null, wenn keine/keine gültige Cache-Datei. Pflicht sind productId, transactionId und jws;
     *  purchasedAt ist optional. */
    fun read(): StoreEntitlement? = runCatching {
        if (!file.isFile) return null
        // An unreadable file, invalid JSON or a non-object root throws and ends as null through
        // getOrNull.
        val obj = Json.parseToJsonElement(file.readText()).jsonObject
        val productId = obj.str("productId") ?: return null
        val transactionId = obj.str("transactionId") ?: return null
        StoreEntitlement(
            productId = productId,
            transactionId = transactionId,
            purchasedAt = obj.str("purchasedAt"),
            jws = obj.str("jws") ?: return null,
        )
    }.getOrNull()

    /**
     * JSON null, objects and arrays give null, so such a field counts as missing.
     */
    private fun JsonObject.str(k: String): String? =
        (this[k] as? JsonPrimitive)?.contentOrNull
}
