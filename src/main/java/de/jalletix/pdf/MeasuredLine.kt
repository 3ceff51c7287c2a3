/*
 * Holds an invoice line's position, its name and description as text lines, and its row height.
 */
package de.jalletix.pdf

import de.jalletix.model.invoice.InvoiceLine

data class MeasuredLine(
    val source: InvoiceLine,
    val position: Int,
    val nameLines: List<String>,
    val descriptionLines: List<String>,
    val rowHeight: Float,
)
