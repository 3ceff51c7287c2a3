/*
 * Turns an invoice document into A4 PDF bytes with PDFBox. render hands the job to a legacy
 * renderer when one is returned, and otherwise plans the page geometry in one of two ways: for
 * letterpaper, or for the built-in letterhead. It bundles the result into a Ctx. paginate then
 * spreads the measured rows over pages before anything is drawn, so the total page count is known
 * in advance. The drawing loop follows that page list and keeps a running net sum for the carry
 * lines. The document id and timestamps are derived only from the invoice and options. The helpers
 * at the end set colours and draw rectangles and rules. They also swap characters that a font
 * cannot encode for ASCII replacements from FALLBACK.
 */
package de.jalletix.pdf

import de.jalletix.core.money.Money
import de.jalletix.model.invoice.InvoiceDocument
import de.jalletix.model.invoice.PdfLayoutBlock
import de.jalletix.model.invoice.PdfPageNumberPosition
import java.io.ByteArrayOutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.graphics.color.PDColor
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject

class PdfRendererImpl : PdfRenderer {

    /**
     * Near-black used as the accent colour when the style defines none.
     */
    private val ink: PDColor = grayColor(0.08f)
    /**
     * Page size in PDF points, used for the edge strip and the full-height rectangles.
     */
    private val pageW = PDRectangle.A4.width
    private val pageH = PDRectangle.A4.height

    /**
     * Fixed heights in points. paginate subtracts the header height on every page and reserves the
     * carry-line height per row when prices are shown. The signature height stands in for the
     * totals height when prices are hidden.
     */
    private val tableHeaderHeight = 20f
    private val signatureHeight = 56f
    private val carryLineHeight = 16f

    /** Plan für den eingebauten Briefkopf ohne Briefpapier. */
    private class BuiltInPlan(val geo: Geo, val footer: FooterPlan?, val bankPrinted: Boolean, val raised: Boolean)

    /** Gedruckter Seitenfuß unter einem Briefpapier. */
    private class PaperFooter(val lines: List<String>, val size: Float, val hasIban: Boolean, val tier: Int) {
        /**
         * Example: three lines at size 7 give a line height of 8.6, so the height is 3 × 8.6 + 4 =
         * 29.8.
         */
        val lineHeight: Float get() = size + 1.6f
        val height: Float get() = lines.size * lineHeight + 4f
    }

    /** Was im Plan zusammenkommt: die Geometrie, der passende Fuß und ob die Verbindung geht. */
    private class PaperPlan(val geo: Geo, val footer: PaperFooter?, val bankPrinted: Boolean, val bankMoved: Boolean, val reduced: Boolean)

    override fun render(document: InvoiceDocument, options: PdfDocumentOptions, branding: PdfBranding): ByteArray {
        /**
         * If a legacy renderer is returned, its output is returned unchanged and nothing below
         * runs.
         */
        legacy(branding)?.let { return it.render(document, options, branding) }
        val layered = normalizedLayout(branding)
        val renderPdf = PDDocument()
        renderPdf.use { pdf ->
            val style = styleFor(layered)
            val fonts = PdfFonts.load(pdf, style.bodyFamily, style.headFamily)
            val paper = layered.letterpaper
            // Only one planner runs, chosen by whether letterpaper is set. When paper is null,
            // built is set and supplies the geometry.
            val plan = paper?.let { planPaper(it, document, layered, fonts) }
            val built = if (paper == null) planBuiltIn(document, layered, fonts) else null
            val g = plan?.geo ?: built!!.geo
            val footer = plan?.footer
            // The bank flag falls back to true if neither plan provides one.
            val ctx = Ctx(pdf, document, options, layered, style, fonts, style.accent ?: ink, g, paper,
                plan?.bankPrinted ?: built?.bankPrinted ?: true, built?.footer)
            // The letterpaper layers are opened once per document and closed in the finally block,
            // even if drawing throws.
            val paperLayers = paper?.let { PaperLayers(pdf, it) }
            try {
                // An image that cannot be decoded becomes null, so the page is drawn without a
                // logo instead of failing.
                val logo = layered.logoPng?.let { bytes ->
                    runCatching { PDImageXObject.createFromByteArray(pdf, bytes, "logo") }.getOrNull()
                }

            // ---- Paginierung: Positionen werden nie mitten im Artikel geteilt. ----
            val p = paginate(ctx)
            val columns = p.columns
            val firstTableTop = p.firstTableTop
            val pages = p.pages
            val closingParas = p.closing
            val trailingOnNewPage = p.trailingOnNewPage
            val totalPages = pages.size

            // ---- Zeichnen: pro Seite ein Content-Stream.
            //      Der Übertrag summiert die Netto-Beträge aller bisherigen Zeilen. ----
            var carriedSum = Money.zero()
            pages.forEachIndexed { pageIndex, pageLines ->
                val page = PDPage(PDRectangle.A4)
                renderPdf.addPage(page)
                PDPageContentStream(renderPdf, page).use { cs ->
                    // Die eingelegten Vorlagen liegen unter allem – Watermark, Adresse, Tabelle.
                    paperLayers?.draw(cs, pageIndex)
                    if (options.draftWatermark) drawWatermark(cs, fonts.head.bold)
                    // The 6 mm accent strip along the right edge appears only with the built-in
                    // letterhead, never over letterpaper.
                    if (style.edgeStrip && paper == null) fillRect(cs, pageW - mm(6f), 0f, mm(6f), pageH, ctx.accent)
                    var y: Float
                    // Only the first page gets fold marks, the letterhead, the address, the info
                    // block and the subject. Later pages get a continuation header and start the
                    // table higher up.
                    if (pageIndex == 0) {
                        if (ctx.placement(PdfLayoutBlock.FOLD_MARKS).visible != false)
                            drawFoldMarks(cs, ctx.layout.addressForm)
                        // Ohne Briefpapier wird der Briefkopf selbst gezeichnet.
                        if (paper == null) drawLetterhead(cs, ctx, logo)
                        drawAddressField(cs, ctx)
                        drawInfoBlock(cs, ctx)
                        drawSubject(cs, ctx)
                        y = firstTableTop
                    } else {
                        drawContinuationHeader(cs, ctx, pageIndex + 1, totalPages)
                        y = g.continuationTableTop
                    }

                    val lastPage = pageIndex == pages.size - 1
                    // The table header is skipped on an empty final page created because the
                    // totals did not fit. Such a page holds only totals and closing text.
                    if (pageLines.isNotEmpty() || (lastPage && !trailingOnNewPage)) {
                        y = drawTableHeader(cs, ctx, columns, y)
                        // pageIndex is also the 1-based number of the previous page. For example,
                        // the second page (index 1) reads "from page 1".
                        if (pageIndex > 0 && options.showPrices && carriedSum.isPositive)
                            y = drawCarryLine(cs, ctx, "Übertrag von Seite $pageIndex", carriedSum, y)
                        pageLines.forEachIndexed { i, m -> y = drawRow(cs, ctx, columns, m, i, y) }
                    }
                    // The sum is updated after the rows are drawn, so the carry-in line above
                    // reflects earlier pages only.
                    pageLines.forEach { carriedSum = carriedSum + it.source.net }
                    // No carry-out line is drawn when the next page is the empty trailing page,
                    // since it shows no rows to carry into. The returned y is discarded because
                    // nothing follows on this page.
                    if (!lastPage && options.showPrices && pageLines.isNotEmpty() && pages[pageIndex + 1].isNotEmpty())
                        drawCarryLine(cs, ctx, "Übertrag auf Seite ${pageIndex + 2}", carriedSum, y)
                    if (lastPage) {
                        // Totals or signature lines, matching whichever height paginate reserved
                        // for the trailing block.
                        y = if (options.showPrices) drawTotals(cs, ctx, y) else drawSignatureLines(cs, ctx, y)
                        drawClosing(cs, ctx, closingParas, y)
                    }
                    if (paper == null) drawFooter(cs, ctx, pageIndex + 1, totalPages)
                    else {
                        // Unter eigenem Briefpapier: eigener Fuß und Seitenzahl.
                        drawPaperFooter(cs, ctx, footer)
                        drawPaperPageNumber(cs, ctx, pageIndex + 1, totalPages)
                    }
                }
                // Called after the content stream is closed, once per page.
                paperLayers?.declare(page)
            }

            // The id is built from a seed of invoice and template fields, so re-rendering the same
            // input yields the same id.
            val seed = "${document.id}|${document.number}|${document.issueDate}|${options.titleWord}|${layered.template}"
            renderPdf.setDocumentId(seed.hashCode().toLong())
            val optionWord = options.titleWord
            // A document without a number is labelled "Entwurf" in the PDF/A title.
            val number = document.number ?: "Entwurf"
            applyPdfAReadiness(renderPdf, "$optionWord $number", document.issueDate)
            val meta = renderPdf.documentInformation
            meta.producer = "Fakturio"; meta.creator = "Fakturio"
            // Feste Zeitstempel aus dem Rechnungsdatum.
            meta.creationDate = fixedCalendarFor(document.issueDate)
            meta.modificationDate = fixedCalendarFor(document.issueDate)
            // trim drops the trailing space when the number is null.
            meta.title = "$optionWord ${document.number ?: ""}".trim(); meta.author = document.seller.name
            val out = ByteArrayOutputStream()
            renderPdf.save(out)
            return out.toByteArray()
            } finally {
                paperLayers?.close()
            }
        }
    }

    /** Der Cursor wandert vorab nur mit den Zeilenhöhen. */
    private fun paginate(ctx: Ctx): Paged {
        val g = ctx.g
        val options = ctx.options
        val bottomLimit = g.bottomLimit
        val continuationTop = g.continuationTableTop
        // first throws if no column has the id "description". The 8 pt subtracted from its width
        // is padding kept free of text.
        val columns = resolveColumns(buildColumns(options.showPrices, ctx.branding.hiddenColumns), g.left, g.contentWidth)
        val descWidth = columns.first { it.spec.id == "description" }.width - 8f
        // Beschreibungen auf die Spaltenbreite umbrechen.
        val measured = measureLines(
            ctx.document.lines.map { it.withDiscountText() },
            descWidth,
            ctx.fonts.body.medium, ctx.style.bodySize, ctx.fonts.body.regular, ctx.style.bodySize - 1.5f,
            ctx.style.bodySize + 3.5f, ctx.style.bodySize + 2f, ctx.style.rowPadding,
            ctx.style.bodySize + ctx.style.rowPadding + 4f,
        )

        val firstTableTop = firstPageTableTop(ctx)
        val pages = mutableListOf(mutableListOf<MeasuredLine>())
        // The cursor starts below the table header on the first page.
        var cursor = firstTableTop - tableHeaderHeight
        for (m in measured) {
            // An empty continuation page always accepts the next row. A row taller than a whole
            // page therefore lands on its own page instead of forcing new pages forever.
            if (pages.last().isNotEmpty() || pages.size == 1) {           // eine leere Folgeseite nimmt die Zeile immer auf
                // Platz für die Übertragszeile freihalten.
                val carves = if (options.showPrices) carryLineHeight else 0f
                // Example: cursor 300, row 20, carry 16 and limit 270 give 264, which is below
                // 270, so a new page starts.
                if (cursor - m.rowHeight - carves < bottomLimit) {
                    pages.add(mutableListOf())
                    // A new page starts below the header and, when prices are shown, below a
                    // reserved carry-in line.
                    cursor = continuationTop - tableHeaderHeight - if (options.showPrices) carryLineHeight else 0f
                }
            }
            pages.last().add(m)
            cursor -= m.rowHeight
        }

        val closingParas = closingParagraphs(ctx)
        // The trailing block is the totals (or signature), plus the closing paragraphs, plus a 14
        // pt gap.
        val needed = (if (options.showPrices) totalsHeight(ctx) else signatureHeight) + closingHeight(ctx, closingParas) + 14f
        val trailingOnNewPage = cursor - needed < bottomLimit
        // If the block does not fit under the last row, an empty page is added and render draws
        // the block there.
        if (trailingOnNewPage) pages.add(mutableListOf())
        return Paged(columns, pages, firstTableTop, closingParas, trailingOnNewPage)
    }

    /**
     * A visibility of null counts as shown; only an explicit false hides the page number.
     */
    private fun pageNumberShown(branding: PdfBranding): Boolean =
        branding.showPageNumbers &&
            branding.layout.block(PdfLayoutBlock.PAGE_NUMBER).visible != false

    /**
     * True when page numbers are shown at any position other than TOP_RIGHT.
     */
    private fun pageNumberRoom(branding: PdfBranding): Boolean =
        pageNumberShown(branding) && branding.layout.pageNumberPosition != PdfPageNumberPosition.TOP_RIGHT

    // ==================================================================
    // Zeichenhilfen
    // ==================================================================

    private fun fill(cs: PDPageContentStream, c: PDColor) = cs.setNonStrokingColor(c.components[0], c.components[1], c.components[2])
    private fun stroke(cs: PDPageContentStream, c: PDColor) = cs.setStrokingColor(c.components[0], c.components[1], c.components[2])

    private fun fillRect(cs: PDPageContentStream, x: Float, y: Float, w: Float, h: Float, color: PDColor) {
        fill(cs, color); cs.addRect(x, y, w, h); cs.fill()
    }

    /**
     * Line width and stroke colour are set on every call, so earlier stroke state never leaks into
     * a rule.
     */
    private fun rule(cs: PDPageContentStream, x0: Float, y: Float, x1: Float, width: Float, color: PDColor) {
        cs.setLineWidth(width); stroke(cs, color); cs.moveTo(x0, y); cs.lineTo(x1, y); cs.stroke()
    }

    private fun vrule(cs: PDPageContentStream, x: Float, y0: Float, y1: Float, width: Float, color: PDColor) {
        cs.setLineWidth(width); stroke(cs, color); cs.moveTo(x, y0); cs.lineTo(x, y1); cs.stroke()
    }

    // PDFBox-Schriften lehnen Zeichen ohne Mapping ab. Solche Zeichen werden einzeln
    // durch die Ersatzfolge aus FALLBACK oder "?" ersetzt.
    private fun safe(font: PDFont, s: String): String = try {
        // Fast path: if the whole string can be measured, it is returned unchanged.
        font.getStringWidth(s); s
    } catch (e: Throwable) {
        // Each character is checked on its own. For example, an unencodable '€' turns "5 €" into
        // "5 EUR", and characters with no entry become "?".
        s.map { ch -> try { font.getStringWidth(ch.toString()); ch.toString() } catch (_: Throwable) { FALLBACK[ch] ?: "?" } }.joinToString("")
    }

    private fun width(font: PDFont, size: Float, s: String, spacing: Float = 0f): Float {
        val t = safe(font, s)
        // Zusätzlicher Zeichenabstand zwischen je zwei Zeichen.
        val pad = if (spacing > 0f && t.length > 1) spacing * (t.length - 1) else 0f
        return TextMetrics.widthOf(t, font, size) + pad
    }

    private companion object {
        /**
         * ASCII replacements for typographic dashes, quotes, the ellipsis, the arrow, the bullet
         * and the euro sign.
         */
        val FALLBACK: Map<Char, String> = mapOf(
            '‐' to "-", '‑' to "-", '–' to "-", '—' to "-", '―' to "-",
            '…' to "...", '€' to "EUR", '→' to "->", '•' to "-",
            '“' to "\"", '”' to "\"", '„' to "\"", '‚' to ",",
            '‘' to "'", '’' to "'",
        )
    }
}
