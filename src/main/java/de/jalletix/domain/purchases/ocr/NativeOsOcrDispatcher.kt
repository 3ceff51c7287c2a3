/*
 * Chooses the OCR backend from the JVM's os.name property and passes the image file to it.
 */
package de.jalletix.domain.purchases.ocr

import java.io.File

object NativeOsOcrDispatcher {
    fun recognizeText(imageFile: File): String? {
        // Lowercased so that names such as "Mac OS X" match; any other OS falls to else and yields
        // null.
        val os = System.getProperty("os.name").lowercase()

        return when {
            os.contains("mac") -> MacVisionOcr.recognizeText(imageFile)
            os.contains("win") -> WindowsOcr.recognizeText(imageFile)
            else -> null
        }
    }
}
