/*
 * Describes one incoming invoice row: every field is plain text except statusTone, an RdTone
 * paired with statusLabel.
 */
package de.jalletix.app.screens.purchases

import de.jalletix.ui.components.RdTone

data class IncomingInvoiceRow(
    val id: String,
    val supplierName: String,
    val invoiceNumber: String,
    val invoiceDate: String,
    val dueDate: String,
    val format: String,
    val account: String,
    val gross: String,
    val statusLabel: String,
    val statusTone: RdTone,
)
