package de.jalletix.domain.purchases.ocr

import de.jalletix.domain.AppInfo
import de.jalletix.domain.sandbox.MacNative
import java.io.File

// macOS text recognition. Direct build: the bundled JXA script is run via osascript.
// Mac App Store build: no process is spawned; the native MacNative.recognizeText call is used instead.
object MacVisionOcr {
    fun recognizeText(imageFile: File): String? {
        // App Store path never falls back to osascript; a missing MacNative or blank text gives
        // null.
        if (AppInfo.isAppStore()) {
            return MacNative.get()
                ?.recognizeText(imageFile.absolutePath)
                ?.trim()
                ?.takeIf { it.isNotBlank() }
        }

        // Null here if the script resource is missing from the classpath.
        val script = BundledScript.extract("vision_ocr.js", ".js") ?: return null
        return runProcessCapturingStdout(
            listOf(
                "osascript",
                "-l",
                "JavaScript",
                script.absolutePath,
                imageFile.absolutePath,
            ),
        )
    }
}
