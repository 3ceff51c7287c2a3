package de.jalletix.app.screens.sales

/** One row of the e-invoice check: its tone, title and body text. */
data class EInvoiceCheckRow(
    val tone: CheckTone,
    val title: String,
    val body: String,
)
