/*
 * Turns an invoice-style document into a complete A4 PDF with PDFBox, and can also report where
 * each page block would sit, plus German hints about a shortened footer, without drawing anything.
 * render, measureLayout and paperNotes share one pipeline: branding with renderVersion <= 1 goes
 * to the older renderer; otherwise the layout is normalized, fonts are loaded, and either
 * planPaper (imported letterpaper) or planBuiltIn (built-in letterhead) settles a footer tier and
 * the Geo that holds every margin. A Ctx bundles the document, options, style, fonts, Geo and
 * footer plan and is passed to every draw helper. paginate splits the measured item lines into
 * pages using row heights alone, and render then draws each page into one content stream, lowest
 * layer first. Coordinates are PDF points measured from the bottom edge, mostly derived from
 * millimetres measured from the top through mm and fromTop.
 */
package de.jalletix.pdf

import de.jalletix.core.format.GermanFormat
import de.jalletix.core.format.Initials
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.model.invoice.InvoiceDocument
import de.jalletix.model.invoice.InvoiceLine
import de.jalletix.model.invoice.Party
import de.jalletix.model.invoice.PdfAddressForm
import de.jalletix.model.invoice.PdfBlockPlacement
import de.jalletix.model.invoice.PdfLayout
import de.jalletix.model.invoice.PdfLayoutBlock
import de.jalletix.model.invoice.PdfPageNumberPosition
import java.io.ByteArrayOutputStream
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import org.apache.pdfbox.Loader
import org.apache.pdfbox.multipdf.LayerUtility
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.graphics.PDXObject
import org.apache.pdfbox.pdmodel.graphics.color.PDColor
import org.apache.pdfbox.pdmodel.graphics.color.PDICCBased
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.util.Matrix

/**
 * Holds only fixed colours and layout constants. Each public method opens its own PDDocument and
 * builds a fresh Ctx, so nothing computed for one document carries over into the next call.
 */
class PdfRendererImpl : PdfRenderer {

    /**
     * Lookup tables shared by all renders. unitLabel and countryName uppercase the code before the
     * lookup and return the raw code when it has no entry, so an unknown unit or country still
     * prints.
     */
    private companion object {
        // Ersatz für Zeichen, die in der Standard-Schrift fehlen können.
        val FALLBACK = mapOf(
            '\u2212' to "-",
            '\u2026' to "...",
            '\u2013' to "-",
            '\u00B7' to "-",
            '\u201E' to "\"",
            '\u201C' to "\"",
            '‐' to "-", '‑' to "-", '–' to "-", '—' to "-", '―' to "-",
            '…' to "...", '€' to "EUR", '→' to "->", '•' to "-",
            '“' to "\"", '”' to "\"", '„' to "\"", '‚' to ",",
            '‘' to "'", '’' to "'",
        )

        // UN/ECE-Recommendation-20-Einheitencodes -> deutsche Kurzbezeichnung.
        val UNITS: Map<String, String> = mapOf(
            "HUR" to "Std.",
            "C62" to "Stk.",
            "H87" to "Stk.",
            "DAY" to "Tag(e)",
            "MON" to "Monat(e)",
            "MTR" to "m",
            "MTK" to "m²",
            "MTQ" to "m³",
            "KGM" to "kg",
            "LTR" to "l",
            "KMT" to "km",
            "LS" to "pauschal",
            "SET" to "Set",
            "PR" to "Paar",
            "XPK" to "Pck.",
            "WEE" to "Woche(n)",
            "ANN" to "Jahr(e)",
            "MIN" to "Min.",
            "TNE" to "t",
            "GRM" to "g",
        )

        // ISO-3166-1-Ländercodes -> deutscher Ländername.
        val COUNTRIES: Map<String, String> = mapOf(
            "AT" to "Österreich",
            "CH" to "Schweiz",
            "NL" to "Niederlande",
            "BE" to "Belgien",
            "FR" to "Frankreich",
            "LU" to "Luxemburg",
            "DK" to "Dänemark",
            "PL" to "Polen",
            "CZ" to "Tschechien",
            "IT" to "Italien",
            "ES" to "Spanien",
            "SE" to "Schweden",
            "GB" to "Vereinigtes Königreich",
            "US" to "USA",
            "IE" to "Irland",
            "PT" to "Portugal",
            "FI" to "Finnland",
            "NO" to "Norwegen",
        )
    }

    // ----- Farben -----
    private val ink: PDColor = grayColor(0.08f)
    /**
     * Grey levels run from near-black ink to white. fill and stroke read components 0 to 2 of
     * these colours, so every colour used with them must carry at least three components.
     */
    private val text2: PDColor = grayColor(0.25f)
    private val muted: PDColor = grayColor(0.42f)
    private val faint: PDColor = grayColor(0.6f)
    private val hairline: PDColor = grayColor(0.86f)
    private val white: PDColor = grayColor(1f)

    // ----- Seitengeometrie -----
    private val pageW = PDRectangle.A4.width // 595.28 pt
    private val pageH = PDRectangle.A4.height // 841.89 pt
    /**
     * The address window starts 25 mm from the left edge, which is 70.87 pt.
     */
    private val addressLeft = mm(25f)

    /**
     * Height of a drawn table header. paginate subtracts the same value before placing rows, so
     * the measured cursor and the drawn table stay in step.
     */
    private val tableHeaderHeight = 20f
    /**
     * Room below the follow-page top of an imported letterpaper for the reference line and rule
     * that drawContinuationHeader draws there. measureLayout also reports it as the height of the
     * HEADER block.
     */
    private val CONTINUATION_HEADER_HEIGHT = 22f
    /**
     * A placed sender line is given by its top edge in millimetres. The baseline sits 2.7 mm lower
     * when drawn, and measureLayout subtracts the same offset from the default baseline to report
     * a top.
     */
    private val SENDER_BASELINE_OFFSET_MM = 2.7f
    private val SENDER_MIN_SIZE = 5.5f
    /**
     * Top of the recipient text in millimetres for form B. measureLayout reports it less the form
     * shift, so form A yields 41.5 mm.
     */
    private val ADDRESS_TEXT_TOP_MM = 64.5f
    /**
     * Share of the font size that lies above the baseline. It converts between a block's top edge
     * and its baseline; 0.22 is used for the part below the baseline.
     */
    private val TITLE_ASCENT = 0.78f
    /**
     * Points kept free above a letterpaper footer for the page number, which drawPageNumber places
     * 3 pt above footerRuleY.
     */
    private val PAGE_NUMBER_ROOM = 16f
    /**
     * Phrase that closingParagraphs looks for in the payment sentence and replaces with
     * bankReference. bankReference also returns it unchanged when no account needs to be spelled
     * out.
     */
    private val BANK_BELOW = "auf das unten genannte Konto"
    /**
     * The letterpaper footer starts at 7 pt. buildFooter drops to 6.5 pt once more than three
     * packed lines result.
     */
    private val PAPER_FOOTER_SIZE = 7f
    private val PAPER_FOOTER_MIN_SIZE = 6.5f
    private val PAPER_FOOTER_PREFERRED_LINES = 3
    /**
     * Minimum room for the first-page body below the info block top (70 mm = 198.4 pt) and for a
     * follow page below the table top (45 mm = 127.6 pt). Both planners drop footer content until
     * these are met.
     */
    private val MIN_FIRST_BLOCK_MM = 70f
    private val MIN_FOLLOW_BLOCK_MM = 45f
    /**
     * Vertical room paginate reserves for the signature lines instead of the totals block when
     * prices are hidden.
     */
    private val signatureHeight = 56f
    private val SUB_SEPARATOR = " · "
    private val HEADER_SEPARATOR = "  ·  "
    /**
     * Tolerance added to width comparisons so that float rounding of an exactly fitting string
     * does not force a shrink or a wrap.
     */
    private val FIT_EPS = 0.01f
    private val FOOTER_SIZE = 7f
    private val FOOTER_MIN_SIZE = 6.5f
    /**
     * A built-in footer with at most four lines in its deepest column keeps the normal 7 pt size.
     */
    private val FOOTER_PREFERRED_LINES = 4
    /**
     * Height of one carry-over line. paginate reserves it on every page when prices are shown, and
     * drawCarryLine returns top minus the same value.
     */
    private val carryLineHeight = 16f
    private val totalsRowH = 15f

    /** Millimeter -> PDF-Punkte. */
    private fun mm(v: Float): Float = v * 72f / 25.4f

    /** Abstand vom Blattoben (mm) -> y-Koordinate von unten (pt). */
    private fun fromTop(v: Float): Float = pageH - mm(v)

    /**
     * Takes a placement given in millimetres but returns points. The fallback must already be in
     * points, as every caller passes mm(...) or a Geo value.
     */
    private fun placedLeft(placement: PdfBlockPlacement, fallback: Float): Float =
        placement.xMm?.let { mm(it) } ?: fallback

    /** Rechte Kante eines Blocks: gesetzte Breite, sonst die Standardbreite ab einer verschobenen linken Kante. */
    private fun placedRight(placement: PdfBlockPlacement, left: Float, defaultLeft: Float, defaultRight: Float): Float =
        placement.widthMm?.let { left + mm(it) }
            ?: if (placement.xMm != null) left + (defaultRight - defaultLeft) else defaultRight

    // Seitengeometrie des eingebauten Briefbogens; Layout-Werte überschreiben die Vorgaben.
    private fun builtInGeo(layout: PdfLayout, footerDepth: Float = 0f): Geo {
        // Defaults: body 25 mm from the left and 165 mm wide, so the right edge is at 190 mm
        // (538.6 pt). The info block sits 125 mm from the left and 50 mm from the top, and the
        // follow-page table top is 27 mm from the top.
        val bodyLeftMm = layout.bodyLeftMm ?: 25f
        val info = layout.block(PdfLayoutBlock.INFO_BLOCK)
        val footer = layout.block(PdfLayoutBlock.FOOTER)
        val dateX = placedLeft(info, mm(125f))
        val footerLeft = placedLeft(footer, mm(25f))
        val decorLeft = mm(25f)
        val followTop = layout.followTopMm ?: 27f
        // A placed footer's yMm is its top edge from the top of the sheet. Without one, the rule
        // sits 30 mm (85.0 pt) above the bottom edge.
        val footerTop = footer.yMm?.let(::fromTop) ?: mm(30f)
        // Ein tiefer Fußtext hebt die Fußlinie an, damit er über dem unteren Rand bleibt.
        val raised = footerDepth > 0f && footerTop < mm(5f) + footerDepth
        // Example: footerDepth 90 pt with the default rule at 85.0 pt. 14.2 + 90 = 104.2 exceeds
        // 85.0, so the rule rises to 104.2 pt and the 90 pt of footer text end just 5 mm above the
        // edge.
        val footerLineY = if (raised) mm(5f) + footerDepth else footerTop
        val bodyLeft = mm(bodyLeftMm)
        val bodyRight = mm(bodyLeftMm + (layout.bodyWidthMm ?: 165f))
        val infoBlockTop = info.yMm?.let(::fromTop) ?: fromTop(50f)
        val followTopY = fromTop(followTop)
        // Lowest point the table may reach. The default 36 mm equals the default 30 mm rule plus 6
        // mm; a placed or raised footer keeps the same 6 mm (17 pt) above its rule.
        val tableHeadTopY = if (footer.yMm == null && !raised) mm(36f) else footerLineY + mm(6f)
        // A moved info block keeps the default 65 mm width unless widthMm is set; left in place,
        // it ends at 190 mm.
        val infoRight = placedRight(info, dateX, mm(125f), mm(190f))
        val footerRight = placedRight(footer, footerLeft, mm(25f), mm(190f))
        // Only infoX, infoRight, footerLeft/Right, decorLeft/Right and followShiftMm differ from
        // the plain left/right defaults of Geo here; the letterpaper Geo leaves them at their
        // defaults.
        return Geo(
            left = bodyLeft,
            right = bodyRight,
            infoX = dateX,
            infoTop = infoBlockTop,
            continuationTableTop = followTopY,
            bottomLimit = tableHeadTopY,
            footerRuleY = footerLineY,
            infoRight = infoRight,
            footerLeft = footerLeft,
            footerRight = footerRight,
            decorLeft = decorLeft,
            decorRight = mm(190f),
            followShiftMm = followTop - 27f,
        )
    }

    /** Schreibfläche des Briefpapiers; im Layout gesetzte Werte überschreiben die des Papiers. */
    private fun effectiveArea(paper: PdfLetterpaper, layout: PdfLayout): PdfContentArea {
        // Each layout value that is set wins over the paper's own area. A set body width becomes a
        // right margin: left 25 mm and width 165 mm give 210 - 25 - 165 = 20 mm.
        val a = paper.area
        val left = layout.bodyLeftMm ?: a.leftMm
        return a.copy(
            leftMm = left,
            firstTopMm = layout.block(PdfLayoutBlock.INFO_BLOCK).yMm ?: a.firstTopMm,
            followTopMm = layout.followTopMm ?: a.followTopMm,
            bottomMm = layout.bottomMm ?: a.bottomMm,
            rightMm = layout.bodyWidthMm?.let { 210f - left - it } ?: a.rightMm,
        )
    }

    /** Seitengeometrie für ein importiertes Briefpapier. */
    private fun paperGeo(
        paper: PdfLetterpaper,
        layout: PdfLayout,
        pageNumbers: Boolean,
        footerHeight: Float = 0f,
    ): Geo {
        val a = effectiveArea(paper, layout).constrained()
        val left = mm(a.leftMm)
        val right = pageW - mm(a.rightMm)
        val bottomY = fromTop(a.bottomMm)
        val infoBlock = layout.block(PdfLayoutBlock.INFO_BLOCK)
        // Default info column start: 125 mm, but at most 55 mm before the right edge and at least
        // 20 mm after the left edge. Example: right edge at 150 mm gives min(125, 95) = 95 mm, and
        // with left at 25 mm, max(95, 45) = 95 mm.
        val defaultDateX = maxOf(minOf(mm(125f), right - mm(55f)), left + mm(20f))
        val dateX = placedLeft(infoBlock, defaultDateX)
        val infoRight = placedRight(infoBlock, dateX, defaultDateX, right)
        // The follow-page table starts CONTINUATION_HEADER_HEIGHT below the paper's follow top,
        // under the reference line and rule. footerRuleY sits on top of the packed footer text,
        // which starts at paperFooterBase.
        return Geo(
            left = left,
            right = right,
            infoX = dateX,
            infoTop = fromTop(a.firstTopMm),
            continuationTableTop = fromTop(a.followTopMm) - CONTINUATION_HEADER_HEIGHT,
            // Über dem Fußtext bleibt bei Seitenzahlen zusätzlich Platz für diese.
            bottomLimit = bottomY + footerHeight + if (pageNumbers) PAGE_NUMBER_ROOM else 0f,
            footerRuleY = bottomY + footerHeight,
            paperFooterBase = bottomY,
            infoRight = infoRight,
        )
    }

    /**
     * Works on a copy with a normalized layout. Every later step reads this copy, never the
     * incoming branding's raw layout.
     */
    private fun normalizedLayout(branding: PdfBranding): PdfBranding = branding.copy(layout = branding.layout.normalized())

    /** Für renderVersion <= 1 der alte Renderer, sonst null. */
    private fun legacy(branding: PdfBranding): PdfRendererV1? = if (branding.renderVersion <= 1) PdfRendererV1() else null

    /** Plan für den eingebauten Briefkopf ohne Briefpapier. */
    private class BuiltInPlan(val geo: Geo, val footer: FooterPlan?, val bankPrinted: Boolean, val raised: Boolean)

    /** Was im Plan zusammenkommt: die Geometrie, der passende Fuß und ob die Verbindung geht. */
    private class PaperPlan(val geo: Geo, val footer: PaperFooter?, val bankPrinted: Boolean, val bankMoved: Boolean, val reduced: Boolean)

    /**
     * Plans first, because the footer tier and Geo decide the pagination, then draws page by page
     * and serializes. The same planning code runs in measureLayout and paperNotes, so their
     * results describe this output.
     */
    override fun render(document: InvoiceDocument, options: PdfDocumentOptions, branding: PdfBranding): ByteArray {
        legacy(branding)?.let { return it.render(document, options, branding) }
        /**
         * From here on only the normalized copy is used, including in the document ID seed.
         */
        val layered = normalizedLayout(branding)
        val renderPdf = PDDocument()
        renderPdf.use { pdf ->
            val style = styleFor(layered)
            val fonts = PdfFonts.load(pdf, style.bodyFamily, style.headFamily)
            val paper = layered.letterpaper
            // Exactly one plan exists, since both are keyed on whether letterpaper is set, so the
            // non-null assertion on built holds.
            val plan = paper?.let { planPaper(it, document, layered, fonts) }
            val built = if (paper == null) planBuiltIn(document, layered, fonts) else null
            val g = plan?.geo ?: built!!.geo
            val footer = plan?.footer
            // bankPrinted decides in bankReference whether the IBAN must be spelled out in the
            // payment sentence. Without a plan that says otherwise it counts as printed. Only the
            // built-in plan supplies a multi-column footer plan.
            val ctx = Ctx(pdf, document, options, layered, style, fonts, style.accent ?: ink, g, paper,
                plan?.bankPrinted ?: built?.bankPrinted ?: true, built?.footer)
            // Imports the letterpaper sources once for all pages. The finally block closes them
            // only after save, so the imported forms are written while their source documents are
            // still open.
            val paperLayers = paper?.let { PaperLayers(pdf, it) }
            try {
                // An undecodable logo becomes null instead of failing the render, and the
                // letterhead then falls back to the badge or to no logo.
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
                    // The 6 mm accent strip along the right edge exists only on the built-in
                    // letterhead, and it is drawn beneath the page content.
                    if (style.edgeStrip && paper == null) fillRect(cs, pageW - mm(6f), 0f, mm(6f), pageH, ctx.accent)
                    var y: Float
                    if (pageIndex == 0) {
                        // Page 1 gets the fold marks, letterhead, address, info block and subject;
                        // every other page gets only the continuation header.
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
                    // A table header is drawn when the page has rows, or on the last page when the
                    // closing did not move to a page of its own. An empty document therefore still
                    // shows a header on page 1. When the closing moved, the trailing page shows
                    // only totals and closing.
                    if (pageLines.isNotEmpty() || (lastPage && !trailingOnNewPage)) {
                        y = drawTableHeader(cs, ctx, columns, y)
                        // A carry-in line appears only on follow pages and only for a positive
                        // running sum.
                        if (pageIndex > 0 && options.showPrices && carriedSum.isPositive)
                            y = drawCarryLine(cs, ctx, "Übertrag von Seite $pageIndex", carriedSum, y)
                        pageLines.forEachIndexed { i, m -> y = drawRow(cs, ctx, columns, m, i, y) }
                    }
                    // The sum is updated after this page's rows are drawn, so the carry-out line
                    // below already includes them.
                    pageLines.forEach { carriedSum = carriedSum + it.source.net }
                    // A carry-out line appears only when the next page has rows. It is skipped
                    // before a page that holds only the totals and closing.
                    if (!lastPage && options.showPrices && pageLines.isNotEmpty() && pages[pageIndex + 1].isNotEmpty())
                        drawCarryLine(cs, ctx, "Übertrag auf Seite ${pageIndex + 2}", carriedSum, y)
                    if (lastPage) {
                        // Totals or signature lines follow the last row, and the closing
                        // paragraphs start below whatever height they used.
                        y = if (options.showPrices) drawTotals(cs, ctx, y) else drawSignatureLines(cs, ctx, y)
                        drawClosing(cs, ctx, closingParas, y)
                    }
                    // The built-in footer draws its own page number. Under letterpaper, the packed
                    // footer and the page number are drawn separately.
                    if (paper == null) drawFooter(cs, ctx, pageIndex + 1, totalPages)
                    else {
                        // Unter eigenem Briefpapier: eigener Fuß und Seitenzahl.
                        drawPaperFooter(cs, ctx, footer)
                        drawPaperPageNumber(cs, ctx, pageIndex + 1, totalPages)
                    }
                }
                // Runs after the content stream is closed, so the page's resources already hold
                // everything the stream used.
                paperLayers?.declare(page)
            }

            // String.hashCode is fixed for a given string, so the same document, number, date,
            // title word and template always get the same document ID.
            val seed = "${document.id}|${document.number}|${document.issueDate}|${options.titleWord}|${layered.template}"
            renderPdf.setDocumentId(seed.hashCode().toLong())
            val optionWord = options.titleWord
            val number = document.number ?: "Entwurf"
            // Without a number the identifying title reads, for example, "Rechnung Entwurf".
            applyPdfAReadiness(renderPdf, "$optionWord $number", document.issueDate)
            val meta = renderPdf.documentInformation
            meta.producer = "Fakturio"; meta.creator = "Fakturio"
            // Feste Zeitstempel aus dem Rechnungsdatum.
            meta.creationDate = fixedCalendarFor(document.issueDate)
            meta.modificationDate = fixedCalendarFor(document.issueDate)
            // trim removes the trailing space left by a missing number.
            meta.title = "$optionWord ${document.number ?: ""}".trim(); meta.author = document.seller.name
            val out = ByteArrayOutputStream()
            // Serialization must happen inside try, before finally closes the letterpaper sources.
            renderPdf.save(out)
            return out.toByteArray()
            } finally {
                paperLayers?.close()
            }
        }
    }

    /** Der Cursor wandert vorab nur mit den Zeilenhöhen. */
    private fun paginate(ctx: Ctx): Paged {
        // Uses only row heights and the reserved carry line. It must stay in step with
        // drawTableHeader (tableHeaderHeight), drawRow (rowHeight) and drawCarryLine
        // (carryLineHeight), or drawn rows would run past bottomLimit.
        val g = ctx.g
        val options = ctx.options
        val bottomLimit = g.bottomLimit
        val continuationTop = g.continuationTableTop
        val columns = resolveColumns(buildColumns(options.showPrices, ctx.branding.hiddenColumns), g.left, g.contentWidth)
        // Usable width of the description text: the column width less the 4 pt inset on each side
        // that drawRow uses. The fonts, sizes and line steps passed to measureLines match the name
        // and description lines drawRow draws.
        val descWidth = columns.first { it.spec.id == "description" }.width - 8f
        // Beschreibungen auf die Spaltenbreite umbrechen.
        val measured = measureLines(
            ctx.document.lines.map { withDiscountText(it) },
            descWidth,
            ctx.fonts.body.medium, ctx.style.bodySize, ctx.fonts.body.regular, ctx.style.bodySize - 1.5f,
            ctx.style.bodySize + 3.5f, ctx.style.bodySize + 2f, ctx.style.rowPadding,
            ctx.style.bodySize + ctx.style.rowPadding + 4f,
        )

        // Page 1's table top depends on the subject, correction, intro and info block heights.
        val firstTableTop = firstPageTableTop(ctx)
        // Starts with one empty page, page 1.
        val pages = mutableListOf(mutableListOf<MeasuredLine>())
        // The cursor is the y where the next row would begin, just below the table header.
        var cursor = firstTableTop - tableHeaderHeight
        for (m in measured) {
            // The break check is skipped only on an empty follow page. A row taller than a whole
            // page therefore still lands on one page and cannot add pages without end. Page 1 is
            // always checked, so a first row that does not fit leaves page 1 with no rows.
            if (pages.last().isNotEmpty() || pages.size == 1) {           // eine leere Folgeseite nimmt die Zeile immer auf
                // Platz für die Übertragszeile freihalten.
                val carves = if (options.showPrices) carryLineHeight else 0f
                // Example: cursor 300, row 30, carry 16, bottomLimit 260. 300 - 30 - 16 = 254 is
                // below 260, so the row opens a new page.
                if (cursor - m.rowHeight - carves < bottomLimit) {
                    pages.add(mutableListOf())
                    // A new page also loses a carry line at the top, where drawing puts "Übertrag
                    // von Seite n" directly under the header.
                    cursor = continuationTop - tableHeaderHeight - if (options.showPrices) carryLineHeight else 0f
                }
            }
            pages.last().add(m)
            cursor -= m.rowHeight
        }

        val closingParas = closingParagraphs(ctx)
        // Room for the ending: totals (or signatures), all closing paragraphs, plus 14 pt.
        // Example: totals 111 pt and closing 40 pt need 165 pt, so the cursor must stay 165 pt
        // above bottomLimit.
        val needed = (if (options.showPrices) totalsHeight(ctx) else signatureHeight) + closingHeight(ctx, closingParas) + 14f
        // When the ending does not fit after the last row, an empty page is appended and render
        // draws only totals and closing there.
        val trailingOnNewPage = cursor - needed < bottomLimit
        if (trailingOnNewPage) pages.add(mutableListOf())
        return Paged(columns, pages, firstTableTop, closingParas, trailingOnNewPage)
    }

    /**
     * Page numbers need both the branding switch and a page-number block that is not explicitly
     * hidden.
     */
    private fun pageNumberShown(branding: PdfBranding): Boolean =
        branding.showPageNumbers &&
            branding.layout.block(PdfLayoutBlock.PAGE_NUMBER).visible != false

    /**
     * A page number at the top right needs no room above the footer, so only the other positions
     * reserve PAGE_NUMBER_ROOM.
     */
    private fun pageNumberRoom(branding: PdfBranding): Boolean =
        pageNumberShown(branding) && branding.layout.pageNumberPosition != PdfPageNumberPosition.TOP_RIGHT

    // ==================================================================
    // Zeichenhilfen
    // ==================================================================

    private fun fill(cs: PDPageContentStream, c: PDColor) = cs.setNonStrokingColor(c.components[0], c.components[1], c.components[2])
    /**
     * Both helpers set a three-component colour from the first three components of the given
     * colour.
     */
    private fun stroke(cs: PDPageContentStream, c: PDColor) = cs.setStrokingColor(c.components[0], c.components[1], c.components[2])

    private fun fillRect(cs: PDPageContentStream, x: Float, y: Float, w: Float, h: Float, color: PDColor) {
        fill(cs, color); cs.addRect(x, y, w, h); cs.fill()
    }

    /**
     * Draws a horizontal line from x0 to x1 at height y; vrule is its vertical counterpart.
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
        // Fast path: the whole string is measured once. Only if that throws are the characters
        // tested one by one.
        font.getStringWidth(s); s
    } catch (e: Throwable) {
        // Example: "5 € netto" with a font lacking the euro glyph becomes "5 EUR netto". A
        // character with no FALLBACK entry becomes "?".
        s.map { ch -> try { font.getStringWidth(ch.toString()); ch.toString() } catch (_: Throwable) { FALLBACK[ch] ?: "?" } }.joinToString("")
    }

    /**
     * Measures the same substituted string that text draws, so widths match what appears on the
     * page.
     */
    private fun width(font: PDFont, size: Float, s: String, spacing: Float = 0f): Float {
        val t = safe(font, s)
        // Zusätzlicher Zeichenabstand zwischen je zwei Zeichen.
        val pad = if (spacing > 0f && t.length > 1) spacing * (t.length - 1) else 0f
        return TextMetrics.widthOf(t, font, size) + pad
    }

    /**
     * Empty strings are skipped before beginText. Character spacing is reset to 0 after the text,
     * because it stays in the graphics state and would otherwise widen later text.
     */
    private fun text(cs: PDPageContentStream, font: PDFont, size: Float, x: Float, y: Float, s: String, color: PDColor, spacing: Float = 0f) {
        if (s.isEmpty()) return
        cs.beginText(); fill(cs, color)
        cs.setFont(font, size)
        if (spacing != 0f) cs.setCharacterSpacing(spacing)
        cs.newLineAtOffset(x, y); cs.showText(safe(font, s))
        if (spacing != 0f) cs.setCharacterSpacing(0f)
        cs.endText()
    }

    /**
     * Measures without spacing, so right-aligned text is always drawn without extra character
     * spacing.
     */
    private fun textRight(cs: PDPageContentStream, font: PDFont, size: Float, xRight: Float, y: Float, s: String, color: PDColor) =
        text(cs, font, size, xRight - width(font, size, s), y, s, color)

    /**
     * Centres on cx using the width including spacing, matching what text then draws.
     */
    private fun textCenter(cs: PDPageContentStream, font: PDFont, size: Float, cx: Float, y: Float, s: String, color: PDColor, spacing: Float = 0f) =
        text(cs, font, size, cx - width(font, size, s, spacing) / 2, y, s, color, spacing)

    /**
     * Scales by the smaller ratio so the image fits both limits, and returns the drawn height.
     * Example: 600×200 px into 60×18 mm (170.1×51.0 pt) uses min(0.283, 0.255) = 0.255, drawing
     * 153×51 pt. Small images are enlarged the same way.
     */
    private fun drawImageFit(cs: PDPageContentStream, img: PDImageXObject, x: Float, yTop: Float, maxW: Float, maxH: Float, alignRight: Boolean = false, center: Boolean = false): Float {
        val s = kotlin.math.min(maxW / img.width, maxH / img.height)
        val w = img.width * s; val h = img.height * s
        val dx = when {
            alignRight -> x - w
            center -> x - w / 2
            else -> x
        }
        cs.drawImage(img, dx, yTop - h, w, h)
        return h
    }

    private fun drawFoldMarks(cs: PDPageContentStream, form: PdfAddressForm) {
        val c = grayColor(0.7f)
        // Form A fold marks at 87 and 192 mm from the top, otherwise 105 and 210 mm. The third,
        // longer mark at 148.5 mm is the middle of the 297 mm A4 height.
        val (first, second) = if (form == PdfAddressForm.FORM_A) 87f to 192f else 105f to 210f
        rule(cs, mm(4f), fromTop(first), mm(9f), 0.4f, c)
        rule(cs, mm(4f), fromTop(second), mm(9f), 0.4f, c)
        rule(cs, mm(4f), fromTop(148.5f), mm(11f), 0.4f, c)
    }

    /** Absender als eine Zeile: Name, Straße, PLZ/Ort, leere Teile entfallen. */
    private fun senderOneLiner(p: Party): String {
        // An empty postal code and city give " ", which isBlank drops along with any other blank
        // part.
        val parts = listOf(p.name, p.address.street, "${p.address.postalCode} ${p.address.city}")
            .filter { it.isNotBlank() }
        return parts.joinToString(" · ")
    }

    private class SenderPlan(val size: Float, val lines: List<String>)

    /**
     * Versucht den Absender einzeilig in 6,8pt, dann einzeilig in [SENDER_MIN_SIZE];
     * passt auch das nicht, wird er in [SENDER_MIN_SIZE] hart auf mehrere Zeilen umgebrochen.
     */
    private fun senderPlan(ctx: Ctx, document: InvoiceDocument = ctx.document): SenderPlan {
        /**
         * The line may be 80 mm wide but must end by 205 mm from the left, and never narrower than
         * 20 mm. Example: x 25 mm allows 80 mm (226.8 pt), x 150 mm allows 55 mm, and x 190 mm
         * gives 15 mm, raised to 20 mm.
         */
        val base = senderOneLiner(document.seller)
        val pl = ctx.placement(PdfLayoutBlock.SENDER_LINE)
        val sx = pl.xMm ?: 25f
        val maxW = mm(kotlin.math.min(80f, 205f - sx).coerceAtLeast(20f))
        val f = ctx.fonts.body.regular
        // Einzeilig in 6,8pt.
        if (width(f, 6.8f, base) <= maxW + FIT_EPS) return SenderPlan(6.8f, listOf(base))
        // Einzeilig in Mindestgröße.
        if (width(f, SENDER_MIN_SIZE, base) <= maxW + FIT_EPS) return SenderPlan(SENDER_MIN_SIZE, listOf(base))
        // Sonst in Mindestgröße hart umbrechen.
        val lines = TextMetrics.wrapHard(base, maxW) { width(f, SENDER_MIN_SIZE, it) }
        /**
         * If hard wrapping yields no lines, the whole line is kept.
         */
        return SenderPlan(SENDER_MIN_SIZE, lines.ifEmpty { listOf(base) })
    }

    // Zeilenabstand der Absenderzeilen: 1,2 x Schriftgröße.
    private fun senderLineStep(size: Float) = size * 1.2f

    /**
     * Contact lines for the letterhead. The same list forms the contact column of the built-in
     * footer.
     */
    private fun contactLines(ctx: Ctx): List<String> = contactLines(ctx.document, ctx.branding)

    /**
     * Letterhead values win over the seller's data. Phone gets a "Tel." prefix, e-mail falls back
     * from the seller to its contact, and the website comes only from the letterhead. Blank values
     * are left out.
     */
    private fun contactLines(document: InvoiceDocument, branding: PdfBranding): List<String> {
        val l = branding.letterhead
        val c = document.seller
        return listOfNotNull(
            (l.phone ?: c.contact?.phone)?.takeIf { it.isNotBlank() }?.let { "Tel. $it" },
            (l.email ?: c.email ?: c.contact?.email)?.takeIf { it.isNotBlank() },
            l.website?.takeIf { it.isNotBlank() },
        )
    }

    /** (x, yTop, w, h) Default-Logobox je Stil, in mm von oben. */
    private class Box(val x: Float, val y: Float, val w: Float, val h: Float)
    /**
     * Default image box per style, in millimetres from the left and top edges. Right-aligned
     * styles end at 190 mm, CENTERED centres on 107.5 mm and BAND on 167 mm. Example: a 400×100
     * image under LOGO_RIGHT scales by min(55/400, 20/100), giving 55×13.75 mm at x = 135 mm.
     */
    private fun defaultLogoBox(style: LetterheadStyle, imgW: Float, imgH: Float): Box {
        /**
         * Only the image's aspect ratio matters here: pixel sizes go in and millimetres come out.
         */
        fun fit(maxW: Float, maxH: Float): Pair<Float, Float> {
            val s = kotlin.math.min(maxW / imgW, maxH / imgH)
            return imgW * s to imgH * s
        }
        return when (style) {
            LetterheadStyle.LOGO_LEFT -> {
                val (w, h) = fit(60f, 18f)
                Box(25f, 12f, w, h)
            }
            LetterheadStyle.LOGO_RIGHT -> {
                val (w, h) = fit(55f, 20f)
                Box(190f - w, 11f, w, h)
            }
            LetterheadStyle.CENTERED -> {
                val (w, h) = fit(50f, 13f)
                Box(107.5f - w / 2, 8f, w, h)
            }
            LetterheadStyle.BAND -> {
                val (w, h) = fit(40f, 16f)
                Box(167f - w / 2, 9f, w, h)
            }
            LetterheadStyle.QUIET -> {
                val (w, h) = fit(40f, 12f)
                Box(190f - w, 11f, w, h)
            }
        }
    }

    /** Absendername für die Marke: Schriftgröße und Zeilen. */
    private fun badgeName(ctx: Ctx): Pair<Float, List<String>> {
        // Shrinks the bold name from 14 pt in 0.5 pt steps down to 9 pt until it fits 91.5 mm
        // (259.4 pt). If it is still too wide at 9 pt, it is hard-wrapped at that size.
        val name = ctx.document.seller.name
        val f = ctx.fonts.head.bold
        val maxW = mm(91.5f)
        var size = 14f
        while (size > 9f && width(f, size, name) > maxW) size = (size - 0.5f).coerceAtLeast(9f)
        if (width(f, size, name) <= maxW) return size to listOf(name)
        return size to TextMetrics.wrapHard(name, maxW) { width(f, size, it) }
    }

    /** Maße der Marke in mm (von oben), Breite aus der längsten Namenszeile. */
    private fun badgeBox(ctx: Ctx): Box {
        // Width in millimetres: 13.5 mm for the 10 mm badge plus the 3.5 mm gap
        // drawLetterheadBadgeAt leaves before the name, plus the widest name line converted from
        // points. The height is the badge's 10 mm.
        val (fs, nameLines) = badgeName(ctx)
        val pad = 13.5f
        val width =
            pad + nameLines.maxOf { width(ctx.fonts.head.bold, fs, it) } * 25.4f / 72f
        return Box(25f, 12f, width, 10f)
    }

    /** Logo-Block: ohne Platzierung zeichnet [drawNoShowcase] den Standard; ohne Bild
     *  wird die Marke über [badgeCallback] an der platzierten Position gezeichnet,
     *  sonst das Logo-Bild. */
    private fun drawLogoBlock(
        cs: PDPageContentStream, ctx: Ctx, logo: PDImageXObject?,
        badgeCallback: ((dx: Float, y: Float) -> Unit)?,
        drawNoShowcase: () -> Unit,
    ) {
        // Order: hidden draws nothing; without a placement the style's default drawing runs;
        // placed without an image, only a supplied badge callback draws; placed with an image, the
        // image uses the placement with the default box filling the gaps.
        val p = ctx.placement(PdfLayoutBlock.LOGO)
        if (p.visible == false) return
        if (!p.isPositioned) { drawNoShowcase(); return }
        if (logo == null) {
            badgeCallback?.let {
                val boxY = p.yMm?.let(::fromTop) ?: fromTop(12f)
                // A placed badge defaults to the decor left edge and 12 mm from the top when x or
                // y is missing.
                val dx = placedLeft(p, ctx.g.decorLeft)
                it(dx, boxY)
            }
            return
        }

        val b = defaultLogoBox(ctx.style.letterhead, logo.width.toFloat(), logo.height.toFloat())
        val x = p.xMm ?: b.x
        val topMm = p.yMm ?: b.y
        val w = p.widthMm ?: b.w
        // Height follows the image's aspect ratio from the chosen width. Example: 40 mm wide and
        // 800×200 px gives 10 mm.
        val h = w * logo.height / logo.width

        // BAND: liegt das Logo oben (unter 34 mm), eine weiße Fläche mit 2 mm Rand dahinterlegen.
        if (ctx.style.letterhead == LetterheadStyle.BAND && topMm < 34f) {
            val pad = 2f
            // The white backing reaches 2 mm past the image on each side. Its bottom edge is at
            // top + h + 2 mm from the top of the sheet.
            fillRect(cs, mm(x - pad), fromTop(topMm + h + pad), mm(w + 2 * pad), mm(h + 2 * pad), white)
        }
        // drawImage takes the lower-left corner, so the y is the image's bottom edge, at top + h
        // from the top of the sheet.
        cs.drawImage(logo, mm(x), fromTop(topMm + h), mm(w), mm(h))
    }

    /**
     * Supplies per style the fonts, sizes, baselines and horizontal room of the company header;
     * headerPlan then fits the name and contact lines into that room.
     */
    private fun headerSpec(ctx: Ctx, logo: PDImageXObject?): HeaderSpec {
        val g = ctx.g
        val left = g.decorLeft
        val right = g.decorRight
        val fonts = ctx.fonts

        val s = ctx.document.seller
        val contact = contactLines(ctx)
        // Segments are street, postal code with city, then the contact lines. Most styles keep the
        // first two address parts plus at most two contacts.
        val address = listOf(s.address.street, "${s.address.postalCode} ${s.address.city}") + contact
        val gap = mm(4f)

        // A visible logo without an explicit position gets its own default box, and the
        // company header keeps clear of it.
        val logoBlock = ctx.placement(PdfLayoutBlock.LOGO)
        // Only an unplaced, visible image gets a default box the header must avoid. A placed logo
        // is not taken into account here.
        val logoBoxed = logo != null && logoBlock.visible != false && !logoBlock.isPositioned
        val box = if (logoBoxed) defaultLogoBox(ctx.style.letterhead, logo!!.width.toFloat(), logo.height.toFloat()) else null

        return when (ctx.style.letterhead) {
            // LOGO_LEFT: logo (or default badge) top-left, name and contact lines right-aligned
            // in the space beside it.
            LetterheadStyle.LOGO_LEFT -> {
                // Without an image, an unplaced visible logo block means the default badge sits at
                // 25 mm. The header's free room then starts at the badge's right edge plus the 4
                // mm gap.
                val badgeFallback = logo == null && logoBlock.visible != false && !logoBlock.isPositioned
                val lx = when {
                    box != null -> mm(box.x + box.w) + gap
                    badgeFallback -> mm(badgeBox(ctx).let { it.x + it.w }) + gap
                    else -> left
                }
                // LOGO_LEFT sets each segment on its own line (list = true), right-aligned to the
                // decor right edge. Its first contact line is 10.5 pt below the name at 14 mm from
                // the top.
                HeaderSpec(
                    HAlign.RIGHT, fonts.body.medium, 8.5f, 0f, fromTop(14f),
                    fonts.body.regular, 8f, fromTop(14f) - 10.5f, 10.5f,
                    true, address, lx, right,
                )
            }
            // LOGO_RIGHT: the logo sits on the right; its left edge bounds the header block.
            LetterheadStyle.LOGO_RIGHT -> HeaderSpec(
                HAlign.LEFT, fonts.head.bold, 17f, 0f, fromTop(21f),
                fonts.body.regular, 8.5f, fromTop(27f), 10.5f,
                false, address.take(2) + contact.take(2), left,
                box?.let { mm(it.x) - gap } ?: right,
            )
            // CENTERED: centred name with the address block below it.
            LetterheadStyle.CENTERED -> {
                // If a visible logo sits higher than the name band, the name moves down.
                val nameY = when {
                    logo == null -> fromTop(21f)
                    logoBlock.visible == false -> fromTop(21f)
                    (logoBlock.yMm ?: 8f) < 21f -> fromTop(26f)
                    else -> fromTop(21f)
                }
                // CENTERED keeps every contact line and may use the full decor width. Contact
                // lines start 13 pt below the name baseline.
                HeaderSpec(
                    HAlign.CENTER, fonts.head.bold, 15f, 0.6f, nameY,
                    fonts.body.regular, 8f, nameY - 13f, 10f,
                    false, address.take(2) + contact, left, right,
                )
            }
            // BAND: name and contact on the band.
            LetterheadStyle.BAND -> HeaderSpec(
                HAlign.LEFT, fonts.head.bold, 19f, 0f, fromTop(17f),
                fonts.body.regular, 8.5f, fromTop(24f), 10.5f,
                false, address.take(2) + contact.take(2), left,
                if (box != null) right - mm(46f) - gap else right,
            )
            // QUIET: small name and contact, left of the logo.
            LetterheadStyle.QUIET -> HeaderSpec(
                HAlign.LEFT, fonts.head.medium, 10.5f, 0f, fromTop(17f),
                fonts.body.regular, 8f, fromTop(22f), 10f,
                false, address.take(2) + contact.take(2), left,
                box?.let { mm(it.x) - gap } ?: right,
            )
        }
    }

    /**
     * Fits the company name and its contact segments into the available width, shrinking and
     * wrapping as needed, and positions every line before anything is drawn.
     */
    private fun headerPlan(ctx: Ctx, logo: PDImageXObject?): HeaderPlan {
        // Steps: a target width from the placement or the free room, the name shrunk and then
        // wrapped, contact lines listed or packed, an anchor from the alignment, and a vertical
        // shift for a placed block. The bounds returned are used both by drawHeader and by
        // measureLayout.
        val spec = headerSpec(ctx, logo)
        val p = ctx.placement(PdfLayoutBlock.COMPANY_HEADER)
        val name = ctx.document.seller.name

        // Local width helpers for the name (with its letter spacing) and for contact segments
        // (without spacing).
        fun nameW(size: Float, s: String = name) = width(spec.nameFont, size, s, spec.nameSpacing)
        fun subW(s: String) = width(spec.subFont, spec.subSize, s, 0f)

        // Visible left edge of a line, derived from its anchor and alignment.
        fun lineLeft(l: HeaderLine) = when (l.align) {
            HAlign.LEFT -> l.anchor
            HAlign.RIGHT -> l.anchor - width(l.font, l.size, l.text, l.spacing)
            HAlign.CENTER -> l.anchor - width(l.font, l.size, l.text, l.spacing) / 2f
        }

        // Blank segments are dropped. The natural width is the wider of the name and either the
        // widest single segment (list) or the whole joined line.
        val segments = spec.segments.filter { it.isNotBlank() }
        val joined = segments.joinToString(HEADER_SEPARATOR)
        val natural = max(
            nameW(spec.nameSize),
            if (spec.list) segments.maxOfOrNull(::subW) ?: 0f else subW(joined),
        )

        val placedX = p.xMm?.let(::mm)
        // Width precedence: a set width, else the natural width limited to the page edge less 5 mm
        // from a placed x, else the natural width limited to the style's free room. It is never
        // below 30 mm (85 pt).
        val w = when {
            p.widthMm != null -> mm(p.widthMm!!)
            placedX != null -> min(natural, pageW - mm(5f) - placedX)
            else -> min(natural, spec.availRight - spec.availLeft)
        }.coerceAtLeast(mm(30f))

        // Shrink the name in half-point steps down to a floor before wrapping it.
        val minSize = max(spec.nameSize * 0.65f, min(spec.nameSize, 8f))
        var size = spec.nameSize
        while (size > minSize && nameW(size) > w + FIT_EPS) {
            size = max(minSize, size - 0.5f)
        }
        // The name is wrapped only if it still overflows at the floor size.
        val nameLines = if (nameW(size) <= w + FIT_EPS) listOf(name)
        else TextMetrics.wrapHard(name, w) { nameW(size, it) }

        // List styles hard-wrap only segments wider than the block. Other styles pack segments
        // into lines joined by HEADER_SEPARATOR.
        val subLines = if (spec.list) {
            segments.flatMap { if (subW(it) <= w + FIT_EPS) listOf(it) else TextMetrics.wrapHard(it, w, ::subW) }
        } else {
            packSegments(segments, HEADER_SEPARATOR, w, ::subW)
        }

        // Unplaced blocks anchor on the style's free room; placed blocks anchor within their own
        // width starting at the placed x.
        val anchor = if (placedX == null) {
            when (spec.align) {
                HAlign.LEFT -> spec.availLeft
                HAlign.RIGHT -> spec.availRight
                HAlign.CENTER -> (spec.availLeft + spec.availRight) / 2f
            }
        } else {
            when (spec.align) {
                HAlign.LEFT -> placedX
                HAlign.RIGHT -> placedX + w
                HAlign.CENTER -> placedX + w / 2f
            }
        }

        // An explicit y moves the whole block so the top of the name lands on it.
        val shift = p.yMm?.let { fromTop(it) - TITLE_ASCENT * size - spec.nameY } ?: 0f
        // Name lines step by 1.15 times the final size.
        val nameStep = size * 1.15f

        val lines = mutableListOf<HeaderLine>()
        var y = spec.nameY + shift
        nameLines.forEachIndexed { i, t ->
            if (i > 0) y -= nameStep
            lines += HeaderLine(t, spec.nameFont, size, anchor, y, true, spec.align, spec.nameSpacing)
        }
        // Secondary lines move down by every extra name line.
        var subY = spec.subY + shift
        // Each extra name line pushes the first contact line down by one name step.
        repeat(nameLines.size - 1) { subY -= nameStep }
        for (t in subLines) {
            lines += HeaderLine(t, spec.subFont, spec.subSize, anchor, subY, false, spec.align, 0f)
            subY -= spec.subStep
        }

        // Bounds of the printed glyphs: the horizontal extent of every line, the top at the first
        // baseline plus ascent, and the bottom 0.22 × size below the last baseline.
        val left = lines.minOf(::lineLeft)
        val right = lines.maxOf { lineLeft(it) + width(it.font, it.size, it.text, it.spacing) }
        val first = lines.first()
        val last = lines.last()
        return HeaderPlan(lines, left, right, first.y + TITLE_ASCENT * first.size, last.y - 0.22f * last.size)
    }

    /**
     * Draws the planned header lines unless the company header block is hidden.
     */
    private fun drawHeader(cs: PDPageContentStream, ctx: Ctx, plan: HeaderPlan) {
        // A hidden header draws nothing, but headerSpec and headerPlan still run in
        // drawLetterhead.
        if (ctx.placement(PdfLayoutBlock.COMPANY_HEADER).visible == false) return

        // On the band the name and contact read in white and light accent; elsewhere ink and grey.
        val onBand = ctx.style.letterhead == LetterheadStyle.BAND && plan.bottom >= fromTop(34f)
        val nameColor = when {
            ctx.style.letterhead == LetterheadStyle.BAND -> if (onBand) white else ink
            ctx.style.letterhead == LetterheadStyle.CENTERED -> ctx.accent
            else -> ink
        }
        // Contact lines on the band use a light tint of the accent; elsewhere they are muted grey.
        val subColor = if (ctx.style.letterhead == LetterheadStyle.BAND && onBand) tint(ctx.accent, 0.8f) else muted

        plan.lines.forEach { line ->
            val color = if (line.name) nameColor else subColor
            when (line.align) {
                HAlign.LEFT -> text(cs, line.font, line.size, line.anchor, line.y, line.text, color, line.spacing)
                HAlign.RIGHT -> textRight(cs, line.font, line.size, line.anchor, line.y, line.text, color)
                HAlign.CENTER -> textCenter(cs, line.font, line.size, line.anchor, line.y, line.text, color, line.spacing)
            }
        }
    }

    // =====================================================================
    //  L E T T E R H E A D
    // =====================================================================

    /** Briefkopf je nach Stil: Logo, Kopfzeilen und Trennlinien. */
    private fun drawLetterhead(cs: PDPageContentStream, ctx: Ctx, logo: PDImageXObject?) {
        // The header plan is computed once before the style switch, so each branch draws the same
        // fitted lines.
        val left = ctx.g.decorLeft
        val right = ctx.g.decorRight
        val s = ctx.style
        val f = ctx.fonts
        val seller = ctx.document.seller
        val header = headerPlan(ctx, logo)

        when (s.letterhead) {
            LetterheadStyle.LOGO_LEFT -> {
                // LOGO_LEFT is the only style that passes a badge callback, so a placed logo block
                // without an image shows the badge only here. The default branch draws the image
                // in a 60×18 mm box or the badge at 25 mm and 12 mm from the top.
                drawLogoBlock(cs, ctx, logo, { x, y -> drawLetterheadBadgeAt(cs, ctx, f, seller, x, y) }) {
                    if (logo != null) {
                        drawImageFit(cs, logo, left, fromTop(12f), mm(60f), mm(18f))
                    } else {
                        drawLetterheadBadgeAt(cs, ctx, f, seller, left, fromTop(12f))
                    }
                }
                drawHeader(cs, ctx, header)
            }

            LetterheadStyle.LOGO_RIGHT -> {
                // LOGO_RIGHT draws the header first, then the image right-aligned at the decor
                // right edge, then the separating rule at 33 mm.
                drawHeader(cs, ctx, header)
                drawLogoBlock(cs, ctx, logo, null) {
                    if (logo != null) {
                        drawImageFit(cs, logo, right, fromTop(11f), mm(55f), mm(20f), true)
                    }
                }
                // Klassisch: doppelte Linie in Tintenfarbe, sonst eine kräftige Akzentlinie.
                if (ctx.branding.template == PdfTemplate.KLASSISCH) {
                    // Two ink rules 2.6 pt apart, the upper one thicker.
                    rule(cs, left, fromTop(33f), right, 0.9f, ink)
                    rule(cs, left, fromTop(33f) - 2.6f, right, 0.4f, ink)
                } else {
                    rule(cs, left, fromTop(33f), right, 1.6f, ctx.accent)
                }
            }

            LetterheadStyle.CENTERED -> {
                val cx = (left + right) / 2f
                // CENTERED without an image skips the logo block entirely, so no badge appears
                // even when the block is placed.
                if (logo != null) {
                    drawLogoBlock(cs, ctx, logo, null) {
                        drawImageFit(cs, logo, cx, fromTop(8f), mm(50f), mm(13f), center = true)
                    }
                }
                drawHeader(cs, ctx, header)
                // Zweizeilige Akzentlinie als Trenner.
                rule(cs, left, fromTop(36f), right, 0.8f, ctx.accent)
                // Second, thinner accent rule 2.4 pt below the first at 36 mm.
                rule(cs, left, fromTop(36f) - 2.4f, right, 0.3f, ctx.accent)
            }

            LetterheadStyle.BAND -> {
                // The accent band runs across the full width from 34 mm up to the top edge. It is
                // filled first so the header and logo are drawn over it.
                val bandBottom = fromTop(34f)
                fillRect(cs, 0f, bandBottom, pageW, pageH - bandBottom, ctx.accent)
                drawHeader(cs, ctx, header)
                drawLogoBlock(cs, ctx, logo, null) {
                    if (logo != null) {
                        val img = logo
                        // Logo auf hellem Täfelchen, damit dunkle Marken lesbar bleiben.
                        val boxW = mm(46f)
                        val boxH = mm(20f)
                        // The white tile is 46×20 mm, right-aligned, with its top 7 mm from the
                        // top. The image fits inside 40×16 mm, centred, with its top at 9 mm.
                        fillRect(cs, right - boxW, fromTop(7f) - boxH, boxW, boxH, white)
                        drawImageFit(
                            cs,
                            img,
                            right - boxW / 2f,
                            fromTop(9f),
                            boxW - mm(6f),
                            boxH - mm(4f),
                            center = true,
                        )
                    }
                }
            }

            LetterheadStyle.QUIET -> {
                // QUIET draws the small header, then the image right-aligned in a 40×12 mm box.
                drawHeader(cs, ctx, header)
                drawLogoBlock(cs, ctx, logo, null) {
                    if (logo != null) {
                        drawImageFit(cs, logo, right, fromTop(11f), mm(40f), mm(12f), true)
                    }
                }
            }
        }
    }

    // =====================================================================
    //  A D R E S S   +   I N F O - B L O C K
    // =====================================================================

    /** Rücksendezeile: ausdrückliche Sichtbarkeit, sonst Einstellung des Briefpapiers. */
    private fun senderShown(ctx: Ctx): Boolean = ctx.placement(PdfLayoutBlock.SENDER_LINE).visible
        ?: (ctx.paper?.showReturnLine ?: true)

    /** Um wie viel Format A die Anschrift verschiebt (mm). */
    private fun formShiftMm(ctx: Ctx) = if (ctx.layout.addressForm == PdfAddressForm.FORM_A) 23f else 0f

    /**
     * Form A lifts the whole field by 23 mm: the default sender baseline moves from 59.5 to 36.5
     * mm and the first address line from 68 to 45 mm.
     */
    private fun drawAddressField(cs: PDPageContentStream, ctx: Ctx) {
        val left = addressLeft
        val f = ctx.fonts
        val senderPlacement = ctx.placement(PdfLayoutBlock.SENDER_LINE)

        // Rücksendezeile + Linie.
        if (senderShown(ctx)) {
            val plan = senderPlan(ctx)
            // A placed yMm is the top of the sender block, and the baseline is 2.7 mm below it.
            val senderY = senderPlacement.yMm?.let { fromTop(it + SENDER_BASELINE_OFFSET_MM) } ?: fromTop(59.5f - formShiftMm(ctx))
            val senderX = senderPlacement.xMm?.let { mm(it) } ?: left
            // Lines are drawn bottom-up: the last one sits on senderY and earlier ones above it.
            // Extra lines therefore grow upward, as measureLayout's senderExtra assumes.
            plan.lines.forEachIndexed { i, line ->
                text(cs, f.body.regular, plan.size, senderX, senderY + (plan.lines.size - 1 - i) * senderLineStep(plan.size), line, muted)
            }
            val widest = plan.lines.maxOf { width(f.body.regular, plan.size, it) }
            // The underline sits 2.2 pt below the last baseline and is never longer than 80 mm.
            rule(cs, senderX, senderY - 2.2f, senderX + minOf(widest, mm(80f)), 0.3f, faint)
        }

        // Anschrift: Firma, „z. Hd. …", Straße, „PLZ Ort", bei Ausland das Land in Versalien.
        val b = ctx.document.buyer
        // The "z. Hd." line appears only for a contact name that differs from the company name. A
        // country other than DE adds its German name in capitals, and blank lines are then
        // dropped.
        val lines = buildList {
            add(b.name)
            b.contact?.name?.takeIf { it.isNotBlank() && it != b.name }?.let { add("z. Hd. $it") }
            add(b.address.street)
            add("${b.address.postalCode} ${b.address.city}")
            if (b.address.countryCode != "DE") add(countryName(b.address.countryCode).uppercase())
        }.filter { it.isNotBlank() }
        var y = fromTop(68f - formShiftMm(ctx))
        // Empfängerzeile nimmt an der Stilgröße teil.
        val size = ctx.style.bodySize + 0.5f
        // At most six lines are drawn. Example: bodySize 9 gives 9.5 pt text stepping 12.9 pt per
        // line.
        lines.take(6).forEachIndexed { i, line ->
            text(cs, if (i == 0) f.body.medium else f.body.regular, size, left, y, line, ink)
            y -= size + 3.4f
        }

    }

    // ---------- Bezugszeilen ----------

    /** "Rechnungsnummer", "Angebotsnummer", … passend zum Titel — nicht zu allem "Rechnungsnummer". */
    private fun numberLabel(titleWord: String): String = when {
        // Order matters: "Rechnung" anywhere, ignoring case, wins first, so "Abschlagsrechnung"
        // gives Rechnungsnummer. The other tests are case-sensitive prefixes, except "erinnerung",
        // which matches "Zahlungserinnerung".
        titleWord.contains("Rechnung", ignoreCase = true) -> "Rechnungsnummer"
        titleWord.startsWith("Angebot") -> "Angebotsnummer"
        titleWord.startsWith("Auftrag") -> "Auftragsnummer"
        titleWord.startsWith("Lieferschein") -> "Lieferscheinnummer"
        titleWord.startsWith("Gutschrift") -> "Gutschriftsnummer"
        titleWord.startsWith("Mahnung") || titleWord.contains("erinnerung") -> "Mahnungsnummer"
        else -> "Nummer"
    }

    // Zeilen des Info-Blocks als Paare aus Begriff und Wert.
    private fun infoRows(ctx: Ctx): List<Pair<String, String>> {
        // Row order: number (or "Entwurf"), date, customer number, service period or date, due
        // date, buyer VAT ID, Leitweg-ID or reference, contact person. drawInfoBlock and
        // infoBlockHeight both rebuild this list.
        val d = ctx.document
        val o = ctx.options
        return buildList {
            add(numberLabel(o.titleWord) to (d.number ?: "Entwurf"))
            add("Datum" to GermanFormat.date(d.issueDate))
            o.customerNumber?.takeIf { it.isNotBlank() }?.let { add("Kundennummer" to it) }
            // Leistungszeitraum, sonst Leistungsdatum.
            val period = d.servicePeriod
            val deliveryDate = d.deliveryDate
            when {
                period != null -> add("Leistungszeitraum" to "${GermanFormat.date(period.from)} – ${GermanFormat.date(period.to)}")
                deliveryDate != null -> add("Leistungsdatum" to GermanFormat.date(deliveryDate))
            }
            // Fälligkeit nur bei Dokumenten mit Preisen.
            if (o.showPrices) d.dueDate?.let { add("Fällig am" to GermanFormat.date(it)) }

            // Leitweg-ID des Empfängers, ersatzweise seine Käuferreferenz.
            d.buyer.vatId?.takeIf { it.isNotBlank() }?.let { add("Ihre USt-IdNr." to it) }
            (d.buyer.leitwegId ?: d.buyer.buyerReference)?.takeIf { it.isNotBlank() }?.let {
                // The label follows whichever value was picked: a non-null Leitweg-ID labels the
                // row "Leitweg-ID", otherwise the buyer reference is shown as "Ihre Referenz".
                add((if (d.buyer.leitwegId != null) "Leitweg-ID" else "Ihre Referenz") to it)
            }
            d.seller.contact?.name?.takeIf { it.isNotBlank() }?.let { add("Ansprechpartner" to it) }
        }
    }

    // ---------- Info-Block ----------

    private fun drawInfoBlock(cs: PDPageContentStream, ctx: Ctx) {
        // Two layouts. TWO_COLUMN/BOXED put the label left and the value right-aligned. STACKED
        // puts small capitals above each value, with two short rows side by side. infoBlockHeight
        // repeats the same measurements and must change with this method.
        val right = ctx.g.infoRight
        val infoX = ctx.g.infoX
        val f = ctx.fonts
        val rows = infoRows(ctx)
        val top = ctx.g.infoTop

        when (ctx.style.info) {
            InfoBlockStyle.TWO_COLUMN, InfoBlockStyle.BOXED -> {
                val boxed = ctx.style.info == InfoBlockStyle.BOXED
                // Each label or value line takes 12.5 pt.
                val lineH = 12.5f
                val innerRight = if (boxed) right - mm(2.5f) else right
                // Passen Begriff und Wert in eine Zeile, steht der Wert rechts daneben;
                // sonst wird er umbrochen und unter den Begriff gesetzt.
                val available = innerRight - infoX
                // A row is inline when label + 8 pt gap + value fit the column. Example: column
                // 160 pt, label 60 pt and value 80 pt give 148 pt, so it stays on one line; a 100
                // pt value moves below the label.
                fun rowLayout(label: String, value: String): Triple<String, List<String>, Boolean> {
                    val inline = width(f.body.regular, 8.5f, label) + 8f + width(f.body.medium, 8.8f, value) <= available
                    return Triple(label, if (inline) listOf(value) else infoValueLines(f.body.medium, 8.8f, value, available), inline)
                }
                val layout = rows.map { (label, value) -> rowLayout(label, value) }

                // Höhe: eine Zeile, wenn der Wert daneben passt; sonst Begriffszeile plus Wertzeilen.
                fun rowHeight(entry: Triple<String, List<String>, Boolean>) =
                    (if (entry.third) lineH else (1 + entry.second.size) * lineH)
                // Total height of all rows; infoBlockHeight returns this plus the 12 pt top
                // offset.
                val height = layout.sumOf { rowHeight(it).toDouble() }.toFloat()
                if (boxed) {
                    // The box reaches 12 pt past the rows and 3 mm left of infoX, so the label
                    // text does not touch its edge.
                    val h = height + 12f
                    val boxColor = if (ctx.style.accent != null) tint(ctx.accent, 0.92f) else grayColor(0.955f)
                    fillRect(cs, infoX - mm(3f), top - h, (right - infoX) + mm(3f), h, boxColor)
                }
                // The first baseline is 12 pt below the block top.
                var y = top - 12f
                for ((label, valueLines, inline) in layout) {
                    text(cs, f.body.regular, 8.5f, infoX, y, label, muted)
                    // Kein Wert in der Begriffszeile (zu breit): der Wert beginnt eine Zeile tiefer.
                    if (!inline) y -= lineH
                    // Jede Wertzeile rechtsbündig in die Spalte.
                    for (valueLine in valueLines) {
                        // Each value line is right-aligned to the inner edge, 2.5 mm inside a
                        // boxed block.
                        textRight(cs, f.body.medium, 8.8f, innerRight, y, valueLine, ink)
                        y -= lineH
                    }
                }
            }

            InfoBlockStyle.STACKED -> {
                // Two equal columns across the block width.
                val colW = (right - infoX) / 2f
                val labelColor = if (ctx.style.accent != null) ctx.accent else muted

                // Zwei kurze Felder (z. B. Rechnungs- + Kundennummer) sitzen nebeneinander,
                // lange Felder stehen einzeln über die ganze Breite.
                val queue = ArrayDeque(rows)
                // A mutable float box carries the current baseline through the loop.
                val y = Ref.FloatRef().apply { element = top - 7f }
                while (queue.isNotEmpty()) {
                    val first = queue.removeFirst()
                    val second = queue.firstOrNull()
                    var extra = 0
                    // Two consecutive rows share one band only when both pass the narrow test for
                    // a half column; otherwise the first row spans the full width.
                    if (drawInfoBlockNarrow(f, colW, first)
                        && second != null && drawInfoBlockNarrow(f, colW, second)
                    ) {
                        queue.removeFirst()
                        drawInfoBlockItem(cs, f, y.element, labelColor, first, infoX, colW)
                        drawInfoBlockItem(cs, f, y.element, labelColor, second, infoX + colW, colW)
                    } else {
                        // extra counts the value lines beyond the first, each adding 11 pt to the
                        // band.
                        extra = drawInfoBlockItem(cs, f, y.element, labelColor, first, infoX, right - infoX) - 1
                    }
                    // Gruppenabstand 25 pt, jede weitere Wertzeile 11 pt.
                    y.element -= 25f + extra * 11f
                }
            }
        }
    }

    /**
     * Wraps an info-block value into lines of at most `maxW` width. A value that fits stays on
     * one line; when hard wrapping yields nothing, the whole value is kept.
     */
    private fun infoValueLines(font: PDFont, size: Float, value: String, maxW: Float): List<String> {
        // A value that fits stays whole. Otherwise it is hard-wrapped, and an empty wrap result
        // falls back to the whole value.
        if (width(font, size, value) <= maxW) return listOf(value)
        return TextMetrics.wrapHard(value, maxW) { s -> width(font, size, s) }.ifEmpty { listOf(value) }
    }

    /**
     * Height of the drawn info block in points. It feeds subjectBaseline, firstPageTableTop and
     * the INFO_BLOCK rectangle, so it must match drawInfoBlock case for case.
     */
    private fun infoBlockHeight(ctx: Ctx): Float {
        val right = ctx.g.infoRight
        val infoX = ctx.g.infoX
        val f = ctx.fonts
        val rows = infoRows(ctx)

        // A row is narrow when its value and label each fit into one of the two stacked columns
        // less 6 pt, the same test the drawing uses.
        fun narrow(row: Pair<String, String>): Boolean =
            infoBlockHeightNarrow(f, colW(right, infoX), row)

        // Each branch mirrors the matching drawing loop: starting offset, band and line heights,
        // and the same pairing and wrapping tests.
        return when (ctx.style.info) {
            InfoBlockStyle.STACKED -> {
                val colW = (right - infoX) / 2f
                // Starts with the 7 pt the drawing leaves above the first label.
                var h = 7f
                var i = 0
                while (i < rows.size) {
                    // Two consecutive narrow rows share one band.
                    val pair = i + 1 < rows.size &&
                        narrow(rows[i]) &&
                        narrow(rows[i + 1])
                    // A pair takes one 25 pt band. Example: four narrow rows give 7 + 2 × 25 = 57
                    // pt.
                    if (pair) {
                        i += 2
                        h += 25f
                    } else {
                        // A wrapped row gets 11pt per extra line.
                        h += 25f + (infoValueLines(f.body.medium, 9f, rows[i].second, right - infoX).size - 1) * 11f
                        i += 1
                    }
                }
                h
            }
            InfoBlockStyle.TWO_COLUMN, InfoBlockStyle.BOXED -> {
                // BOXED values end 2.5 mm inside the right edge, so less width is available.
                val pad = if (ctx.style.info == InfoBlockStyle.BOXED) mm(2.5f) else 0f
                val avail = right - pad - infoX
                val labelW = 8f
                val h = 12f
                // 12 pt top offset plus 12.5 pt per inline row, or 12.5 pt per label line plus
                // each value line. Example: three inline rows and one with two value lines give 12
                // + 37.5 + 37.5 = 87 pt.
                h + rows.sumOf { (label, value) ->
                    val valW = width(f.body.medium, 8.8f, value)
                    if (width(f.body.regular, 8.5f, label) + labelW + valW <= avail) 12.5
                    else {
                        val lines = infoValueLines(f.body.medium, 8.8f, value, avail).size
                        12.5 * (1 + lines)
                    }
                }.toFloat()
            }
        }
    }

    /** Half the width of the info block, the width of one stacked column. */
    private fun colW(right: Float, infoX: Float): Float = (right - infoX) / 2f

    /**
     * Baseline of the subject line: the placed title position, or the classic position
     * above the info block.
     */
    private fun subjectBaseline(ctx: Ctx): Float {
        // A placed title gives the top of its glyphs, and the baseline lies one ascent below it.
        ctx.placement(PdfLayoutBlock.TITLE).yMm?.let {
            return fromTop(it) - TITLE_ASCENT * ctx.style.titleSize
        }
        // Unplaced: 100 mm from the top (103 mm for titles above 20 pt), moved lower if the info
        // block reaches further down. Example: info top 700.2 pt, height 100, title 18 pt gives
        // 568.2 pt; 100 mm gives 558.4 pt, so 558.4 wins.
        val din = fromTop(if (ctx.style.titleSize > 20f) 103f else 100f)
        val belowInfo = ctx.g.infoTop - infoBlockHeight(ctx) - 14f - ctx.style.titleSize
        return min(din, belowInfo)
    }

    /** Title word plus document number, uppercased if the style asks for it. */
    private fun titleText(ctx: Ctx): String {
        // Without a number only the title word remains.
        val base = ctx.options.titleWord + (ctx.document.number?.let { " $it" } ?: "")
        return if (ctx.style.titleUppercase) base.uppercase() else base
    }

    /** X of the subject line: the placed position, or the left margin. */
    private fun titleX(ctx: Ctx): Float =
        ctx.placement(PdfLayoutBlock.TITLE).xMm?.let { mm(it) } ?: ctx.g.left

    /** Wrapped intro text in the template's body face, regardless of the block's visibility. */
    private fun introLinesRaw(ctx: Ctx): List<String> =
        ctx.options.introText?.takeIf { it.isNotBlank() }?.let {
            // Wrapped to the content width in the body face at the style's body size.
            TextMetrics.wrap(it, ctx.fonts.body.regular, ctx.style.bodySize, ctx.g.contentWidth)
        }.orEmpty()

    /** Rendered intro — config-gated (hidden = no first-page headroom reserved, no glyphs). */
    private fun introLines(ctx: Ctx): List<String> {
        // A hidden intro returns no lines, so firstPageTableTop reserves no room and drawSubject
        // draws nothing.
        if (ctx.placement(PdfLayoutBlock.INTRO_TEXT).visible == false) return emptyList()
        return introLinesRaw(ctx)
    }

    private fun correctionText(ctx: Ctx): String? {
        // Only documents that reference a preceding invoice get the line. It adds the date and
        // reason when present, for example "Korrektur zu Rechnung 17 · Grund: Preisfehler".
        val ref = ctx.document.precedingInvoiceReference ?: return null
        return buildString {
            append("Korrektur")
            append(" zu Rechnung ").append(ref.invoiceNumber)
            ref.issueDate?.let { append(" vom ").append(GermanFormat.date(it)) }
            ref.reason?.takeIf { it.isNotBlank() }?.let { append(" · Grund: ").append(it) }
        }
    }

    /** Top of the items table on page 1, below the subject, correction and intro lines. */
    private fun firstPageTableTop(ctx: Ctx): Float {
        // These steps mirror drawSubject: 10 pt after the title, 13 pt (3 + 10) for a correction
        // line, then the intro.
        var y = subjectBaseline(ctx) - 10f
        if (correctionText(ctx) != null) y -= 13f
        // Classic intro: 4 pt plus one bodySize + 4 pt step per line. A placed intro ends at its
        // top less the lines; the lower of the two edges is used.
        introLines(ctx).takeIf { it.isNotEmpty() }?.let { lines ->
            // Individually placed intro: measured from its block top.
            y = ctx.placement(PdfLayoutBlock.INTRO_TEXT).yMm
                ?.let { min(y, fromTop(it) - lines.size * (ctx.style.bodySize + 4f)) }
                // Classic: directly below the subject.
                ?: (y - (4f + lines.size * (ctx.style.bodySize + 4f)))
        }
        // The table never starts above the info block's bottom less 14 pt, even with a short
        // subject.
        y = minOf(y, ctx.g.infoTop - infoBlockHeight(ctx) - 14f)
        // A further 10 pt gap separates the text from the table header.
        return y - 10f
    }

    private fun drawSubject(cs: PDPageContentStream, ctx: Ctx) {
        val x = titleX(ctx)
        val style = ctx.style
        val f = ctx.fonts
        var y = subjectBaseline(ctx)
        // The title uses the head face in bold, with letter spacing from the style, in ink or the
        // accent colour.
        text(cs, f.head.bold, style.titleSize, x, y, titleText(ctx), if (style.titleInAccent) ctx.accent else ink, style.titleLetterSpacing)
        y -= 10f
        // The correction line sits 13 pt below the title baseline, in 9 pt medium.
        correctionText(ctx)?.let {
            y -= 3f
            text(cs, f.body.medium, 9f, x, y, it, ink)
            y -= 10f
        }
        val intro = introLines(ctx)
        if (intro.isNotEmpty()) {
            // The intro's first baseline is bodySize below the placed top edge, or 4 pt + bodySize
            // further down in the classic flow. Each following line steps bodySize + 4 pt.
            val introTop = ctx.placement(PdfLayoutBlock.INTRO_TEXT).yMm
            if (introTop == null) {
                // Classic: separation derived from the template's own body size.
                y -= 4f + style.bodySize
            } else {
                // Individually placed: exactly the top edge of the intro block.
                y = fromTop(introTop) - style.bodySize
            }
            intro.forEach {
                text(cs, f.body.regular, style.bodySize, ctx.g.left, y, it, text2)
                y -= style.bodySize + 4f
            }
        }
    }

    /**
     * Two forms. Under letterpaper, a reference line and rule sit within
     * CONTINUATION_HEADER_HEIGHT below the paper's follow top. Built-in pages show the seller name
     * left and the reference with page number right, 15 mm from the top plus the follow shift.
     */
    private fun drawContinuationHeader(cs: PDPageContentStream, ctx: Ctx, page: Int, total: Int) {
        val left = ctx.g.left; val right = ctx.g.right
        val f = ctx.fonts
        // Letterpaper mode: anchor the header to the follow page's content top.
        val paper = ctx.paper
        if (paper != null) {
            // The reference baseline is 8 pt and the rule 12.5 pt below the follow top, both
            // inside the 22 pt reserved for the header.
            val top = fromTop(effectiveArea(paper, ctx.layout).constrained().followTopMm)
            val ref = (ctx.options.titleWord + " " + (ctx.document.number ?: "")).trim()
            text(cs, f.body.medium, 8.5f, left, top - 8f, ref, muted)
            rule(cs, left, top - 12.5f, right, 0.5f, if (ctx.style.accent != null) ctx.accent else hairline)
            return
        }
        // Moving the follow top in the layout moves this header down by the same amount.
        val drop = ctx.g.followShiftMm
        text(cs, f.head.medium, 9f, left, fromTop(15f + drop), ctx.document.seller.name, ink)
        val ref = (ctx.options.titleWord + " " + (ctx.document.number ?: "")).trim()
        val showPageNo = ctx.placement(PdfLayoutBlock.PAGE_NUMBER).visible != false
        // Without a number the text would contain two spaces before the separator. The replace
        // collapses them, giving "Rechnung · Seite 2 von 3". This checks only the block's
        // visibility, not showPageNumbers.
        val heading = if (showPageNo) {
            (ctx.options.titleWord + " " + (ctx.document.number ?: "") + " · Seite $page von $total")
                .replace("  ", " ")
        } else {
            ref
        }
        textRight(cs, f.body.regular, 8.5f, right, fromTop(15f + drop), heading, muted)
        // The rule 18.5 mm from the top, in accent or hairline grey, separates the header from the
        // table.
        rule(cs, left, fromTop(18.5f + drop), right, 0.5f, if (ctx.style.accent != null) ctx.accent else hairline)
    }

    /** Seller footer segments; tier 0 adds the bank details, tiers 0 and 1 the register and management lines. */
    private fun footerSegments(document: InvoiceDocument, branding: PdfBranding, tier: Int): List<String> {
        // Tier 0 keeps everything, tier 1 drops the bank lines, and tier 2 also drops the register
        // and management lines. The address, VAT ID and tax number are always kept.
        val seller = document.seller
        val l = branding.letterhead
        // trim keeps the segment blank when both parts are empty, so the final filter drops it.
        val postalCity = (seller.address.postalCode + " " + seller.address.city).trim()
        return listOfNotNull(
            seller.name,
            seller.address.street,
            postalCity,
            seller.address.countryCode?.takeIf { it != "DE" }?.let { countryName(it) },
            seller.vatId?.takeIf { it.isNotBlank() }?.let { "USt-IdNr. $it" },
            seller.taxNumber?.takeIf { it.isNotBlank() }?.let { "St.-Nr. $it" },
            l.bankName?.takeIf { tier == 0 && it.isNotBlank() },
            document.paymentTerms?.iban?.takeIf { tier == 0 && it.isNotBlank() }?.let { "IBAN ${GermanFormat.iban(it)}" },
            document.paymentTerms?.bic?.takeIf { tier == 0 && it.isNotBlank() }?.let { "BIC $it" },
            (document.sellerRegisterLine ?: branding.registerLine)?.takeIf { tier <= 1 && it.isNotBlank() },
            l.managementLine?.takeIf { tier <= 1 && it.isNotBlank() },
        ).filter { it.isNotBlank() }
    }

    /** Packs footer segments into lines of max [maxWidth], separated by [SUB_SEPARATOR]. */
    private fun packFooter(segments: List<String>, font: PDFont, size: Float, maxWidth: Float): List<String> =
        packSegments(segments, SUB_SEPARATOR, maxWidth) { width(font, size, it) }

    /**
     * Packs opaque items (never split on the separator) into lines of max [maxWidth]. An item
     * that alone overflows the width is hard-wrapped so nothing is ever dropped off the page.
     */
    private fun packSegments(
        segments: List<String>,
        separator: String,
        maxWidth: Float,
        measure: (String) -> Float,
    ): List<String> {
        // Example with maxWidth 100 and separator width 10: "Name" (40) and "Street" (50) join
        // into "Name · Street" at exactly 100. "City" (30) would make 140, so it starts a new
        // line.
        val lines = mutableListOf<String>()
        var cur = ""
        for (seg in segments) {
            // Überbreite Segmente zeilenweise umbrechen.
            val parts = if (measure(seg) > maxWidth) TextMetrics.wrapHard(seg, maxWidth, measure) else listOf(seg)
            parts.forEachIndexed { i, part ->
                when {
                    // The second and later parts of a wrapped segment always start a new line.
                    // Only the first part may join the line already being built.
                    i > 0 -> { if (cur.isNotEmpty()) lines += cur; cur = part }
                    cur.isEmpty() -> cur = part
                    measure("$cur$separator$part") <= maxWidth -> cur = "$cur$separator$part"
                    else -> { lines += cur; cur = part }
                }
            }
        }
        // The last, unfinished line is kept; empty input returns no lines.
        if (cur.isNotEmpty()) lines += cur
        return lines
    }

    private fun buildFooter(
        document: InvoiceDocument,
        branding: PdfBranding,
        fonts: TemplateFonts,
        width: Float,
        tier: Int,
    ): PaperFooter {
        // Starts at 7 pt. More than three lines switch to 6.5 pt even when that gives no fewer
        // lines.
        val segments = footerSegments(document, branding, tier)
        var size = PAPER_FOOTER_SIZE
        var lines = packFooter(segments, fonts.body.regular, size, width)
        if (lines.size > PAPER_FOOTER_PREFERRED_LINES) {
            size = PAPER_FOOTER_MIN_SIZE
            lines = packFooter(segments, fonts.body.regular, size, width)
        }
        // Counts the IBAN only at tier 0, the only tier where footerSegments includes it.
        val hasIban = tier == 0 && segments.any { it.startsWith("IBAN ") }
        return PaperFooter(lines, size, hasIban, tier)
    }

    private fun planPaper(
        paper: PdfLetterpaper,
        document: InvoiceDocument,
        branding: PdfBranding,
        fonts: TemplateFonts,
    ): PaperPlan {
        // The page number reserves room above the footer only when it is shown below the text.
        val pageNumbers = pageNumberRoom(branding)
        val plain = paperGeo(paper, branding.layout, pageNumbers)
        // Without a mandatory footer, no footer is drawn and the paper's own setting says whether
        // the bank details are already printed.
        if (!paper.mandatoryFooter) {
            return PaperPlan(plain, null, paper.bankDetailsPrinted, false, false)
        }

        var footer = buildFooter(document, branding, fonts, plain.contentWidth, 0)
        var geo = plain
        // Tries tiers 0 to 2 and stops at the first one leaving 70 mm on page 1 and 45 mm on
        // follow pages. If none does, tier 2's footer and geometry stay.
        for (tier in 0..2) {
            val f = buildFooter(document, branding, fonts, plain.contentWidth, tier)
            footer = f
            // A footer with no lines needs no room, so the plain geometry applies.
            geo = if (f.lines.isEmpty()) plain
            else paperGeo(paper, branding.layout, pageNumbers, footerHeight = f.height)
            val firstBlock = geo.infoTop - geo.bottomLimit
            val followBlock = geo.continuationTableTop - geo.bottomLimit
            val ok = firstBlock >= mm(MIN_FIRST_BLOCK_MM) &&
                followBlock >= mm(MIN_FOLLOW_BLOCK_MM)
            if (ok) break
        }
        // With an IBAN, the bank counts as printed only if the chosen footer still holds it;
        // without one, the paper's own setting decides.
        val hasIban = !document.paymentTerms?.iban.isNullOrBlank()
        val bankPrinted = if (hasIban) footer.hasIban else paper.bankDetailsPrinted
        // bankMoved drives the note that the account moved into the payment sentence; reduced
        // marks tier 2, where the register and management lines are gone.
        return PaperPlan(
            geo = geo,
            footer = footer.takeIf { it.lines.isNotEmpty() },
            bankPrinted = bankPrinted,
            bankMoved = hasIban && !footer.hasIban,
            reduced = footer.tier > 1,
        )
    }

    /**
     * Returns the German hints for the layout editor without rendering pages. The planning runs
     * inside a throwaway PDDocument because the fonts are loaded into a document.
     */
    override fun paperNotes(
        document: InvoiceDocument,
        options: PdfDocumentOptions,
        branding: PdfBranding,
    ): List<String> {
        legacy(branding)?.let { return it.paperNotes(document, options, branding) }
        val br = normalizedLayout(branding)
        return PDDocument().use { pdf ->
            val style = styleFor(br)
            val fonts = PdfFonts.load(pdf, style.bodyFamily, style.headFamily)
            // Die Planung allein erzeugt die Hinweise.
            val paper = br.letterpaper
                ?: return@use builtInNotes(planBuiltIn(document, br, fonts))
            // A letterpaper without a mandatory footer never shortens anything, so it has no
            // notes.
            if (!paper.mandatoryFooter) return@use emptyList()
            val plan = planPaper(paper, document, br, fonts)
            // These texts match the notes measureLayout adds for the same plan flags.
            buildList {
                // Die Bankverbindung wandert in den Zahlungshinweis, Handelsregister
                // und Vertretung entfallen.
                if (plan.bankMoved) add(
                    "Der Druckbereich ist für die Fußzeile zu knapp: " +
                        "Die Bankverbindung steht deshalb im Zahlungshinweis statt in der Fußzeile."
                )
                if (plan.reduced) add(
                    "Der Druckbereich ist für die ganze Fußzeile zu klein: " +
                        "Handelsregister und Vertretung entfallen dort. " +
                        "Bitte den Druckbereich vergrößern."
                )
            }
        }
    }

    /**
     * Lines are stacked upward from paperFooterBase, with the last line lowest. Example: 7 pt, so
     * 8.6 pt per line, three lines: baselines at base + 19.7, 11.1 and 2.5, rule at base + 28.8.
     */
    private fun drawPaperFooter(
        cs: PDPageContentStream,
        ctx: Ctx,
        footer: PaperFooter?,
    ) {
        val f = footer ?: return
        if (f.lines.isEmpty()) return
        val base = ctx.g.paperFooterBase
        val n = f.lines.size
        rule(cs, ctx.g.left, base + n * f.lineHeight + 3f, ctx.g.right, 0.3f, grayColor(0.8f))
        f.lines.forEachIndexed { i, line ->
            text(
                cs, ctx.fonts.body.regular, f.size, ctx.g.left,
                base + 2.5f + (n - 1 - i) * f.lineHeight,
                line, muted,
            )
        }
    }

    private fun drawPaperPageNumber(cs: PDPageContentStream, ctx: Ctx, page: Int, total: Int) =
        drawPageNumber(cs, ctx, page, total)

    /**
     * Every position uses 7.5 pt faint text. The page-number block's own placement is not read
     * here; only the chosen position and whether numbers are shown.
     */
    private fun drawPageNumber(cs: PDPageContentStream, ctx: Ctx, page: Int, total: Int) {
        if (!pageNumberShown(ctx.branding)) return
        val label = "Seite $page von $total"
        val font = ctx.fonts.body.regular
        val onPaper = ctx.paper != null
        when (ctx.layout.pageNumberPosition) {
            PdfPageNumberPosition.FOOTER_RIGHT -> {
                if (onPaper) {
                    // Under letterpaper the number sits 3 pt above footerRuleY, inside the room
                    // PAGE_NUMBER_ROOM keeps free.
                    textRight(cs, font, 7.5f, ctx.g.right, ctx.g.footerRuleY + 3f, label, faint)
                } else {
                    textRight(cs, font, 7.5f, ctx.g.footerRight, ctx.g.footerRuleY + 5f, label, faint)
                }
            }
            PdfPageNumberPosition.BOTTOM_CENTER -> {
                if (onPaper) {
                    textCenter(cs, font, 7.5f, (ctx.g.left + ctx.g.right) / 2f,
                        ctx.g.footerRuleY + 3f, label, faint)
                } else {
                    // On the built-in letterhead a centred number sits 8 mm above the bottom edge,
                    // independent of the footer.
                    textCenter(cs, font, 7.5f, pageW / 2f, mm(8f), label, faint)
                }
            }
            PdfPageNumberPosition.TOP_RIGHT -> {
                // On the built-in letterhead a top-right number appears only on page 1, since
                // follow pages carry the page number in their continuation header.
                if (onPaper || page == 1) {
                    textRight(cs, font, 7.5f, ctx.g.right, fromTop(10f), label, faint)
                }
            }
        }
    }

    /**
     * Returns the y below the header, where the first row starts.
     */
    private fun drawTableHeader(
        cs: PDPageContentStream,
        ctx: Ctx,
        columns: List<ResolvedColumn>,
        top: Float,
    ): Float {
        val s = ctx.style
        val f = ctx.fonts
        val h = tableHeaderHeight
        val left = columns.first().x
        val width = columns.sumOf { it.width.toDouble() }.toFloat()
        // Each style's fill is drawn before the labels, and the label colour is chosen to stay
        // readable on it.
        val labelColor = when (s.table) {
            TableStyle.TINT_HEADER -> { fillRect(cs, left, top - h, width, h, tint(ctx.accent, 0.9f)); muted }
            TableStyle.SOLID_HEADER -> { fillRect(cs, left, top - h, width, h, ctx.accent); white }
            TableStyle.OPEN -> if (s.accent != null) ctx.accent else muted
            TableStyle.GRID -> { fillRect(cs, left, top - h, width, h, if (s.accent != null) tint(ctx.accent, .9f) else grayColor(.94f)); muted }
            else -> muted
        }
        // OPEN and SOLID_HEADER set uppercase labels at 7.2 pt with 0.4 pt letter spacing; the
        // others use 8 pt mixed case.
        val letterSpaced = s.table == TableStyle.OPEN || s.table == TableStyle.SOLID_HEADER
        for (c in columns) {
            val label = if (letterSpaced) c.spec.header.uppercase() else c.spec.header
            val size = if (letterSpaced) 7.2f else 8f
            val spacing = if (letterSpaced) 0.4f else 0f
            // Right-aligned columns end their labels 4 pt inside the column edge, measured with
            // the same spacing used for drawing.
            val x = if (c.spec.align == ColumnAlign.RIGHT) {
                c.x + c.width - 4f - this.width(f.body.medium, size, label, spacing)
            } else {
                c.x + 4f
            }
            // Label baseline 13 pt below the header top.
            text(cs, f.body.medium, size, x, top - 13f, label, labelColor, spacing)
        }
        // The separating line or grid is drawn after the labels, along the header's bottom edge.
        when (s.table) {
            TableStyle.TINT_HEADER -> rule(cs, left, top - h, left + width, 0.6f, ctx.accent)
            TableStyle.OPEN -> rule(cs, left, top - h, left + width, 0.6f, hairline)
            TableStyle.GRID -> gridBox(cs, columns, top, h)
            TableStyle.LINES -> rule(cs, left, top - h, left + width, 0.8f, ink)
            TableStyle.ZEBRA -> rule(cs, left, top - h, left + width, 1.4f, ctx.accent)
            TableStyle.SOLID_HEADER -> Unit
        }
        return top - h
    }

    /**
     * Outlines the header cell by cell: top, bottom and left edge, then each column's right edge.
     */
    private fun gridBox(
        cs: PDPageContentStream,
        columns: List<ResolvedColumn>,
        top: Float,
        h: Float,
    ) {
        val x0 = columns.first().x
        val x1 = columns.last().let { it.x + it.width }
        val line = grayColor(0.78f)
        rule(cs, x0, top, x1, 0.5f, line)
        rule(cs, x0, top - h, x1, 0.5f, line)
        vrule(cs, x0, top, top - h, 0.5f, line)
        for (c in columns) vrule(cs, c.x + c.width, top, top - h, 0.5f, line)
    }

    /**
     * Returns the row's bottom edge. Only the description column has more than one line; the
     * others sit on the first baseline.
     */
    private fun drawRow(
        cs: PDPageContentStream,
        ctx: Ctx,
        columns: List<ResolvedColumn>,
        m: MeasuredLine,
        rowIndex: Int,
        top: Float,
    ): Float {
        val s = ctx.style
        val f = ctx.fonts
        val left = columns.first().x
        val width = columns.sumOf { it.width.toDouble() }.toFloat()
        // Zebra shading falls on odd indices, that is the second, fourth, … row of each page,
        // since rowIndex restarts on every page.
        if (s.table == TableStyle.ZEBRA && rowIndex % 2 == 1) {
            fillRect(cs, left, top - m.rowHeight, width, m.rowHeight, grayColor(.965f))
        }
        val size = s.bodySize
        val small = s.bodySize - 0.5f
        // Example: bodySize 9 and rowPadding 8 put the first baseline 4 + 9 - 1 = 12 pt below the
        // row top.
        var baseline = top - s.rowPadding / 2f - size + 1f

        for (c in columns) {
            when (c.spec.id) {
                "description" -> {
                    var yy = baseline
                    // Name lines step bodySize + 3.5 pt and description lines bodySize + 2 pt, the
                    // steps measureLines uses to size rowHeight.
                    for (nl in m.nameLines) {
                        text(cs, f.body.medium, size, c.x + 4f, yy, nl, ink); yy -= size + 3.5f
                    }
                    for (dl in m.descriptionLines) {
                        text(cs, f.body.regular, size - 1.5f, c.x + 4f, yy, dl, muted); yy -= size + 2f
                    }
                }
                "position" -> text(cs, f.body.regular, small, c.x + 4f, baseline, m.position.toString(), faint)
                "quantity" -> textRight(cs, ctx.numberFont, small, c.x + c.width - 4f, baseline,
                    formatDecimalDE(m.source.quantity.amount, 4), text2)
                "unit" -> text(cs, f.body.regular, small, c.x + 4f, baseline, unitLabel(m.source.unitCode), text2)
                "unitPrice" -> textRight(cs, ctx.numberFont, small, c.x + c.width - 4f, baseline,
                    formatDecimalDE(m.source.unitPrice.amount, 4), text2)
                "net" -> textRight(cs, if (s.monoNumbers) f.mono else f.body.medium, small,
                    c.x + c.width - 4f, baseline, GermanFormat.money(m.source.net), ink)
                "vatRate" -> textRight(cs, ctx.numberFont, small, c.x + c.width - 4f, baseline,
                    GermanFormat.percent(m.source.vatRate.percent), text2)
            }
        }

        // Line styles draw a hairline under each row, GRID adds cell borders, and OPEN and ZEBRA
        // draw none.
        val bottom = top - m.rowHeight
        when (s.table) {
            TableStyle.OPEN, TableStyle.ZEBRA -> Unit
            TableStyle.GRID -> {
                val line = grayColor(.82f)
                rule(cs, left, bottom, left + width, 0.4f, line)
                vrule(cs, left, top, bottom, 0.4f, line)
                for (c in columns) vrule(cs, c.x + c.width, top, bottom, 0.4f, line)
            }
            else -> rule(cs, left, bottom, left + width, 0.4f, hairline)
        }
        return bottom
    }

    /**
     * Label left and amount right, both 4 pt inside the content edges, baseline 12 pt below top.
     * Returns top minus carryLineHeight, as paginate assumes.
     */
    private fun drawCarryLine(
        cs: PDPageContentStream,
        ctx: Ctx,
        label: String,
        amount: Money,
        top: Float,
    ): Float {
        val left = ctx.g.left
        val right = ctx.g.right
        val y = top - 12f
        text(cs, ctx.fonts.body.medium, ctx.style.bodySize - 0.5f, left + 4f, y, label, muted)
        textRight(cs, ctx.fonts.body.medium, ctx.style.bodySize - 0.5f, right - 4f, y,
            GermanFormat.money(amount), ink)
        return top - carryLineHeight
    }

    /**
     * Example: "hur" becomes "Std."; an unknown code prints unchanged.
     */
    private fun unitLabel(code: String): String =
        UNITS[code.uppercase()] ?: code

    /**
     * Order: line sum and allowances (only when there are allowances), net and VAT per rate,
     * overall net for more than one rate, gross, prepaid deductions, then the payable amount when
     * it differs from gross.
     */
    private fun totalsRows(document: InvoiceDocument): List<TotalsRow> = buildList {
        // Each allowance names the VAT rate it belongs to.
        if (document.allowances.isNotEmpty()) {
            add(TotalsRow("Summe Positionen", GermanFormat.money(document.totals.lineTotal)))
            for (allowance in document.allowances) {
                add(
                    TotalsRow(
                        "abzgl. ${allowance.reason} (${GermanFormat.percent(allowance.vatRate.percent)})",
                        GermanFormat.money(allowance.amount.unaryMinus()),
                    ),
                )
            }
        }
        for (tax in document.taxSummary) {
            // A zero rate with an exemption reason gets a plain "Netto" row and no VAT row.
            val exempt = tax.vatRate.percent.isZero && tax.exemptionReason != null
            val rate = if (exempt) "" else " ${GermanFormat.percent(tax.vatRate.percent)}"
            add(TotalsRow("Netto$rate", GermanFormat.money(tax.netBasis)))
            if (!exempt) add(TotalsRow("USt$rate", GermanFormat.money(tax.vatAmount)))
        }
        if (document.taxSummary.size > 1) {
            add(TotalsRow("Netto gesamt", GermanFormat.money(document.totals.taxBasis)))
        }
        // drawTotals recognises this row by its label text, so the label must stay as written in
        // both places.
        add(TotalsRow("Gesamt brutto", GermanFormat.money(document.totals.grandTotal), bold = true))
        // Each deducted rate keeps its own Netto/USt split.
        for (deduction in document.prepaidDeductions) {
            val rate = GermanFormat.percent(deduction.vatRate.percent)
            add(
                TotalsRow(
                    "abzgl. ${deduction.invoiceNumber} Netto $rate",
                    GermanFormat.money(deduction.netAmount.unaryMinus()),
                ),
            )
            add(
                TotalsRow(
                    "abzgl. ${deduction.invoiceNumber} USt $rate",
                    GermanFormat.money(deduction.vatAmount.unaryMinus()),
                ),
            )
        }
        // Fallback: a bare prepaid total, only if there are no deduction rows.
        if (document.prepaidDeductions.isEmpty() && !document.totals.prepaid.isZero) {
            // A plain prepaid row appears only without itemised deductions and only for a non-zero
            // amount.
            add(TotalsRow("Bereits gezahlt", GermanFormat.money(document.totals.prepaid)))
        }
        // "Zu zahlen" is left out when nothing changes the payable amount.
        if (document.totals.duePayable != document.totals.grandTotal) {
            add(TotalsRow("Zu zahlen", GermanFormat.money(document.totals.duePayable), bold = true))
        }
    }

    /**
     * 15 pt per row plus 36 pt for the 18 pt lead, the extra space around the gross row and the 4
     * pt below. Example: five rows reserve 111 pt.
     */
    private fun totalsHeight(ctx: Ctx): Float =
        totalsRows(ctx.document).size * totalsRowH + 36f

    private fun drawTotals(cs: PDPageContentStream, ctx: Ctx, top: Float): Float {
        val g = ctx.g
        val s = ctx.style
        val f = ctx.fonts
        val rows = totalsRows(ctx.document)
        val right = g.right
        // The block is 78 mm wide and right-aligned to the content edge.
        val blockW = mm(78f)
        val x0 = right - blockW
        var y = top - 18f
        val padX = if (s.totals == TotalsStyle.BOX) mm(3f) else 0f
        // The box covers all rows plus 14 pt, its top 13 pt above the first baseline.
        if (s.totals == TotalsStyle.BOX) {
            val h = rows.size * totalsRowH + 14f
            fillRect(
                cs, x0, y + 13f - h, blockW, h,
                if (s.accent != null) tint(ctx.accent, 0.92f) else grayColor(0.955f),
            )
        }
        for (row in rows) {
            // Only the gross row gets the per-style treatment.
            val isGross = row.label == "Gesamt brutto"
            if (row.bold && isGross) {
                // The gross line separates the tax breakdown above it from the
                // payable amount below; its treatment carries the style on its own.
                when (s.totals) {
                    TotalsStyle.ACCENT_BAR -> {
                        y -= 3f
                        // The accent bar is 21 pt tall and starts 6.5 pt below the baseline.
                        // continue skips the plain drawing of this row, and y drops a further 6 pt
                        // for the bar.
                        fillRect(cs, x0, y - 6.5f, blockW, 21f, ctx.accent)
                        text(cs, f.head.bold, 11f, x0 + mm(3f), y, row.label, white)
                        textRight(cs, f.head.bold, 11.5f, right - mm(3f), y, row.value, white)
                        y -= totalsRowH + 6f
                        continue
                    }
                    TotalsStyle.PLAIN, TotalsStyle.DOUBLE_UNDERLINE -> {
                        rule(cs, x0, y + 11f, right, 0.7f, ink)
                        y -= 3f
                    }
                    TotalsStyle.BOX -> {
                        rule(cs, x0 + padX, y + 11f, right - padX, 0.6f, if (s.accent != null) ctx.accent else ink)
                        y -= 3f
                    }
                }
            }
            // Bold rows use 11.5 pt head bold; others 9.5 pt with muted labels and values in mono
            // or medium.
            val size = if (row.bold) 11.5f else 9.5f
            val font = if (row.bold) f.head.bold else f.body.regular
            val valueFont = if (row.bold) f.head.bold else if (s.monoNumbers) f.mono else f.body.medium
            text(cs, font, size, x0 + padX, y, row.label, if (row.bold) ink else muted)
            textRight(cs, valueFont, size, right - padX, y, row.value, ink)
            // The double underline spans only the value, 4 and 6.2 pt below its baseline.
            if (isGross && s.totals == TotalsStyle.DOUBLE_UNDERLINE) {
                val vw = width(valueFont, size, row.value)
                rule(cs, right - vw, y - 4f, right, 0.6f, ink)
                rule(cs, right - vw, y - 6.2f, right, 0.6f, ink)
            }
            y -= totalsRowH
        }
        return y - 4f
    }

    /** Handover protocol: two signature lines. */
    private fun drawSignatureLines(cs: PDPageContentStream, ctx: Ctx, top: Float): Float {
        // Both lines are 60 mm long, one at each content edge, 40 pt below top, labelled
        // underneath. Returns 20 pt below the lines.
        val g = ctx.g
        val y = top - 40f
        rule(cs, g.left, y, g.left + mm(60f), 0.7f, faint)
        text(cs, ctx.fonts.body.regular, 8.5f, g.left, y - 11f, "Übergeben", muted)
        rule(cs, g.right - mm(60f), y, g.right, 0.7f, faint)
        text(cs, ctx.fonts.body.regular, 8.5f, g.right - mm(60f), y - 11f, "Erhalten", muted)
        return y - 20f
    }

    /**
     * The closing paragraphs below the totals.
     *
     * The payment sentence comes first, only when prices are shown: the payment
     * terms' own description if it is not blank, otherwise a transfer request
     * with the amount due and the due date. Legal texts, notes and the closing
     * text follow.
     *
     * The second element is the paragraph's emphasis flag: legal texts are
     * rendered emphasized so they stay visually separable from free prose.
     */
    private fun closingParagraphs(ctx: Ctx): List<Pair<String, Boolean>> {
        // Returns text with an emphasis flag. closingHeight and drawClosing both wrap these
        // paragraphs the same way, so paginate reserves what drawClosing uses.
        val d = ctx.document
        val terms = ctx.options.showPrices &&
            d.paymentTerms?.description?.takeIf(String::isNotBlank) != null
        val payment = when {
            // Custom payment-terms text replaces the generated transfer sentence.
            terms -> d.paymentTerms?.description
            // Due date sentence; left out when no amount is owed.
            ctx.options.showPrices -> d.dueDate?.takeIf { d.totals.duePayable.isPositive }
                ?.let { due ->
                    val bank = if (d.paymentTerms?.iban != null) " ${bankReference(ctx)}" else ""
                    // Example for a numbered invoice: "... bis zum <date> auf das unten genannte
                    // Konto unter Angabe der Rechnungsnummer 17." Without a number the sentence
                    // ends after the bank part.
                    val reference = d.number?.let { " unter Angabe der ${numberLabel(ctx.options.titleWord)} $it." } ?: "."
                    "Bitte überweisen Sie den Betrag von ${GermanFormat.money(d.totals.duePayable)} bis zum " +
                        "${GermanFormat.date(due)}$bank$reference"
                }
            else -> null
        }
        return buildList {
            // The bank phrase is also swapped in custom payment text, so an account missing from
            // the footer still appears in the sentence.
            payment?.let { add(it.replace(BANK_BELOW, bankReference(ctx)) to false) }
            d.legalTexts.filter(String::isNotBlank).forEach { add(it to true) }
            d.notes.filter(String::isNotBlank).forEach { add(it to false) }
            ctx.options.closingText?.takeIf(String::isNotBlank)?.let { add(it to false) }
        }
    }

    /** The spelled-out account reference, or [BANK_BELOW] once the bank details are printed or no IBAN is given. */
    private fun bankReference(ctx: Ctx): String {
        // Spells out the IBAN, with the BIC in brackets when present, only when the bank details
        // are not printed elsewhere and an IBAN exists; otherwise the phrase pointing to the
        // account below.
        val paper = ctx.paper
        val iban = ctx.document.paymentTerms?.iban?.takeIf(String::isNotBlank)
        if (!ctx.bankPrinted && iban != null) {
            val bic = ctx.document.paymentTerms?.bic?.takeIf(String::isNotBlank)
            return "auf das Konto IBAN ${GermanFormat.iban(iban)}${bic?.let { " (BIC $it)" } ?: ""}"
        }
        return BANK_BELOW
    }

    /**
     * Legal texts wrap in the medium face and the rest in regular, both at bodySize - 0.5 pt over
     * the full content width.
     */
    private fun wrapped(ctx: Ctx, paragraphs: List<Pair<String, Boolean>>): List<Pair<List<String>, Boolean>> =
        paragraphs.map { (t, bold) ->
            TextMetrics.wrap(t, if (bold) ctx.fonts.body.medium else ctx.fonts.body.regular, ctx.style.bodySize - 0.5f, ctx.g.contentWidth) to bold
        }

    /**
     * Each line takes bodySize + 3.5 pt, the same step drawClosing uses, plus 6 pt per paragraph.
     * The 10 pt lead of drawClosing falls within the 14 pt paginate adds.
     */
    private fun closingHeight(ctx: Ctx, paragraphs: List<Pair<String, Boolean>>): Float =
        wrapped(ctx, paragraphs).sumOf { (lines, _) -> (lines.size * (ctx.style.bodySize + 3.5f) + 6f).toDouble() }.toFloat()

    /**
     * Emphasised paragraphs are drawn in ink and the others in the secondary grey.
     */
    private fun drawClosing(cs: PDPageContentStream, ctx: Ctx, paragraphs: List<Pair<String, Boolean>>, top: Float) {
        val g = ctx.g
        var y = top - 10f
        for ((lines, bold) in wrapped(ctx, paragraphs)) {
            for (l in lines) {
                text(cs, if (bold) ctx.fonts.body.medium else ctx.fonts.body.regular, ctx.style.bodySize - 0.5f, g.left, y, l, if (bold) ink else text2)
                y -= ctx.style.bodySize - 0.5f + 4f
            }
            y -= 6f
        }
    }

    /**
     * Up to four columns: company address, contact, bank and legal data; empty ones are dropped.
     */
    private fun footerColumns(document: InvoiceDocument, branding: PdfBranding, tier: Int): List<List<String>> {
        val s = document.seller
        val lay = branding.letterhead
        val addr = s.address
        val company = listOfNotNull(
            s.name, addr.street, "${addr.postalCode} ${addr.city}",
            addr.countryCode.takeIf { it != "DE" }?.let { countryName(it) },
        )
        // Je höher die Stufe, desto mehr entfällt: ab 1 der Kontakt, ab 2 die Bank, ab 3 Register und Vertretung.
        val contact = if (tier == 0) contactLines(document, branding) else emptyList()
        val bank = if (tier <= 1) buildList {
            lay.bankName?.takeIf { it.isNotBlank() }?.let { add(it) }
            document.paymentTerms?.iban?.takeIf { it.isNotBlank() }?.let { add("IBAN ${GermanFormat.iban(it)}") }
            document.paymentTerms?.bic?.takeIf { it.isNotBlank() }?.let { add("BIC $it") }
        } else emptyList()
        val vat = s.vatId; val tax = s.taxNumber
        val legal = buildList {
            vat?.takeIf { it.isNotBlank() }?.let { add("USt-IdNr. $it") }
            // The tax number appears only when there is no VAT ID.
            tax?.takeIf { it.isNotBlank() && vat.isNullOrBlank() }?.let { add("St.-Nr. $it") }
            if (tier <= 2) (document.sellerRegisterLine ?: branding.registerLine)?.takeIf { it.isNotBlank() }?.let { add(it) }
            if (tier <= 2) lay.managementLine?.takeIf { it.isNotBlank() }?.let { add(it) }
        }
        // Empty columns drop out, so the column count varies with the data and the tier.
        return listOf(company, contact, bank, legal).filter { it.isNotEmpty() }
    }

    /** Zeilenabstand: 8,8 Pt ab Normalgröße, darunter im Verhältnis zur Schrift. */
    private fun footerStep(size: Float) = if (size >= FOOTER_SIZE) 8.8f else 8.8f * size / FOOTER_SIZE

    /**
     * Verteilt [available] auf die Spalten: Spalten, deren natürliche Breite nicht über dem gleichen Anteil am Rest
     * liegt, behalten sie; die übrigen teilen sich den verbleibenden Platz gleichmäßig.
     */
    private fun waterFill(natural: List<Float>, available: Float): List<Float> {
        // Example: natural [30, 80, 200] with 240 available. Sorted: 30 fits a share of 80 (240
        // left, then 210), 80 fits 105 (130 left), and 200 exceeds 130, so the result is [30, 80,
        // 130].
        val result = natural.toMutableList()
        val order = natural.indices.sortedBy { natural[it] }
        var remaining = available
        for ((k, i) in order.withIndex()) {
            val share = remaining / (order.size - k)
            if (natural[i] <= share) {
                remaining -= natural[i]
                continue
            }
            // The first column over its share caps itself and every wider one at the same share.
            for (m in k until order.size) result[order[m]] = share
            break
        }
        return result
    }

    /**
     * Stellt die Fußzeile für [tier] zusammen: zuerst in [FOOTER_SIZE]; hat sie dann mehr als
     * [FOOTER_PREFERRED_LINES] Zeilen, wird [FOOTER_MIN_SIZE] versucht und nur genommen, wenn sie dadurch kürzer wird.
     */
    private fun fitFooter(document: InvoiceDocument, branding: PdfBranding, fonts: TemplateFonts, maxWidth: Float, tier: Int): FooterPlan {
        // The IBAN flag is read from the columns, so it is false from tier 2 on, where the bank
        // column is empty.
        val raw = footerColumns(document, branding, tier)
        val cols = raw
        val hasIban = cols.any { c -> c.any { it.startsWith("IBAN ") } }
        // No columns give an empty plan whose depth is 0, so the footer rule does not move.
        if (cols.isEmpty()) return FooterPlan(emptyList(), FOOTER_SIZE, footerStep(FOOTER_SIZE), tier, hasIban, false)

        // Zuerst in Normalgröße; passt sie in die bevorzugte Zeilenzahl, bleibt es dabei.
        val normal = fitFooterBuild(cols, maxWidth, tier, hasIban, fonts, FOOTER_SIZE)
        // A footer within four lines keeps 7 pt even if 6.5 pt would save a line.
        if (normal.lineCount <= FOOTER_PREFERRED_LINES) return normal
        // Erst wenn es NICHT passt, wird verkleinert — und nur, wenn es dann wirklich kürzer wird.
        val small = fitFooterBuild(cols, maxWidth, tier, hasIban, fonts, FOOTER_MIN_SIZE)
        // 6.5 pt is kept only if it really saves lines; otherwise the normal size stays.
        return if (small.lineCount < normal.lineCount) small else normal
    }

    /**
     * Tries tiers 0 to 3 and keeps the first whose footer does not raise the rule, or that still
     * leaves 70 mm on page 1 and 45 mm on follow pages. If none does, tier 3 stays.
     */
    private fun planBuiltIn(document: InvoiceDocument, branding: PdfBranding, fonts: TemplateFonts): BuiltInPlan {
        val base = builtInGeo(branding.layout)
        // A hidden footer needs no plan, and the bank details count as printed.
        if (branding.layout.block(PdfLayoutBlock.FOOTER).visible == false) return BuiltInPlan(base, null, true, false)
        // The starting value is overwritten on the first pass through the loop.
        var footer = fitFooter(document, branding, fonts, base.footerWidth, 0)
        var geo = base
        var raised = false
        // Stufe um Stufe kürzen, bis die Fußzeile nicht mehr hochrückt oder genug Platz für die Blöcke bleibt.
        for (tier in 0 until 4) {
            footer = fitFooter(document, branding, fonts, base.footerWidth, tier)
            geo = builtInGeo(branding.layout, footer.depth)
            // base was built with depth 0, so any change of the rule position means the footer
            // raised it.
            raised = geo.footerRuleY != base.footerRuleY
            val roomFirst = geo.infoTop - geo.bottomLimit >= mm(MIN_FIRST_BLOCK_MM)
            val roomFollow = geo.continuationTableTop - geo.bottomLimit >= mm(MIN_FOLLOW_BLOCK_MM)
            if (!raised || roomFirst && roomFollow) break
        }
        // With an IBAN the bank is printed only if the chosen footer still has it; without one
        // there is nothing to spell out.
        val hasIban = document.paymentTerms?.iban?.isNotBlank() == true
        return BuiltInPlan(geo, footer, !hasIban || footer.hasIban, raised)
    }

    /**
     * Adds one note per reduction. Tiers are cumulative, so tier 3 gives the contact, bank and
     * register notes together.
     */
    private fun builtInNotes(plan: BuiltInPlan): List<String> = buildList {
        plan.footer?.let { f ->
            if (plan.raised) {
                add("Die Fußzeile ist lang: Sie steht höher und der Textbereich wird kleiner.")
            }
            if (f.tier >= 1) {
                add("Die Fußzeile ist zu knapp: Telefon, E-Mail und Internetadresse entfallen dort.")
            }
            if (f.tier >= 2) {
                add("Der Druckbereich ist für die Fußzeile zu knapp: Die Bankverbindung steht deshalb im Zahlungshinweis statt in der Fußzeile.")
            }
            if (f.tier >= 3) {
                add("Die Fußzeile ist zu groß: Handelsregister und Vertretung entfallen dort. Bitte die Fußzeile breiter machen.")
            }
        }
    }

    /**
     * The rule or tint is drawn even when the footer text is hidden; the text columns come from
     * the built-in plan.
     */
    private fun drawFooter(cs: PDPageContentStream, ctx: Ctx, page: Int, total: Int) {
        val l = ctx.g.footerLeft; val r = ctx.g.footerRight; val width = ctx.g.footerWidth; val ruleY = ctx.g.footerRuleY
        val s = ctx.style; val f = ctx.fonts
        when (s.footer) {
            FooterStyle.RULE -> rule(cs, l, ruleY, r, 0.4f, grayColor(0.75f))
            FooterStyle.ACCENT_RULE -> rule(cs, l, ruleY, r, 1.0f, ctx.accent)
            // The tint fills from the page bottom to 2 mm above the rule, under the footer text.
            FooterStyle.TINT -> fillRect(cs, 0f, 0f, pageW, ruleY + mm(2f), if (s.accent != null) tint(ctx.accent, 0.93f) else grayColor(0.96f))
            FooterStyle.PLAIN -> Unit
        }
        // Die Seitennummer steht auch, wenn die Fußzeile ausgeblendet ist.
        drawPageNumber(cs, ctx, page, total)
        // The page number is already drawn, so hiding the footer leaves it on the page.
        if (ctx.placement(PdfLayoutBlock.FOOTER).visible == false) return

        val plan = ctx.footerPlan ?: return ; val cols = plan.cols
        if (cols.isEmpty()) return
        // übriger Platz wird gleichmäßig zwischen die Spalten verteilt
        val spare = width - cols.map { it.width }.sum()
        // Leftover width is spread between the columns. Example: 165 mm (467.7 pt) with columns
        // 100, 120 and 90 pt leaves 157.7 pt, so two gaps of 78.9 pt. A single column gets no gap.
        val gap = if (cols.size > 1) spare / (cols.size - 1) else 0f
        var x = l
        cols.forEach { col ->
            var y = ruleY - 11f                   // erste Zeile 11 Pt unter der Linie
            col.lines.forEach { line ->
                text(
                    cs, if (line.first) f.body.medium else f.body.regular, plan.size, x, y, line.text,
                    if (line.first) text2 else muted,
                )
                y -= plan.step
            }
            // Each column's lines start 11 pt below the rule, the first one medium, stepping
            // plan.step.
            x += col.width + gap
        }
    }

    /**
     * Draws "ENTWURF" at 72 pt in very light grey, rotated -24° about a start point half its width
     * left of the page centre.
     */
    private fun drawWatermark(cs: PDPageContentStream, font: PDFont) {
        val t = "ENTWURF"; val size = 72f; val color = grayColor(0.92f)
        val w = TextMetrics.widthOf(t, font, size)
        cs.beginText(); fill(cs, color); cs.setFont(font, size)
        cs.setTextMatrix(Matrix.getRotateInstance(Math.toRadians(-24.0), (pageW / 2f - w / 2f), (pageH / 2f)))
        cs.showText(t); cs.endText()
    }

    private fun ptToMm(v: Float) = v * 25.4f / 72f
    private fun topMm(yPt: Float) = ptToMm(pageH - yPt)

    /**
     * Reports block rectangles in millimetres from the top for the first and follow pages, plus
     * notes and flags, by running the same planning, pagination and fitting as render without
     * drawing. The legacy renderer gets an empty measure.
     */
    override fun measureLayout(
        document: InvoiceDocument,
        options: PdfDocumentOptions,
        branding: PdfBranding
    ): PdfLayoutMeasure {
        if (legacy(branding) != null) return PdfLayoutMeasure.EMPTY
        val normalized = normalizedLayout(branding)
        return PDDocument().use { pdf ->
            val style = styleFor(normalized)
            val fonts = PdfFonts.load(pdf, style.bodyFamily, style.headFamily)
            val paper = normalized.letterpaper
            val plan = paper?.let { planPaper(it, document, normalized, fonts) }
            val builtIn = if (paper == null) planBuiltIn(document, normalized, fonts) else null
            val geo = plan?.geo ?: builtIn!!.geo
            val ctx = Ctx(
                pdf, document, options, normalized, style, fonts, style.accent ?: ink, geo, paper,
                plan?.bankPrinted ?: builtIn?.bankPrinted ?: true,
                builtIn?.footer
            )
            // Needed for the page count and for the first table top that the BODY rectangle starts
            // at.
            val paged = paginate(ctx)
            // Ein nicht lesbares Logo wird beim Vermessen einfach weggelassen.
            val logo = normalized.logoPng?.let { bytes ->
                runCatching { PDImageXObject.createFromByteArray(pdf, bytes, "logo") }.getOrNull()
            }
            val total = paged.pages.size
            val g = ctx.g
            val f = ctx.fonts

            // Letterpaper gets no logo rectangle. Otherwise a readable image uses its placement
            // filled in from the default box; without one, only LOGO_LEFT reports its badge.
            val logoRect = if (paper != null) null else {
                val p = ctx.placement(PdfLayoutBlock.LOGO)
                if (logo != null) {
                    val box = defaultLogoBox(style.letterhead, logo.width.toFloat(), logo.height.toFloat())
                    val w = p.widthMm ?: box.w
                    PdfBlockRect(
                        PdfLayoutBlock.LOGO, p.xMm ?: box.x, p.yMm ?: box.y, w,
                        w * logo.height / logo.width,
                        p.visible != false, resizable = true
                    )
                } else if (style.letterhead == LetterheadStyle.LOGO_LEFT) {
                    val b = badgeBox(ctx)
                    PdfBlockRect(
                        PdfLayoutBlock.LOGO, p.xMm ?: b.x, p.yMm ?: b.y, b.w, b.h,
                        p.visible != false
                    )
                } else null
            }

            val senderPlacement = ctx.placement(PdfLayoutBlock.SENDER_LINE)
            // Extra sender lines grow upward, so the rectangle's top moves up by them and its
            // height grows by the same amount, which anchorOffsetMm also carries.
            val senderPlan = senderPlan(ctx, document)
            val senderW = ptToMm(senderPlan.lines.maxOf { width(f.body.regular, senderPlan.size, it) })
            // Weitere Absenderzeilen wachsen nach oben über die Grundlinie hinaus.
            val senderExtra = ptToMm(senderLineStep(senderPlan.size)) * (senderPlan.lines.size - 1)
            val sender = PdfBlockRect(
                PdfLayoutBlock.SENDER_LINE,
                senderPlacement.xMm ?: 25f,
                (senderPlacement.yMm ?: (59.5f - formShiftMm(ctx) - SENDER_BASELINE_OFFSET_MM)) - senderExtra,
                senderW, 4f + senderExtra, senderShown(ctx), anchorOffsetMm = senderExtra
            )

            val form = normalized.layout.addressForm
            // The address window is fixed by the address form and reported locked at 20 mm from
            // the left and 85 mm wide.
            val address = PdfBlockRect(
                PdfLayoutBlock.ADDRESS, 20f, form.windowTopMm, 85f, form.windowHeightMm, locked = true
            )

            // Derived from the Geo and infoBlockHeight, so it matches what drawInfoBlock fills.
            val info = PdfBlockRect(
                PdfLayoutBlock.INFO_BLOCK, ptToMm(g.infoX), topMm(g.infoTop),
                ptToMm(g.infoRight - g.infoX), ptToMm(infoBlockHeight(ctx)),
                ctx.placement(PdfLayoutBlock.INFO_BLOCK).visible != false, resizable = true
            )

            val baseline = subjectBaseline(ctx)
            // The top is the baseline plus ascent, and the height is the title size times 1.0
            // (0.78 above plus 0.22 below the baseline).
            val title = PdfBlockRect(
                PdfLayoutBlock.TITLE, ptToMm(titleX(ctx)),
                topMm(baseline + TITLE_ASCENT * style.titleSize),
                ptToMm(width(f.head.bold, style.titleSize, titleText(ctx), style.titleLetterSpacing)),
                ptToMm(style.titleSize * (TITLE_ASCENT + 0.22f)),
                ctx.placement(PdfLayoutBlock.TITLE).visible != false
            )

            val introRaw = introLinesRaw(ctx)
            // Measured from the raw lines, so a hidden intro is still reported, flagged invisible.
            // Its default top is 4 pt below the end of the title and correction lines.
            val intro = if (introRaw.isEmpty()) null else {
                val p = ctx.placement(PdfLayoutBlock.INTRO_TEXT)
                val titleEnd = baseline - 10f - (if (correctionText(ctx) != null) 13f else 0f)
                PdfBlockRect(
                    PdfLayoutBlock.INTRO_TEXT, ptToMm(g.left), p.yMm ?: topMm(titleEnd - 4f),
                    ptToMm(g.contentWidth), ptToMm(introRaw.size * (style.bodySize + 4f)),
                    p.visible != false
                )
            }

            // The first-page body runs from the table top to bottomLimit, never negative.
            val firstBody = PdfBlockRect(
                PdfLayoutBlock.BODY, ptToMm(g.left), topMm(paged.firstTableTop), ptToMm(g.contentWidth),
                ptToMm((paged.firstTableTop - g.bottomLimit).coerceAtLeast(0f)), resizable = true
            )

            val notes = mutableListOf<String>()
            // The built-in footer rectangle starts at the rule and is as deep as the plan;
            // letterpaper reports its packed footer as locked.
            val footer = if (paper == null) {
                val p = ctx.placement(PdfLayoutBlock.FOOTER)
                val fp = builtIn!!.footer ?: fitFooter(document, normalized, fonts, g.footerWidth, 0)
                notes += builtInNotes(builtIn)
                PdfBlockRect(
                    PdfLayoutBlock.FOOTER, ptToMm(g.footerLeft), topMm(g.footerRuleY),
                    ptToMm(g.footerWidth), ptToMm(fp.depth), p.visible != false, resizable = true
                )
            } else plan?.footer?.let { pf ->
                PdfBlockRect(
                    PdfLayoutBlock.FOOTER, ptToMm(g.left), topMm(g.paperFooterBase + pf.height),
                    ptToMm(g.contentWidth), ptToMm(pf.height), locked = true
                )
            }
            // The same texts paperNotes returns for these flags.
            if (plan != null) {
                if (plan.bankMoved) {
                    notes += "Der Druckbereich ist f\u00fcr die Fu\u00dfzeile zu knapp: Die Bankverbindung steht deshalb im Zahlungshinweis statt in der Fu\u00dfzeile."
                }
                if (plan.reduced) {
                    notes += "Der Druckbereich ist f\u00fcr die ganze Fu\u00dfzeile zu klein: Handelsregister und Vertretung entfallen dort. Bitte den Druckbereich vergr\u00f6\u00dfern."
                }
            }

            // Only the built-in letterhead has a company header, measured from the same plan
            // drawHeader draws.
            val headerRect = if (paper != null) null else {
                val h = headerPlan(ctx, logo)
                PdfBlockRect(
                    PdfLayoutBlock.COMPANY_HEADER, ptToMm(h.left), topMm(h.top),
                    ptToMm(h.right - h.left), ptToMm(h.top - h.bottom),
                    ctx.placement(PdfLayoutBlock.COMPANY_HEADER).visible != false, resizable = true
                )
            }

            // Absent blocks are null and drop out of the list.
            val first = listOfNotNull(
                logoRect, headerRect, sender, address, info, title, intro, firstBody, footer,
                measureLayoutPageNumber(paper, normalized, total, f, g, false)
            )

            val shift = g.followShiftMm
            // Letterpaper follow pages report the reserved header area below the follow top;
            // built-in pages report a 7.5 mm band from 12 mm plus the follow shift.
            val header = if (paper != null) {
                val top = effectiveArea(paper, normalized.layout).constrained().followTopMm
                PdfBlockRect(
                    PdfLayoutBlock.HEADER, ptToMm(g.left), top, ptToMm(g.contentWidth),
                    ptToMm(CONTINUATION_HEADER_HEIGHT), locked = true
                )
            } else {
                PdfBlockRect(
                    PdfLayoutBlock.HEADER, ptToMm(g.left), 12f + shift, ptToMm(g.contentWidth), 7.5f,
                    locked = true
                )
            }
            // The follow-page body spans the continuation table top to bottomLimit, never
            // negative.
            val followBody = PdfBlockRect(
                PdfLayoutBlock.BODY, ptToMm(g.left), topMm(g.continuationTableTop), ptToMm(g.contentWidth),
                ptToMm((g.continuationTableTop - g.bottomLimit).coerceAtLeast(0f)), resizable = true
            )
            val follow = listOfNotNull(
                header, followBody, footer,
                measureLayoutPageNumber(paper, normalized, total, f, g, true)
            )

            val hasRegister = !(document.sellerRegisterLine ?: normalized.registerLine).isNullOrBlank() ||
                !normalized.letterhead.managementLine.isNullOrBlank()
            // The register and management lines count as dropped only if there were any, and only
            // at built-in tier 3 or a reduced letterpaper footer.
            val registerDropped = hasRegister &&
                ((builtIn?.footer?.tier ?: 0) >= 3 || plan?.reduced == true)

            PdfLayoutMeasure(
                first, follow, total, notes, paper != null, logoRect != null, registerDropped,
                ADDRESS_TEXT_TOP_MM - formShiftMm(ctx)
            )
        }
    }

    /** Hängt einen positiven Positionsnachlass an die Beschreibung der Zeile an. */
    private fun withDiscountText(line: InvoiceLine): InvoiceLine {
        // Only positive line allowances are added. The text uses the given reason or "Nachlass",
        // joined to any existing description with " · ".
        val allowance: Money = line.lineAllowance?.takeIf { it.isPositive } ?: return line
        val text = "${line.lineAllowanceReason ?: "Nachlass"}: ${GermanFormat.money(-allowance)}"
        return line.copy(description = listOfNotNull(line.description, text).joinToString(" \u00b7 "))
    }

    /** Deutsches Zahlenformat: Tausenderpunkte, Dezimalkomma, mindestens zwei Nachkommastellen. */
    private fun formatDecimalDE(d: Decimal, maxScale: Int): String {
        // Rounds to at most maxScale decimals, keeps at least two, and groups thousands with dots.
        // Example: 1234.5 becomes "1.234,50" and 0.1250 becomes "0,125".
        val v = d.roundedTo(maxScale)
        val neg = v.isNegative
        val unscaled = v.abs().toPlainString()
        val dot = unscaled.indexOf('.')
        val intPart = if (dot < 0) unscaled else unscaled.substring(0, dot)
        var frac = if (dot < 0) "" else unscaled.substring(dot + 1)
        // Pads to two decimals, then trims trailing zeros above two.
        frac = frac.padEnd(2, '0') // 36 -> "36,00"
        while (frac.length > 2 && frac.endsWith("0")) frac = frac.dropLast(1) // 36.100 -> "36,10"
        val grouped = buildString {
            val n = intPart.length
            for (i in intPart.indices) {
                val c = intPart[i]
                // A dot goes before each digit that has a multiple of three digits after it:
                // "1234" has n = 4, so the dot comes before index 1.
                if (i > 0 && (n - i) % 3 == 0) append('.')
                append(c)
            }
        }
        // Negative values start with a minus sign and a space.
        val sign = if (neg) "\u2212 " else ""
        return if (frac.isEmpty()) sign + grouped else sign + grouped + "," + frac
    }

    private fun countryName(code: String): String =
        COUNTRIES[code.uppercase()] ?: code

    /** Skaliert das Bild proportional in die Box maxW × maxH. */
    private fun defaultLogoBoxFit(imgW: Float, imgH: Float, maxW: Float, maxH: Float): Pair<Float, Float> {
        val scale = minOf(maxW / imgW, maxH / imgH)
        return imgW * scale to imgH * scale
    }

    private fun headerPlanNameW(name: String, spec: HeaderSpec, size: Float, s: String = name): Float =
        width(spec.nameFont, size, s, spec.nameSpacing)

    private fun headerPlanSubW(spec: HeaderSpec, s: String): Float =
        width(spec.subFont, spec.subSize, s)

    /** Linke Kante einer Kopfzeile aus Ankerpunkt und Ausrichtung. */
    private fun headerPlanLineLeft(l: HeaderLine): Float {
        val lw = width(l.font, l.size, l.text, l.spacing)
        return when (l.align) {
            HAlign.LEFT -> l.anchor
            HAlign.RIGHT -> l.anchor - lw
            HAlign.CENTER -> l.anchor - lw / 2f
        }
    }

    /** Badge mit Firmen-Initialen, rechts daneben der Firmenname, vertikal zur Badge-Mitte zentriert. */
    private fun drawLetterheadBadgeAt(
        cs: PDPageContentStream, ctx: Ctx, f: TemplateFonts, seller: Party, x: Float, top: Float,
    ) {
        // A 10 mm accent square with white initials, and the name 3.5 mm to its right in the size
        // from badgeName.
        val badge = mm(10f)
        fillRect(cs, x, top - badge, badge, badge, ctx.accent)
        textCenter(cs, f.head.bold, 10f, x + badge / 2f, top - badge / 2f - 3.5f, Initials.of(seller.name), white)
        val (nameSize, nameLines) = badgeName(ctx)
        val step = nameSize * 1.15f
        // Centres the name block on the badge middle. Example: one line at 14 pt gives a baseline
        // 14.2 + 5 = 19.2 pt below top; each extra line raises the first baseline by half a step.
        var y = top - badge / 2f - 5f * nameSize / 14f + (nameLines.size - 1) * step / 2f
        for (line in nameLines) {
            text(cs, f.head.bold, nameSize, x + badge + mm(3.5f), y, line, ink)
            y -= step
        }
    }

    /** Zeichnet Label und Wertzeilen eines Infoblock-Eintrags; liefert die Zahl der Wertzeilen. */
    private fun drawInfoBlockItem(
        cs: PDPageContentStream, f: TemplateFonts, y: Float, labelColor: PDColor,
        row: Pair<String, String>, x: Float, w: Float,
    ): Int {
        // Labels are uppercase 6.4 pt medium with 0.5 pt spacing; values are 9 pt and wrap to the
        // given width, 11 pt apart, starting 11 pt below the label.
        text(cs, f.body.medium, 6.4f, x, y, row.first.uppercase(), labelColor, 0.5f)
        val lines = infoValueLines(f.body.medium, 9f, row.second, w)
        lines.forEachIndexed { i, l ->
            text(cs, f.body.medium, 9f, x, y - 11f - i * 11f, l, ink)
        }
        return lines.size
    }

    /** Passen Wert und Label einzeilig in die Spalte? */
    private fun drawInfoBlockNarrow(f: TemplateFonts, colW: Float, row: Pair<String, String>): Boolean =
        width(f.body.medium, 9f, row.second) <= colW - 6f &&
            width(f.body.medium, 6.4f, row.first.uppercase(), 0.5f) <= colW - 6f

    /** Passen Wert und Label einzeilig in die Spalte? */
    private fun infoBlockHeightNarrow(f: TemplateFonts, colW: Float, row: Pair<String, String>): Boolean =
        width(f.body.medium, 9f, row.second) <= colW - 6f &&
            width(f.body.medium, 6.4f, row.first.uppercase(), 0.5f) <= colW - 6f

    /** Erste Zeile einer Fußspalte halbfett, der Rest normal. */
    private fun fitFooterFont(fonts: TemplateFonts, j: Int): PDFont =
        if (j == 0) fonts.body.medium else fonts.body.regular

    /**
     * Misst die natürlichen Spaltenbreiten; passt die Summe nicht in [maxWidth], werden die
     * Breiten per waterFill gekappt und zu lange Zeilen hart umbrochen.
     */
    private fun fitFooterBuild(
        cols: List<List<String>>, maxWidth: Float, tier: Int, hasIban: Boolean,
        fonts: TemplateFonts, size: Float,
    ): FooterPlan {
        // Natural width of each column is its widest line, measured in the font that line will
        // use.
        val natural = cols.map { col ->
            col.withIndex().maxOf { (j, l) -> width(fitFooterFont(fonts, j), size, l) }
        }
        // 4 mm gaps between columns come off the width first.
        val available = maxWidth - mm(4f) * (cols.size - 1)
        val fits = natural.sum() <= available
        // Only an overflowing footer is capped per column by waterFill.
        val caps = if (fits) natural else waterFill(natural, available)
        val built = cols.mapIndexed { i, col ->
            val lines = col.withIndex().flatMap { (j, l) ->
                if (!fits && !(width(fitFooterFont(fonts, j), size, l) <= caps[i] + FIT_EPS)) {
                    TextMetrics.wrapHard(l, caps[i]) { width(fitFooterFont(fonts, j), size, it) }
                        .map { FooterLine(it, j == 0) }
                } else {
                    listOf(FooterLine(l, j == 0))
                }
            }
            FooterCol(lines, caps[i])
        }
        // wrapped records that the natural widths did not fit.
        return FooterPlan(built, size, footerStep(size), tier, hasIban, !fits)
    }

    /** Lage des Seitenzahl-Blocks; auf Folgeseiten ohne Briefpapier entfällt die Position oben rechts. */
    private fun measureLayoutPageNumber(
        paper: PdfLetterpaper?, branding: PdfBranding, total: Int, f: TemplateFonts, g: Geo, onFollow: Boolean,
    ): PdfBlockRect? {
        // Mirrors drawPageNumber's positions. The width is measured for "Seite 1" or "Seite 2"
        // with the real total, so the rectangle sits where the number is drawn.
        val onPaper = paper != null
        val pos = branding.layout.pageNumberPosition
        if (onFollow && !onPaper && pos == PdfPageNumberPosition.TOP_RIGHT) return null
        val label = "Seite ${if (onFollow) 2 else 1} von $total"
        val w = width(f.body.regular, 7.5f, label)
        val (right, y) = when (pos) {
            PdfPageNumberPosition.FOOTER_RIGHT ->
                if (onPaper) g.right to g.footerRuleY + 3f
                else g.footerRight to g.footerRuleY + 5f
            PdfPageNumberPosition.BOTTOM_CENTER ->
                if (onPaper) (g.left + g.right) / 2f + w / 2f to g.footerRuleY + 3f
                else pageW / 2f + w / 2f to mm(8f)
            PdfPageNumberPosition.TOP_RIGHT -> g.right to fromTop(10f)
        }
        return PdfBlockRect(
            PdfLayoutBlock.PAGE_NUMBER, ptToMm(right - w), topMm(y + 7.5f * TITLE_ASCENT),
            ptToMm(w), ptToMm(7.5f), pageNumberShown(branding),
        )
    }

    // ---- Zeichen-Kontext -------------------------------------------------------------

    private class Ctx(
        val pdf: PDDocument,
        val document: InvoiceDocument,
        val options: PdfDocumentOptions,
        val branding: PdfBranding,
        val style: TemplateStyle,
        val fonts: TemplateFonts,
        val accent: PDColor,
        val g: Geo,
        // Briefbogen — `null` = ohne Briefbogen.
        val paper: PdfLetterpaper?,
        val bankPrinted: Boolean = true,
        // Auto-Layout des Fußes (geschrumpft/umgebrochen); `null` = keins.
        val footerPlan: FooterPlan? = null,
    ) {
        /**
         * Numbers switch to the mono face only when the style asks for it.
         */
        val numberFont get() = if (style.monoNumbers) fonts.mono else fonts.body.regular
        fun placement(block: PdfLayoutBlock): PdfBlockPlacement = layout.block(block)
        val layout: PdfLayout get() = branding.layout
    }

    // ---- Fuß-Auto-Layout ------------------------------------------------------------

    /** Eine Fuß-Zeile. */
    private class FooterLine(val text: String, val first: Boolean)

    /** Eine Fuß-Spalte: kompakte Zeilen + berechnete Spaltenbreite. */
    private class FooterCol(val lines: List<FooterLine>, val width: Float)

    /**
     * Auto-Layout der mehrspaltigen Fußzeile. `lineCount` = Zeilenzahl der tiefsten
     * Spalte; `depth` = resultierende Fußtiefe.
     */
    private class FooterPlan(
        val cols: List<FooterCol>,
        val size: Float,
        val step: Float,
        val tier: Int,
        val hasIban: Boolean,
        val wrapped: Boolean,
    ) {
        /**
         * lineCount is the deepest column. depth = 11 pt to the first baseline + one step per line
         * + 2 pt; example: four lines at 8.8 pt give 48.2 pt.
         */
        val lineCount: Int get() = cols.maxOfOrNull { it.lines.size } ?: 0
        val depth: Float get() = if (cols.isEmpty()) 0f else 11f + lineCount * step + 2f
    }

    /** Seitengeometrie (PDF-Punkte). */
    private class Geo(
        val left: Float,
        val right: Float,
        /** x der Infoblock-Zellen. */
        val infoX: Float,
        /** Toplinie des Infoblocks auf Seite 1. */
        val infoTop: Float,
        /** Toplinie des Tabellenkopfs auf den Folgeseiten. */
        val continuationTableTop: Float,
        /** Untere Grenze für den Tabellenumbruch. */
        val bottomLimit: Float,
        /** Trennlinie über dem Fuß. */
        val footerRuleY: Float,
        /** Briefbogen: Fixzeilen-Fuß ab hier. */
        val paperFooterBase: Float = 0f,
        // Horizontale Grenzen von Infoblock, Fuß-Spalten und Trennlinien;
        // standardmäßig `left`/`right`.
        val infoRight: Float = right,
        val footerLeft: Float = left,
        val footerRight: Float = right,
        val decorLeft: Float = left,
        val decorRight: Float = right,
        // Folgeseiten-Verschiebung in mm (0 = keine).
        val followShiftMm: Float = 0f,
    ) {
        /**
         * Width between the body edges, used for wrapping and the BODY rectangles.
         */
        val contentWidth get() = right - left
        val footerWidth get() = footerRight - footerLeft
    }

    private enum class HAlign { LEFT, CENTER, RIGHT }

    /** Kopfsatz-/Text-Zeile, einmal berechnet (Messen und Zeichnen nutzen dieselbe Liste). */
    private class HeaderLine(
        val text: String,
        val font: PDFont,
        val size: Float,
        val anchor: Float,
        val y: Float,
        val name: Boolean,
        val align: HAlign,
        /** Zeichenabstand in pt. */
        val spacing: Float,
    )

    private class HeaderPlan(
        val lines: List<HeaderLine>,
        val left: Float,
        val right: Float,
        /** Vertikale Ausdehnung der gedruckten Glyphen. */
        val top: Float,
        val bottom: Float,
    )

    /** Eingaben für einen Kopfsatz-Block: Namenszeile und Unterzeilen. */
    private class HeaderSpec(
        val align: HAlign,
        val nameFont: PDFont,
        val nameSize: Float,
        val nameSpacing: Float,
        val nameY: Float,
        val subFont: PDFont,
        val subSize: Float,
        val subY: Float,
        val subStep: Float,
        val list: Boolean,
        val segments: List<String>,
        val availLeft: Float,
        val availRight: Float,
    )

    private class PaperFooter(
        val lines: List<String>,
        val size: Float,
        val hasIban: Boolean,
        val tier: Int,
    ) {
        /**
         * Line height is the size plus 1.6 pt; height adds 4 pt, so three 7 pt lines need 29.8 pt.
         */
        val lineHeight get() = size + 1.6f
        val height get() = lines.size * lineHeight + 4f
    }

    private class Paged(
        val columns: List<ResolvedColumn>,
        val pages: List<List<MeasuredLine>>,
        /** Tabellenkopf der ersten Tabellenseite. */
        val firstTableTop: Float,
        /** Abschlusszeilen (Text, Flag). */
        val closing: List<Pair<String, Boolean>>,
        /** true: der Abschluss beginnt auf einer neuen Seite. */
        val trailingOnNewPage: Boolean,
    )

    /**
     * Briefbogen-Zeichenschicht je Seite: PDF-Bögen werden als Form-XObjekte
     * (importPageAsForm) in den Seiteninhalt gezeichnet, Bilder auf A4 gestreckt.
     * Enthält ein Bogen ein PDF, wird ein Standard-CMYK-Farbraum in den Ressourcen
     * der Formen und Seiten deklariert.
     */
    private class PaperLayers(pdf: PDDocument, paper: PdfLetterpaper) : AutoCloseable {
        /**
         * Every loaded source PDF is kept here so close can release it after saving.
         */
        private val sources = mutableListOf<PDDocument>()
        /**
         * A CMYK space is declared only when a background is a PDF. Image-only letterpaper needs
         * none.
         */
        private val defaultCmyk = run {
            val backgrounds = listOfNotNull(paper.first, paper.follow)
            if (backgrounds.any { it.kind == PdfBackgroundKind.PDF }) {
                LetterpaperFiles.defaultCmykSpace(pdf)
            } else {
                null
            }
        }

        /**
         * A PDF background's first page becomes a form XObject, and an image becomes an image
         * XObject. On any failure, sources opened so far are closed before rethrowing. sources and
         * defaultCmyk are declared above first and follow, so they already exist when prepare
         * runs.
         */
        private fun prepare(pdf: PDDocument, bg: PdfBackground): PDXObject = try { when (bg.kind) {
            PdfBackgroundKind.PDF -> Loader.loadPDF(bg.bytes).also { sources += it }.let { src ->
                val page = src.getPage(0)
                val form = LayerUtility(pdf).importPageAsForm(src, page)
                // Sichtbaren Bereich (CropBox) als BBox; die Matrix bildet die Bogenseite auf A4 ab.
                form.bBox = page.cropBox
                form.setMatrix(LetterpaperFiles.viewTransform(page, PDRectangle.A4.height))
                defaultCmyk?.let { LetterpaperFiles.declareDefaultCmyk(form.resources, it) }
                form
            }
            PdfBackgroundKind.IMAGE -> PDImageXObject.createFromByteArray(pdf, bg.bytes, "letterhead")
        } } catch (e: Throwable) {
            close()
            throw e
        }

        /**
         * Both layers are prepared once in the constructor and reused for every page.
         */
        private val first: PDXObject = prepare(pdf, paper.first)
        private val follow: PDXObject? = paper.follow?.let { prepare(pdf, it) }

        /** Deklariert den Standard-CMYK-Farbraum in den Ressourcen der Seite, falls vorhanden. */
        fun declare(page: PDPage) {
            defaultCmyk?.let { LetterpaperFiles.declareDefaultCmyk(page.resources, it) }
        }

        /**
         * Page 1 uses the first layer and later pages the follow layer; without a follow layer
         * they get none. Images are stretched to the full A4 sheet.
         */
        fun draw(cs: PDPageContentStream, pageIndex: Int) {
            when (val layer = if (pageIndex == 0) first else follow) {
                is PDFormXObject -> cs.drawForm(layer)
                is PDImageXObject -> cs.drawImage(layer, 0f, 0f, PDRectangle.A4.width, PDRectangle.A4.height)
                else -> {}
            }
        }

        /**
         * Each close is wrapped on its own, so one failure does not leave the other sources open.
         */
        override fun close() {
            sources.forEach { runCatching { it.close() } }
        }
    }

    /**
     * bold marks the gross and payable rows, which drawTotals sets larger in the head face.
     */
    private data class TotalsRow(val label: String, val value: String, val bold: Boolean = false)
}
