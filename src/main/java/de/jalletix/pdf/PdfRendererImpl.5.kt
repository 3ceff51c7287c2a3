/*
 * Draws three parts of a page for commercial documents: the letterhead, the address field with its
 * return line, and the info block of label and value rows. Every drawing method takes a
 * PDPageContentStream and a Ctx, which supplies the geometry, style, fonts, branding, layout and
 * document data. The letterhead style decides the order in which header lines, logo and rules are
 * painted. The info block first collects its rows through infoRows and then lays them out in one
 * of three ways. The colours are fixed gray shades held by each instance.
 */
package de.jalletix.pdf

import de.jalletix.core.format.GermanFormat
import de.jalletix.model.invoice.PdfAddressForm
import de.jalletix.model.invoice.PdfLayoutBlock
import kotlin.jvm.internal.Ref
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject

class PdfRendererImpl : PdfRenderer {

    /**
     * The gray levels run from near black (ink) through muted and faint to white, for text, lines
     * and the logo box.
     */
    private val ink = grayColor(0.08f)
    private val muted = grayColor(0.42f)
    private val faint = grayColor(0.60f)
    private val white = grayColor(1f)
    /**
     * A4 width and height in PDF points, the coordinate space that fillRect and the rules use.
     */
    private val pageW = PDRectangle.A4.width
    private val pageH = PDRectangle.A4.height
    private val addressLeft = mm(25f)
    /**
     * Added to an explicitly placed sender yMm before fromTop, so a placed return line sits 2.7
     * lower than the raw placement value.
     */
    private val SENDER_BASELINE_OFFSET_MM = 2.7f

    /**
     * The header lines with their bounding box; headerPlan builds it and drawHeader paints it.
     */
    private class HeaderPlan(
        val lines: List<HeaderLine>,
        val left: Float,
        val right: Float,
        val top: Float,
        val bottom: Float,
    )

    /**
     * The font size and text lines of the return line; senderPlan builds it and drawAddressField
     * draws each line.
     */
    private class SenderPlan(val size: Float, val lines: List<String>)

    // =====================================================================
    //  L E T T E R H E A D
    // =====================================================================

    /** Briefkopf je nach Stil: Logo, Kopfzeilen und Trennlinien. */
    private fun drawLetterhead(cs: PDPageContentStream, ctx: Ctx, logo: PDImageXObject?) {
        val left = ctx.g.decorLeft
        val right = ctx.g.decorRight
        val s = ctx.style
        val f = ctx.fonts
        val seller = ctx.document.seller
        /**
         * The header plan is built once, before the style branch, so all five styles draw the same
         * header lines.
         */
        val header = headerPlan(ctx, logo)

        when (s.letterhead) {
            LetterheadStyle.LOGO_LEFT -> {
                // LOGO_LEFT hands drawLogoBlock a badge-drawing lambda as well as its default
                // block; without a logo, the default block draws the seller badge at the left
                // edge.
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
                // The header is drawn before the logo here, so the logo paints over any overlap.
                drawHeader(cs, ctx, header)
                drawLogoBlock(cs, ctx, logo, null) {
                    if (logo != null) {
                        drawImageFit(cs, logo, right, fromTop(11f), mm(55f), mm(20f), true)
                    }
                }
                // Klassisch: doppelte Linie in Tintenfarbe, sonst eine kräftige Akzentlinie.
                if (ctx.branding.template == PdfTemplate.KLASSISCH) {
                    // The second line sits 2.6 pt below the first and is thinner, which gives the
                    // classic double rule.
                    rule(cs, left, fromTop(33f), right, 0.9f, ink)
                    rule(cs, left, fromTop(33f) - 2.6f, right, 0.4f, ink)
                } else {
                    rule(cs, left, fromTop(33f), right, 1.6f, ctx.accent)
                }
            }

            LetterheadStyle.CENTERED -> {
                // The midpoint between the decor edges; the logo is centred on it through centerX.
                val cx = (left + right) / 2f
                if (logo != null) {
                    drawLogoBlock(cs, ctx, logo, null) {
                        drawImageFit(cs, logo, cx, fromTop(8f), mm(50f), mm(13f), centerX = true)
                    }
                }
                drawHeader(cs, ctx, header)
                // Zweizeilige Akzentlinie als Trenner.
                rule(cs, left, fromTop(36f), right, 0.8f, ctx.accent)
                rule(cs, left, fromTop(36f) - 2.4f, right, 0.3f, ctx.accent)
            }

            LetterheadStyle.BAND -> {
                // The band runs across the full page width from bandBottom to the top edge (height
                // pageH - bandBottom), and it is painted first so the header and logo land on top
                // of it.
                val bandBottom = fromTop(34f)
                fillRect(cs, 0f, bandBottom, pageW, pageH - bandBottom, ctx.accent)
                drawHeader(cs, ctx, header)
                drawLogoBlock(cs, ctx, logo, null) {
                    if (logo != null) {
                        val img = logo
                        // Logo auf hellem Täfelchen, damit dunkle Marken lesbar bleiben.
                        val boxW = mm(46f)
                        val boxH = mm(20f)
                        // The white box hangs from fromTop(7f) with its right edge on right; the
                        // image's fit area starts lower, at fromTop(9f), and is smaller by mm(6f)
                        // and mm(4f), so the logo keeps a margin inside the box.
                        fillRect(cs, right - boxW, fromTop(7f) - boxH, boxW, boxH, white)
                        drawImageFit(
                            cs,
                            img,
                            right - boxW / 2f,
                            fromTop(9f),
                            boxW - mm(6f),
                            boxH - mm(4f),
                            centerX = true,
                        )
                    }
                }
            }

            // QUIET draws no rules and uses the smallest right-aligned logo area.
            LetterheadStyle.QUIET -> {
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
     * Draws the optional return line and then the recipient lines; both blocks move up by
     * formShiftMm when FORM_A is chosen.
     */
    private fun drawAddressField(cs: PDPageContentStream, ctx: Ctx) {
        val left = addressLeft
        val f = ctx.fonts
        val senderPlacement = ctx.placement(PdfLayoutBlock.SENDER_LINE)

        // Rücksendezeile + Linie.
        if (senderShown(ctx)) {
            val plan = senderPlan(ctx)
            // An explicit yMm wins; otherwise the default is 59.5 minus the form shift, for
            // example 36.5 for FORM_A.
            val senderY = senderPlacement.yMm?.let { fromTop(it + SENDER_BASELINE_OFFSET_MM) } ?: fromTop(59.5f - formShiftMm(ctx))
            val senderX = senderPlacement.xMm?.let { mm(it) } ?: left
            plan.lines.forEachIndexed { i, line ->
                text(cs, f.body.regular, plan.size, senderX, senderY + (plan.lines.size - 1 - i) * senderLineStep(plan.size), line, muted)
            }
            val widest = plan.lines.maxOf { width(f.body.regular, plan.size, it) }
            // The underline runs 2.2 pt below the lowest baseline, and its length is the widest
            // line capped at mm(80f).
            rule(cs, senderX, senderY - 2.2f, senderX + minOf(widest, mm(80f)), 0.3f, faint)
        }

        // Anschrift: Firma, „z. Hd. …", Straße, „PLZ Ort", bei Ausland das Land in Versalien.
        val b = ctx.document.buyer
        // The contact line is added only if it is non-blank and differs from the company name, and
        // the country only for codes other than "DE"; blank entries are dropped after the list is
        // built.
        val lines = buildList {
            add(b.name)
            b.contact?.name?.takeIf { it.isNotBlank() && it != b.name }?.let { add("z. Hd. $it") }
            add(b.address.street)
            add("${b.address.postalCode} ${b.address.city}")
            if (b.address.countryCode != "DE") add(countryName(b.address.countryCode).uppercase())
        }.filter { it.isNotBlank() }
        // The first recipient baseline is at 68 minus the form shift, so 45 for FORM_A.
        var y = fromTop(68f - formShiftMm(ctx))
        // Empfängerzeile nimmt an der Stilgröße teil.
        val size = ctx.style.bodySize + 0.5f
        // At most six lines are drawn, the first in the medium weight. Each step is size + 3.4;
        // bodySize 9 gives size 9.5 and a step of 12.9.
        lines.take(6).forEachIndexed { i, line ->
            text(cs, if (i == 0) f.body.medium else f.body.regular, size, left, y, line, ink)
            y -= size + 3.4f
        }

    }

    // ---------- Bezugszeilen ----------

    /** "Rechnungsnummer", "Angebotsnummer", … passend zum Titel — nicht zu allem "Rechnungsnummer". */
    private fun numberLabel(titleWord: String): String = when {
        // "Rechnung" matches anywhere, ignoring case, and is tested first, so "Abschlagsrechnung"
        // gets "Rechnungsnummer". The other checks are case-sensitive.
        titleWord.contains("Rechnung", ignoreCase = true) -> "Rechnungsnummer"
        titleWord.startsWith("Angebot") -> "Angebotsnummer"
        titleWord.startsWith("Auftrag") -> "Auftragsnummer"
        titleWord.startsWith("Lieferschein") -> "Lieferscheinnummer"
        titleWord.startsWith("Gutschrift") -> "Gutschriftsnummer"
        // "erinnerung" anywhere, as in "Zahlungserinnerung", also maps to the dunning number.
        titleWord.startsWith("Mahnung") || titleWord.contains("erinnerung") -> "Mahnungsnummer"
        else -> "Nummer"
    }

    // Zeilen des Info-Blocks als Paare aus Begriff und Wert.
    private fun infoRows(ctx: Ctx): List<Pair<String, String>> {
        val d = ctx.document
        val o = ctx.options
        return buildList {
            // A document without a number shows "Entwurf" as its value.
            add(numberLabel(o.titleWord) to (d.number ?: "Entwurf"))
            add("Datum" to GermanFormat.date(d.issueDate))
            o.customerNumber?.takeIf { it.isNotBlank() }?.let { add("Kundennummer" to it) }
            // Leistungszeitraum, sonst Leistungsdatum.
            val period = d.servicePeriod
            val deliveryDate = d.deliveryDate
            // A service period takes precedence; the delivery date is used only when no period is
            // set.
            when {
                period != null -> add("Leistungszeitraum" to "${GermanFormat.date(period.from)} – ${GermanFormat.date(period.to)}")
                deliveryDate != null -> add("Leistungsdatum" to GermanFormat.date(deliveryDate))
            }
            // Fälligkeit nur bei Dokumenten mit Preisen.
            if (o.showPrices) d.dueDate?.let { add("Fällig am" to GermanFormat.date(it)) }

            // Leitweg-ID des Empfängers, ersatzweise seine Käuferreferenz.
            d.buyer.vatId?.takeIf { it.isNotBlank() }?.let { add("Ihre USt-IdNr." to it) }
            (d.buyer.leitwegId ?: d.buyer.buyerReference)?.takeIf { it.isNotBlank() }?.let {
                // The label follows leitwegId being non-null. A blank non-null leitwegId is
                // dropped by takeIf, and buyerReference is then not consulted.
                add((if (d.buyer.leitwegId != null) "Leitweg-ID" else "Ihre Referenz") to it)
            }
            d.seller.contact?.name?.takeIf { it.isNotBlank() }?.let { add("Ansprechpartner" to it) }
        }
    }

    // ---------- Info-Block ----------

    private fun drawInfoBlock(cs: PDPageContentStream, ctx: Ctx) {
        val right = ctx.g.infoRight
        val infoX = ctx.g.infoX
        val f = ctx.fonts
        val rows = infoRows(ctx)
        val top = ctx.g.infoTop

        when (ctx.style.info) {
            InfoBlockStyle.TWO_COLUMN, InfoBlockStyle.BOXED -> {
                val boxed = ctx.style.info == InfoBlockStyle.BOXED
                val lineH = 12.5f
                // The boxed style pulls the value column mm(2.5f) in from the box edge.
                val innerRight = if (boxed) right - mm(2.5f) else right
                // Passen Begriff und Wert in eine Zeile, steht der Wert rechts daneben;
                // sonst wird er umbrochen und unter den Begriff gesetzt.
                val available = innerRight - infoX
                fun rowLayout(label: String, value: String): Triple<String, List<String>, Boolean> {
                    // The row is inline when the label width at 8.5 plus an 8 pt gap plus the
                    // value width at 8.8 fits the available width; otherwise infoValueLines wraps
                    // the value.
                    val inline = width(f.body.regular, 8.5f, label) + 8f + width(f.body.medium, 8.8f, value) <= available
                    return Triple(label, if (inline) listOf(value) else infoValueLines(f.body.medium, 8.8f, value, available), inline)
                }
                val layout = rows.map { (label, value) -> rowLayout(label, value) }

                // Höhe: eine Zeile, wenn der Wert daneben passt; sonst Begriffszeile plus Wertzeilen.
                fun rowHeight(entry: Triple<String, List<String>, Boolean>) =
                    (if (entry.third) lineH else (1 + entry.second.size) * lineH)
                // Example: two inline rows plus one row wrapped into two value lines give 12.5 +
                // 12.5 + 3 × 12.5 = 62.5.
                val height = layout.sumOf { rowHeight(it).toDouble() }.toFloat()
                if (boxed) {
                    // The box is 12 pt taller than its content and starts mm(3f) left of infoX, so
                    // it reaches past the text on both sides.
                    val h = height + 12f
                    // The box takes a light tint of the accent colour when the style has an
                    // accent, and a light gray otherwise.
                    val boxColor = if (ctx.style.accent != null) tint(ctx.accent, 0.92f) else grayColor(0.955f)
                    fillRect(cs, infoX - mm(3f), top - h, (right - infoX) + mm(3f), h, boxColor)
                }
                // The first baseline sits 12 pt below infoTop, which matches the extra height
                // added to the box.
                var y = top - 12f
                for ((label, valueLines, inline) in layout) {
                    text(cs, f.body.regular, 8.5f, infoX, y, label, muted)
                    // Kein Wert in der Begriffszeile (zu breit): der Wert beginnt eine Zeile tiefer.
                    if (!inline) y -= lineH
                    // Jede Wertzeile rechtsbündig in die Spalte.
                    for (valueLine in valueLines) {
                        textRight(cs, f.body.medium, 8.8f, innerRight, y, valueLine, ink)
                        y -= lineH
                    }
                }
            }

            InfoBlockStyle.STACKED -> {
                // Paired fields each take half of the column width.
                val colW = (right - infoX) / 2f
                val labelColor = if (ctx.style.accent != null) ctx.accent else muted

                // Zwei kurze Felder (z. B. Rechnungs- + Kundennummer) sitzen nebeneinander,
                // lange Felder stehen einzeln über die ganze Breite.
                val queue = ArrayDeque(rows)
                // y lives in a FloatRef, one mutable box that is passed to every drawInfoBlockItem
                // call and lowered here after each group.
                val y = Ref.FloatRef().apply { element = top - 7f }
                while (queue.isNotEmpty()) {
                    val first = queue.removeFirst()
                    val second = queue.firstOrNull()
                    var extra = 0
                    // Two rows share a line only when both pass drawInfoBlockNarrow. The second
                    // row is removed from the queue only in that case; otherwise it is examined
                    // again as the next first row.
                    if (drawInfoBlockNarrow(f, colW, first)
                        && second != null && drawInfoBlockNarrow(f, colW, second)
                    ) {
                        queue.removeFirst()
                        drawInfoBlockItem(cs, f, y, labelColor, first, infoX, colW)
                        drawInfoBlockItem(cs, f, y, labelColor, second, infoX + colW, colW)
                    } else {
                        // A full-width item's returned count minus one becomes extra. A return of
                        // 3 gives extra 2 and an advance of 25 + 22 = 47 pt, while paired rows
                        // keep extra at 0.
                        extra = drawInfoBlockItem(cs, f, y, labelColor, first, infoX, right - infoX) - 1
                    }
                    // Gruppenabstand 25 pt, jede weitere Wertzeile 11 pt.
                    y.element -= 25f + extra * 11f
                }
            }
        }
    }

}
