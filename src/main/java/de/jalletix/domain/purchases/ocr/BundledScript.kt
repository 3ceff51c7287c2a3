package de.jalletix.domain.purchases.ocr

import java.util.HashMap

// The OCR scripts (vision_ocr.js / windows_ocr.ps1) are bundled as classpath resources and
// extracted to a temp file on demand (cached across calls — the JVM deletes temp files on exit).
internal object BundledScript {
    private val cache = HashMap<String, java.io.File>()

    /**
     * Synchronized so concurrent callers cannot extract the same script twice or race on the cache
     * map.
     */
    @Synchronized
    fun extract(resourceName: String, suffix: String): java.io.File? {
        // A cache hit ignores suffix; the file from the first call is reused.
        cache[resourceName]?.let { return it }
        // Missing resource returns null and caches nothing, so later calls look again.
        val stream = NativeOsOcr::class.java.classLoader.getResourceAsStream("ocr/$resourceName") ?: return null
        val temp = java.io.File.createTempFile("jalletix-ocr-", suffix)
        temp.deleteOnExit()
        stream.use { input -> temp.outputStream().use { out -> input.copyTo(out) } }
        cache[resourceName] = temp
        return temp
    }
}
