package de.jalletix.domain.sandbox

import de.jalletix.domain.AppInfo
import de.jalletix.domain.store.RdNativeLibrary

/**
 * macOS / App-Store capabilities backed by the native `rd_*` library via JNA. Outside App Store builds,
 * or when the library can't be loaded, [get] returns `null`, so the fallback code paths are active.
 */
interface MacNative {
    fun loginItemStatus(): LoginItemStatus
    fun setLoginItem(enabled: Boolean): Boolean

    /** Returns bookmark data for [path], or null if it can't be created. */
    fun createBookmark(path: String): String?

    /** Resolves bookmark [data] to a path (and refreshed data if provided), or null if unrecoverable. */
    fun resolveBookmark(data: String): ResolvedBookmark?

    /** Releases the bookmark access held for [path]. */
    fun releaseBookmark(path: String)

    /** Platform UUID of this machine, or null. */
    fun platformUuid(): String?

    /** Recognised text of the image at [path], or null. */
    fun recognizeText(path: String): String?

    companion object {
        /** Replaces the system implementation when set. */
        @Volatile
        var override: MacNative? = null

        // Loaded at most once, on the first get() in an App Store build; a failed load stays null
        // for the rest of the process.
        private val system: MacNative? by lazy { RdNativeLibrary.load()?.let { JnaMacNative(it) } }

        fun get(): MacNative? {
            // A set override is returned even outside App Store builds.
            override?.let { return it }
            return if (AppInfo.isAppStore()) system else null
        }
    }
}
