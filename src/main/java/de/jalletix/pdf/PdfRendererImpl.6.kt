package de.jalletix.pdf

import de.jalletix.core.format.GermanFormat
import de.jalletix.model.invoice.InvoiceDocument
import de.jalletix.model.invoice.PdfLayoutBlock
import kotlin.math.min
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDFont

class PdfRendererImpl : PdfRenderer {
    private val ink = grayColor(0.08f)
    private val text2 = grayColor(0.25f)
    private val muted = grayColor(0.42f)
    private val hairline = grayColor(0.86f)

    /** Ascent of the title relative to its font size. */
    private val TITLE_ASCENT = 0.78f

    /** Separator between packed footer segments. */
    private val SUB_SEPARATOR = " · "

    /**
     * Wraps an info-block value into lines of at most `maxW` width. A value that fits stays on
     * one line; when hard wrapping yields nothing, the whole value is kept.
     */
    private fun infoValueLines(font: PDFont, size: Float, value: String, maxW: Float): List<String> {
        if (width(font, size, value) <= maxW) return listOf(value)
        // If hard wrapping returns nothing, the value is kept whole, so a row always counts at
        // least one line.
        return TextMetrics.wrapHard(value, maxW) { s -> width(font, size, s) }.ifEmpty { listOf(value) }
    }

    private fun infoBlockHeight(ctx: Ctx): Float {
        val right = ctx.g.infoRight
        val infoX = ctx.g.infoX
        val f = ctx.fonts
        val rows = infoRows(ctx)

        // A row is narrow when its value fits into one of the two stacked columns.
        fun narrow(row: Pair<String, String>): Boolean =
            width(f.body.medium, 9f, row.second) <= colW(right, infoX)

        return when (ctx.style.info) {
            InfoBlockStyle.STACKED -> {
                val colW = (right - infoX) / 2f
                var h = 7f
                var i = 0
                while (i < rows.size) {
                    // Two consecutive narrow rows share one band.
                    val pair = i + 1 < rows.size &&
                        narrow(rows[i]) &&
                        narrow(rows[i + 1])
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
                // The boxed style narrows the available width by 2.5mm.
                val pad = if (ctx.style.info == InfoBlockStyle.BOXED) mm(2.5f) else 0f
                val avail = right - pad - infoX
                val labelW = 8f
                val h = 12f
                h + rows.sumOf { (label, value) ->
                    val valW = width(f.body.medium, 8.8f, value)
                    // The row takes 12.5pt when the label, the 8pt gap and the value fit side by
                    // side. Otherwise it takes one extra 12.5pt row on top of the value's lines,
                    // so a 2-line value costs 37.5pt.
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
        ctx.placement(PdfLayoutBlock.TITLE).yMm?.let {
            // A placed yMm is the title's top edge, and the ascent lowers it to the baseline. For
            // example, a 0.8 ascent with a 20pt title drops it 16pt.
            return fromTop(it) - TITLE_ASCENT * ctx.style.titleSize
        }
        // A title larger than 20pt sits at 103mm instead of 100mm. min takes whichever baseline is
        // lower on the page, so the subject stays below the info block.
        val din = fromTop(if (ctx.style.titleSize > 20f) 103f else 100f)
        val belowInfo = ctx.g.infoTop - infoBlockHeight(ctx) - 14f - ctx.style.titleSize
        return min(din, belowInfo)
    }

    /** Title word plus document number, uppercased if the style asks for it. */
    private fun titleText(ctx: Ctx): String {
        val base = ctx.options.titleWord + (ctx.document.number?.let { " $it" } ?: "")
        return if (ctx.style.titleUppercase) base.uppercase() else base
    }

    /** X of the subject line: the placed position, or the left margin. */
    private fun titleX(ctx: Ctx): Float =
        ctx.placement(PdfLayoutBlock.TITLE).xMm?.let { mm(it) } ?: ctx.g.left

    /** Wrapped intro text in the template's body face, regardless of the block's visibility. */
    private fun introLinesRaw(ctx: Ctx): List<String> =
        ctx.options.introText?.takeIf { it.isNotBlank() }?.let {
            TextMetrics.wrap(it, ctx.fonts.body.regular, ctx.style.bodySize, ctx.g.contentWidth)
        }.orEmpty()

    /** Rendered intro — config-gated (hidden = no first-page headroom reserved, no glyphs). */
    private fun introLines(ctx: Ctx): List<String> {
        // Only an explicit false hides the intro; null counts as visible.
        if (ctx.placement(PdfLayoutBlock.INTRO_TEXT).visible == false) return emptyList()
        return introLinesRaw(ctx)
    }

    private fun correctionText(ctx: Ctx): String? {
        // With no preceding invoice there is no correction line, and firstPageTableTop reserves no
        // space for it.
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
        var y = subjectBaseline(ctx) - 10f
        // The 13pt matches the 3pt plus 10pt that drawSubject spends on the correction line. The
        // 10pt steps here also mirror drawSubject, so change both together or the table overlaps
        // the text.
        if (correctionText(ctx) != null) y -= 13f
        introLines(ctx).takeIf { it.isNotEmpty() }?.let { lines ->
            // Individually placed intro: measured from its block top.
            y = ctx.placement(PdfLayoutBlock.INTRO_TEXT).yMm
                ?.let { min(y, fromTop(it) - lines.size * (ctx.style.bodySize + 4f)) }
                // Classic: directly below the subject.
                ?: (y - (4f + lines.size * (ctx.style.bodySize + 4f)))
        }
        // The table never starts above the info block's bottom minus 14pt, however short the intro
        // is.
        y = minOf(y, ctx.g.infoTop - infoBlockHeight(ctx) - 14f)
        return y - 10f
    }

    private fun drawSubject(cs: PDPageContentStream, ctx: Ctx) {
        val x = titleX(ctx)
        val style = ctx.style
        val f = ctx.fonts
        var y = subjectBaseline(ctx)
        text(cs, f.head.bold, style.titleSize, x, y, titleText(ctx), if (style.titleInAccent) ctx.accent else ink, style.titleLetterSpacing)
        y -= 10f
        correctionText(ctx)?.let {
            y -= 3f
            text(cs, f.body.medium, 9f, x, y, it, ink)
            y -= 10f
        }
        val intro = introLines(ctx)
        if (intro.isNotEmpty()) {
            val introTop = ctx.placement(PdfLayoutBlock.INTRO_TEXT).yMm
            if (introTop == null) {
                // Classic: separation derived from the template's own body size.
                y -= 4f + style.bodySize
            } else {
                // Individually placed: exactly the top edge of the intro block.
                y = fromTop(introTop) - style.bodySize
            }
            intro.forEach {
                // Intro lines start at the left margin even when the title is placed elsewhere.
                text(cs, f.body.regular, style.bodySize, ctx.g.left, y, it, text2)
                y -= style.bodySize + 4f
            }
        }
    }

    private fun drawContinuationHeader(cs: PDPageContentStream, ctx: Ctx, page: Int, total: Int) {
        val left = ctx.g.left; val right = ctx.g.right
        val f = ctx.fonts
        // Letterpaper mode: anchor the header to the follow page's content top.
        val paper = ctx.paper
        // Letterpaper headers stop here, without the seller name or page number.
        if (paper != null) {
            val top = fromTop(effectiveArea(paper, ctx.layout).constrained().followTopMm)
            // trim drops the trailing space when there is no document number.
            val ref = (ctx.options.titleWord + " " + (ctx.document.number ?: "")).trim()
            text(cs, f.body.medium, 8.5f, left, top - 8f, ref, muted)
            rule(cs, left, top - 12.5f, right, 0.5f, if (ctx.style.accent != null) ctx.accent else hairline)
            return
        }
        val drop = ctx.g.followShiftMm
        text(cs, f.head.medium, 9f, left, fromTop(15f + drop), ctx.document.seller.name, ink)
        val ref = (ctx.options.titleWord + " " + (ctx.document.number ?: "")).trim()
        // A null visibility still shows the page number.
        val showPageNo = ctx.placement(PdfLayoutBlock.PAGE_NUMBER).visible != false
        val heading = if (showPageNo) {
            (ctx.options.titleWord + " " + (ctx.document.number ?: "") + " · Seite $page von $total")
                .replace("  ", " ")
        } else {
            ref
        }
        textRight(cs, f.body.regular, 8.5f, right, fromTop(15f + drop), heading, muted)
        rule(cs, left, fromTop(18.5f + drop), right, 0.5f, if (ctx.style.accent != null) ctx.accent else hairline)
    }

    /** Seller footer segments; tier 0 adds the bank details, tiers 0 and 1 the register and management lines. */
    private fun footerSegments(document: InvoiceDocument, branding: PdfBranding, tier: Int): List<String> {
        val seller = document.seller
        val l = branding.letterhead
        // trim keeps a lone postal code or city free of stray spaces. If both are empty, the
        // result is blank and filtered out below.
        val postalCity = (seller.address.postalCode + " " + seller.address.city).trim()
        // listOfNotNull drops absent fields, and the filter drops blank ones such as an empty
        // name.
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
        val lines = mutableListOf<String>()
        var cur = ""
        for (seg in segments) {
            // Überbreite Segmente zeilenweise umbrechen.
            val parts = if (measure(seg) > maxWidth) TextMetrics.wrapHard(seg, maxWidth, measure) else listOf(seg)
            parts.forEachIndexed { i, part ->
                when {
                    // Continuation parts of a hard-wrapped segment always start a new line, so a
                    // long segment never shares a line after its first part. For example, with
                    // parts "AB" and "CD" and a current line "X", "AB" may still join "X", but
                    // "CD" flushes and starts fresh.
                    i > 0 -> { if (cur.isNotEmpty()) lines += cur; cur = part }
                    cur.isEmpty() -> cur = part
                    // A segment joins the current line only if the joined text, separator
                    // included, still fits. Otherwise the current line is flushed.
                    measure("$cur$separator$part") <= maxWidth -> cur = "$cur$separator$part"
                    else -> { lines += cur; cur = part }
                }
            }
        }
        // An empty segment list yields an empty list, not one blank line.
        if (cur.isNotEmpty()) lines += cur
        return lines
    }

}
