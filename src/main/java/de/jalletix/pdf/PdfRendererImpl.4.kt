package de.jalletix.pdf

import de.jalletix.model.invoice.PdfLayoutBlock
import kotlin.math.max
import kotlin.math.min
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject

class PdfRendererImpl : PdfRenderer {
    // Neutral grey palette; colour comes only from the optional accent.
    private val ink = grayColor(0.08f)
    private val muted = grayColor(0.42f)
    private val white = grayColor(1f)
    private val pageW = PDRectangle.A4.width
    private val TITLE_ASCENT = 0.78f
    private val HEADER_SEPARATOR = "  ·  "
    private val FIT_EPS = 0.01f

    /**
     * A rectangle in millimetres, as used for the logo and badge boxes.
     */
    private class Box(val x: Float, val y: Float, val w: Float, val h: Float)

    /**
     * Horizontal anchoring of a text line: [LEFT] starts at its anchor, [CENTER] centres the
     * measured width on it and [RIGHT] ends at it.
     */
    private enum class HAlign { LEFT, CENTER, RIGHT }

    /**
     * The laid-out header lines and their bounding box in PDF units.
     */
    private class HeaderPlan(
        val lines: List<HeaderLine>,
        val left: Float,
        val right: Float,
        val top: Float,
        val bottom: Float,
    )

    private fun headerSpec(ctx: Ctx, logo: PDImageXObject?): HeaderSpec {
        val g = ctx.g
        val left = g.decorLeft
        val right = g.decorRight
        val fonts = ctx.fonts

        val s = ctx.document.seller
        val contact = contactLines(ctx)
        val address = listOf(s.address.street, "${s.address.postalCode} ${s.address.city}") + contact
        val gap = mm(4f)

        // A visible logo without an explicit position gets its own default box, and the
        // company header keeps clear of it.
        val logoBlock = ctx.placement(PdfLayoutBlock.LOGO)
        val logoBoxed = logo != null && logoBlock.visible != false && !logoBlock.isPositioned()
        /**
         * logo is non-null here because logoBoxed already requires it.
         */
        val box = if (logoBoxed) defaultLogoBox(ctx.style.letterhead, logo!!.width.toFloat(), logo.height.toFloat()) else null

        return when (ctx.style.letterhead) {
            // LOGO_LEFT: logo (or default badge) top-left, name and contact lines right-aligned
            // in the space beside it.
            LetterheadStyle.LOGO_LEFT -> {
                // Without a logo, the default badge still reserves its box, so the header starts
                // right of it.
                val badgeFallback = logo == null && logoBlock.visible != false && !logoBlock.isPositioned()
                val lx = when {
                    box != null -> mm(box.x + box.w) + gap
                    badgeFallback -> mm(badgeBox(ctx).let { it.x + it.w }) + gap
                    else -> left
                }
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
        val spec = headerSpec(ctx, logo)
        val p = ctx.placement(PdfLayoutBlock.COMPANY_HEADER)
        val name = ctx.document.seller.name

        fun nameW(size: Float, s: String = name) = width(spec.nameFont, size, s, spec.nameSpacing)
        fun subW(s: String) = width(spec.subFont, spec.subSize, s, 0f)

        // Visible left edge of a line, derived from its anchor and alignment.
        fun lineLeft(l: HeaderLine) = when (l.align) {
            HAlign.LEFT -> l.anchor
            HAlign.RIGHT -> l.anchor - width(l.font, l.size, l.text, l.spacing)
            HAlign.CENTER -> l.anchor - width(l.font, l.size, l.text, l.spacing) / 2f
        }

        // Blank segments are dropped so the separator is never doubled or left dangling.
        val segments = spec.segments.filter { it.isNotBlank() }
        val joined = segments.joinToString(HEADER_SEPARATOR)
        val natural = max(
            nameW(spec.nameSize),
            if (spec.list) segments.maxOfOrNull(::subW) ?: 0f else subW(joined),
        )

        val placedX = p.xMm?.let(::mm)
        val w = when {
            p.widthMm != null -> mm(p.widthMm!!)
            placedX != null -> min(natural, pageW - mm(5f) - placedX)
            else -> min(natural, spec.availRight - spec.availLeft)
        }.coerceAtLeast(mm(30f))

        // Shrink the name in half-point steps down to a floor before wrapping it.
        val minSize = max(spec.nameSize * 0.65f, min(spec.nameSize, 8f))
        var size = spec.nameSize
        // Each pass takes off half a point but never goes under the floor. With a 17 pt name the
        // floor is max(11.05, 8) = 11.05; with 8.5 pt it is max(5.525, 8) = 8, so small names
        // barely shrink.
        while (size > minSize && nameW(size) > w + FIT_EPS) {
            size = max(minSize, size - 0.5f)
        }
        // A name that is still too wide at the floor is hard-wrapped at that size rather than
        // shrunk further.
        val nameLines = if (nameW(size) <= w + FIT_EPS) listOf(name)
        else TextMetrics.wrapHard(name, w) { nameW(size, it) }

        val subLines = if (spec.list) {
            segments.flatMap { if (subW(it) <= w + FIT_EPS) listOf(it) else TextMetrics.wrapHard(it, w, ::subW) }
        } else {
            packSegments(segments, HEADER_SEPARATOR, w, ::subW)
        }

        // Unplaced blocks anchor on the spec's free area; placed ones anchor inside the w-wide box
        // starting at x.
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
        val nameStep = size * 1.15f

        val lines = mutableListOf<HeaderLine>()
        var y = spec.nameY + shift
        nameLines.forEachIndexed { i, t ->
            if (i > 0) y -= nameStep
            lines += HeaderLine(t, spec.nameFont, size, anchor, y, true, spec.align, spec.nameSpacing)
        }
        // Secondary lines move down by every extra name line.
        var subY = spec.subY + shift
        // Each extra name line is nameStep = size * 1.15 lower, e.g. 19.55 for 17 pt, so the
        // contact lines drop by the same amount.
        repeat(nameLines.size - 1) { subY -= nameStep }
        for (t in subLines) {
            lines += HeaderLine(t, spec.subFont, spec.subSize, anchor, subY, false, spec.align, 0f)
            subY -= spec.subStep
        }

        val left = lines.minOf(::lineLeft)
        val right = lines.maxOf { lineLeft(it) + width(it.font, it.size, it.text, it.spacing) }
        val first = lines.first()
        val last = lines.last()
        // The top is the ascent above the first baseline and the bottom is 0.22 * size below the
        // last, as a descender allowance.
        return HeaderPlan(lines, left, right, first.y + TITLE_ASCENT * first.size, last.y - 0.22f * last.size)
    }

    /**
     * Draws the planned header lines unless the company header block is hidden.
     */
    private fun drawHeader(cs: PDPageContentStream, ctx: Ctx, plan: HeaderPlan) {
        if (ctx.placement(PdfLayoutBlock.COMPANY_HEADER).visible == false) return

        // On the band the name and contact read in white and light accent; elsewhere ink and grey.
        val onBand = ctx.style.letterhead == LetterheadStyle.BAND && plan.bottom >= fromTop(34f)
        val nameColor = when {
            ctx.style.letterhead == LetterheadStyle.BAND -> if (onBand) white else ink
            ctx.style.letterhead == LetterheadStyle.CENTERED -> ctx.accent
            else -> ink
        }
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
}
