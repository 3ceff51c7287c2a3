package de.jalletix.app.screens.documents

import de.jalletix.app.util.FileChoosers
import kotlin.io.readBytes

/** MIME-Typ aus der Dateiendung. */
fun mimeTypeForExtension(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
    "pdf" -> "application/pdf"
    "xml" -> "application/xml"
    "jpg", "jpeg" -> "image/jpeg"
    "png" -> "image/png"
    "tif", "tiff" -> "image/tiff"
    else -> "application/octet-stream"
}

/**
 * Öffnet ein Datei-Auswahldialog (Single) und liest die Datei, sonst null.
 */
fun pickFile(
    title: String,
    extensions: List<String> = listOf("pdf", "xml", "jpg", "jpeg", "png", "tif", "tiff"),
): PickedFile? {
    val file = FileChoosers.openFile(title, extensions) ?: return null
    // A chosen path that does not exist yields null instead of a read exception.
    if (!file.exists()) return null
    // The whole file is loaded into memory; the MIME type comes from the extension only, e.g.
    // "Scan.PDF" gives application/pdf.
    return PickedFile(file.name, file.readBytes(), mimeTypeForExtension(file.name))
}

/** Öffnet ein Datei-Auswahldialog (Multi) und liest alle gewählten Dateien. */
fun pickFiles(
    title: String,
    extensions: List<String> = listOf("pdf", "xml", "jpg", "jpeg", "png", "tif", "tiff"),
): List<PickedFile> =
    FileChoosers.openFiles(title, extensions).map { file ->
        PickedFile(file.name, file.readBytes(), mimeTypeForExtension(file.name))
    }
