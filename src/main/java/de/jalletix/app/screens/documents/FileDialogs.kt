package de.jalletix.app.screens.documents

import de.jalletix.app.util.FileChoosers
import java.io.IOException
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
    // A chosen path that does not exist or cannot be read yields null instead of a read exception.
    if (!file.exists()) return null
    // The whole file is loaded into memory; the MIME type comes from the extension only, e.g.
    // "Scan.PDF" gives application/pdf.
    val bytes = try { file.readBytes() } catch (e: IOException) { return null }
    return PickedFile(file.name, bytes, mimeTypeForExtension(file.name))
}

/** Öffnet ein Datei-Auswahldialog (Multi) und liest alle gewählten Dateien. */
fun pickFiles(
    title: String,
    extensions: List<String> = listOf("pdf", "xml", "jpg", "jpeg", "png", "tif", "tiff"),
): List<PickedFile> =
    FileChoosers.openFiles(title, extensions).mapNotNull { file ->
        try { PickedFile(file.name, file.readBytes(), mimeTypeForExtension(file.name)) } catch (e: IOException) { null }
    }
