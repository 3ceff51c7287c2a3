/*
 * Windows text recognition: extracts the bundled PowerShell script and runs it on the image. It
 * returns the trimmed stdout, or null if the script resource is missing or the run fails.
 */
package de.jalletix.domain.purchases.ocr

import java.io.File

object WindowsOcr {
    fun recognizeText(imageFile: File): String? {
        val script = BundledScript.extract("windows_ocr.ps1", ".ps1") ?: return null
        // -ExecutionPolicy Bypass lets the extracted temp script run under any local policy.
        return runProcessCapturingStdout(
            listOf(
                "powershell",
                "-NoProfile",
                "-ExecutionPolicy",
                "Bypass",
                "-File",
                script.absolutePath,
                "-ImagePath",
                imageFile.absolutePath,
            ),
        )
    }
}
