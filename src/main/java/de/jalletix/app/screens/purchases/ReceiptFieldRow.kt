/*
 * One label and value pair for a receipt, with an integer confidence percentage.
 */
package de.jalletix.app.screens.purchases

data class ReceiptFieldRow(
    val label: String,
    val value: String,
    val confidencePercent: Int,
)
