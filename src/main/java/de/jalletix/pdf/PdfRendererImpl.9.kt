package de.jalletix.pdf

import de.jalletix.core.format.GermanFormat
import de.jalletix.model.invoice.InvoiceDocument
import de.jalletix.model.invoice.PdfLayoutBlock
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.util.Matrix

class PdfRendererImpl : PdfRenderer {

    // Farbe der ersten Zeile einer Fußzeilenspalte
    private val text2 = grayColor(0.25f)
    // Farbe der übrigen Fußzeilenzeilen
    private val muted = grayColor(0.42f)

    private val pageW = PDRectangle.A4.width
    private val pageH = PDRectangle.A4.height

    // Mindesthöhe (mm), die über einer hochgesetzten Fußzeile für den ersten Block bzw. für die Tabelle der
    // Folgeseiten bleiben muss.
    private val MIN_FIRST_BLOCK_MM = 70f
    private val MIN_FOLLOW_BLOCK_MM = 45f
    // Normal- und Mindestschriftgröße der Fußzeile; bis zu FOOTER_PREFERRED_LINES Zeilen bleibt sie in Normalgröße.
    private val FOOTER_SIZE = 7f
    private val FOOTER_MIN_SIZE = 6.5f
    private val FOOTER_PREFERRED_LINES = 4

    private class BuiltInPlan(val geo: Geo, val footer: FooterPlan?, val bankPrinted: Boolean, val raised: Boolean)

    /** Eine Fußzeilenspalte mit ihren Zeilen und ihrer Breite. */
    private class FooterCol(val lines: List<FooterLine>, val width: Float)

    /** Eine Fußzeilenzeile; [first] markiert die erste Zeile einer Angabe. */
    private class FooterLine(val text: String, val first: Boolean)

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
            // The tax number is printed only when there is no VAT ID.
            tax?.takeIf { it.isNotBlank() && vat.isNullOrBlank() }?.let { add("St.-Nr. $it") }
            if (tier <= 2) (document.sellerRegisterLine ?: branding.registerLine)?.takeIf { it.isNotBlank() }?.let { add(it) }
            if (tier <= 2) lay.managementLine?.takeIf { it.isNotBlank() }?.let { add(it) }
        }
        /**
         * Empty groups are dropped, so the footer has between zero and four columns.
         */
        return listOf(company, contact, bank, legal).filter { it.isNotEmpty() }
    }

    /** Zeilenabstand: 8,8 Pt ab Normalgröße, darunter im Verhältnis zur Schrift. */
    private fun footerStep(size: Float) = if (size >= FOOTER_SIZE) 8.8f else 8.8f * size / FOOTER_SIZE

    /**
     * Verteilt [available] auf die Spalten: Spalten, deren natürliche Breite nicht über dem gleichen Anteil am Rest
     * liegt, behalten sie; die übrigen teilen sich den verbleibenden Platz gleichmäßig.
     */
    private fun waterFill(natural: List<Float>, available: Float): List<Float> {
        // Example: natural widths 10, 50, 100 and 120 available give 10, 50, 60. The shares are
        // 40, then 55, then 60, and only the widest column is capped. If every column fits, the
        // total stays below available.
        val result = natural.toMutableList()
        val order = natural.indices.sortedBy { natural[it] }
        var remaining = available
        for ((k, i) in order.withIndex()) {
            // The divisor is the number of columns not yet placed, so it is never zero inside the
            // loop.
            val share = remaining / (order.size - k)
            if (natural[i] <= share) {
                remaining -= natural[i]
                continue
            }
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
        val raw = footerColumns(document, branding, tier)
        val cols = raw
        val hasIban = cols.any { c -> c.any { it.startsWith("IBAN ") } }
        if (cols.isEmpty()) return FooterPlan(emptyList(), FOOTER_SIZE, footerStep(FOOTER_SIZE), tier, hasIban, false)

        // Zuerst in Normalgröße; passt sie in die bevorzugte Zeilenzahl, bleibt es dabei.
        val normal = fitFooterBuild(cols, maxWidth, this, tier, hasIban, fonts, FOOTER_SIZE)
        // If both sizes give the same line count, the normal size is kept.
        if (normal.lineCount <= FOOTER_PREFERRED_LINES) return normal
        // Erst wenn es NICHT passt, wird verkleinert — und nur, wenn es dann wirklich kürzer wird.
        val small = fitFooterBuild(cols, maxWidth, this, tier, hasIban, fonts, FOOTER_MIN_SIZE)
        return if (small.lineCount < normal.lineCount) small else normal
    }

    private fun planBuiltIn(document: InvoiceDocument, branding: PdfBranding, fonts: TemplateFonts): BuiltInPlan {
        val base = builtInGeo(branding.layout)
        if (branding.layout.block(PdfLayoutBlock.FOOTER).visible == false) return BuiltInPlan(base, null, true, false)
        var footer = fitFooter(document, branding, fonts, base.footerWidth, 0)
        var geo = base
        var raised = false
        // Stufe um Stufe kürzen, bis die Fußzeile nicht mehr hochrückt oder genug Platz für die Blöcke bleibt.
        for (tier in 0 until 4) {
            footer = fitFooter(document, branding, fonts, base.footerWidth, tier)
            geo = builtInGeo(branding.layout, footer.depth)
            // The footer counts as raised only when its depth moves the rule away from the default
            // position.
            raised = geo.footerRuleY != base.footerRuleY
            val roomFirst = geo.infoTop - geo.bottomLimit >= mm(MIN_FIRST_BLOCK_MM)
            val roomFollow = geo.continuationTableTop - geo.bottomLimit >= mm(MIN_FOLLOW_BLOCK_MM)
            // The loop stops at the first tier that either does not raise the footer or leaves
            // enough room above it. If no tier qualifies, tier 3 is kept even without that room.
            if (!raised || roomFirst && roomFollow) break
        }
        val hasIban = document.paymentTerms?.iban?.isNotBlank() == true
        // From tier 2 on, the bank details are left out of the footer. Then bankPrinted is false
        // whenever an IBAN is set.
        return BuiltInPlan(geo, footer, !hasIban || footer.hasIban, raised)
    }

    private fun builtInNotes(plan: BuiltInPlan): List<String> = buildList {
        plan.footer?.let { f ->
            if (plan.raised) {
                add("Die Fußzeile ist lang: Sie steht höher und der Textbereich wird kleiner.")
            }
            // The notes add up, because each higher tier also drops everything the lower tiers
            // dropped.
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

    private fun drawFooter(cs: PDPageContentStream, ctx: Ctx, page: Int, total: Int) {
        val l = ctx.g.footerLeft; val r = ctx.g.footerRight; val width = ctx.g.footerWidth; val ruleY = ctx.g.footerRuleY
        val s = ctx.style; val f = ctx.fonts
        when (s.footer) {
            FooterStyle.RULE -> rule(cs, l, ruleY, r, 0.4f, grayColor(0.75f))
            FooterStyle.ACCENT_RULE -> rule(cs, l, ruleY, r, 1.0f, ctx.accent)
            // The tint covers the full page width, from the bottom edge up to 2 mm above the rule
            // position.
            FooterStyle.TINT -> fillRect(cs, 0f, 0f, pageW, ruleY + mm(2f), if (s.accent != null) tint(ctx.accent, 0.93f) else grayColor(0.96f))
            FooterStyle.PLAIN -> Unit
        }
        // Die Seitennummer steht auch, wenn die Fußzeile ausgeblendet ist.
        drawPageNumber(cs, ctx, page, total)
        if (ctx.placement(PdfLayoutBlock.FOOTER).visible == false) return

        val plan = ctx.footerPlan ?: return ; val cols = plan.cols
        if (cols.isEmpty()) return
        // übriger Platz wird gleichmäßig zwischen die Spalten verteilt
        val spare = width - cols.map { it.width }.sum()
        // Example: a width of 500 with columns 100, 150 and 150 leaves 100 spare, so the gap is
        // 50. A single column gets no gap and starts at the left edge.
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
            x += col.width + gap
        }
    }

    private fun drawWatermark(cs: PDPageContentStream, font: PDFont) {
        val t = "ENTWURF"; val size = 72f; val color = grayColor(0.92f)
        val w = TextMetrics.widthOf(t, font, size)
        cs.beginText(); fill(cs, color); cs.setFont(font, size)
        // Text space is rotated 24° clockwise around its start point. That point is half the
        // unrotated text width left of the page centre, at half the page height.
        cs.setTextMatrix(Matrix.getRotateInstance(Math.toRadians(-24.0), (pageW / 2f - w / 2f), (pageH / 2f)))
        cs.showText(t); cs.endText()
    }

    /**
     * 72 pt make one inch, which is 25.4 mm. For example, 72 pt gives 25.4 mm.
     */
    private fun ptToMm(v: Float) = v * 25.4f / 72f
    /**
     * PDF y is measured from the bottom of the page, so this gives the distance from the top edge
     * in mm.
     */
    private fun topMm(yPt: Float) = ptToMm(pageH - yPt)

}
