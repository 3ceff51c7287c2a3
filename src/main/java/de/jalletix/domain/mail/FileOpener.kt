package de.jalletix.domain.mail

import java.io.File

/** Plattform-Brücke, um eine Datei dem Betriebssystem zum Öffnen zu übergeben. */
fun interface FileOpener {
    /** Öffnet [file]; `false`, wenn das nicht gelang. */
    fun open(file: File): Boolean
}
