package de.jalletix.app.screens.sales

/** One row of the e-invoice check: its tone, title and body text. */
data class EInvoiceCheckRow(
    val tone: CheckTone,
    val title: String,
    val body: String,
)

/** Tone of an e-invoice check row: passed, warning, blocking error or plain hint. */
enum class CheckTone { Ok, Warn, Error, Info }
