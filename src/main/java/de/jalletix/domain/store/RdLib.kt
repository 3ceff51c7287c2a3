package de.jalletix.domain.store

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Pointer

/**
 * JNA-Fassade der nativen Bridge `libRdStoreKit.dylib` (nur macOS, geladen über [RdNativeLibrary]).
 * Jede Funktion liefert ein JSON-`char*`, das der Aufrufer mit [rd_free] zurückgibt.
 */
@Suppress("FunctionName")
interface RdLib : Library {
    fun rd_free(p: Pointer)

    fun rd_login_item_status(): Pointer?
    fun rd_login_item_set(enabled: Int): Pointer?
    fun rd_bookmark_create(path: String): Pointer?
    fun rd_bookmark_resolve(data: String): Pointer?
    fun rd_bookmark_release(path: String): Pointer?
    fun rd_platform_uuid(): Pointer?
    fun rd_ocr_recognize(path: String): Pointer?

    fun rd_sk_products(idsJson: String): Pointer?
    fun rd_sk_purchase(productId: String): Pointer?
    fun rd_sk_restore(productId: String): Pointer?
    fun rd_sk_entitlement(productId: String): Pointer?
    fun rd_sk_start_updates(callback: UpdateCallback)

    /** Receives each transaction update as a JSON `char*` owned by the native side. */
    interface UpdateCallback : Callback {
        fun invoke(json: Pointer?)
    }
}
