/*
 * Works out where each block of an invoice PDF would sit, without drawing anything, and returns
 * millimetre rectangles for the first page and for follow-up pages, together with notes for the
 * user. measureLayout loads the fonts into a throwaway PDDocument. It then plans either the
 * letterpaper layout or the built-in layout and builds a Ctx from that plan. Next it paginates, to
 * get the page count and where the first table starts. Each block's rectangle comes from the Ctx
 * geometry, any user placement and measured text widths. withDiscountText is a separate helper
 * that appends a positive line allowance to a line's description.
 */
package de.jalletix.pdf

import de.jalletix.core.format.GermanFormat
import de.jalletix.core.money.Money
import de.jalletix.model.invoice.InvoiceDocument
import de.jalletix.model.invoice.InvoiceLine
import de.jalletix.model.invoice.PdfLayoutBlock
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.graphics.color.PDColor
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject

class PdfRendererImpl : PdfRenderer {

    /**
     * Used as the accent colour in the Ctx when the style sets no accent.
     */
    private val ink: PDColor = grayColor(0.08f)
    /**
     * Given in points; it is converted with ptToMm for the letterpaper follow-page header.
     */
    private val CONTINUATION_HEADER_HEIGHT = 22f
    /**
     * Subtracted from the default sender y, so the block's top lies that far above 59.5 mm minus
     * the form shift.
     */
    private val SENDER_BASELINE_OFFSET_MM = 2.7f
    private val ADDRESS_TEXT_TOP_MM = 64.5f
    /**
     * Share of the title size above the baseline: the title top is baseline + 0.78 × size, and its
     * height is size × (0.78 + 0.22), i.e. exactly one title size; with size 20 pt the top is 15.6
     * pt above the baseline.
     */
    private val TITLE_ASCENT = 0.78f

    private class Box(val x: Float, val y: Float, val w: Float, val h: Float)

    /** Zeichenpositionen für das integrierte Layout (ohne Briefpapier). */
    private class BuiltInPlan(
        val geo: Geo,
        val footer: FooterPlan?,
        /** Bankverbindung in der Fußzeile drucken. */
        val bankPrinted: Boolean,
        val raised: Boolean
    )

    private class HeaderPlan(
        val lines: List<HeaderLine>,
        val left: Float,
        val right: Float,
        val top: Float,
        val bottom: Float
    )

    private class PaperFooter(
        val lines: List<String>,
        val size: Float,
        val hasIban: Boolean,
        /** Verdichtungsstufe der Fußzeile. */
        val tier: Int
    ) {
        val lineHeight: Float get() = size + 1.6f
        /**
         * With 3 lines at size 7 the height is 3 × 8.6 + 4 = 29.8.
         */
        val height: Float get() = lines.size * lineHeight + 4f
    }

    private class PaperPlan(
        val geo: Geo,
        val footer: PaperFooter?,
        val bankPrinted: Boolean,
        /** Bankverbindung musste aus der Fußzeile in den Zahlungshinweis weichen. */
        val bankMoved: Boolean,
        /** Fußzeile reduziert – Druckbereich zu klein. */
        val reduced: Boolean
    )

    private class SenderPlan(val size: Float, val lines: List<String>)

    override fun measureLayout(
        document: InvoiceDocument,
        options: PdfDocumentOptions,
        branding: PdfBranding
    ): PdfLayoutMeasure {
        /**
         * Legacy branding is not measured at all; callers get the EMPTY measure.
         */
        if (legacy(branding) != null) return PdfLayoutMeasure.EMPTY
        val normalized = normalizedLayout(branding)
        return PDDocument().use { pdf ->
            val style = styleFor(normalized)
            val fonts = PdfFonts.load(pdf, style.bodyFamily, style.headFamily)
            val paper = normalized.letterpaper
            // Only one of plan and builtIn is computed, chosen by whether letterpaper is set; the
            // later builtIn!! uses rely on that split.
            val plan = paper?.let { planPaper(it, document, normalized, fonts) }
            val builtIn = if (paper == null) planBuiltIn(document, normalized, fonts) else null
            val geo = plan?.geo ?: builtIn!!.geo
            val ctx = Ctx(
                pdf, document, options, normalized, style, fonts, style.accent ?: ink, geo, paper,
                plan?.bankPrinted ?: builtIn?.bankPrinted ?: true,
                builtIn?.footer
            )
            // Pagination supplies both the total page count and firstTableTop, which the body
            // rectangle uses below.
            val paged = paginate(ctx)
            // Ein nicht lesbares Logo wird beim Vermessen einfach weggelassen.
            val logo = normalized.logoPng?.let { bytes ->
                runCatching { PDImageXObject.createFromByteArray(pdf, bytes, "logo") }.getOrNull()
            }
            val total = paged.pages.size
            val g = ctx.g
            val f = ctx.fonts

            // The logo rectangle exists only in the built-in layout; with letterpaper it is null.
            val logoRect = if (paper != null) null else {
                val p = ctx.placement(PdfLayoutBlock.LOGO)
                if (logo != null) {
                    val box = defaultLogoBox(style.letterhead, logo.width, logo.height)
                    // A user width replaces the default box width, and the height follows the
                    // image aspect ratio; for example, a 40 mm width on a 400×100 image gives 10
                    // mm.
                    val w = p.widthMm ?: box.w
                    PdfBlockRect(
                        PdfLayoutBlock.LOGO, p.xMm ?: box.x, p.yMm ?: box.y, w,
                        w * logo.height / logo.width,
                        p.visible != false, resizable = true
                    )
                } else if (style.letterhead == LetterheadStyle.LOGO_LEFT) {
                    // Without a readable logo, LOGO_LEFT still gets a rectangle for the badge, and
                    // that rectangle is not resizable.
                    val b = badgeBox(ctx)
                    PdfBlockRect(
                        PdfLayoutBlock.LOGO, p.xMm ?: b.x, p.yMm ?: b.y, b.w, b.h,
                        p.visible != false
                    )
                } else null
            }

            val senderPlacement = ctx.placement(PdfLayoutBlock.SENDER_LINE)
            val senderPlan = senderPlan(ctx, document)
            // Width of the widest sender line; maxOf needs at least one line in senderPlan.lines.
            val senderW = ptToMm(senderPlan.lines.maxOf { width(f.body.regular, senderPlan.size, it) })
            // Weitere Absenderzeilen wachsen nach oben über die Grundlinie hinaus.
            val senderExtra = ptToMm(senderLineStep(senderPlan.size)) * (senderPlan.lines.size - 1)
            val sender = PdfBlockRect(
                PdfLayoutBlock.SENDER_LINE,
                senderPlacement.xMm ?: 25f,
                (senderPlacement.yMm ?: (59.5f - formShiftMm(ctx) - SENDER_BASELINE_OFFSET_MM)) - senderExtra,
                senderW, 4f + senderExtra, senderShown(ctx), extraMm = senderExtra
            )

            val form = normalized.layout.addressForm
            val address = PdfBlockRect(
                PdfLayoutBlock.ADDRESS, 20f, form.windowTopMm, 85f, form.windowHeightMm, locked = true
            )

            val info = PdfBlockRect(
                PdfLayoutBlock.INFO_BLOCK, ptToMm(g.infoX), topMm(g.infoTop),
                ptToMm(g.infoRight - g.infoX), ptToMm(infoBlockHeight(ctx)),
                ctx.placement(PdfLayoutBlock.INFO_BLOCK).visible != false, resizable = true
            )

            val baseline = subjectBaseline(ctx)
            val title = PdfBlockRect(
                PdfLayoutBlock.TITLE, ptToMm(titleX(ctx)),
                topMm(baseline + TITLE_ASCENT * style.titleSize),
                ptToMm(width(f.head.bold, style.titleSize, titleText(ctx), style.titleLetterSpacing)),
                ptToMm(style.titleSize * (TITLE_ASCENT + 0.22f)),
                ctx.placement(PdfLayoutBlock.TITLE).visible != false
            )

            val introRaw = introLinesRaw(ctx)
            val intro = if (introRaw.isEmpty()) null else {
                val p = ctx.placement(PdfLayoutBlock.INTRO_TEXT)
                // The title ends 10 pt below its baseline, plus a further 13 pt when a correction
                // text is printed; the intro starts 4 pt below that unless the user gives a y.
                val titleEnd = baseline - 10f - (if (correctionText(ctx) != null) 13f else 0f)
                PdfBlockRect(
                    PdfLayoutBlock.INTRO_TEXT, ptToMm(g.left), p.yMm ?: topMm(titleEnd - 4f),
                    ptToMm(g.contentWidth), ptToMm(introRaw.size * (style.bodySize + 4f)),
                    p.visible != false
                )
            }

            val firstBody = PdfBlockRect(
                PdfLayoutBlock.BODY, ptToMm(g.left), topMm(paged.firstTableTop), ptToMm(g.contentWidth),
                ptToMm((paged.firstTableTop - g.bottomLimit).coerceAtLeast(0f)), resizable = true
            )

            val notes = mutableListOf<String>()
            val footer = if (paper == null) {
                val p = ctx.placement(PdfLayoutBlock.FOOTER)
                // When the built-in plan has no footer, a footer fitted at tier 0 is used so its
                // depth can still be measured.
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
            if (plan != null) {
                if (plan.bankMoved) {
                    notes += "Der Druckbereich ist f\u00fcr die Fu\u00dfzeile zu knapp: Die Bankverbindung steht deshalb im Zahlungshinweis statt in der Fu\u00dfzeile."
                }
                if (plan.reduced) {
                    notes += "Der Druckbereich ist f\u00fcr die ganze Fu\u00dfzeile zu klein: Handelsregister und Vertretung entfallen dort. Bitte den Druckbereich vergr\u00f6\u00dfern."
                }
            }

            val headerRect = if (paper != null) null else {
                val h = headerPlan(ctx, logo)
                PdfBlockRect(
                    PdfLayoutBlock.COMPANY_HEADER, ptToMm(h.left), topMm(h.top),
                    ptToMm(h.right - h.left), ptToMm(h.top - h.bottom),
                    ctx.placement(PdfLayoutBlock.COMPANY_HEADER).visible != false, resizable = true
                )
            }

            val first = listOfNotNull(
                logoRect, headerRect, sender, address, info, title, intro, firstBody, footer,
                measureLayoutPageNumber(paper, normalized, total, f, g, false)
            )

            // The follow-page shift only moves the built-in header, which starts 12 mm plus the
            // shift from the top and is 7.5 mm tall.
            val shift = g.followShiftMm
            val header = if (paper != null) {
                // For letterpaper, the follow-page header top comes from the constrained print
                // area.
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
            val followBody = PdfBlockRect(
                PdfLayoutBlock.BODY, ptToMm(g.left), topMm(g.continuationTableTop), ptToMm(g.contentWidth),
                ptToMm((g.continuationTableTop - g.bottomLimit).coerceAtLeast(0f)), resizable = true
            )
            // Follow-up pages reuse the first page's footer rectangle unchanged.
            val follow = listOfNotNull(
                header, followBody, footer,
                measureLayoutPageNumber(paper, normalized, total, f, g, true)
            )

            // A register line on the document takes precedence over the one in the branding; a
            // management line also counts as register content.
            val hasRegister = !(document.sellerRegisterLine ?: normalized.registerLine).isNullOrBlank() ||
                !normalized.letterhead.managementLine.isNullOrBlank()
            // Register content counts as dropped when the built-in footer reached tier 3 or
            // higher, or when the letterpaper footer was reduced.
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
        // A missing, zero or negative allowance returns the line unchanged.
        val allowance: Money = line.lineAllowance?.takeIf { it.isPositive } ?: return line
        // Uses "Nachlass" when no reason is given and formats the negated allowance, so the amount
        // reads as a deduction.
        val text = "${line.lineAllowanceReason ?: "Nachlass"}: ${GermanFormat.money(-allowance)}"
        // A null description leaves only the allowance text; otherwise both parts are joined with
        // a middle dot.
        return line.copy(description = listOfNotNull(line.description, text).joinToString(" \u00b7 "))
    }
}
