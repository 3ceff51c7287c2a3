package de.jalletix.app.screens.sales

/** Export-Ergebnis: Dateiinhalt und vorgeschlagener Dateiname. */
data class ExportResult(val bytes: ByteArray, val suggestedFileName: String)
