/*
 * Lays out a report model as A4 pages through PDFBox and returns the saved bytes. One mutable
 * content stream and a running baseline y carry the layout. Both are captured by local helper
 * functions. newPage opens a fresh stream and resets y to the top margin, ensure starts a new page
 * when the next block would cross the footer zone, and every drawing step lowers y by the space it
 * used. The header, each table and the notes are drawn in that order. The last stream is then
 * closed and a footer is appended to every collected page, because the page count is only known at
 * that point.
 */
package de.jalletix.pdf

import de.jalletix.core.format.GermanFormat
import java.io.ByteArrayOutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.graphics.color.PDColor

/**
 * Renders a [ReportPdfDocument] into a finance-style A4 PDF with PDFBox.
 *
 * Visual grammar:
 *
 *  - a quiet organisation line and a bold title, separated by a short accent
 *    stroke in the organisation's colour;
 *  - metadata as tight two-column key/value lines (no boxed cards);
 *  - a row of figure cells — the headline numbers of the report at a glance;
 *  - sections as small tinted table headings over compact rows, thin
 *    dividers, and a tinted full-width total band;
 *  - a small footer on every page.
 *
 * A multi-page table repeats its header row on every page.
 */
object ReportPdfWriter {

    // --- Geometry --------------------------------------------------------

    private const val MARGIN = 42f
    /**
     * Space kept free above the bottom margin: content may not go below MARGIN + FOOTER_H, which
     * is 76pt from the page bottom, where the footer rule (56pt) and footer text (45pt) sit.
     */
    private const val FOOTER_H = 34f
    private const val BODY = 9f

    // --- Colour -----------------------------------------------------------

    private val ink = grayColor(0.078f)
    private val muted = grayColor(0.37f)
    private val faint = grayColor(0.62f)
    private val hairline = grayColor(0.88f)

    /** Builds and serialises the report. The document id is derived from its content. */
    fun render(doc: ReportPdfDocument): ByteArray {
        // use closes the document on return, after its bytes have been copied out.
        PDDocument().use { pdf ->
            val fonts = GeistFonts.load(pdf)
            val accent = parseHexColor(doc.accentColor)
            val pageSize = PDRectangle.A4
            val pageW = pageSize.width
            val pageH = pageSize.height
            // A4 is about 595.3pt wide, so the content column is about 511.3pt between the two
            // 42pt margins.
            val contentW = pageW - 2 * MARGIN

            // This is null until the first newPage call, and every drawing helper dereferences it
            // with !!, so nothing may draw before newPage runs.
            var stream: PDPageContentStream? = null
            var y = 0f
            val pages = mutableListOf<PDPage>()

            // --- Low-level helpers closing over the current stream ---------

            fun width(font: PDFont, size: Float, s: String) =
                font.getStringWidth(s) / 1000f * size

            // Tests one code point by encoding it, since PDFBox encode throws when the font lacks
            // a glyph; any exception counts as a missing glyph.
            fun PDFont.hasGlyph(codePoint: Int): Boolean = try {
                encode(String(Character.toChars(codePoint)))
                true
            } catch (_: Exception) {
                false
            }

            /**
             * Replaces control characters and code points the font cannot encode
             * before they reach text rendering, so odd input cannot fail PDF
             * generation. Tabs and newlines become spaces, everything else '?'.
             */
            fun sanitize(font: PDFont, s: String): String = buildString(s.length) {
                // Works on code points rather than chars, so a supplementary character is tested
                // and replaced as one unit instead of as two surrogate halves.
                s.codePoints().forEach { codePoint ->
                    val supported = codePoint >= 0x20 && font.hasGlyph(codePoint)
                    appendCodePoint(
                        if (supported) codePoint else if (codePoint == 0x0A || codePoint == 0x09) 0x20 else 0x3F,
                    )
                }
            }

            /** Shortens [s] with an ellipsis until it fits [maxWidth]. */
            fun ellipsize(font: PDFont, size: Float, s: String, maxWidth: Float): String {
                // Widths come from getStringWidth in thousandths of the font size: 500 units at
                // 9pt give 4.5pt.
                if (width(font, size, s) <= maxWidth) return s
                val ellipsis = if (font.hasGlyph(0x2026)) "…" else "..."
                var end = s.length
                // Drops one char at a time from the end and re-measures with the ellipsis
                // appended. end never falls below 1, so at least one character survives even if
                // the result still overflows.
                while (end > 1 && width(font, size, s.substring(0, end) + ellipsis) > maxWidth) end--
                val clipped = s.substring(0, end).trimEnd() + ellipsis
                // Fall back to three dots when the font cannot encode the ellipsis glyph.
                return if (font.hasGlyph(0x2026)) clipped else s.substring(0, end).trimEnd() + "..."
            }

            /** Word-wraps [s] to [maxWidth] — used by the notes blocks only. */
            fun wrap(font: PDFont, size: Float, s: String, maxWidth: Float): List<String> {
                val lines = mutableListOf<String>()
                var line = ""
                for (word in s.split(' ')) {
                    val candidate = if (line.isEmpty()) word else "$line $word"
                    // The isEmpty clause puts a word wider than maxWidth on a line of its own,
                    // unsplit, instead of emitting an empty line before it.
                    if (width(font, size, candidate) <= maxWidth || line.isEmpty()) {
                        line = candidate
                    } else {
                        lines += line
                        line = word
                    }
                }
                // An empty note yields no lines, because the final line stays empty and is not
                // added.
                if (line.isNotEmpty()) lines += line
                return lines
            }

            fun text(
                s: String, x: Float, baseline: Float, font: PDFont, size: Float,
                color: PDColor, align: ReportAlign = ReportAlign.LEFT, maxWidth: Float? = null,
            ) {
                val safe = sanitize(font, s)
                val drawn = if (maxWidth != null) ellipsize(font, size, safe, maxWidth) else safe
                // For right alignment, x is the right edge and the text starts its measured width
                // to the left of it. Measuring after sanitising and ellipsizing means the measured
                // string is the one drawn.
                val tx = if (align == ReportAlign.RIGHT) x - width(font, size, drawn) else x
                stream!!.beginText()
                stream!!.setFont(font, size)
                stream!!.setNonStrokingColor(color)
                stream!!.newLineAtOffset(tx, baseline)
                stream!!.showText(drawn)
                stream!!.endText()
            }

            fun rule(atY: Float, color: PDColor, weight: Float = 0.6f) {
                stream!!.setStrokingColor(color)
                stream!!.setLineWidth(weight)
                stream!!.moveTo(MARGIN, atY)
                stream!!.lineTo(MARGIN + contentW, atY)
                stream!!.stroke()
            }

            fun fill(x: Float, top: Float, w: Float, h: Float, color: PDColor) {
                stream!!.setNonStrokingColor(color)
                // PDF y grows upwards, so the rectangle spans from top − h up to top, and callers
                // can pass the current y as the top edge.
                stream!!.addRect(x, top - h, w, h)
                stream!!.fill()
            }

            // --- Layout state ----------------------------------------------

            fun newPage() {
                // The previous page's stream is closed before the next one opens; on the first
                // call stream is null and nothing is closed.
                stream?.close()
                val page = PDPage(pageSize)
                pdf.addPage(page)
                pages += page
                stream = PDPageContentStream(pdf, page)
                y = pageH - MARGIN
            }

            fun ensure(height: Float) {
                // Example: with y at 100, a 30pt block would end at 70, below the 76pt limit, so a
                // new page is started first.
                if (y - height < MARGIN + FOOTER_H) newPage()
            }

            // --- Header block (first page only) -----------------------------

            fun header() {
                // The organisation line's baseline sits 9pt below the top margin; the fixed
                // decrements after each line set the header's vertical rhythm.
                text(doc.companyName, MARGIN, y - 9f, fonts.medium, BODY, muted)
                y -= 30f
                text(doc.title, MARGIN, y, fonts.semiBold, 19f, ink)
                y -= 6f
                fill(MARGIN, y, 34f, 2.5f, accent)
                y -= 16f
                doc.subtitle?.let {
                    text(it, MARGIN, y, fonts.regular, 10f, muted)
                    y -= 15f
                }
                // Two-column key/value metadata, tight and unboxed.
                for ((key, value) in doc.facts) {
                    text(key, MARGIN, y, fonts.regular, BODY, faint)
                    // Values start 110pt to the right of the keys, so their width is capped to the
                    // rest of the column and long values are ellipsized.
                    text(value, MARGIN + 110f, y, fonts.medium, BODY, ink, maxWidth = contentW - 110f)
                    y -= 13f
                }
                y -= 8f
                // Without KPIs, the figure band and its 56pt advance are skipped entirely.
                if (doc.kpis.isEmpty()) return
                // The figure band: the report's headline numbers, side by side.
                val cardGap = 8f
                // The gaps are subtracted before dividing: three KPIs give (511.3 − 16) / 3 ≈
                // 165.1pt per cell.
                val cardW = (contentW - cardGap * (doc.kpis.size - 1)) / doc.kpis.size
                ensure(50f)
                val kpiTint = tint(accent, 0.92f)
                doc.kpis.forEachIndexed { i, kpi ->
                    val x = MARGIN + i * (cardW + cardGap)
                    // Each cell is 42pt tall, and the 56pt step after the loop leaves 14pt of
                    // space below the band.
                    fill(x, y, cardW, 42f, kpiTint)
                    text(kpi.label, x + 8f, y - 14f, fonts.regular, 8f, muted, maxWidth = cardW - 16f)
                    text(kpi.value, x + 8f, y - 31f, fonts.semiBold, 12.5f, ink, maxWidth = cardW - 16f)
                }
                y -= 56f
            }

            // --- Tables -----------------------------------------------------

            fun drawTable(table: ReportPdfTable) {
                // Weights are relative: weights of 2, 1 and 1 give half, a quarter and a quarter
                // of contentW.
                val totalWeight = table.columns.sumOf { it.weight.toDouble() }.toFloat()
                val cellPad = 4f
                val widths = table.columns.map { it.weight / totalWeight * contentW }
                // xs holds one more entry than there are columns: the left edge of each column,
                // starting at MARGIN, plus the right edge of the last column.
                val xs = widths.runningFold(MARGIN) { x, w -> x + w }

                fun drawHeaderRow() {
                    fill(MARGIN, y, contentW, 18f, grayColor(0.965f))
                    table.columns.forEachIndexed { i, col ->
                        val tx = if (col.align == ReportAlign.RIGHT) xs[i] + widths[i] - cellPad else xs[i] + cellPad
                        text(col.header, tx, y - 12.5f, fonts.medium, 8f, muted, col.align, widths[i] - 2 * cellPad)
                    }
                    y -= 18f
                }

                // Reserve room for the heading plus the header row before pulling a
                // section to a fresh page, so a heading is never orphaned.
                ensure(60f)
                table.heading?.let {
                    text(it, MARGIN, y - 10f, fonts.semiBold, 11f, ink)
                    y -= 20f
                }
                drawHeaderRow()
                for (row in table.rows) {
                    val rowH = when (row.style) {
                        ReportRowStyle.TOTAL -> 21f
                        ReportRowStyle.HEADING -> 20f
                        else -> 17f
                    }
                    // A page break inside a table repeats the column header row on the new page,
                    // but not the table heading.
                    if (y - rowH < MARGIN + FOOTER_H) {
                        newPage()
                        drawHeaderRow()
                    }
                    if (row.style == ReportRowStyle.TOTAL) {
                        // The tint is filled before the cells, so their text paints over it.
                        fill(MARGIN, y, contentW, rowH, tint(accent, 0.9f))
                    }
                    row.cells.forEachIndexed { i, cell ->
                        if (i >= table.columns.size) return@forEachIndexed
                        val col = table.columns[i]
                        val font = when (row.style) {
                            ReportRowStyle.TOTAL, ReportRowStyle.SUBTOTAL -> fonts.semiBold
                            ReportRowStyle.HEADING -> fonts.semiBold
                            else -> if (col.mono) fonts.mono else fonts.regular
                        }
                        val color = when (row.style) {
                            ReportRowStyle.MUTED -> faint
                            ReportRowStyle.HEADING -> muted
                            else -> ink
                        }
                        val size = if (row.style == ReportRowStyle.HEADING) 8f else BODY
                        val tx = if (col.align == ReportAlign.RIGHT) xs[i] + widths[i] - cellPad else xs[i] + cellPad
                        // The baseline sits 5.5pt above the row's bottom edge, so a 17pt normal
                        // row puts its text at y − 11.5.
                        text(cell, tx, y - rowH + 5.5f, font, size, color, col.align, widths[i] - 2 * cellPad)
                    }
                    y -= rowH
                    // Each row ends with a divider on its bottom edge; subtotal rows get the
                    // darker faint colour.
                    rule(y, if (row.style == ReportRowStyle.SUBTOTAL) faint else hairline)
                }
                y -= 18f
            }

            // --- Render -----------------------------------------------------

            newPage()
            header()
            for (table in doc.tables) drawTable(table)

            if (doc.notes.isNotEmpty()) {
                // The notes block needs 30pt free before it starts, and then each 11.5pt line
                // checks for 12pt.
                ensure(30f)
                for (note in doc.notes) {
                    // Sanitising before wrapping makes the measured widths match the text that is
                    // drawn.
                    for (line in wrap(fonts.regular, 8.5f, sanitize(fonts.regular, note), contentW)) {
                        ensure(12f)
                        text(line, MARGIN, y - 8f, fonts.regular, 8.5f, muted)
                        y -= 11.5f
                    }
                    y -= 3f
                }
            }

            // The last page's stream must be closed here, before the footer pass opens a second
            // stream on that same page.
            stream?.close()

            // --- Footer on every page ----------------------------------------
            pages.forEachIndexed { index, page ->
                PDPageContentStream(pdf, page, PDPageContentStream.AppendMode.APPEND, true).use { cs ->
                    val s = cs
                    // The footer stream is opened in APPEND mode with compression, so the body
                    // content stays and the footer is drawn over it.
                    s.setStrokingColor(hairline)
                    s.setLineWidth(0.6f)
                    s.moveTo(MARGIN, 56f)
                    s.lineTo(MARGIN + contentW, 56f)
                    s.stroke()
                    val left = sanitize(
                        fonts.regular,
                        "${doc.companyName} · ${doc.title} · Erstellt am ${GermanFormat.date(doc.createdOn)}",
                    )
                    // Page numbers are 1-based, and the total is the final page count.
                    val right = "Seite ${index + 1} von ${pages.size}"
                    s.beginText()
                    s.setFont(fonts.regular, 7.5f)
                    s.setNonStrokingColor(faint)
                    s.newLineAtOffset(MARGIN, 45f)
                    // The left text is capped 80pt short of the column, so it cannot run into the
                    // page counter drawn right-aligned on the same 45pt baseline.
                    s.showText(ellipsize(fonts.regular, 7.5f, left, contentW - 80f))
                    s.endText()
                    s.beginText()
                    s.setFont(fonts.regular, 7.5f)
                    s.setNonStrokingColor(faint)
                    s.newLineAtOffset(MARGIN + contentW - width(fonts.regular, 7.5f, right), 45f)
                    s.showText(right)
                    s.endText()
                }
            }

            val info = pdf.documentInformation
            info.title = doc.title
            info.producer = "JalleTix"
            info.creator = "JalleTix"
            // Both dates come from doc.createdOn rather than the clock.
            info.creationDate = fixedCalendarFor(doc.createdOn)
            info.modificationDate = fixedCalendarFor(doc.createdOn)
            // The id is the String hashCode of title, organisation, creation date and total row
            // count. Identical inputs give the same id, and different reports can collide.
            pdf.documentId = (doc.title + "|" + doc.companyName + "|" + doc.createdOn + "|" +
                doc.tables.sumOf { it.rows.size }).hashCode().toLong()

            val out = ByteArrayOutputStream()
            // The whole file is written into memory, and the byte array is returned before use
            // closes the document.
            pdf.save(out)
            return out.toByteArray()
        }
    }
}
