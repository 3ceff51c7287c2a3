/*
 * Preformatted text for one receipt list row, with a tone for its status and optional thumbnail
 * bytes.
 */
package de.jalletix.app.screens.purchases

import de.jalletix.ui.components.RdTone

data class ReceiptListRow(
    val id: String,
    val merchant: String,
    val date: String,
    val fileName: String,
    val amount: String,
    val statusLabel: String,
    val statusTone: RdTone,
    val thumbnail: ByteArray?,
)
