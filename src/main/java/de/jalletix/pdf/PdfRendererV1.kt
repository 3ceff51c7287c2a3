/*
 * Renders an InvoiceDocument as A4 PDF bytes with PDFBox and reports, through paperNotes, which
 * footer details had to move or drop for a given letterpaper. render runs in a fixed order: it
 * resolves style and fonts, plans the geometry (built-in, or derived from the letterpaper's print
 * area and footer), measures every line, splits the lines into pages, then draws each page, and
 * finally sets the metadata and saves. A shared Ctx carries document, options, branding, style,
 * fonts, accent and geometry into every draw method. Each height function (infoBlockHeight,
 * firstPageTableTop, totalsHeight, closingHeight) mirrors the spacing of its draw function and
 * must change together with it.
 */
package de.jalletix.pdf

import de.jalletix.core.format.GermanFormat
import de.jalletix.core.format.Initials
import de.jalletix.core.money.Decimal
import de.jalletix.core.money.Money
import de.jalletix.model.invoice.InvoiceDocument
import de.jalletix.model.invoice.InvoiceLine
import de.jalletix.model.invoice.Party
import java.io.ByteArrayOutputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.multipdf.LayerUtility
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.graphics.PDXObject
import org.apache.pdfbox.pdmodel.graphics.color.PDColor
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.util.Matrix

/**
 * Builds the invoice PDF page by page from an [InvoiceDocument].
 * The block structure is shared; the [TemplateStyle] varies letterhead,
 * info block, table, totals block, footer and accent color.
 */
class PdfRendererV1 : PdfRenderer {

    /**
     * The PDDocument is closed by use after saving; the letterpaper source documents are closed
     * separately in the finally block, after pdf.save has written the imported forms.
     */
    override fun render(
        document: InvoiceDocument,
        options: PdfDocumentOptions,
        branding: PdfBranding,
    ): ByteArray = PDDocument().use { pdf ->
        val style = styleFor(branding)
        // Fonts are loaded into this PDDocument, so they are valid only for this render;
        // paperNotes loads its own copy for the same reason.
        val fonts = PdfFonts.load(pdf, style.bodyFamily, style.headFamily)
        // Plan and background layers exist only with letterpaper.
        val paper = branding.letterpaper
        // Without letterpaper, plan stays null and every fallback below applies: built-in
        // geometry, no paper footer, and bank details treated as printed.
        val plan = paper?.let { planPaper(it, document, branding, fonts) }
        val geo = plan?.geo ?: builtInGeo()
        val footer = plan?.footer
        val ctx = Ctx(
            pdf, document, options, branding, style, fonts,
            accent = style.accent ?: ink,
            g = geo,
            paper = paper,
            bankPrinted = plan?.bankPrinted ?: true,
        )
        // Background layers are prepared once per document and drawn beneath
        // the content of every page.
        val layers = paper?.let { PaperLayers(pdf, it) }
        // Everything from here on runs inside try, so the PaperLayers sources are closed even when
        // measuring, drawing or saving throws.
        try {

        // A logo that PDFBox cannot decode becomes null rather than failing the render, and the
        // letterhead then falls back to the initials badge (LOGO_LEFT) or omits the logo.
        val logo = branding.logoPng?.let { bytes ->
            runCatching { PDImageXObject.createFromByteArray(pdf, bytes, "logo") }.getOrNull()
        }

        val bottomLimit = geo.bottomLimit
        val continuationTableTop = geo.continuationTableTop
        // The column list must contain an entry with id "description": first throws
        // NoSuchElementException otherwise, so no hiddenColumns setting can remove it.
        val columns = resolveColumns(
            buildColumns(options.showPrices, branding.hiddenColumns), ctx.g.left, ctx.g.contentWidth,
        )
        // Measure once: rowHeight accounts for wrapping and spacing.
        val descCol = columns.first { it.spec.id == "description" }
        // Per-line allowances are folded into the description text before measuring, so the extra
        // text counts toward row height; net, quantity and price stay as they are.
        val file = document.lines.map(::withDiscountText)
        // The width minus 8 and the fonts, sizes and line steps passed here are the same values
        // drawRow uses (4 pt padding each side, name lines at bodySize + 3.5, description lines at
        // bodySize − 1.5 stepping bodySize + 2), so measured heights match drawn rows.
        val measured = measureLines(
            file, descCol.width - 8,
            fonts.body.medium, style.bodySize, fonts.body.regular, style.bodySize - 1.5f,
            style.bodySize + 3.5f, style.bodySize + 2f, style.rowPadding,
            style.bodySize + style.rowPadding + 4f,
        )

        val firstTableTop = firstPageTableTop(ctx)
        // Pages are planned as lists of measured lines before anything is drawn, because the
        // continuation header needs the total page count.
        val pages = mutableListOf(mutableListOf<MeasuredLine>())
        // cursor tracks the PDF y where the next row would start; the 20 pt table header is
        // subtracted first because every page with rows begins with one.
        var cursor = firstTableTop - styleTableHeaderHeight
        for (line in measured) {
            // True on the first page or once the current page holds a row, so a freshly opened
            // continuation page always accepts the next line even if that line is taller than the
            // page; an oversized row thus cannot open empty pages endlessly.
            val needsPage = pages.last().isNotEmpty() || pages.size == 1
            // With prices shown, room for a 16 pt carry line is kept below every row, so the
            // "Übertrag auf" line always fits. Example: cursor 300, row 40, bottomLimit mm(36) ≈
            // 102: 300 − 40 − 16 = 244 stays above the limit, so the row stays on this page.
            if (needsPage && cursor - line.rowHeight - (if (options.showPrices) carryLineHeight else 0f) < bottomLimit) {
                pages.add(mutableListOf())
                // A continuation page starts below its header, its table header and, with prices,
                // the "Übertrag von" line drawn above the first row.
                cursor = continuationTableTop - styleTableHeaderHeight - (if (options.showPrices) carryLineHeight else 0f)
            }
            pages.last().add(line)
            cursor -= line.rowHeight
        }

        // The remaining block (totals or handover, payment terms, notes) lands
        // on the last page — if there is no room left, it gets its own page.
        val closing = closingParagraphs(ctx)
        // The closing block needs the totals (rows × 15 + 36) or the handover signature space,
        // plus the wrapped closing paragraphs and 14 pt slack that also covers drawClosing's 10 pt
        // start offset. Example: 4 totals rows and two one-line paragraphs at bodySize 9 give 96 +
        // 2 × 18.5 + 14 = 147 pt.
        val trailingNeed = (if (options.showPrices) totalsHeight(ctx) else signatureHeight) +
            closingHeight(ctx, closing) + 14f
        // cursor still holds the position below the last planned row, so the test asks whether the
        // closing block fits on the page that holds the last row.
        val trailingNewPage = cursor - trailingNeed < bottomLimit
        // The extra page stays empty of rows; the draw loop below then skips its table header and
        // puts totals and closing at the continuation table top.
        if (trailingNewPage) pages.add(mutableListOf())
        val totalPages = pages.size
        // Running net sum for the carry lines between pages.
        var carried = Money.zero()

        pages.forEachIndexed { pageIndex, lines ->
            val page = PDPage(PDRectangle.A4)
            pdf.addPage(page)
            // A new content stream per page; the background layer is drawn first so all later
            // content lies on top of it.
            PDPageContentStream(pdf, page).use { cs ->
                layers?.draw(cs, pageIndex)
                if (options.draftWatermark) drawWatermark(cs, fonts.head.bold)
                // The 6 mm accent strip at the right edge is drawn only on built-in paper, since a
                // letterpaper brings its own design.
                if (style.edgeStrip && paper == null) {
                    cs.fillRect(pageW - mm(6f), 0f, mm(6f), pageH, ctx.accent)
                }
                var cursorY: Float
                if (pageIndex == 0) {
                    // Fold marks, address field, info block and subject appear only on the first
                    // page; their positions are fixed or derived from the geometry and do not
                    // depend on the table.
                    drawFoldMarks(cs)
                    // Letterpaper brings its own letterhead.
                    if (paper == null) drawLetterhead(cs, ctx, logo)
                    drawAddressField(cs, ctx)
                    drawInfoBlock(cs, ctx)
                    drawSubject(cs, ctx)
                    cursorY = firstTableTop
                } else {
                    // pageIndex + 1 turns the zero-based index into the printed page number.
                    drawContinuationHeader(cs, ctx, pageIndex + 1, totalPages)
                    cursorY = continuationTableTop
                }
                val lastPage = pageIndex == pages.lastIndex
                // The table header is drawn when the page has rows, and also on the last page when
                // it is not the extra closing page, so an invoice without any lines still shows an
                // empty table above its totals.
                if (lines.isNotEmpty() || (lastPage && !trailingNewPage)) {
                    cursorY = drawTableHeader(cs, ctx, columns, cursorY)
                    // Carry lines only when prices are shown.
                    if (pageIndex > 0 && options.showPrices && carried.isPositive) {
                        // pageIndex is zero-based, so it equals the one-based number of the
                        // previous page: on the second page (index 1) the label reads "Übertrag
                        // von Seite 1". The line is skipped when the running sum is zero or
                        // negative.
                        cursorY = drawCarryLine(cs, ctx, "Übertrag von Seite $pageIndex", carried, cursorY)
                    }
                    lines.forEachIndexed { rowIndex, line ->
                        cursorY = drawRow(cs, ctx, columns, line, rowIndex, cursorY)
                    }
                }
                // The sum is updated after drawing, so the incoming carry line above shows only
                // earlier pages while the outgoing line below includes this page.
                lines.forEach { carried += it.source.net }
                // The outgoing carry line appears only when the next page holds rows; before an
                // extra closing page there is nothing to carry into. Its returned y is not needed,
                // since nothing else is drawn on a non-last page.
                if (!lastPage && options.showPrices && lines.isNotEmpty() && pages[pageIndex + 1].isNotEmpty()) {
                    drawCarryLine(cs, ctx, "Übertrag auf Seite ${pageIndex + 2}", carried, cursorY)
                }
                if (lastPage) {
                    // The returned y of the totals or signature block becomes the top of the
                    // closing paragraphs.
                    cursorY = if (options.showPrices) drawTotals(cs, ctx, cursorY) else drawSignatureLines(cs, ctx, cursorY)
                    drawClosing(cs, ctx, closing, cursorY)
                }
                // Built-in paper gets the column footer; letterpaper gets the packed mandatory
                // footer and, optionally, a separate page number.
                if (paper == null) {
                    drawFooter(cs, ctx, pageIndex + 1, totalPages)
                } else {
                    drawPaperFooter(cs, ctx, footer)
                    drawPaperPageNumber(cs, ctx, pageIndex + 1, totalPages)
                }
            }
            // Runs after the page stream is closed and adds the default CMYK space to the page
            // resources when a PDF background is used.
            layers?.declare(page)
        }

        // Deterministic document ID and fixed info dates derived from the
        // document data.
        pdf.documentId = "${document.id}|${document.number}|${document.issueDate}|${options.titleWord}|${branding.template}".hashCode().toLong()
        // The document ID is the string hash of id, number, issue date, title word and template
        // widened to Long, so rendering the same inputs again yields the same ID; unnumbered
        // drafts are titled with "Entwurf".
        applyPdfAReadiness(pdf, "${options.titleWord} ${document.number ?: "Entwurf"}", document.issueDate)
        pdf.documentInformation.apply {
            producer = "JalleTix"
            creator = "JalleTix"
            // Creation and modification dates both come from the issue date rather than the clock,
            // so they do not change between renders.
            creationDate = fixedCalendarFor(document.issueDate)
            modificationDate = fixedCalendarFor(document.issueDate)
            title = "${options.titleWord} ${document.number ?: ""}".trim()
            author = document.seller.name
        }

        // Saving into memory happens inside the try, while the imported background sources are
        // still open.
        val out = ByteArrayOutputStream()
        pdf.save(out)
        out.toByteArray()
        } finally {
            layers?.close()
        }
    }

    // --- Colors --------------------------------------------------------------

    private val ink = grayColor(0.08f)
    /**
     * Gray levels from near-black ink (0.08) to white; ink also serves as the accent when the
     * style sets none.
     */
    private val text2 = grayColor(0.25f)
    private val muted = grayColor(0.42f)
    private val faint = grayColor(0.6f)
    private val hairline = grayColor(0.86f)
    private val white = grayColor(1f)

    /**
     * A4 in PDF points (about 595 × 842); every coordinate below uses PDF's bottom-left origin.
     */
    private val pageW = PDRectangle.A4.width
    private val pageH = PDRectangle.A4.height

    /** mm → points. */
    private fun mm(v: Float) = v * 72f / 25.4f
    /** Grid coordinate (mm from the top edge) → PDF y. */
    private fun fromTop(v: Float) = pageH - mm(v)

    // --- Geometry ------------------------------------------------------------

    private class Geo(
        val left: Float,
        val right: Float,
        /** Left edge of the invoice-data block. */
        val infoX: Float,
        val infoTop: Float,
        /** Top edge of the continuation tables (below the continuation header). */
        val continuationTableTop: Float,
        /** No table row may end below this level. */
        val bottomLimit: Float,
        /** Own footer: ruled line. */
        val footerRuleY: Float,
        /** Paper footer: block baseline. */
        val paperFooterBase: Float,
    ) { val contentWidth get() = right - left }

    /**
     * Built-in grid in mm: 25 mm left margin, content to 190 mm (165 mm wide), info block from 125
     * mm, and no row below 36 mm from the bottom, which leaves 6 mm above the footer rule at 30
     * mm. Example: mm(25) = 25 × 72 / 25.4 ≈ 70.9 pt.
     */
    private fun builtInGeo() = Geo(
        left = mm(25f),
        right = mm(190f),
        infoX = mm(125f),
        infoTop = fromTop(50f),
        continuationTableTop = fromTop(27f),
        bottomLimit = mm(36f),     // own footer
        footerRuleY = mm(30f),
        paperFooterBase = 0f,
    )

    /** Geometry inside the letterpaper's content area (margins in mm from the paper edges). */
    private fun paperGeo(paper: PdfLetterpaper, pageNumbers: Boolean, footerHeight: Float = 0f): Geo {
        // The margins come from the letterpaper's print area after constrainedV1; all further
        // positions are derived from these four values.
        val area = paper.area.constrainedV1()
        val left = mm(area.leftMm)
        val right = pageW - mm(area.rightMm)
        val base = fromTop(area.bottomMm)
        // infoX is clamped twice: at most 55 mm left of the right edge and at least 20 mm right of
        // the left edge. Example: a right margin of 40 mm puts right at 170 mm, so infoX moves
        // from 125 mm to 115 mm.
        return Geo(
            left = left,
            right = right,
            // The info block stays at 125 mm unless the right margin cuts into it.
            infoX = maxOf(minOf(mm(125f), right - mm(55f)), left + mm(20f)),
            infoTop = fromTop(area.firstTopMm),
            continuationTableTop = fromTop(area.followTopMm) - CONTINUATION_HEADER_HEIGHT,
            bottomLimit = base + footerHeight + (if (pageNumbers) PAGE_NUMBER_ROOM else 0f),
            footerRuleY = base + footerHeight,
            paperFooterBase = base,
        )
    }

    /**
     * Ctx bundles everything the draw methods read; it is built once per render and never changed,
     * so every page sees the same geometry, accent and bank decision.
     */
    private class Ctx(
        val pdf: PDDocument,
        val document: InvoiceDocument,
        val options: PdfDocumentOptions,
        val branding: PdfBranding,
        val style: TemplateStyle,
        val fonts: TemplateFonts,
        val accent: PDColor,
        val g: Geo,
        val paper: PdfLetterpaper?,
        /** Whether the bank details are printed on the page (letterpaper footer). */
        val bankPrinted: Boolean,
    ) {
        /**
         * Quantity, unit price and VAT rate use the mono font only when the style asks for
         * monospaced numbers; the net column picks its own font in drawRow.
         */
        val numberFont: PDFont get() = if (style.monoNumbers) fonts.mono else fonts.body.regular
    }

    // --- Drawing primitives ---------------------------------------------------

    private fun PDPageContentStream.fill(c: PDColor) = setNonStrokingColor(c.components[0], c.components[1], c.components[2])
    /**
     * fill and stroke read the first three color components as RGB, so every PDColor passed in
     * needs at least three components.
     */
    private fun PDPageContentStream.stroke(c: PDColor) = setStrokingColor(c.components[0], c.components[1], c.components[2])

    /**
     * Color and path are set and filled in one step, so the fill color stays set on the stream for
     * later operations.
     */
    private fun PDPageContentStream.fillRect(x: Float, y: Float, w: Float, h: Float, color: PDColor) {
        fill(color); addRect(x, y, w, h); fill()
    }

    private fun PDPageContentStream.rule(x0: Float, y: Float, x1: Float, width: Float, color: PDColor) {
        setLineWidth(width); stroke(color); moveTo(x0, y); lineTo(x1, y); stroke()
    }

    private fun PDPageContentStream.vrule(x: Float, y0: Float, y1: Float, width: Float, color: PDColor) {
        setLineWidth(width); stroke(color); moveTo(x, y0); lineTo(x, y1); stroke()
    }

    /** Replaces characters the font cannot encode by a fallback or "?". */
    private fun safe(font: PDFont, s: String): String {
        // Fast path: when the whole string encodes, it is used as is. Otherwise each character is
        // tried alone and replaced by its FALLBACK entry, or "?" when none exists; for example a
        // minus sign U+2212 becomes "-".
        if (runCatching { font.getStringWidth(s) }.isSuccess) return s
        return s.map { c ->
            runCatching { font.getStringWidth(c.toString()); c.toString() }.getOrElse { FALLBACK[c] ?: "?" }
        }.joinToString("")
    }

    /** [letterSpacing] is the character spacing in points (tracking), applied between characters. */
    private fun width(font: PDFont, size: Float, s: String, letterSpacing: Float = 0f): Float {
        // Width is measured on the same substituted string that text() shows, so right-aligned and
        // centered text lines up with what is actually drawn.
        val safeString = safe(font, s)
        val base = TextMetrics.widthOf(safeString, font, size)
        // Character spacing is added between adjacent characters.
        val gaps = if (letterSpacing > 0f && safeString.length > 1) letterSpacing * (safeString.length - 1) else 0f
        // Example: "ABC" with 0.5 pt tracking adds 2 gaps, 1 pt on top of the plain width.
        return base + gaps
    }

    private fun PDPageContentStream.text(font: PDFont, size: Float, x: Float, y: Float, s: String, color: PDColor, letterSpacing: Float = 0f) {
        // Empty strings are skipped before beginText, so no empty text objects are written.
        if (s.isEmpty()) return
        beginText(); fill(color); setFont(font, size)
        // Character spacing is stream state; it is reset to 0 after showing the text so the next
        // text call is not tracked by accident.
        if (letterSpacing != 0f) setCharacterSpacing(letterSpacing)
        newLineAtOffset(x, y); showText(safe(font, s))
        if (letterSpacing != 0f) setCharacterSpacing(0f)
        endText()
    }

    private fun PDPageContentStream.textRight(font: PDFont, size: Float, xRight: Float, y: Float, s: String, color: PDColor) {
        text(font, size, xRight - width(font, size, s), y, s, color)
    }

    private fun PDPageContentStream.textCenter(font: PDFont, size: Float, cx: Float, y: Float, s: String, color: PDColor, letterSpacing: Float = 0f) {
        text(font, size, cx - width(font, size, s, letterSpacing) / 2f, y, s, color, letterSpacing)
    }

    /**
     * Scales the image uniformly to fit inside maxW × maxH, keeping its aspect ratio, with yTop as
     * the top edge. Example: a 600 × 200 image in 170 × 51 pt takes min(0.283, 0.255) = 0.255 and
     * draws at 153 × 51. Returns the drawn height.
     */
    private fun drawImageFit(
        cs: PDPageContentStream, img: PDImageXObject,
        x: Float, yTop: Float, maxW: Float, maxH: Float,
        rightAligned: Boolean = false, centered: Boolean = false,
    ): Float {
        val scale = minOf(maxW / img.width, maxH / img.height)
        val w = img.width * scale
        val h = img.height * scale
        val sx = when {
            rightAligned -> x - w
            centered -> x - w / 2f
            else -> x
        }
        cs.drawImage(img, sx, yTop - h, w, h)
        return h
    }

    // --- Blocks ----------------------------------------------------------------

    /** Fold marks at 105 and 210 mm and the punch mark at 148.5 mm on the left edge. */
    private fun drawFoldMarks(cs: PDPageContentStream) {
        // Marks are 5 mm ticks starting 4 mm from the left edge, in light gray at 0.4 pt; the
        // punch mark at 148.5 mm (half of 297) is 2 mm longer.
        val tick = mm(5f); val x0 = mm(4f); val width = 0.4f
        val color = grayColor(0.7f)
        cs.rule(x0, fromTop(105.0f), x0 + tick, width, color)
        cs.rule(x0, fromTop(210.0f), x0 + tick, width, color)
        cs.rule(x0, fromTop(148.5f), x0 + tick + mm(2f), width, color)
    }

    /** One-liner for the small return-address line above the address field:
     *  "Name · Street · ZIP City". */
    private fun senderOneLiner(p: Party): String =
        listOf(p.name, p.address.street, "${p.address.postalCode} ${p.address.city}")
            .filter { it.isNotBlank() }.joinToString(" · ")

    /** Letterhead contact lines — user values win over the party record,
     *  empty lines are skipped. Order: phone, email, website. */
    private fun contactLines(ctx: Ctx): List<String> {
        // Precedence: letterhead values from branding first, then the seller record. A letterhead
        // value that is blank but not null still wins and then removes the line through the blank
        // filter below.
        val h = ctx.branding.letterhead
        val seller = ctx.document.seller
        val phone = h.phone ?: seller.contact?.phone
        val email = h.email ?: seller.email ?: seller.contact?.email
        return listOfNotNull(
            phone?.takeIf { it.isNotBlank() }?.let { "Tel. $it" },
            email?.takeIf { it.isNotBlank() },
            h.website?.takeIf { it.isNotBlank() },
        )
    }

    private fun drawLetterhead(cs: PDPageContentStream, ctx: Ctx, logo: PDImageXObject?) {
        val h = ctx.g.left; val right = ctx.g.right
        val s = ctx.style; val f = ctx.fonts
        val seller = ctx.document.seller
        // addr holds street and "ZIP City" first and the contact lines after them, so take(2) in
        // the letterhead styles always picks exactly the two address lines.
        val addr = listOf(seller.address.street, "${seller.address.postalCode} ${seller.address.city}") + contactLines(ctx)

        when (s.letterhead) {
            // Logo box 60 × 18 mm from 12 mm below the top edge; without a logo a 10 mm accent
            // square with the seller's initials and the name beside it stands in.
            LetterheadStyle.LOGO_LEFT -> {
                if (logo != null) {
                    drawImageFit(cs, logo, h, fromTop(12f), mm(60f), mm(18f))
                } else {
                    val badge = mm(10f)
                    cs.fillRect(h, fromTop(12f) - badge, badge, badge, ctx.accent)
                    cs.textCenter(f.head.bold, 10f, h + badge / 2, fromTop(12f) - badge / 2 - 3.5f, Initials.of(seller.name), white)
                    cs.text(f.head.bold, 14f, h + badge + mm(3.5f), fromTop(12f) - badge / 2 - 5f, seller.name, ink)
                }
                // The sender block on the right starts at 14 mm and steps 10.5 pt per address and
                // contact line.
                var y = fromTop(14f)
                cs.textRight(f.body.medium, 8.5f, right, y, seller.name, ink)
                addr.forEach { line ->
                    y -= 10.5f
                    cs.textRight(f.body.regular, 8f, right, y, line, muted)
                }
            }
            LetterheadStyle.LOGO_RIGHT -> {
                cs.text(f.head.bold, 17f, h, fromTop(21f), seller.name, ink)
                // One combined line: the two address lines and at most the first two contact
                // lines, so a website is dropped when phone and email are both present.
                cs.text(f.body.regular, 8.5f, h, fromTop(27f), (addr.take(2) + contactLines(ctx).take(2)).joinToString("  ·  "), muted)
                if (logo != null) drawImageFit(cs, logo, right, fromTop(11f), mm(55f), mm(20f), rightAligned = true)
                // The KLASSISCH template gets a thick and a thin black double rule; every other
                // template using this style gets a single 1.6 pt accent rule.
                if (ctx.branding.template == PdfTemplate.KLASSISCH) {
                    cs.rule(h, fromTop(33f), right, 0.9f, ink)
                    cs.rule(h, fromTop(33f) - 2.6f, right, 0.4f, ink)
                } else {
                    cs.rule(h, fromTop(33f), right, 1.6f, ctx.accent)
                }
            }
            LetterheadStyle.CENTERED -> {
                val cx = (h + right) / 2
                var nameY = fromTop(21f)
                // With a logo the seller name moves from 21 mm to 26 mm so it sits below the 13 mm
                // high logo box.
                if (logo != null) {
                    drawImageFit(cs, logo, cx, fromTop(8f), mm(50f), mm(13f), centered = true)
                    nameY = fromTop(26f)
                }
                // The centered line keeps every contact line, unlike the other styles, which take
                // only two.
                cs.textCenter(f.head.bold, 15f, cx, nameY, seller.name, ctx.accent, letterSpacing = 0.6f)
                cs.textCenter(f.body.regular, 8f, cx, nameY - 13f,
                    (addr.take(2) + contactLines(ctx)).joinToString("  ·  "), muted)
                cs.rule(h, fromTop(36f), right, 0.8f, ctx.accent)
                cs.rule(h, fromTop(36f) - 2.4f, right, 0.3f, ctx.accent)
            }
            LetterheadStyle.BAND -> {
                // The accent band covers the full page width from the top edge down to 34 mm; name
                // and address are drawn on it in white and a tint of the accent.
                val bandBottom = fromTop(34f)
                cs.fillRect(0f, bandBottom, pageW, pageH - bandBottom, ctx.accent)
                cs.text(f.head.bold, 19f, h, fromTop(17f), seller.name, white)
                cs.text(f.body.regular, 8.5f, h, fromTop(24f), (addr.take(2) + contactLines(ctx).take(2)).joinToString("  ·  "), tint(ctx.accent, 0.8f))
                // The logo sits in a white 46 × 20 mm box so it stays readable on the accent band,
                // with 3 mm side and 2 mm vertical inset.
                if (logo != null) {
                    val boxW = mm(46f); val boxH = mm(20f)
                    cs.fillRect(right - boxW, fromTop(7f) - boxH, boxW, boxH, white)
                    drawImageFit(cs, logo, right - boxW / 2, fromTop(9f), boxW - mm(6f), boxH - mm(4f), centered = true)
                }
            }
            LetterheadStyle.QUIET -> {
                cs.text(f.head.medium, 10.5f, h, fromTop(17f), seller.name, ink)
                cs.text(f.body.regular, 8f, h, fromTop(22f), (addr.take(2) + contactLines(ctx).take(2)).joinToString("  ·  "), muted)
                if (logo != null) drawImageFit(cs, logo, right, fromTop(11f), mm(40f), mm(12f), rightAligned = true)
            }
        }
    }

    private fun drawAddressField(cs: PDPageContentStream, ctx: Ctx) {
        // The address field has a fixed position, independent of the template.
        val x = mm(25f)
        // Unlike the letterhead, x is fixed at 25 mm and does not follow the letterpaper's left
        // margin.
        val f = ctx.fonts
        // Under letterpaper the return-address line is optional.
        val showReturnLine = ctx.paper == null || ctx.paper.showReturnLine
        // On built-in paper the return-address line is always printed; on letterpaper only when
        // the paper enables it.
        if (showReturnLine) {
            val senderLine = senderOneLiner(ctx.document.seller)
            val senderY = fromTop(59.5f)
            cs.text(f.body.regular, 6.8f, x, senderY, senderLine, muted)
            // Underlines the return-address line, at most 80 mm long.
            cs.rule(x, senderY - 2.2f, x + minOf(width(f.body.regular, 6.8f, senderLine), mm(80f)), 0.3f, faint)
        }

        val buyer = ctx.document.buyer
        // Address lines in order: name, an attention line only when the contact name differs from
        // the buyer name, street, ZIP and city, and the country in capitals for any country code
        // other than DE.
        val lines = buildList {
            add(buyer.name)
            buyer.contact?.name?.takeIf { it.isNotBlank() && it != buyer.name }?.let { add("z. Hd. $it") }
            add(buyer.address.street)
            add("${buyer.address.postalCode} ${buyer.address.city}")
            // Blank lines are dropped after building, so a missing street or an empty "ZIP City"
            // does not leave a gap.
            if (buyer.address.countryCode != "DE") add(countryName(buyer.address.countryCode).uppercase())
        }.filter { it.isNotBlank() }
        var y = fromTop(68f)
        // Half a point larger than the body text.
        val size = ctx.style.bodySize + 0.5f
        // At most six lines are printed, the first in the medium weight. Example: bodySize 9 gives
        // 9.5 pt text stepping 12.9 pt.
        lines.take(6).forEachIndexed { i, line ->
            cs.text(if (i == 0) f.body.medium else f.body.regular, size, x, y, line, ink)
            y -= size + 3.4f
        }
    }

    /** Label for the document number, derived from the title word. */
    private fun numberLabel(titleWord: String): String = when {
        // Order matters: the case-insensitive "Rechnung" test runs first, so any title containing
        // the word gets the invoice label; the later tests are case-sensitive prefix matches,
        // except the "erinnerung" substring test.
        titleWord.contains("Rechnung", ignoreCase = true) -> "Rechnungsnummer"
        titleWord.startsWith("Angebot") -> "Angebotsnummer"
        titleWord.startsWith("Auftrag") -> "Auftragsnummer"
        titleWord.startsWith("Lieferschein") -> "Lieferscheinnummer"
        titleWord.startsWith("Gutschrift") -> "Gutschriftsnummer"
        titleWord.startsWith("Mahnung") || titleWord.contains("erinnerung") -> "Mahnungsnummer"
        else -> "Nummer"
    }

    /**
     * Rows appear in a fixed order; optional rows are skipped when their value is null or blank,
     * and both drawInfoBlock and infoBlockHeight read this same list.
     */
    private fun infoRows(ctx: Ctx): List<Pair<String, String>> {
        val d = ctx.document; val o = ctx.options
        return buildList {
            add(numberLabel(o.titleWord) to (d.number ?: "Entwurf"))
            add("Datum" to GermanFormat.date(d.issueDate))
            o.customerNumber?.takeIf { it.isNotBlank() }?.let { add("Kundennummer" to it) }
            val period = d.servicePeriod
            val delivery = d.deliveryDate
            // A service period takes precedence; the delivery date is shown only when there is no
            // period.
            when {
                period != null -> add("Leistungszeitraum" to "${GermanFormat.date(period.from)} – ${GermanFormat.date(period.to)}")
                delivery != null -> add("Leistungsdatum" to GermanFormat.date(delivery))
            }
            // The due date belongs to the payment side and is omitted on documents without prices.
            if (o.showPrices) d.dueDate?.let { add("Fällig am" to GermanFormat.date(it)) }
            d.buyer.vatId?.takeIf { it.isNotBlank() }?.let { add("Ihre USt-IdNr." to it) }
            val leitweg = d.buyer.leitwegId ?: d.buyer.buyerReference
            leitweg?.takeIf { it.isNotBlank() }?.let {
                // The label follows the field that was set: "Leitweg-ID" whenever leitwegId is
                // non-null, otherwise "Ihre Referenz" for the buyer reference.
                add((if (d.buyer.leitwegId != null) "Leitweg-ID" else "Ihre Referenz") to it)
            }
            d.seller.contact?.name?.takeIf { it.isNotBlank() }?.let { add("Ansprechpartner" to it) }
        }
    }

    private fun drawInfoBlock(cs: PDPageContentStream, ctx: Ctx) {
        val right = ctx.g.right; val x0 = ctx.g.infoX; val f = ctx.fonts
        val rows = infoRows(ctx)
        val top = ctx.g.infoTop
        when (ctx.style.info) {
            // Label left, value right-aligned at the right edge (inset 2.5 mm when boxed). A row
            // that does not fit on one line with an 8 pt gap puts the value 12.5 pt lower, taking
            // two rows.
            InfoBlockStyle.TWO_COLUMN, InfoBlockStyle.BOXED -> {
                val boxed = ctx.style.info == InfoBlockStyle.BOXED
                val rowH = 12.5f
                val pad = if (boxed) mm(2.5f) else 0f
                val valueRight = right - pad
                val available = valueRight - x0
                val placed = rows.map { (label, value) ->
                    val sameLine = width(f.body.regular, 8.5f, label) + 8f + width(f.body.medium, 8.8f, value) <= available
                    Triple(label, value, sameLine)
                }
                // Total height is summed before drawing so the box can be filled first and the
                // text drawn on top of it.
                val totalHeight = placed.sumOf { if (it.third) rowH.toDouble() else (2 * rowH).toDouble() }.toFloat()
                if (boxed) {
                    val boxH = totalHeight + 12f
                    val boxColor = if (ctx.style.accent != null) tint(ctx.accent, 0.92f) else grayColor(0.955f)
                    // The box reaches 3 mm left of infoX and 12 pt beyond the rows;
                    // infoBlockHeight uses the same 12 pt.
                    cs.fillRect(x0 - mm(3f), top - boxH, right - x0 + mm(3f), boxH, boxColor)
                }
                var y = top - 12f
                placed.forEach { (label, value, sameLine) ->
                    cs.text(f.body.regular, 8.5f, x0, y, label, muted)
                    if (sameLine) {
                        cs.textRight(f.body.medium, 8.8f, valueRight, y, value, ink)
                        y -= rowH
                    } else {
                        y -= rowH
                        cs.textRight(f.body.medium, 8.8f, valueRight, y, value, ink)
                        y -= rowH
                    }
                }
            }
            InfoBlockStyle.STACKED -> {
                // Two equal columns; a pair is drawn side by side only when label and value of
                // both items fit within their column minus 6 pt, otherwise the item takes the row
                // alone.
                val colW = (right - x0) / 2f
                val labelColor = if (ctx.style.accent != null) ctx.accent else muted
                var y = top - 7f
                val queue = ArrayDeque(rows)
                while (queue.isNotEmpty()) {
                    val left = queue.removeFirst()
                    val right2 = queue.firstOrNull()
                    fun drawItem(item: Pair<String, String>, x: Float) {
                        cs.text(f.body.medium, 6.4f, x, y, item.first.uppercase(), labelColor, letterSpacing = 0.5f)
                        cs.text(f.body.medium, 9f, x, y - 11f, item.second, ink)
                    }
                    fun fits(item: Pair<String, String>) =
                        width(f.body.medium, 9f, item.second) <= colW - 6f &&
                            width(f.body.medium, 6.4f, item.first.uppercase(), letterSpacing = 0.5f) <= colW - 6f
                    if (fits(left) && right2 != null && fits(right2)) {
                        queue.removeFirst()
                        drawItem(left, x0)
                        drawItem(right2, x0 + colW)
                    } else {
                        drawItem(left, x0)
                    }
                    // Every row, paired or single, takes 25 pt: a small spaced capital label with
                    // the value 11 pt below it.
                    y -= 25f
                }
            }
        }
    }

    /** Vertical extent of the invoice-data block from its top edge. */
    private fun infoBlockHeight(ctx: Ctx): Float {
        // Repeats drawInfoBlock's layout decisions without drawing; any change to the spacing or
        // fit rules there must be made here as well, or the subject line will overlap the block.
        val right = ctx.g.right; val x0 = ctx.g.infoX; val f = ctx.fonts
        val rows = infoRows(ctx)
        return when (ctx.style.info) {
            InfoBlockStyle.TWO_COLUMN, InfoBlockStyle.BOXED -> {
                val pad = if (ctx.style.info == InfoBlockStyle.BOXED) mm(2.5f) else 0f
                val available = right - pad - x0
                val body = rows.sumOf { (label, value) ->
                    val sameLine = width(f.body.regular, 8.5f, label) + 8f + width(f.body.medium, 8.8f, value) <= available
                    (if (sameLine) 12.5f else 25f).toDouble()
                }.toFloat()
                // Example: five one-line rows and one two-line row give 12 + 5 × 12.5 + 25 = 99.5
                // pt.
                12f + body
            }
            InfoBlockStyle.STACKED -> {
                val colW = (right - x0) / 2f
                var lines = 0; var i = 0
                fun fits(item: Pair<String, String>) =
                    width(f.body.medium, 9f, item.second) <= colW - 6f &&
                        width(f.body.medium, 6.4f, item.first.uppercase(), letterSpacing = 0.5f) <= colW - 6f
                while (i < rows.size) {
                    // Same pairing rule as drawInfoBlock's queue loop: a pair forms only when the
                    // current and the next row both fit.
                    val full = i + 1 < rows.size && fits(rows[i]) && fits(rows[i + 1])
                    i += if (full) 2 else 1; lines++
                }
                7f + lines * 25f
            }
        }
    }

    /** Baseline of the subject headline: 100 mm from the top (103 mm for
     *  large titles), or lower when the info block reaches further down. */
    private fun subjectBaseline(ctx: Ctx): Float {
        val dinLine = fromTop(if (ctx.style.titleSize > 20f) 103f else 100f)
        // The lower of the fixed line and the info block line wins (smaller PDF y). Example:
        // infoTop at 50 mm (≈ 700 pt), block 99.5 pt, 18 pt title: 700 − 99.5 − 14 − 18 ≈ 569 lies
        // above the 100 mm line (≈ 558), so the fixed line is used.
        val infoLine = ctx.g.infoTop - infoBlockHeight(ctx) - 14f - ctx.style.titleSize
        return minOf(dinLine, infoLine)
    }

    /**
     * The number is appended only when present, so a draft shows the bare title word.
     */
    private fun titleText(ctx: Ctx): String =
        "${ctx.options.titleWord}${ctx.document.number?.let { " $it" } ?: ""}"
            .let { if (ctx.style.titleUppercase) it.uppercase() else it }

    /** Intro text below the headline, wrapped to the content width. */
    private fun introLines(ctx: Ctx): List<String> =
        ctx.options.introText?.takeIf { it.isNotBlank() }
            ?.let { TextMetrics.wrap(it, ctx.fonts.body.regular, ctx.style.bodySize, ctx.g.contentWidth) }
            ?: emptyList()

    /** Reference line of a correction invoice: "Korrektur zu Rechnung RE-… vom …".
     *  `null` when no reference is given — never an empty block. */
    private fun correctionText(ctx: Ctx): String? =
        ctx.document.precedingInvoiceReference?.let { ref ->
            buildString {
                // Built up piece by piece: the issue date and the reason are appended only when
                // given.
                append("Korrektur zu Rechnung ${ref.invoiceNumber}")
                ref.issueDate?.let { append(" vom ${GermanFormat.date(it)}") }
                ref.reason?.takeIf { it.isNotBlank() }?.let { append(" · Grund: $it") }
            }
        }

    /** The table's top edge on the first page: below the headline, the
     *  optional correction line and the intro text. */
    private fun firstPageTableTop(ctx: Ctx): Float {
        // Mirrors drawSubject: 10 pt below the headline, 13 pt for the correction line (3 + 10),
        // and for the intro 4 pt plus one bodySize + 4 step per line. The final 10 pt places the
        // table top 14 pt below the last intro baseline.
        var y = subjectBaseline(ctx) - 10f
        if (correctionText(ctx) != null) y -= 13f
        val intro = introLines(ctx)
        if (intro.isNotEmpty()) y -= 4f + intro.size * (ctx.style.bodySize + 4f)
        return y - 10f
    }

    /**
     * Positions must stay in step with firstPageTableTop, which the pagination has already used to
     * place the first table rows.
     */
    private fun drawSubject(cs: PDPageContentStream, ctx: Ctx) {
        val h = ctx.g.left; val s = ctx.style; val f = ctx.fonts
        var y = subjectBaseline(ctx)
        cs.text(f.head.bold, s.titleSize, h, y, titleText(ctx),
            if (s.titleInAccent) ctx.accent else ink, letterSpacing = s.titleLetterSpacing)
        y -= 10f
        correctionText(ctx)?.let { correction ->
            y -= 3f
            cs.text(f.body.medium, 9f, h, y, correction, ink)
            y -= 10f
        }
        val intro = introLines(ctx)
        if (intro.isNotEmpty()) {
            // The first intro baseline lies 4 pt plus one body size below the running y; each
            // further line steps bodySize + 4.
            y -= 4f + s.bodySize
            intro.forEach { line ->
                cs.text(f.body.regular, s.bodySize, h, y, line, text2)
                y -= s.bodySize + 4f
            }
        }
    }

    private fun drawContinuationHeader(cs: PDPageContentStream, ctx: Ctx, page: Int, total: Int) {
        val h = ctx.g.left; val right = ctx.g.right; val f = ctx.fonts
        // On letterpaper the header sits at the paper's follow-page top edge;
        // Geo.continuationTableTop lies 22 pt below it, just under the rule at 12.5 pt.
        if (ctx.paper != null) {
            // Under letterpaper there is no document header — only the number
            // and a hairline at the spot where the table continuation follows.
            val lineY = fromTop(ctx.paper.area.constrainedV1().followTopMm)
            cs.text(f.body.medium, 8.5f, h, lineY - 8f, "${ctx.options.titleWord} ${ctx.document.number ?: ""}".trim(), muted)
            // The rule is a hairline without an accent color and in the accent otherwise.
            cs.rule(h, lineY - 12.5f, right, 0.5f, hairline.takeIf { ctx.style.accent == null } ?: ctx.accent)
            return
        }
        cs.text(f.head.medium, 9f, h, fromTop(15f), ctx.document.seller.name, ink)
        // replace collapses the double space left when there is no document number.
        cs.textRight(f.body.regular, 8.5f, right, fromTop(15f), "${ctx.options.titleWord} ${ctx.document.number ?: ""} · Seite $page von $total".replace("  ", " "), muted)
        cs.rule(h, fromTop(18.5f), right, 0.5f, hairline.takeIf { ctx.style.accent == null } ?: ctx.accent)
    }

    // --- Footer ----------------------------------------------------------------

    /** Footer segments in display order. Tier 1 drops the bank details,
     *  tier 2 also the register and management lines. */
    private fun footerSegments(
        document: InvoiceDocument,
        branding: PdfBranding,
        tier: Int,
    ): List<String> {
        // Segments in display order: company, address, country outside DE, tax IDs, bank (tier 0
        // only), register and management lines (tiers 0 and 1). Null and blank entries are
        // dropped, so a blank "ZIP City" disappears after trim.
        val seller = document.seller
        val h = branding.letterhead
        return listOfNotNull(
            seller.name,
            seller.address.street,
            "${seller.address.postalCode} ${seller.address.city}".trim(),
            seller.address.countryCode.takeIf { it != "DE" }?.let { countryName(it) },
            seller.vatId?.takeIf { it.isNotBlank() }?.let { "USt-IdNr. $it" },
            seller.taxNumber?.takeIf { it.isNotBlank() }?.let { "St.-Nr. $it" },
            h.bankName?.takeIf { tier == 0 }?.takeIf { it.isNotBlank() },
            document.paymentTerms?.iban?.takeIf { tier == 0 }?.takeIf { it.isNotBlank() }
                ?.let { "IBAN ${GermanFormat.iban(it)}" },
            document.paymentTerms?.bic?.takeIf { tier == 0 }?.takeIf { it.isNotBlank() }?.let { "BIC $it" },
            (document.sellerRegisterLine ?: branding.registerLine)
                ?.takeIf { tier <= 1 }?.takeIf { it.isNotBlank() },
            h.managementLine?.takeIf { tier <= 1 }?.takeIf { it.isNotBlank() },
        ).filter { it.isNotBlank() }
    }

    /** Greedy-packs [segments] into footer lines of at most [maxWidth] using
     *  the given font size. A segment too wide on its own is wrapped, and its
     *  continuation pieces each start a new line. */
    private fun packFooter(segments: List<String>, font: PDFont, size: Float, maxWidth: Float): List<String> {
        // Segments are joined with " · " as long as the joined line stays within maxWidth.
        // Example: if "A · B" fits but "A · B · C" does not, the result is ["A · B", "C"].
        val lines = mutableListOf<String>()
        var line = ""
        val sep = " · "
        // A segment wider than maxWidth on its own is split by TextMetrics.wrap; only the first
        // piece may join the current line.
        fun atomize(segment: String): List<String> =
            if (width(font, size, segment) <= maxWidth) listOf(segment)
            else TextMetrics.wrap(segment, font, size, maxWidth)
        for (segment in segments) {
            val atoms = atomize(segment)
            atoms.forEachIndexed { i, atom ->
                if (i > 0) { // continuation pieces always begin a fresh line
                    if (line.isNotEmpty()) lines.add(line)
                    line = atom
                    return@forEachIndexed
                }
                val next = if (line.isEmpty()) atom else "$line$sep$atom"
                // A non-empty line is flushed only when appending would overflow; a single atom
                // wider than maxWidth is still taken onto an empty line.
                if (line.isNotEmpty() && width(font, size, next) > maxWidth) {
                    lines.add(line)
                    line = atom
                } else {
                    line = next
                }
            }
        }
        // The last open line is added at the end; an empty segment list yields no lines.
        if (line.isNotEmpty()) lines.add(line)
        return lines
    }

    /** Mandatory footer at 7 pt; when it packs into more than three lines,
     *  it drops to 6.5 pt. */
    private fun buildFooter(
        document: InvoiceDocument,
        branding: PdfBranding,
        fonts: TemplateFonts,
        maxWidth: Float,
        tier: Int,
    ): PaperFooter {
        val segments = footerSegments(document, branding, tier)
        val font = fonts.body.regular
        var size = PAPER_FOOTER_SIZE
        // Packing is retried once at 6.5 pt when 7 pt needs more than three lines; the smaller
        // size is kept even if it still needs more.
        var lines = packFooter(segments, font, size, maxWidth)
        if (lines.size > PAPER_FOOTER_PREFERRED_LINES) {
            size = PAPER_FOOTER_MIN_SIZE
            lines = packFooter(segments, font, size, maxWidth)
        }
        // hasIban checks the packed segments themselves, so it is false whenever the tier or a
        // missing IBAN left the bank line out.
        return PaperFooter(lines, size, hasIban = tier == 0 && segments.any { it.startsWith("IBAN ") }, tier = tier)
    }

    /**
     * Chooses footer detail and geometry together, because a taller footer raises bottomLimit and
     * shrinks the table area.
     */
    private fun planPaper(
        paper: PdfLetterpaper,
        document: InvoiceDocument,
        branding: PdfBranding,
        fonts: TemplateFonts,
    ): PaperPlan {
        val pageNumbers = branding.showPageNumbers
        // Without a mandatory footer the paper's own print area is used and the paper's flag says
        // whether bank details are printed on it.
        if (!paper.mandatoryFooter) {
            return PaperPlan(paperGeo(paper, pageNumbers), footer = null, bankPrinted = paper.bankDetailsPrinted, bankMoved = false, reduced = false)
        }
        val plainGeo = paperGeo(paper, pageNumbers)
        var footer = buildFooter(document, branding, fonts, plainGeo.contentWidth, tier = 0)
        var geo = plainGeo
        // Tiers are tried from full detail down; the first tier that leaves at least 70 mm from
        // the info top to bottomLimit and 45 mm of continuation table area is kept. If none does,
        // the tier 2 result stands.
        for (tier in 0..2) {
            footer = buildFooter(document, branding, fonts, plainGeo.contentWidth, tier)
            // The footer is packed against the plain content width, since the footer's height does
            // not change the side margins.
            geo = if (footer.lines.isEmpty()) plainGeo else paperGeo(paper, pageNumbers, footer.height)
            // The table area must keep a minimum height on the first and the
            // following pages.
            val firstBlock = geo.infoTop - geo.bottomLimit
            val followBlock = geo.continuationTableTop - geo.bottomLimit
            if (firstBlock >= mm(MIN_FIRST_BLOCK_MM) && followBlock >= mm(MIN_FOLLOW_BLOCK_MM)) break
        }
        // With an IBAN, the bank counts as printed only when the footer shows it, and moved when
        // it does not; bankReference then writes the IBAN into the payment text.
        val hasIban = !document.paymentTerms?.iban.isNullOrBlank()
        return PaperPlan(
            geo = geo,
            footer = if (footer.lines.isEmpty()) null else footer,
            bankPrinted = if (hasIban) footer.hasIban else paper.bankDetailsPrinted,
            bankMoved = hasIban && !footer.hasIban,
            reduced = footer.tier > 0,
        )
    }

    /**
     * Runs the same planning as render, without drawing, to explain to the user why the footer
     * changed; without letterpaper or a mandatory footer there is nothing to report.
     */
    override fun paperNotes(
        document: InvoiceDocument,
        options: PdfDocumentOptions,
        branding: PdfBranding,
    ): List<String> {
        val paper = branding.letterpaper?.takeIf { it.mandatoryFooter } ?: return emptyList()
        // A throwaway PDDocument only holds the fonts, so the footer widths are measured with the
        // same fonts the render would use.
        return PDDocument().use { pdf ->
            val style = styleFor(branding)
            val plan = planPaper(paper, document, branding, PdfFonts.load(pdf, style.bodyFamily, style.headFamily))
            buildList {
                if (plan.bankMoved) add(
                    "Der Druckbereich ist für die Fußzeile zu knapp: Die Bankverbindung steht deshalb im Zahlungshinweis statt in der Fußzeile.",
                )
                if (plan.reduced) add(
                    "Der Druckbereich ist für die ganze Fußzeile zu klein: Handelsregister und Vertretung entfallen dort. Bitte den Druckbereich vergrößern.",
                )
            }
        }
    }

    private fun drawPaperFooter(cs: PDPageContentStream, ctx: Ctx, footer: PaperFooter?) {
        if (footer == null || footer.lines.isEmpty()) return
        val base = ctx.g.paperFooterBase
        // The separator rule sits 3 pt above the top line's slot. Example: two lines at 7 pt
        // (lineHeight 8.6) put baselines at base + 11.1 and base + 2.5 and the rule at base +
        // 20.2.
        cs.rule(ctx.g.left, base + footer.lines.size * footer.lineHeight + 3f, ctx.g.right, 0.3f, grayColor(0.8f))
        // Index 0 is the top line: (size − 1 − i) counts the lines below it.
        footer.lines.forEachIndexed { i, line ->
            // Top line first, baseline of the bottom line at `base + 2.5`.
            cs.text(ctx.fonts.body.regular, footer.size, ctx.g.left, base + 2.5f + (footer.lines.size - 1 - i) * footer.lineHeight, line, muted)
        }
    }

    /** Page number "Seite X von Y" just above the footer block. */
    private fun drawPaperPageNumber(cs: PDPageContentStream, ctx: Ctx, page: Int, total: Int) {
        if (!ctx.branding.showPageNumbers) return
        // Placed 3 pt above footerRuleY (base plus footer height); paperGeo reserves
        // PAGE_NUMBER_ROOM above it when page numbers are on.
        cs.textRight(ctx.fonts.body.regular, 7.5f, ctx.g.right, ctx.g.footerRuleY + 3f, "Seite $page von $total", faint)
    }

    // --- Table --------------------------------------------------------------------

    private val styleTableHeaderHeight = 20f
    /**
     * Vertical reserves in points: the continuation header on letterpaper, the page number above
     * the paper footer, and the minimum table areas in mm that planPaper enforces.
     */
    private val CONTINUATION_HEADER_HEIGHT = 22f
    private val PAGE_NUMBER_ROOM = 16f
    private val PAPER_FOOTER_SIZE = 7f
    private val PAPER_FOOTER_MIN_SIZE = 6.5f
    private val PAPER_FOOTER_PREFERRED_LINES = 3
    private val MIN_FIRST_BLOCK_MM = 70f
    private val MIN_FOLLOW_BLOCK_MM = 45f

    /**
     * Draws the 20 pt header band across the resolved columns and returns its bottom edge, where
     * the first row starts.
     */
    private fun drawTableHeader(cs: PDPageContentStream, ctx: Ctx, columns: List<ResolvedColumn>, topY: Float): Float {
        val s = ctx.style; val f = ctx.fonts; val th = styleTableHeaderHeight
        val x0 = columns.first().x; val totalWidth = columns.sumOf { it.width.toDouble() }.toFloat()
        var textColor = muted
        when (s.table) {
            // Background first, then labels on top: tinted, solid accent (with white text), or
            // gray or tinted for the grid; OPEN only recolors the labels.
            TableStyle.TINT_HEADER -> cs.fillRect(x0, topY - th, totalWidth, th, tint(ctx.accent, 0.9f))
            TableStyle.SOLID_HEADER -> { cs.fillRect(x0, topY - th, totalWidth, th, ctx.accent); textColor = white }
            TableStyle.GRID -> cs.fillRect(x0, topY - th, totalWidth, th, if (s.accent != null) tint(ctx.accent, 0.9f) else grayColor(0.94f))
            TableStyle.OPEN -> if (s.accent != null) textColor = ctx.accent
            else -> {}
        }
        // OPEN and SOLID_HEADER headers use capitals at 7.2 pt with 0.4 pt tracking; the other
        // styles use 8 pt without tracking.
        val upper = s.table == TableStyle.OPEN || s.table == TableStyle.SOLID_HEADER
        columns.forEach { column ->
            val label = if (upper) column.spec.header.uppercase() else column.spec.header
            val size = if (upper) 7.2f else 8f
            val spacing = if (upper) 0.4f else 0f
            val pad = 4f
            // Right-aligned headers subtract the tracked width, so they end 4 pt inside the
            // column, matching the right-aligned cells in drawRow.
            val xText = if (column.spec.align == ColumnAlign.RIGHT) column.x + column.width - pad - width(f.body.medium, size, label, spacing)
            else column.x + pad
            cs.text(f.body.medium, size, xText, topY - 13f, label, textColor, spacing)
        }
        // The bottom line follows the style: black, thick accent, thin accent or hairline for
        // OPEN, a full grid box, or none for SOLID_HEADER.
        when (s.table) {
            TableStyle.LINES -> cs.rule(x0, topY - th, x0 + totalWidth, 0.8f, ink)
            TableStyle.ZEBRA -> cs.rule(x0, topY - th, x0 + totalWidth, 1.4f, ctx.accent)
            TableStyle.TINT_HEADER, TableStyle.OPEN -> cs.rule(x0, topY - th, x0 + totalWidth, 0.6f, if (s.table == TableStyle.OPEN) hairline else ctx.accent)
            TableStyle.GRID -> drawGridBox(cs, columns, topY, th)
            TableStyle.SOLID_HEADER -> {}
        }
        return topY - th
    }

    /**
     * Frame around the header band plus one vertical rule at each column's right edge; the left
     * edge gets its own rule.
     */
    private fun drawGridBox(cs: PDPageContentStream, columns: List<ResolvedColumn>, top: Float, h: Float) {
        val x0 = columns.first().x
        val x1 = columns.last().let { it.x + it.width }
        val c = grayColor(0.78f)
        cs.rule(x0, top, x1, 0.5f, c)
        cs.rule(x0, top - h, x1, 0.5f, c)
        cs.vrule(x0, top, top - h, 0.5f, c)
        columns.forEach { cs.vrule(it.x + it.width, top, top - h, 0.5f, c) }
    }

    /**
     * Draws one measured row starting at topY and returns its bottom edge, topY − rowHeight.
     */
    private fun drawRow(cs: PDPageContentStream, ctx: Ctx, columns: List<ResolvedColumn>, line: MeasuredLine, rowIndex: Int, topY: Float): Float {
        val s = ctx.style; val f = ctx.fonts
        val x0 = columns.first().x; val totalWidth = columns.sumOf { it.width.toDouble() }.toFloat()
        // rowIndex restarts at 0 on each page, so zebra shading restarts too: the second, fourth,
        // … rows of every page are shaded.
        if (s.table == TableStyle.ZEBRA && rowIndex % 2 == 1) {
            cs.fillRect(x0, topY - line.rowHeight, totalWidth, line.rowHeight, grayColor(0.965f))
        }
        val bodySize = s.bodySize; val numSize = s.bodySize - 0.5f
        val names = line
        // First baseline sits half the row padding plus one body size below the top, raised by 1
        // pt. Example: bodySize 9, padding 8 gives topY − 12.
        val firstBaseline = topY - s.rowPadding / 2 - bodySize + 1f
        // Each column is matched by id; the description column prints all wrapped lines, the
        // others a single value on the first baseline, and unknown ids draw nothing.
        columns.forEach { column ->
            val right = column.x + column.width
            val pad = 4f
            when (column.spec.id) {
                "position" -> cs.text(f.body.regular, numSize, column.x + pad, firstBaseline, line.position.toString(), faint)
                "description" -> {
                    // Name lines in the medium weight first, then description lines smaller and
                    // muted; the steps must stay equal to those passed to measureLines.
                    var y = firstBaseline
                    names.nameLines.forEach { text ->
                        cs.text(f.body.medium, bodySize, column.x + pad, y, text, ink)
                        y -= bodySize + 3.5f
                    }
                    names.descriptionLines.forEach { text ->
                        cs.text(f.body.regular, bodySize - 1.5f, column.x + pad, y, text, muted)
                        y -= bodySize + 2f
                    }
                }
                "quantity" -> cs.textRight(ctx.numberFont, numSize, right - pad, firstBaseline, formatDecimalDE(line.source.quantity.amount, maxScale = 4), text2)
                "unit" -> cs.text(f.body.regular, numSize, column.x + pad, firstBaseline, unitLabel(line.source.unitCode), text2)
                "unitPrice" -> cs.textRight(ctx.numberFont, numSize, right - pad, firstBaseline, formatDecimalDE(line.source.unitPrice.amount, maxScale = 4), text2)
                "vatRate" -> cs.textRight(ctx.numberFont, numSize, right - pad, firstBaseline, GermanFormat.percent(line.source.vatRate.percent), text2)
                "net" -> cs.textRight(if (s.monoNumbers) f.mono else f.body.medium, numSize, right - pad, firstBaseline, GermanFormat.money(line.source.net), ink)
            }
        }
        val bottomY = topY - line.rowHeight
        // Row separators by style: none for OPEN and ZEBRA, grid cells for GRID, a hairline below
        // the row for all others.
        when (s.table) {
            TableStyle.OPEN, TableStyle.ZEBRA -> {}
            TableStyle.GRID -> {
                val c = grayColor(0.82f)
                cs.rule(x0, bottomY, x0 + totalWidth, 0.4f, c)
                cs.vrule(x0, topY, bottomY, 0.4f, c)
                columns.forEach { cs.vrule(it.x + it.width, topY, bottomY, 0.4f, c) }
            }
            else -> cs.rule(x0, bottomY, x0 + totalWidth, 0.4f, hairline)
        }
        return bottomY
    }

    private val carryLineHeight = 16f

    /** Carry line at a page break: "Übertrag von/auf Seite N" plus the
     *  running sum of the net amounts. Occupies a full table row. */
    private fun drawCarryLine(cs: PDPageContentStream, ctx: Ctx, label: String, carried: Money, topY: Float): Float {
        // The carry line spans the whole content width, not the columns, and puts the label left
        // and the sum right.
        val left = ctx.g.left; val right = ctx.g.right
        val y = topY - 12f
        cs.text(ctx.fonts.body.medium, ctx.style.bodySize - 0.5f, left + 4f, y, label, muted)
        cs.textRight(ctx.fonts.body.medium, ctx.style.bodySize - 0.5f, right - 4f, y, GermanFormat.money(carried), ink)
        // Takes 16 pt, the same carryLineHeight that the pagination reserves.
        return topY - carryLineHeight
    }


    /**
     * Codes are looked up in upper case; a code without a mapping is printed unchanged.
     */
    private fun unitLabel(code: String): String = UNITS[code.uppercase()] ?: code

    // --- Totals block -----------------------------------------------------------------

    private data class TotalsRow(val label: String, val value: String, val bold: Boolean = false)

    private val totalsRowH = 15f

    /**
     * Row order: optional line sum and allowances, per-rate net and VAT, a combined net only for
     * several rates, gross total, prepaid deductions, and the amount due only when it differs from
     * the gross.
     */
    private fun totalsRows(d: InvoiceDocument): List<TotalsRow> = buildList {
        // Document-level allowances: the sum of the positions first, then one
        // line per allowance; the per-rate lines below come from the tax summary.
        if (d.allowances.isNotEmpty()) {
            add(TotalsRow("Summe Positionen", GermanFormat.money(d.totals.lineTotal)))
            d.allowances.forEach { a ->
                add(TotalsRow("abzgl. ${a.reason} (${GermanFormat.percent(a.vatRate.percent)})", GermanFormat.money(-a.amount)))
            }
        }
        d.taxSummary.forEach { ts ->
            val rate = ts.vatRate.percent
            // An exempt rate (0 % with a reason) shows no rate and no VAT line.
            val exempt = rate.isZero && ts.exemptionReason != null
            // Exempt rates print "Netto" without a rate and get no VAT row; a 0 % rate without a
            // reason still shows a VAT row.
            val rateLabel = if (exempt) "" else " ${GermanFormat.percent(rate)}"
            add(TotalsRow("Netto$rateLabel", GermanFormat.money(ts.netBasis)))
            if (!exempt) add(TotalsRow("USt$rateLabel", GermanFormat.money(ts.vatAmount)))
        }
        if (d.taxSummary.size > 1) add(TotalsRow("Netto gesamt", GermanFormat.money(d.totals.taxBasis)))
        // drawTotals finds the emphasized row by this exact label, so the label text here and
        // there must stay identical.
        add(TotalsRow("Gesamt brutto", GermanFormat.money(d.totals.grandTotal), bold = true))
        // Prepaid invoices are deducted with net and VAT each; without them,
        // a prepaid amount is shown as a single line.
        d.prepaidDeductions.forEach { prior ->
            val rate = GermanFormat.percent(prior.vatRate.percent)
            // Each prior invoice deducts its net and its VAT on two separate rows with its rate;
            // both amounts are printed negated.
            add(TotalsRow("abzgl. ${prior.invoiceNumber} Netto $rate", GermanFormat.money(-prior.netAmount)))
            add(TotalsRow("abzgl. ${prior.invoiceNumber} USt $rate", GermanFormat.money(-prior.vatAmount)))
        }
        // The single "Bereits gezahlt" row is used only when no itemized deductions exist, so a
        // prepayment is never shown twice.
        if (d.prepaidDeductions.isEmpty() && !d.totals.prepaid.isZero) {
            add(TotalsRow("Bereits gezahlt", GermanFormat.money(d.totals.prepaid)))
        }
        if (d.totals.duePayable != d.totals.grandTotal) {
            add(TotalsRow("Zu zahlen", GermanFormat.money(d.totals.duePayable), bold = true))
        }
    }

    /**
     * 15 pt per row plus 36 pt covers drawTotals' extra space: 18 pt top offset, up to 9 pt more
     * for the accent bar and 4 pt below, 31 pt in all.
     */
    private fun totalsHeight(ctx: Ctx) = totalsRows(ctx.document).size * totalsRowH + 36f

    private fun drawTotals(cs: PDPageContentStream, ctx: Ctx, topY: Float): Float {
        val right = ctx.g.right; val s = ctx.style; val f = ctx.fonts
        val rows = totalsRows(ctx.document)
        val blockW = mm(78f)
        val x0 = right - blockW
        // Only the box style insets labels and values by 3 mm; the block is always 78 mm wide and
        // right-aligned.
        val pad = if (s.totals == TotalsStyle.BOX) mm(3f) else 0f
        val labelX = x0 + pad
        var y = topY - 18f
        if (s.totals == TotalsStyle.BOX) {
            // The box is sized before drawing, 15 pt per row plus 14, starting 13 pt above the
            // first baseline.
            val boxH = rows.size * totalsRowH + 14f
            cs.fillRect(x0, y + 13f - boxH, blockW, boxH, if (s.accent != null) tint(ctx.accent, 0.92f) else grayColor(0.955f))
        }
        rows.forEach { row ->
            val emphasize = row.label == "Gesamt brutto"
            // Only the gross total row gets the style's special treatment; a bold "Zu zahlen" row
            // is only drawn larger and bold.
            if (row.bold && emphasize) {
                when (s.totals) {
                    // The accent bar draws the row itself in white and skips the shared drawing
                    // below, taking 9 pt more than a normal row.
                    TotalsStyle.ACCENT_BAR -> {
                        y -= 3f
                        cs.fillRect(x0, y - 6.5f, blockW, 21f, ctx.accent)
                        cs.text(f.head.bold, 11f, x0 + mm(3f), y, row.label, white)
                        cs.textRight(f.head.bold, 11.5f, right - mm(3f), y, row.value, white)
                        y -= totalsRowH + 6f
                        return@forEach
                    }
                    TotalsStyle.DOUBLE_UNDERLINE -> {
                        cs.rule(x0, y + 11f, right, 0.7f, ink)
                        y -= 3f
                    }
                    TotalsStyle.BOX -> {
                        cs.rule(x0 + pad, y + 11f, right - pad, 0.6f, if (s.accent != null) ctx.accent else ink)
                        y -= 3f
                    }
                    TotalsStyle.PLAIN -> {
                        cs.rule(x0, y + 11f, right, 0.7f, ink)
                        y -= 3f
                    }
                }
            }
            // Bold rows use 11.5 pt in the head font; others 9.5 pt with muted labels, and numbers
            // in mono when the style asks for it.
            val size = if (row.bold) 11.5f else 9.5f
            val labelFont = if (row.bold) f.head.bold else f.body.regular
            val valueFont = if (row.bold) f.head.bold else if (s.monoNumbers) f.mono else f.body.medium
            cs.text(labelFont, size, labelX, y, row.label, if (row.bold) ink else muted)
            cs.textRight(valueFont, size, right - pad, y, row.value, ink)
            // Double line below the grand total — measured against the
            // actual width of the displayed number for a tight fit.
            if (emphasize && s.totals == TotalsStyle.DOUBLE_UNDERLINE) {
                // Example: a value 60 pt wide gets two rules from right − 60 to right, 4 and 6.2
                // pt below the baseline.
                val numberWidth = width(valueFont, size, row.value)
                cs.rule(right - numberWidth, y - 4f, right, 0.6f, ink)
                cs.rule(right - numberWidth, y - 6.2f, right, 0.6f, ink)
            }
            y -= totalsRowH
        }
        // Returns 4 pt below the slot of the last row, where the closing paragraphs begin.
        return y - 4f
    }

    // --- Delivery/acceptance ---------------------------------------------------------

    /** Height reserved for the handover signature lines when no prices are shown. */
    private val signatureHeight = 56f

    private fun drawSignatureLines(cs: PDPageContentStream, ctx: Ctx, topY: Float): Float {
        val left = ctx.g.left; val right = ctx.g.right; val f = ctx.fonts
        // Two 60 mm lines, left and right, 40 pt below topY with their labels 11 pt beneath; the
        // returned y lies 60 pt below topY.
        val y = topY - 40f
        val lineW = mm(60f)
        cs.rule(left, y, left + lineW, 0.7f, faint)
        cs.text(f.body.regular, 8.5f, left, y - 11f, "Übergeben", muted)
        cs.rule(right - lineW, y, right, 0.7f, faint)
        cs.text(f.body.regular, 8.5f, right - lineW, y - 11f, "Erhalten", muted)
        return y - 20f
    }

    // --- Payment terms / notes ----------------------------------------------------

    /** Default bank reference in the payment text. */
    private val BANK_BELOW = "auf das unten genannte Konto"

    /** Payment text, legal texts, notes and closing text — at the end of the
     *  document, below the totals block. */
    private fun closingParagraphs(ctx: Ctx): List<Pair<String, Boolean>> = buildList {
        // Paragraphs are paired with a flag for the medium weight; only legal texts set it.
        val d = ctx.document
        // No payment text without prices. A user-given description wins; otherwise a transfer
        // request is generated only when there is a due date and a positive amount due.
        val paymentText = if (!ctx.options.showPrices) null else {
            d.paymentTerms?.description?.takeIf { it.isNotBlank() }
                ?: d.dueDate?.takeIf { d.totals.duePayable.isPositive }?.let { due ->
                    val iban = d.paymentTerms?.iban?.let { " " + bankReference(ctx) } ?: ""
                    // The number reference needs a document number; without one the sentence
                    // simply ends with a period.
                    val ref = d.number?.let { " unter Angabe der ${numberLabel(ctx.options.titleWord)} $it." } ?: "."
                    "Bitte überweisen Sie den Betrag von ${GermanFormat.money(d.totals.duePayable)} bis zum ${GermanFormat.date(due)}$iban$ref"
                }
        }
        // The default bank reference in the payment text is replaced by the
        // actual one.
        paymentText?.let { add(it.replace(BANK_BELOW, bankReference(ctx)) to false) }
        // Order: payment text, legal texts, notes, closing text; blank entries are skipped.
        d.legalTexts.filter { it.isNotBlank() }.forEach { add(it to true) }
        d.notes.filter { it.isNotBlank() }.forEach { add(it to false) }
        // The closing text comes last, styled like the notes.
        ctx.options.closingText?.takeIf { it.isNotBlank() }?.let { add(it to false) }
    }

    /** Under letterpaper whose footer does not carry the bank details, the
     *  payment text names the account directly. */
    private fun bankReference(ctx: Ctx): String {
        // The default "account below" phrase stays whenever the page prints the bank details, and
        // also when there is no IBAN to write out.
        if (ctx.paper == null || ctx.bankPrinted) return BANK_BELOW
        val iban = ctx.document.paymentTerms?.iban?.takeIf { it.isNotBlank() } ?: return BANK_BELOW
        val bic = ctx.document.paymentTerms?.bic?.takeIf { it.isNotBlank() }
        // Example: IBAN with BIC gives "auf das Konto IBAN … (BIC …)"; without BIC the parenthesis
        // is left out.
        return "auf das Konto IBAN ${GermanFormat.iban(iban)}${bic?.let { " (BIC $it)" } ?: ""}"
    }

    /**
     * Wrapped at bodySize − 0.5 over the full content width, with the font matching each
     * paragraph's weight; both closingHeight and drawClosing call this.
     */
    private fun wrapped(ctx: Ctx, paragraphs: List<Pair<String, Boolean>>) =
        paragraphs.map { (text, strong) ->
            TextMetrics.wrap(text, if (strong) ctx.fonts.body.medium else ctx.fonts.body.regular,
                ctx.style.bodySize - 0.5f, ctx.g.contentWidth) to strong
        }

    /**
     * Per paragraph: lines × (bodySize + 3.5) plus 6 pt; bodySize + 3.5 equals drawClosing's step
     * of size + 4 with size = bodySize − 0.5.
     */
    private fun closingHeight(ctx: Ctx, paragraphs: List<Pair<String, Boolean>>): Float =
        wrapped(ctx, paragraphs).sumOf { (lines, _) -> (lines.size * (ctx.style.bodySize + 3.5f) + 6f).toDouble() }.toFloat()

    private fun drawClosing(cs: PDPageContentStream, ctx: Ctx, paragraphs: List<Pair<String, Boolean>>, topY: Float) {
        val h = ctx.g.left
        // Starts 10 pt below the block above; the 14 pt slack in the trailing reserve covers this
        // offset.
        var y = topY - 10f
        val size = ctx.style.bodySize - 0.5f
        wrapped(ctx, paragraphs).forEach { (lines, strong) ->
            lines.forEach { line ->
                cs.text(if (strong) ctx.fonts.body.medium else ctx.fonts.body.regular, size, h, y, line, if (strong) ink else text2)
                y -= size + 4f
            }
            y -= 6f
        }
    }

    // --- Footer ----------------------------------------------------------------------

    /** Footer columns — Company · Contact · Bank · Legal. The contact column
     *  holds the letterhead contact lines; empty columns are skipped. */
    private fun footerColumns(ctx: Ctx): List<List<String>> {
        // Up to four columns; empty ones are dropped, so the remaining columns spread across the
        // width.
        val d = ctx.document; val seller = d.seller; val h = ctx.branding.letterhead
        val company = listOfNotNull(
            seller.name,
            seller.address.street,
            "${seller.address.postalCode} ${seller.address.city}",
            seller.address.countryCode.takeIf { it != "DE" }?.let { countryName(it) },
        )
        val contact = contactLines(ctx)
        val bank = listOfNotNull(h.bankName?.takeIf { it.isNotBlank() },
            d.paymentTerms?.iban?.takeIf { it.isNotBlank() }?.let { "IBAN ${GermanFormat.iban(it)}" },
            d.paymentTerms?.bic?.takeIf { it.isNotBlank() }?.let { "BIC $it" })
        // The tax number appears only when there is no VAT ID, unlike the letterpaper footer,
        // which lists both.
        val legal = listOfNotNull(
            seller.vatId?.takeIf { it.isNotBlank() }?.let { "USt-IdNr. $it" },
            seller.taxNumber?.takeIf { it.isNotBlank() && seller.vatId.isNullOrBlank() }?.let { "St.-Nr. $it" },
            (d.sellerRegisterLine ?: ctx.branding.registerLine)?.takeIf { it.isNotBlank() },
            h.managementLine?.takeIf { it.isNotBlank() },
        )
        return listOf(company, contact, bank, legal).filter { it.isNotEmpty() }
    }

    private fun drawFooter(cs: PDPageContentStream, ctx: Ctx, page: Int, total: Int) {
        val h = ctx.g.left; val right = ctx.g.right; val contentWidth = ctx.g.contentWidth; val ruleY = ctx.g.footerRuleY
        val s = ctx.style; val f = ctx.fonts
        when (s.footer) {
            FooterStyle.ACCENT_RULE -> cs.rule(h, ruleY, right, 1.0f, ctx.accent)
            FooterStyle.RULE -> cs.rule(h, ruleY, right, 0.4f, grayColor(0.75f))
            // The tint fills the page from the bottom edge up to 2 mm above the rule position.
            FooterStyle.TINT -> cs.fillRect(0f, 0f, pageW, ruleY + mm(2f), if (s.accent != null) tint(ctx.accent, 0.93f) else grayColor(0.96f))
            FooterStyle.PLAIN -> {}
        }
        // The page number sits right-aligned 5 pt above the rule, on the rule's side toward the
        // content.
        if (ctx.branding.showPageNumbers) cs.textRight(f.body.regular, 7.5f, right, ruleY + 5f, "Seite $page von $total", faint)

        // Each column is cut to four lines, which sets the footer's height below the rule.
        val columns = footerColumns(ctx).map { it.take(4) }
        if (columns.isEmpty()) return
        val size = 7f
        // Columns get their measured widths, scaled down when they don't fit,
        // so a long IBAN does not overlap the next column.
        val natural = columns.map { column -> column.mapIndexed { i, l -> width(drawFooterLineFont(f, i), size, l) }.maxOrNull() ?: 0f }
        // Natural widths are the widest line per column; when they plus 4 mm gaps exceed the
        // content width, all columns shrink by one factor. Example: 165 mm (≈ 467.7 pt), widths
        // 120, 100, 150, 110: 480 > 433.7, factor ≈ 0.904, gaps stay 4 mm.
        val minGap = mm(4f)
        val fitsGaps = contentWidth - minGap * (columns.size - 1)
        val scaled = if (natural.sum() > fitsGaps) natural.map { it * (fitsGaps / natural.sum()) } else natural
        // Leftover width is shared evenly between columns, so the last column ends at the right
        // margin; a single column gets no gap.
        val gap = if (columns.size > 1) (contentWidth - scaled.sum()) / (columns.size - 1) else 0f
        var x = h
        columns.forEachIndexed { i, column ->
            var y = ruleY - 11f
            // The first line of a column uses the medium weight; lines wider than the scaled
            // column get an ellipsis, with 0.5 pt tolerance.
            column.forEachIndexed { j, line ->
                cs.text(drawFooterLineFont(f, j), size, x, y, fit(drawFooterLineFont(f, j), size, line, scaled[i] + 0.5f), if (j == 0) text2 else muted)
                y -= 8.8f
            }
            x += scaled[i] + gap
        }
    }

    /**
     * Drops characters from the end until the text plus "…" fits, but keeps at least three
     * characters, so very narrow widths can still overflow.
     */
    private fun fit(font: PDFont, size: Float, s: String, maxWidth: Float): String {
        if (width(font, size, s) <= maxWidth) return s
        var t = s
        while (t.length > 3 && width(font, size, "$t…") > maxWidth) t = t.dropLast(1)
        return "$t…"
    }

    private fun drawWatermark(cs: PDPageContentStream, font: PDFont) {
        val word = "ENTWURF"
        val size = 72f
        val c = grayColor(0.92f)
        val w = TextMetrics.widthOf(word, font, size)
        cs.beginText(); cs.fill(c); cs.setFont(font, size)
        val angle = Math.toRadians(-24.0)
        // The text matrix rotates by −24° around its start point, placed half the word width left
        // of the page center at mid-height.
        cs.setTextMatrix(Matrix.getRotateInstance(angle, pageW / 2 - w / 2, pageH / 2))
        cs.showText(word)
        cs.endText()
    }

    /** Appends a positive per-line allowance to the line description;
     *  lines without allowance return unchanged. */
    private fun withDiscountText(line: InvoiceLine): InvoiceLine {
        // Only positive allowances are appended; a zero or negative one leaves the line unchanged.
        val discount = line.lineAllowance?.takeIf { it.isPositive } ?: return line
        val reason = line.lineAllowanceReason ?: "Nachlass"
        val note = "$reason: ${GermanFormat.money(-discount)}"
        // Example: description "Montage", reason missing, allowance 10 gives "Montage · Nachlass:
        // " followed by the negated amount; without a description only the note remains.
        val description = listOfNotNull(line.description, note).joinToString(" · ")
        return line.copy(description = description)
    }

    /** Number with German digit grouping (no currency symbol). */
    private fun formatDecimalDE(value: Decimal, maxScale: Int): String {
        // Rounded to at most maxScale places, then padded to two decimals; zeros beyond the second
        // place are stripped. Examples: 1234.5 → "1.234,50", 0.125 → "0,125", −3 → "− 3,00".
        val scaled = value.roundedTo(maxScale)
        val negative = scaled.isNegative
        val digits = scaled.abs().toPlainString()
        val dot = digits.indexOf('.')
        val intPart = if (dot < 0) digits else digits.substring(0, dot)
        var fracPart = if (dot < 0) "" else digits.substring(dot + 1)
        while (fracPart.length < 2) fracPart += '0'
        while (fracPart.length > 2 && fracPart.endsWith("0")) fracPart = fracPart.dropLast(1)

        val sb = StringBuilder()
        // A dot goes before every digit that has a multiple of three digits after it. Example:
        // "1234567" → "1.234.567".
        intPart.forEachIndexed { i, c ->
            if (i > 0 && (intPart.length - i) % 3 == 0) sb.append('.')
            sb.append(c)
        }
        val grouped = sb.toString()
        // The sign is a minus sign U+2212 followed by a space; safe() turns it into "-" for fonts
        // without that glyph.
        val sign = if (negative) "− " else ""
        return if (fracPart.isEmpty()) "$sign$grouped" else "$sign$grouped,$fracPart"
    }

    private fun countryName(code: String) = COUNTRIES[code.uppercase()] ?: code

    /**
     * A packed mandatory footer with its size and tier; height is the lines plus 4 pt. Example: 3
     * lines at 7 pt give 3 × 8.6 + 4 = 29.8 pt.
     */
    private class PaperFooter(
        val lines: List<String>,
        /** Font size of the block: 7 pt, or 6.5 pt when more than three lines. */
        val size: Float,
        /** Whether the IBAN appears in this block at all. */
        val hasIban: Boolean,
        /** 0 = all details; 1 = no bank details; 2 = also no register and management lines. */
        val tier: Int,
    ) {
        val lineHeight get() = size + 1.6f
        val height get() = lines.size * lineHeight + 4f
    }

    /**
     * Outcome of planPaper: the geometry to use, the footer to draw (null when empty), and the
     * flags that drive bankReference and paperNotes.
     */
    private class PaperPlan(
        val geo: Geo,
        val footer: PaperFooter?,
        val bankPrinted: Boolean,
        val bankMoved: Boolean,
        val reduced: Boolean,
    )

    /**
     * Letterpaper backgrounds for the first and the following pages, imported
     * once into the output document (PDF pages as forms, images as image
     * XObjects). The imported source documents stay open until [close].
     */
    private class PaperLayers(pdf: PDDocument, paper: PdfLetterpaper) : AutoCloseable {
        private val sources = mutableListOf<PDDocument>()
        /**
         * The default CMYK space is created only when at least one background is a PDF; image
         * backgrounds do not need it.
         */
        private val defaultCmyk = if (listOfNotNull(paper.first, paper.follow)
                .any { it.kind == PdfBackgroundKind.PDF }
        ) LetterpaperFiles.defaultCmykSpace(pdf) else null
        /**
         * The first-page background is required; the follow-page background is optional, and
         * following pages stay blank without it.
         */
        val first = prepare(pdf, paper.first)
        val follow = paper.follow?.let { prepare(pdf, it) }

        private fun prepare(pdf: PDDocument, bg: PdfBackground): PDXObject = try { when (bg.kind) {
            PdfBackgroundKind.PDF -> {
                // Each loaded source stays in sources until close, because the imported form can
                // still refer to its content while the output is saved.
                val src = Loader.loadPDF(bg.bytes)
                sources.add(src)
                val page = src.getPage(0)
                // Only the source's first page is imported, as a form XObject; its box and matrix
                // place it on the A4 page.
                val form = LayerUtility(pdf).importPageAsForm(src, page)
                form.bBox = page.cropBox
                form.setMatrix(LetterpaperFiles.viewTransform(page, PDRectangle.A4.height))
                // Gives DeviceCMYK content of the form the default CMYK color space.
                defaultCmyk?.let { LetterpaperFiles.declareDefaultCmyk(form.resources, it) }
                form
            }
            PdfBackgroundKind.IMAGE -> PDImageXObject.createFromByteArray(pdf, bg.bytes, "letterhead")
        } } catch (e: Throwable) {
            // A failed import closes every source loaded so far, including the first background's,
            // before rethrowing, because the constructor never returns an object that could be
            // closed later.
            close()
            throw e
        }

        /** Provides the page resources with the default space (once per page). */
        fun declare(page: PDPage) {
            defaultCmyk?.let { LetterpaperFiles.declareDefaultCmyk(page.resources, it) }
        }

        /** Draws the background at the start of a fresh page stream. */
        fun draw(cs: PDPageContentStream, pageIndex: Int) {
            // Page index 0 draws the first background and all later pages draw the follow
            // background; a null follow layer falls to the empty branch.
            when (val layer = if (pageIndex == 0) first else follow) {
                is PDFormXObject -> cs.drawForm(layer)
                is PDImageXObject -> cs.drawImage(layer, 0f, 0f, PDRectangle.A4.width, PDRectangle.A4.height)
                else -> {}
            }
        }

        /**
         * Failures while closing are ignored so one broken source does not keep the others open or
         * hide an exception thrown in render.
         */
        override fun close() {
            // Closes the imported source documents; failures are ignored.
            sources.forEach { runCatching { it.close() } }
        }
    }

    /**
     * Lookup tables shared by all instances; keys are matched in upper case by unitLabel and
     * countryName.
     */
    private companion object {
        /** Replacements for characters a font cannot encode. */
        val FALLBACK = mapOf(
            '\u2212' to "-", '\u2026' to "...", '\u2013' to "-",
            '\u00b7' to "-", '\u201e' to "\"", '\u201c' to "\"",
        )

        /**
         * Unit codes mapped to short German labels; any other code is printed as given.
         */
        val UNITS = mapOf(
            "HUR" to "Std.", "C62" to "Stk.", "H87" to "Stk.", "DAY" to "Tag(e)", "MON" to "Monat(e)",
            "MTR" to "m", "MTK" to "m²", "MTQ" to "m³", "KGM" to "kg", "LTR" to "l", "KMT" to "km",
            "LS" to "pauschal", "SET" to "Set", "PR" to "Paar", "XPK" to "Pck.", "WEE" to "Woche(n)",
            "ANN" to "Jahr(e)", "MIN" to "Min.", "TNE" to "t", "GRM" to "g",
        )

        val COUNTRIES = mapOf(
            "AT" to "Österreich", "CH" to "Schweiz", "NL" to "Niederlande", "BE" to "Belgien",
            "FR" to "Frankreich", "LU" to "Luxemburg", "DK" to "Dänemark", "PL" to "Polen",
            "CZ" to "Tschechien", "IT" to "Italien", "ES" to "Spanien", "SE" to "Schweden",
            "GB" to "Vereinigtes Königreich", "US" to "USA", "IE" to "Irland", "PT" to "Portugal",
            "FI" to "Finnland", "NO" to "Norwegen",
        )

        /**
         * The first line of each footer column is set in the medium weight, all others regular;
         * drawFooter uses this both for measuring and for drawing.
         */
        private fun drawFooterLineFont(f: TemplateFonts, index: Int): PDFont =
            if (index == 0) f.body.medium else f.body.regular
    }
}
