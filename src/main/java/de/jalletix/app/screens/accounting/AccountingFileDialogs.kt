package de.jalletix.app.screens.accounting

import de.jalletix.app.util.FileChoosers
import java.io.File

/**
 * Öffnet den nativen „Speichern unter"-Dialog. Liefert `null`, wenn der
 * Dialog abgebrochen wurde.
 */
fun saveFileDialog(title: String, suggestedName: String): File? =
    FileChoosers.saveFile(title = title, suggestedName = suggestedName)
