/*
 * Wraps the native rd_* calls behind MacNative. Each native call returns a pointer to a UTF-8 JSON
 * string, and json() copies that text, frees the buffer and parses the text into an object. Most
 * methods then require "ok" to be true and read one string field. They return null or false when
 * the pointer is null, the JSON is malformed, ok fails or the field is absent.
 */
package de.jalletix.domain.sandbox

import com.sun.jna.Pointer
import de.jalletix.domain.store.RdLib
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/** Calls the native `rd_*` library via JNA and decodes its JSON result. */
internal class JnaMacNative(private val lib: RdLib) : MacNative {

    private fun json(p: Pointer?): JsonObject? {
        if (p == null) return null
        val text = try {
            p.getString(0, "UTF-8")
        } finally {
            // Frees the native buffer even when reading the string throws, so the pointer must not
            // be used after this.
            lib.rd_free(p)
        }
        // Malformed JSON or a non-object top level gives null instead of throwing.
        return runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull()
    }

    /**
     * Gives null for a missing key, a non-primitive value or JSON null.
     */
    private fun str(obj: JsonObject, k: String): String? = obj[k]?.let { it as? JsonPrimitive }?.contentOrNull

    /**
     * A missing "ok" key, or a value that isn't a boolean, counts as failure.
     */
    private fun ok(obj: JsonObject): Boolean = (obj["ok"] as? JsonPrimitive)?.booleanOrNull == true

    /**
     * Any unrecognised status, or a null one from a failed call, maps to UNSUPPORTED.
     */
    private fun status(s: String?): LoginItemStatus = when (s) {
        "enabled" -> LoginItemStatus.ENABLED
        "disabled" -> LoginItemStatus.DISABLED
        "requiresApproval" -> LoginItemStatus.REQUIRES_APPROVAL
        "notFound" -> LoginItemStatus.NOT_FOUND
        else -> LoginItemStatus.UNSUPPORTED
    }

    override fun loginItemStatus(): LoginItemStatus =
        status(json(lib.rd_login_item_status())?.let { str(it, "status") })

    override fun setLoginItem(enabled: Boolean): Boolean {
        val r = json(lib.rd_login_item_set(if (enabled) 1 else 0)) ?: return false
        return ok(r)
    }

    override fun createBookmark(path: String): String? {
        val r = json(lib.rd_bookmark_create(path)) ?: return null
        return r.takeIf { ok(it) }?.let { str(it, "data") }
    }

    override fun resolveBookmark(data: String): ResolvedBookmark? {
        val r = json(lib.rd_bookmark_resolve(data)) ?: return null
        if (!ok(r)) return null
        // A missing path fails the whole resolve, while refreshed data stays optional.
        return ResolvedBookmark(path = str(r, "path") ?: return null, refreshedData = str(r, "data"))
    }

    override fun releaseBookmark(path: String) {
        // The result is parsed only so that the native buffer gets freed. Its content is ignored.
        json(lib.rd_bookmark_release(path))
    }

    override fun platformUuid(): String? =
        json(lib.rd_platform_uuid())?.takeIf { ok(it) }?.let { str(it, "uuid") }

    override fun recognizeText(path: String): String? {
        val r = json(lib.rd_ocr_recognize(path)) ?: return null
        return r.takeIf { ok(it) }?.let { str(it, "text") }
    }
}
