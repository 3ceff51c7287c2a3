package de.jalletix.pdf

import de.jalletix.model.invoice.PdfBlockPlacement
import de.jalletix.model.invoice.PdfLayout
import de.jalletix.model.invoice.PdfLayoutBlock
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.color.PDColor

class PdfRendererImpl : PdfRenderer {

    private companion object {
        // Ersatz für Zeichen, die in der Standard-Schrift fehlen können.
        val FALLBACK = mapOf(
            '\u2212' to "-",
            '\u2026' to "...",
            '\u2013' to "-",
            '\u00B7' to "-",
            '\u201E' to "\"",
            '\u201C' to "\"",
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
    private val text2: PDColor = grayColor(0.25f)
    private val muted: PDColor = grayColor(0.42f)
    private val faint: PDColor = grayColor(0.6f)
    private val hairline: PDColor = grayColor(0.86f)
    private val white: PDColor = grayColor(1f)

    // ----- Seitengeometrie -----
    private val pageW = PDRectangle.A4.width // 595.28 pt
    private val pageH = PDRectangle.A4.height // 841.89 pt
    private val addressLeft = mm(25f)

    private val tableHeaderHeight = 20f
    private val CONTINUATION_HEADER_HEIGHT = 22f
    private val SENDER_BASELINE_OFFSET_MM = 2.7f
    private val SENDER_MIN_SIZE = 5.5f
    private val ADDRESS_TEXT_TOP_MM = 64.5f
    private val TITLE_ASCENT = 0.78f
    private val PAGE_NUMBER_ROOM = 16f
    private val BANK_BELOW = "auf das unten genannte Konto"
    private val PAPER_FOOTER_SIZE = 7f
    private val PAPER_FOOTER_MIN_SIZE = 6.5f
    private val PAPER_FOOTER_PREFERRED_LINES = 3
    private val MIN_FIRST_BLOCK_MM = 70f
    private val MIN_FOLLOW_BLOCK_MM = 45f
    private val signatureHeight = 56f
    private val SUB_SEPARATOR = " · "
    private val HEADER_SEPARATOR = "  ·  "
    private val FIT_EPS = 0.01f
    private val FOOTER_SIZE = 7f
    private val FOOTER_MIN_SIZE = 6.5f
    private val FOOTER_PREFERRED_LINES = 4
    private val carryLineHeight = 16f
    private val totalsRowH = 15f

    /** Millimeter -> PDF-Punkte. */
    private fun mm(v: Float): Float = v * 72f / 25.4f

    /** Abstand vom Blattoben (mm) -> y-Koordinate von unten (pt). */
    private fun fromTop(v: Float): Float = pageH - mm(v)

    private fun placedLeft(placement: PdfBlockPlacement, fallback: Float): Float =
        placement.xMm?.let { mm(it) } ?: fallback

    /** Rechte Kante eines Blocks: gesetzte Breite, sonst die Standardbreite ab einer verschobenen linken Kante. */
    private fun placedRight(placement: PdfBlockPlacement, left: Float, defaultLeft: Float, defaultRight: Float): Float =
        placement.widthMm?.let { left + mm(it) }
            ?: if (placement.xMm != null) left + (defaultRight - defaultLeft) else defaultRight

    // Seitengeometrie des eingebauten Briefbogens; Layout-Werte überschreiben die Vorgaben.
    private fun builtInGeo(layout: PdfLayout, footerDepth: Float = 0f): Geo {
        val bodyLeftMm = layout.bodyLeftMm ?: 25f
        val info = layout.block(PdfLayoutBlock.INFO_BLOCK)
        val footer = layout.block(PdfLayoutBlock.FOOTER)
        val dateX = placedLeft(info, mm(125f))
        val footerLeft = placedLeft(footer, mm(25f))
        val diseaseX = mm(25f)
        val followTop = layout.followTopMm ?: 27f
        // yMm is measured from the sheet top, while the default of 30 mm is a height above the
        // bottom edge.
        val footerTop = footer.yMm?.let(::fromTop) ?: mm(30f)
        // Ein tiefer Fußtext hebt die Fußlinie an, damit er über dem unteren Rand bleibt.
        val raised = footerDepth > 0f && footerTop < mm(5f) + footerDepth
        // Example: footerDepth 30 pt with the footer at yMm 285 gives footerTop 34.02 pt, below
        // 14.17 + 30, so the line moves up to 44.17 pt.
        val footerLineY = if (raised) mm(5f) + footerDepth else footerTop
        val bodyLeft = mm(bodyLeftMm)
        val bodyRight = mm(bodyLeftMm + (layout.bodyWidthMm ?: 165f))
        val infoBlockTop = info.yMm?.let(::fromTop) ?: fromTop(50f)
        val followTopY = fromTop(followTop)
        // With the footer neither placed nor raised, this is 36 mm, which is 6 mm above the
        // default 30 mm footer line. Otherwise it follows the footer line at the same 6 mm gap.
        val tableHeadTopY = if (footer.yMm == null && !raised) mm(36f) else footerLineY + mm(6f)
        val infoRight = placedRight(info, dateX, mm(125f), mm(190f))
        val footerRight = placedRight(footer, footerLeft, mm(25f), mm(190f))
        return Geo(
            bodyLeft = bodyLeft,
            bodyRight = bodyRight,
            dateX = dateX,
            infoBlockTop = infoBlockTop,
            followTopY = followTopY,
            tableHeadTopY = tableHeadTopY,
            footerLineY = footerLineY,
            infoBlockRight = infoRight,
            footerTextX = footerLeft,
            footerTextRight = footerRight,
            diseaseX = diseaseX,
            diseaseRight = mm(190f),
            followTagTopY = followTop - 27f,
        )
    }

    /** Schreibfläche des Briefpapiers; im Layout gesetzte Werte überschreiben die des Papiers. */
    private fun effectiveArea(paper: PdfLetterpaper, layout: PdfLayout): PdfContentArea {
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
        // Starts at 125 mm, pulled left to keep 55 mm before the right edge. It never goes below
        // left + 20 mm, because the outer maxOf wins over minOf. Example: left 25 mm and right
        // margin 20 mm give min(354.33, 382.68) = 354.33 pt.
        val defaultDateX = maxOf(minOf(mm(125f), right - mm(55f)), left + mm(20f))
        val dateX = placedLeft(infoBlock, defaultDateX)
        val infoRight = placedRight(infoBlock, dateX, defaultDateX, right)
        return Geo(
            bodyLeft = left,
            bodyRight = right,
            dateX = dateX,
            infoBlockTop = fromTop(a.firstTopMm),
            followTopY = fromTop(a.followTopMm) - CONTINUATION_HEADER_HEIGHT,
            // Über dem Fußtext bleibt bei Seitenzahlen zusätzlich Platz für diese.
            tableHeadTopY = bottomY + footerHeight + if (pageNumbers) PAGE_NUMBER_ROOM else 0f,
            footerLineY = bottomY + footerHeight,
            contentBottomY = bottomY,
            infoBlockRight = infoRight,
        )
    }

    private fun PdfBranding.normalizedLayout(): PdfBranding = copy(layout = layout.normalized())

    /** Für renderVersion <= 1 der alte Renderer, sonst null. */
    private fun PdfBranding.legacy(): PdfRendererV1? = if (renderVersion <= 1) PdfRendererV1() else null

}
