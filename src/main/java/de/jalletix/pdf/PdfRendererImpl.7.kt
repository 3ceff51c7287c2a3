/*
 * Draws invoice PDF pages with PDFBox: the letterpaper footer, page numbers, the item table's
 * header and rows, and carry lines. planPaper tries footer tiers 0 to 2 until the first-page and
 * continuation areas are tall enough, then records whether the bank details fit and whether parts
 * were dropped. paperNotes runs the same planning on a throwaway document only to turn that
 * outcome into German notes. The table methods share ResolvedColumn positions and each returns the
 * y it stops at, so the caller chains header, rows and carry lines downward from one top value.
 */
package de.jalletix.pdf

import de.jalletix.core.format.GermanFormat
import de.jalletix.core.money.Money
import de.jalletix.model.invoice.InvoiceDocument
import de.jalletix.model.invoice.PdfPageNumberPosition
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle

class PdfRendererImpl : PdfRenderer {
    /**
     * Gray levels, from near-black ink to white, are shared by every draw method so that text
     * tones stay consistent across the header, rows, footer and page numbers.
     */
    private val ink = grayColor(0.08f)

    private val text2 = grayColor(0.25f)

    private val muted = grayColor(0.42f)

    private val faint = grayColor(0.6f)

    private val hairline = grayColor(0.86f)

    private val white = grayColor(1.0f)

    /**
     * Holds one packed footer. Its tier is kept so the plan can later tell how far the content was
     * cut.
     */
    private class PaperFooter(
        val lines: List<String>,
        val size: Float,
        val hasIban: Boolean,
        val tier: Int,
    ) {
        // Leading is the font size plus 1.6pt, so 8.6pt at the default 7pt.
        val lineHeight: Float get() = size + 1.6f

        // For example, three lines at 7pt give 3 * 8.6 + 4 = 29.8pt of reserved height.
        val height: Float get() = lines.size * lineHeight + 4f
    }

    /**
     * bankMoved and reduced feed paperNotes, and bankPrinted reports whether bank details appear
     * on the paper at all.
     */
    private class PaperPlan(
        val geo: Geo,
        val footer: PaperFooter?,
        val bankPrinted: Boolean,
        val bankMoved: Boolean,
        val reduced: Boolean,
    )

    /**
     * Footer sizes in points. The size drops to the minimum when the default size packs into more
     * lines than preferred.
     */
    private val PAPER_FOOTER_SIZE = 7f

    private val PAPER_FOOTER_MIN_SIZE = 6.5f

    private val PAPER_FOOTER_PREFERRED_LINES = 3

    /**
     * Packs the tier's segments at 7pt. Only when that yields more than three lines does it repack
     * once at 6.5pt, and it keeps that result even if it is still longer than three lines.
     */
    private fun buildFooter(
        document: InvoiceDocument,
        branding: PdfBranding,
        fonts: TemplateFonts,
        width: Float,
        tier: Int,
    ): PaperFooter {
        val segments = footerSegments(document, branding, tier)
        var size = PAPER_FOOTER_SIZE
        var lines = packFooter(segments, fonts.body.regular, size, width)
        if (lines.size > PAPER_FOOTER_PREFERRED_LINES) {
            size = PAPER_FOOTER_MIN_SIZE
            lines = packFooter(segments, fonts.body.regular, size, width)
        }
        // The IBAN counts as printed only at tier 0, so any later tier marks the bank details as
        // moved.
        val hasIban = tier == 0 && segments.any { it.startsWith("IBAN ") }
        return PaperFooter(lines, size, hasIban, tier)
    }

    /**
     * Minimum heights in millimetres for the body area on the first page and on continuation
     * pages.
     */
    private val MIN_FIRST_BLOCK_MM = 70f

    private val MIN_FOLLOW_BLOCK_MM = 45f

    /**
     * Chooses the footer tier and the page geometry that matches it.
     */
    private fun planPaper(
        paper: PdfLetterpaper,
        document: InvoiceDocument,
        branding: PdfBranding,
        fonts: TemplateFonts,
    ): PaperPlan {
        val pageNumbers = pageNumberRoom(branding)
        val plain = paperGeo(paper, branding.layout, pageNumbers)
        // Without a mandatory footer, the plain geometry is used, no footer is drawn, and the
        // paper's own bank flag is reported.
        if (!paper.mandatoryFooter) {
            return PaperPlan(plain, null, paper.bankDetailsPrinted, false, false)
        }

        // This first build is only a start value. The loop always replaces it at least once.
        var footer = buildFooter(document, branding, fonts, plain.contentWidth, 0)
        var geo = plain
        // Tiers are tried in order and the first that leaves enough room wins. If none does, the
        // tier 2 footer and its geometry are kept anyway.
        for (tier in 0..2) {
            val f = buildFooter(document, branding, fonts, plain.contentWidth, tier)
            footer = f
            // An empty footer reserves no height, so the plain geometry applies.
            geo = if (f.lines.isEmpty()) plain
            else paperGeo(paper, branding.layout, pageNumbers, footerHeight = f.height)
            // Both areas are measured down to the same bottomLimit, which paperGeo computes with
            // the footer height included.
            val firstBlock = geo.infoTop - geo.bottomLimit
            val followBlock = geo.continuationTableTop - geo.bottomLimit
            val ok = firstBlock >= mm(MIN_FIRST_BLOCK_MM) &&
                followBlock >= mm(MIN_FOLLOW_BLOCK_MM)
            if (ok) break
        }
        // If the document has an IBAN, its visibility depends on the footer. Otherwise the paper
        // setting decides.
        val hasIban = !document.paymentTerms?.iban.isNullOrBlank()
        val bankPrinted = if (hasIban) footer.hasIban else paper.bankDetailsPrinted
        return PaperPlan(
            geo = geo,
            footer = footer.takeIf { it.lines.isNotEmpty() },
            bankPrinted = bankPrinted,
            bankMoved = hasIban && !footer.hasIban,
            reduced = footer.tier > 1,
        )
    }

    /**
     * A legacy renderer, when present, answers instead.
     */
    override fun paperNotes(
        document: InvoiceDocument,
        options: PdfDocumentOptions,
        branding: PdfBranding,
    ): List<String> {
        legacy(branding)?.let { return it.paperNotes(document, options, branding) }
        val br = normalizedLayout(branding)
        // The document exists only so fonts can be loaded for text measurement, and use closes it
        // afterwards.
        return PDDocument().use { pdf ->
            val style = styleFor(br)
            val fonts = PdfFonts.load(pdf, style.bodyFamily, style.headFamily)
            // Die Planung allein erzeugt die Hinweise.
            val paper = br.letterpaper
                ?: return@use builtInNotes(planBuiltIn(document, br, fonts))
            // No mandatory footer means nothing can be cut, so there are no notes.
            if (!paper.mandatoryFooter) return@use emptyList()
            val plan = planPaper(paper, document, br, fonts)
            buildList {
                // Die Bankverbindung wandert in den Zahlungshinweis, Handelsregister
                // und Vertretung entfallen.
                if (plan.bankMoved) add(
                    "Der Druckbereich ist für die Fußzeile zu knapp: " +
                        "Die Bankverbindung steht deshalb im Zahlungshinweis statt in der Fußzeile."
                )
                // reduced is set for tier 2 only, which matches the text saying registry and
                // representation are dropped.
                if (plan.reduced) add(
                    "Der Druckbereich ist für die ganze Fußzeile zu klein: " +
                        "Handelsregister und Vertretung entfallen dort. " +
                        "Bitte den Druckbereich vergrößern."
                )
            }
        }
    }

    /**
     * Lines are drawn from the bottom up. The last line sits at base + 2.5 and each earlier one
     * sits a lineHeight higher. With two lines at 7pt, the first sits at base + 11.1, the second
     * at base + 2.5, and the rule at base + 20.2.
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

    /**
     * On letterpaper the same routine is used, and it branches internally on ctx.paper.
     */
    private fun drawPaperPageNumber(cs: PDPageContentStream, ctx: Ctx, page: Int, total: Int) =
        drawPageNumber(cs, ctx, page, total)

    /**
     * Does nothing when the branding hides page numbers. On letterpaper the label keys off the
     * content edges, otherwise off the plain page's footer geometry.
     */
    private fun drawPageNumber(cs: PDPageContentStream, ctx: Ctx, page: Int, total: Int) {
        if (!pageNumberShown(ctx.branding)) return
        val label = "Seite $page von $total"
        val font = ctx.fonts.body.regular
        val onPaper = ctx.paper != null
        when (ctx.layout.pageNumberPosition) {
            PdfPageNumberPosition.FOOTER_RIGHT -> {
                if (onPaper) {
                    // 3pt above the footer rule, right-aligned to the content edge.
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
                    // Without paper, it is centred on the full A4 width, 8mm from the bottom edge.
                    textCenter(cs, font, 7.5f, pageW / 2f, mm(8f), label, faint)
                }
            }
            PdfPageNumberPosition.TOP_RIGHT -> {
                // Without letterpaper, only page 1 gets the top-right label.
                if (onPaper || page == 1) {
                    textRight(cs, font, 7.5f, ctx.g.right, fromTop(10f), label, faint)
                }
            }
        }
    }

    /**
     * A4 width in points, used only for page-centred numbers.
     */
    private val pageW: Float = PDRectangle.A4.width

    private val tableHeaderHeight = 20f

    /**
     * Draws one 20pt header band over all columns and returns its bottom y, where the first row
     * starts.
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
        // Besides choosing the label colour, the tint, solid and grid styles fill the band first,
        // so the labels are drawn on top.
        val labelColor = when (s.table) {
            TableStyle.TINT_HEADER -> { fillRect(cs, left, top - h, width, h, ctx.accent.tint(0.9f)); muted }
            TableStyle.SOLID_HEADER -> { fillRect(cs, left, top - h, width, h, ctx.accent); white }
            TableStyle.OPEN -> if (s.accent != null) ctx.accent else muted
            TableStyle.GRID -> { fillRect(cs, left, top - h, width, h, if (s.accent != null) ctx.accent.tint(.9f) else grayColor(.94f)); muted }
            else -> muted
        }
        // Open and solid headers use upper-case 7.2pt labels with 0.4pt tracking. The others use
        // 8pt labels as written.
        val letterSpaced = s.table == TableStyle.OPEN || s.table == TableStyle.SOLID_HEADER
        for (c in columns) {
            val label = if (letterSpaced) c.spec.header.uppercase() else c.spec.header
            val size = if (letterSpaced) 7.2f else 8f
            val spacing = if (letterSpaced) 0.4f else 0f
            // Right-aligned labels are measured with the same tracking they are drawn with and
            // keep 4pt of padding from the column edge.
            val x = if (c.spec.align == ColumnAlign.RIGHT) {
                c.x + c.width - 4f - this.width(f.body.medium, size, label, spacing)
            } else {
                c.x + 4f
            }
            text(cs, f.body.medium, size, x, top - 13f, label, labelColor, spacing)
        }
        // A solid header needs no rule because its fill already bounds it. The grid style boxes
        // every column.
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
     * Outlines the header band and draws a vertical line at the left edge and after each column.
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
     * Draws one measured row below top and returns its bottom. rowIndex decides zebra shading, so
     * callers must count rows continuously across pages.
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
        // Only odd indices are shaded, so the second, fourth and later rows are shaded.
        if (s.table == TableStyle.ZEBRA && rowIndex % 2 == 1) {
            fillRect(cs, left, top - m.rowHeight, width, m.rowHeight, grayColor(.965f))
        }
        val size = s.bodySize
        val small = s.bodySize - 0.5f
        // For example, a 9pt body with 8pt padding puts the first baseline at top - 12.
        var baseline = top - s.rowPadding / 2f - size + 1f

        for (c in columns) {
            // Column ids with no branch here draw nothing.
            when (c.spec.id) {
                "description" -> {
                    var yy = baseline
                    // Name lines advance size + 3.5pt, and the smaller description lines beneath
                    // them advance size + 2pt.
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

        val bottom = top - m.rowHeight
        // Open and zebra rows get no separator. Grid rows repeat the header's verticals, and every
        // other style gets a hairline.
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
     * Matches the 16pt that drawCarryLine consumes.
     */
    private val carryLineHeight = 16f

    /**
     * Prints a label on the left and an amount on the right on one baseline 12pt below top, and
     * returns top - 16.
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
     * Lookup ignores case, and an unknown code is printed unchanged.
     */
    private fun unitLabel(code: String): String =
        UNITS[code.uppercase()] ?: code

    private companion object {
        /**
         * Keys are matched in upper case by unitLabel.
         */
        val UNITS: Map<String, String>
    }
}
