package de.jalletix.app.screens.documents

/** Eine vom Nutzer gewählte Datei (Inhalt in memory). */
data class PickedFile(val name: String, val bytes: ByteArray, val mimeType: String)
