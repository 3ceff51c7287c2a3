/*
 * Draws the building blocks of an invoice page with PDFBox. These are aligned text, images scaled
 * to fit a box, fold marks, the sender return line, contact lines, and the letterhead logo or name
 * badge. Layout values are in millimetres measured from the top of the page and are converted with
 * mm and fromTop when drawn. The sender and badge texts first try smaller font sizes. If the text
 * still does not fit, they fall back to TextMetrics.wrapHard. The logo block picks default
 * drawing, badge callback or placed image from the LOGO placement.
 */
package de.jalletix.pdf

import de.jalletix.model.invoice.InvoiceDocument
import de.jalletix.model.invoice.Party
import de.jalletix.model.invoice.PdfAddressForm
import de.jalletix.model.invoice.PdfLayoutBlock
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.graphics.color.PDColor
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject

class PdfRendererImpl : PdfRenderer {

    private val white = grayColor(1f)
    private val SENDER_MIN_SIZE = 5.5f
    /**
     * Tolerance added to each width limit, so text that overshoots only by rounding still counts
     * as fitting.
     */
    private val FIT_EPS = 0.01f

    private fun text(cs: PDPageContentStream, font: PDFont, size: Float, x: Float, y: Float, s: String, color: PDColor, spacing: Float = 0f) {
        // Empty text returns before beginText, so no empty text object is written to the stream.
        if (s.isEmpty()) return
        cs.beginText(); fill(cs, color)
        cs.setFont(font, size)
        if (spacing != 0f) cs.setCharacterSpacing(spacing)
        cs.newLineAtOffset(x, y); cs.showText(safe(font, s))
        // Character spacing is part of the graphics state and outlives endText, so it is reset
        // here to keep later text unspaced.
        if (spacing != 0f) cs.setCharacterSpacing(0f)
        cs.endText()
    }

    private fun textRight(cs: PDPageContentStream, font: PDFont, size: Float, xRight: Float, y: Float, s: String, color: PDColor) =
        text(cs, font, size, xRight - width(font, size, s), y, s, color)

    /**
     * Half the width is measured with the same spacing, so spaced text stays centred on cx.
     */
    private fun textCenter(cs: PDPageContentStream, font: PDFont, size: Float, cx: Float, y: Float, s: String, color: PDColor, spacing: Float = 0f) =
        text(cs, font, size, cx - width(font, size, s, spacing) / 2, y, s, color, spacing)

    private fun drawImageFit(cs: PDPageContentStream, img: PDImageXObject, x: Float, yTop: Float, maxW: Float, maxH: Float, alignRight: Boolean = false, center: Boolean = false): Float {
        // The smaller ratio keeps the aspect ratio. For example, a 200x100 image in a 50x50 box
        // gives min(0.25, 0.5) = 0.25, so it is drawn at 50x25 with its top at yTop. The drawn
        // height is returned.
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
        // FORM_A puts the marks at 87 and 192 mm from the top, and any other form at 105 and 210
        // mm. The mark at 148.5 mm is drawn longer, at 11 mm instead of 9.
        val (first, second) = if (form == PdfAddressForm.FORM_A) 87f to 192f else 105f to 210f
        rule(cs, mm(4f), fromTop(first), mm(9f), 0.4f, c)
        rule(cs, mm(4f), fromTop(second), mm(9f), 0.4f, c)
        rule(cs, mm(4f), fromTop(148.5f), mm(11f), 0.4f, c)
    }

    /** Absender als eine Zeile: Name, Straße, PLZ/Ort, leere Teile entfallen. */
    private fun senderOneLiner(p: Party): String {
        // When postal code and city are both empty, the joined text is a single space, which is
        // blank and is dropped.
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
        val base = senderOneLiner(document.seller)
        val pl = ctx.placement(PdfLayoutBlock.SENDER_LINE)
        val sx = pl.xMm ?: 25f
        /**
         * Allows 80 mm, or less if 205 minus the start x is smaller, but never under 20 mm. At
         * x=25 the limit is 80 mm, and at x=190 it is raised from 15 to 20 mm.
         */
        val maxW = mm(kotlin.math.min(80f, 205f - sx).coerceAtLeast(20f))
        val f = ctx.fonts.body.regular
        // Einzeilig in 6,8pt.
        if (width(f, 6.8f, base) <= maxW + FIT_EPS) return SenderPlan(6.8f, listOf(base))
        // Einzeilig in Mindestgröße.
        if (width(f, SENDER_MIN_SIZE, base) <= maxW + FIT_EPS) return SenderPlan(SENDER_MIN_SIZE, listOf(base))
        // Sonst in Mindestgröße hart umbrechen.
        val lines = TextMetrics.wrapHard(base, maxW) { width(f, SENDER_MIN_SIZE, it) }
        /**
         * If wrapping yields no lines, the unwrapped text is kept, so at least one line is drawn.
         */
        return SenderPlan(SENDER_MIN_SIZE, lines.ifEmpty { listOf(base) })
    }

    // Zeilenabstand der Absenderzeilen: 1,2 x Schriftgröße.
    private fun senderLineStep(size: Float) = size * 1.2f

    private fun contactLines(ctx: Ctx): List<String> = contactLines(ctx.document, ctx.branding)

    /**
     * Letterhead values take precedence over seller data, and blank values are left out. The order
     * is phone (prefixed "Tel."), email, then website.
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
     * Each style scales the image into its own maximum box, keeping the aspect ratio. For example,
     * a 300x100 image under LOGO_LEFT gets min(0.2, 0.18), giving 54x18 mm. LOGO_RIGHT and QUIET
     * end at 190 mm, CENTERED is centred on 107.5 mm and BAND on 167 mm.
     */
    private fun defaultLogoBox(style: LetterheadStyle, imgW: Float, imgH: Float): Box {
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
        val name = ctx.document.seller.name
        val f = ctx.fonts.head.bold
        val maxW = mm(91.5f)
        var size = 14f
        // Steps down by 0.5 pt from 14 until the name fits 91.5 mm or reaches 9 pt. A name still
        // too wide is then wrapped at 9 pt.
        while (size > 9f && width(f, size, name) > maxW) size = (size - 0.5f).coerceAtLeast(9f)
        if (width(f, size, name) <= maxW) return size to listOf(name)
        return size to TextMetrics.wrapHard(name, maxW) { width(f, size, it) }
    }

    /** Maße der Marke in mm (von oben), Breite aus der längsten Namenszeile. */
    private fun badgeBox(ctx: Ctx): Box {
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
        val p = ctx.placement(PdfLayoutBlock.LOGO)
        // Only an explicit false hides the block, and a null value counts as visible.
        if (p.visible == false) return
        if (!p.isPositioned()) { drawNoShowcase(); return }
        if (logo == null) {
            badgeCallback?.let {
                // Without a placed y, the badge is drawn 12 mm from the top.
                val boxY = p.yMm?.let(::fromTop) ?: fromTop(12f)
                val dx = placedLeft(p, ctx.g.decorLeft)
                it(dx, boxY)
            }
            return
        }

        val b = defaultLogoBox(ctx.style.letterhead, logo.width.toFloat(), logo.height.toFloat())
        val x = p.xMm ?: b.x
        val topMm = p.yMm ?: b.y
        val w = p.widthMm ?: b.w
        // The height always follows the width through the image's aspect ratio. For example, a
        // 400x100 image at 40 mm wide becomes 10 mm high.
        val h = w * logo.height / logo.width

        // BAND: liegt das Logo oben (unter 34 mm), eine weiße Fläche mit 2 mm Rand dahinterlegen.
        if (ctx.style.letterhead == LetterheadStyle.BAND && topMm < 34f) {
            val pad = 2f
            fillRect(cs, mm(x - pad), fromTop(topMm + h + pad), mm(w + 2 * pad), mm(h + 2 * pad), white)
        }
        // The y coordinate is the logo's bottom edge, because drawImage positions from the
        // lower-left corner.
        cs.drawImage(logo, mm(x), fromTop(topMm + h), mm(w), mm(h))
    }

}
