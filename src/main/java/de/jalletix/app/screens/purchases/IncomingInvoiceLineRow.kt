package de.jalletix.app.screens.purchases

// Formatted invoice line, ready for display.
data class IncomingInvoiceLineRow(
    val position: Long,
    val description: String,
    val quantity: String,
    val unit: String,
    val unitPrice: String,
    val vatRate: String,
    val net: String,
)
