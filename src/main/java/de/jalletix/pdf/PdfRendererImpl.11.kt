/*
 * Draws and measures parts of an invoice PDF page with PDFBox, working in points and converting to
 * millimetres for layout rectangles. Amounts are formatted in German style, and country codes are
 * turned into names through a lookup table. Header lines are placed from an anchor point and an
 * alignment. Footer columns are measured at their natural width and, if their sum overflows,
 * capped and hard-wrapped into a FooterPlan. The letterhead badge, info-block entries and the
 * page-number block are positioned from font sizes and fixed point offsets.
 */
package de.jalletix.pdf

import de.jalletix.core.format.Initials
import de.jalletix.core.money.Decimal
import de.jalletix.model.invoice.Party
import de.jalletix.model.invoice.PdfLayoutBlock
import de.jalletix.model.invoice.PdfPageNumberPosition
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.graphics.color.PDColor

class PdfRendererImpl : PdfRenderer {

    // --- Farben ---
    private val ink = grayColor(0.08f)
    private val white = grayColor(1f)

    /**
     * PDFBox measures A4 in points, so this is the page width in points.
     */
    private val pageW = PDRectangle.A4.width
    private val SENDER_MIN_SIZE = 5.5f
    /**
     * Fraction of the font size taken as the text height above the baseline, used to turn a
     * baseline into a block top.
     */
    private val TITLE_ASCENT = 0.78f
    /**
     * Tolerance that keeps lines exactly at their cap, up to float rounding, from being wrapped.
     */
    private val FIT_EPS = 0.01f

    /**
     * The width is the column's cap, or its natural width when everything fits.
     */
    private class FooterCol(val lines: List<FooterLine>, val width: Float)

    /**
     * The first flag marks lines that come from a column's first entry, which is drawn in the
     * medium font.
     */
    private class FooterLine(val text: String, val first: Boolean)

    private enum class HAlign { LEFT, CENTER, RIGHT }

    /** Deutsches Zahlenformat: Tausenderpunkte, Dezimalkomma, mindestens zwei Nachkommastellen. */
    private fun formatDecimalDE(d: Decimal, maxScale: Int): String {
        // Example with maxScale 2: 1234567.5 gives "1234567.50", so intPart is "1234567" and frac
        // is "50".
        val v = d.roundedTo(maxScale)
        val neg = v.isNegative
        val unscaled = v.abs().toPlainString()
        val dot = unscaled.indexOf('.')
        val intPart = if (dot < 0) unscaled else unscaled.substring(0, dot)
        var frac = if (dot < 0) "" else unscaled.substring(dot + 1)
        frac = frac.padEnd(2, '0') // 36 -> "36,00"
        while (frac.length > 2 && frac.endsWith("0")) frac = frac.dropLast(1) // 36.100 -> "36,10"
        val grouped = buildString {
            val n = intPart.length
            for (i in intPart.indices) {
                val c = intPart[i]
                // A dot goes before each digit that has a multiple of three digits after it; for n
                // = 7 that is i = 1 and i = 4, giving "1.234.567".
                if (i > 0 && (n - i) % 3 == 0) append('.')
                append(c)
            }
        }
        // Negative values get a typographic minus sign (U+2212) and a space, for example "−
        // 1.234.567,50".
        val sign = if (neg) "\u2212 " else ""
        return if (frac.isEmpty()) sign + grouped else sign + grouped + "," + frac
    }

    /**
     * The lookup ignores case, and codes not in COUNTRIES are returned unchanged.
     */
    private fun countryName(code: String): String =
        COUNTRIES[code.uppercase()] ?: code

    /** Skaliert das Bild proportional in die Box maxW × maxH. */
    private fun defaultLogoBoxFit(imgW: Float, imgH: Float, maxW: Float, maxH: Float): Pair<Float, Float> {
        // The smaller ratio makes both sides fit. For example, 400×100 in a 200×80 box uses 0.5
        // and gives 200×50; small images are scaled up.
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
        // The badge is a 10 mm square in the accent colour, holding the white initials.
        val badge = mm(10f)
        fillRect(cs, x, top - badge, badge, badge, ctx.accent)
        textCenter(cs, f.head.bold, 10f, x + badge / 2f, top - badge / 2f - 3.5f, Initials.of(seller.name), white)
        val (nameSize, nameLines) = badgeName(ctx)
        val step = nameSize * 1.15f
        // The baseline is lowered by 5 pt per 14 pt of size, and the first line is raised by half
        // the block height. Two lines at 14 pt (step 16.1) lift it by 8.05 pt.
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
        // The label is drawn upper-case at 6.4 pt with 0.5 spacing. Value lines follow at 9 pt, 11
        // pt apart, starting 11 pt below the label. The returned count lets the caller advance y.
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
        // Each column's natural width is its widest line, measured in that line's font. maxOf
        // needs every column to have at least one line.
        val natural = cols.map { col ->
            col.withIndex().maxOf { (j, l) -> width(fitFooterFont(fonts, j), size, l) }
        }
        // A 4 mm gap sits between neighbouring columns, so three columns lose 8 mm.
        val available = maxWidth - mm(4f) * (cols.size - 1)
        val fits = natural.sum() <= available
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
        // The last argument records whether the columns had to be squeezed.
        return FooterPlan(built, size, footerStep(size), tier, hasIban, !fits)
    }

    /** Lage des Seitenzahl-Blocks; auf Folgeseiten ohne Briefpapier entfällt die Position oben rechts. */
    private fun measureLayoutPageNumber(
        paper: PdfLetterpaper?, branding: PdfBranding, total: Int, f: TemplateFonts, g: Geo, onFollow: Boolean,
    ): PdfBlockRect? {
        val onPaper = paper != null
        val pos = branding.layout.pageNumberPosition
        // Only this case yields null; every other position returns a rectangle.
        if (onFollow && !onPaper && pos == PdfPageNumberPosition.TOP_RIGHT) return null
        // Any follow page is labelled as page 2.
        val label = "Seite ${if (onFollow) 2 else 1} von $total"
        val w = width(f.body.regular, 7.5f, label)
        // The pair is the label's right edge and its baseline. For example, BOTTOM_CENTER without
        // letterpaper centres the label on the page at 8 mm.
        val (right, y) = when (pos) {
            PdfPageNumberPosition.FOOTER_RIGHT ->
                if (onPaper) g.right to g.footerRuleY + 3f
                else g.footerRight to g.footerRuleY + 5f
            PdfPageNumberPosition.BOTTOM_CENTER ->
                if (onPaper) (g.left + g.right) / 2f + w / 2f to g.footerRuleY + 3f
                else pageW / 2f + w / 2f to mm(8f)
            PdfPageNumberPosition.TOP_RIGHT -> g.right to fromTop(10f)
        }
        // The top is the baseline plus 7.5 × 0.78 = 5.85 pt, and the height is the 7.5 pt font
        // size.
        return PdfBlockRect(
            PdfLayoutBlock.PAGE_NUMBER, ptToMm(right - w), topMm(y + 7.5f * TITLE_ASCENT),
            ptToMm(w), ptToMm(7.5f), pageNumberShown(branding),
        )
    }

    private class Box(val x: Float, val y: Float, val w: Float, val h: Float)

    private class BuiltInPlan(
        val geo: Geo, val footer: FooterPlan?, val bankPrinted: Boolean, val raised: Boolean,
    )

    private companion object {
        val FALLBACK: Map<Char, String>
        val UNITS: Map<String, String>
        /**
         * Keys are upper-case codes, because countryName looks up code.uppercase().
         */
        val COUNTRIES: Map<String, String>
    }
}
