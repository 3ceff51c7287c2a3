/*
 * Prepares the item table: buildColumns picks the visible columns, resolveColumns turns their
 * weights into x positions and widths, and measureLines wraps each line's name and description to
 * get row heights.
 */
package de.jalletix.pdf

import de.jalletix.model.invoice.InvoiceLine
import org.apache.pdfbox.pdmodel.font.PDFont

// ─────────────────────────────────────────────────────────────────────────────
// Tabellenspalten
// ─────────────────────────────────────────────────────────────────────────────

/** Spaltenliste einer Position ohne ausgeblendete und – ohne Preise – preisabhängige Spalten. */
fun buildColumns(showPrices: Boolean, hiddenColumns: Set<String>): List<ColumnSpec> {
    val all = listOf(
        ColumnSpec("position", "Pos.", 0.6f, ColumnAlign.LEFT),
        ColumnSpec("description", "Beschreibung", 4.4f, ColumnAlign.LEFT),
        ColumnSpec("quantity", "Menge", 1.0f, ColumnAlign.RIGHT),
        ColumnSpec("unit", "Einheit", 1.0f, ColumnAlign.LEFT),
        ColumnSpec("unitPrice", "Einzelpreis", 1.3f, ColumnAlign.RIGHT, requiresPrices = true),
        ColumnSpec("vatRate", "USt", 0.7f, ColumnAlign.RIGHT, requiresPrices = true),
        ColumnSpec("net", "Netto", 1.3f, ColumnAlign.RIGHT, requiresPrices = true),
    )
    // A column stays only if its id is not hidden and, without prices, it does not need prices;
    // unknown hidden ids are ignored.
    return all.filter { it.id !in hiddenColumns && (!it.requiresPrices || showPrices) }
}

/** Verteilt die Inhaltsbreite nach Gewicht auf die Spalten, beginnend bei x0. */
fun resolveColumns(columns: List<ColumnSpec>, x0: Float, contentWidth: Float): List<ResolvedColumn> {
    // If the weights sum to zero, every column gets width 0 and starts at x0 instead of dividing
    // by zero.
    val totalWeight = columns.sumOf { it.weight.toDouble() }.toFloat()
    var x = x0
    return columns.map { column ->
        val width = if (totalWeight > 0f) contentWidth * (column.weight / totalWeight) else 0f
        // Each column starts where the previous one ended: weights 0.6 and 4.4 with x0 40 and
        // width 500 give widths 60 and 440, starting at 40 and 100.
        ResolvedColumn(column, x, width).also { x += width }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Positions-Vorberechnung
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Berechnet die Umbrüche von Name und Beschreibung jeder Position in der
 * Beschreibungsspalte sowie die daraus folgende Zeilenhöhe.
 */
fun measureLines(
    lines: List<InvoiceLine>,
    descriptionColumnWidth: Float,
    nameFont: PDFont,
    nameSize: Float,
    descFont: PDFont,
    descSize: Float,
    lineHeight: Float,
    descLineHeight: Float,
    verticalPadding: Float,
    minRowHeight: Float,
): List<MeasuredLine> {
    val textWidth = descriptionColumnWidth
    return lines.mapIndexed { index, line ->
        val nameLines = TextMetrics.wrap(line.name, nameFont, nameSize, textWidth).ifEmpty { listOf("") }
        val descLines = line.description
            ?.takeIf { it.isNotBlank() }
            ?.let { TextMetrics.wrap(it, descFont, descSize, textWidth) }
            .orEmpty()
        // Example: 2 name lines at 12 plus 1 description line at 10 give 34; with padding 8 the
        // row is 42 unless minRowHeight is larger.
        val contentHeight = nameLines.size * lineHeight + descLines.size * descLineHeight
        val rowHeight = maxOf(
            minRowHeight,
            contentHeight + verticalPadding,
        )
        MeasuredLine(line, index + 1, nameLines, descLines, rowHeight)
    }
}
