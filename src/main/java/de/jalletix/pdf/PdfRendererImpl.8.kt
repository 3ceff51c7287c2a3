/*
 * Builds the totals block, the handover signature lines and the closing paragraphs of an invoice
 * PDF page. totalsRows turns the document's allowances, per-rate tax summary, prepaid deductions
 * and payable amount into label/value rows. totalsHeight and drawTotals both call it, so the
 * measured and drawn row counts agree. closingParagraphs collects the texts that wrapped breaks
 * into lines, which closingHeight measures and drawClosing draws. Drawing runs downwards from a
 * given top y in points, and drawTotals and drawSignatureLines return the next free y.
 */
package de.jalletix.pdf

import de.jalletix.core.format.GermanFormat
import de.jalletix.model.invoice.InvoiceDocument
import org.apache.pdfbox.pdmodel.PDPageContentStream

class PdfRendererImpl(fontSet: FontSet = FontFactory.standard()) : PdfRenderer {

    // ─── Tokens (colour) ────────────────────────────────────────────────────

    private val ink = grayColor(0.08f)
    private val text2 = grayColor(0.25f)
    private val muted = grayColor(0.42f)
    private val faint = grayColor(0.6f)
    private val white = grayColor(1f)
    /**
     * closingParagraphs also looks for this phrase inside a payment-terms description and replaces
     * it with bankReference's result.
     */
    private val BANK_BELOW = "auf das unten genannte Konto"

    /**
     * Row order is: item sum and allowances (only when allowances exist), then a Netto/USt pair
     * per rate, then Gesamt brutto, deductions, prepaid and Zu zahlen. For one rate with no
     * allowances or prepayments, this yields three rows.
     */
    private fun totalsRows(document: InvoiceDocument): List<TotalsRow> = buildList {
        // Each allowance names the VAT rate it belongs to.
        if (document.allowances.isNotEmpty()) {
            add(TotalsRow("Summe Positionen", GermanFormat.money(document.totals.lineTotal)))
            for (allowance in document.allowances) {
                add(
                    TotalsRow(
                        "abzgl. ${allowance.reason} (${GermanFormat.percent(allowance.vatRate.percent)})",
                        GermanFormat.money(allowance.amount.unaryMinus()),
                    ),
                )
            }
        }
        for (tax in document.taxSummary) {
            // A rate counts as exempt only when it is zero and has a reason; it then prints Netto
            // without a rate and no USt row. A zero rate without a reason still gets an USt row.
            val exempt = tax.vatRate.percent.isZero() && tax.exemptionReason != null
            val rate = if (exempt) "" else " ${GermanFormat.percent(tax.vatRate.percent)}"
            add(TotalsRow("Netto$rate", GermanFormat.money(tax.netBasis)))
            if (!exempt) add(TotalsRow("USt$rate", GermanFormat.money(tax.vatAmount)))
        }
        // An overall net row is added only when there is more than one rate.
        if (document.taxSummary.size > 1) {
            add(TotalsRow("Netto gesamt", GermanFormat.money(document.totals.taxBasis)))
        }
        // drawTotals finds the gross row by this exact label, so changing the text here drops its
        // special styling.
        add(TotalsRow("Gesamt brutto", GermanFormat.money(document.totals.grandTotal), bold = true))
        // Each deducted rate keeps its own Netto/USt split.
        for (deduction in document.prepaidDeductions) {
            val rate = GermanFormat.percent(deduction.vatRate.percent)
            add(
                TotalsRow(
                    "abzgl. ${deduction.invoiceNumber} Netto $rate",
                    GermanFormat.money(deduction.netAmount.unaryMinus()),
                ),
            )
            add(
                TotalsRow(
                    "abzgl. ${deduction.invoiceNumber} USt $rate",
                    GermanFormat.money(deduction.vatAmount.unaryMinus()),
                ),
            )
        }
        // Fallback: a bare prepaid total, only if there are no deduction rows.
        if (document.prepaidDeductions.isEmpty() && !document.totals.prepaid.isZero()) {
            add(TotalsRow("Bereits gezahlt", GermanFormat.money(document.totals.prepaid)))
        }
        // For example, after a prepayment, duePayable is below grandTotal and this second bold row
        // appears.
        if (document.totals.duePayable != document.totals.grandTotal) {
            add(TotalsRow("Zu zahlen", GermanFormat.money(document.totals.duePayable), bold = true))
        }
    }

    /**
     * Shared by totalsHeight and drawTotals, so both space rows identically.
     */
    private val totalsRowH = 15f

    /**
     * With five rows, this reserves 5 × 15 + 36 = 111 points.
     */
    private fun totalsHeight(ctx: Ctx): Float =
        totalsRows(ctx.document).size * totalsRowH + 36f

    private fun drawTotals(cs: PDPageContentStream, ctx: Ctx, top: Float): Float {
        val g = ctx.g
        val s = ctx.style
        val f = ctx.fonts
        val rows = totalsRows(ctx.document)
        val right = g.right
        // The block is 78 mm wide and flush with the right margin.
        val blockW = mm(78f)
        val x0 = right - blockW
        var y = top - 18f
        // Labels and values are inset only in the BOX style, where they sit inside the filled
        // rectangle.
        val padX = if (s.totals == TotalsStyle.BOX) mm(3f) else 0f
        if (s.totals == TotalsStyle.BOX) {
            // The box reaches 13 points above the first baseline. With four rows, h = 74, so it
            // spans from y − 61 to y + 13.
            val h = rows.size * totalsRowH + 14f
            fillRect(
                cs, x0, y + 13f - h, blockW, h,
                if (s.accent != null) tint(ctx.accent, 0.92f) else grayColor(0.955f),
            )
        }
        for (row in rows) {
            // The label is the only way the gross row is recognized.
            val isGross = row.label == "Gesamt brutto"
            if (row.bold && isGross) {
                // The gross line separates the tax breakdown above it from the
                // payable amount below; its treatment carries the style on its own.
                when (s.totals) {
                    TotalsStyle.ACCENT_BAR -> {
                        // The accent bar draws its own white label and value on a 21-point band.
                        // continue then skips the shared row drawing, and the extra 6 points clear
                        // the band.
                        y -= 3f
                        fillRect(cs, x0, y - 6.5f, blockW, 21f, ctx.accent)
                        text(cs, f.head.bold, 11f, x0 + mm(3f), y, row.label, white)
                        textRight(cs, f.head.bold, 11.5f, right - mm(3f), y, row.value, white)
                        y -= totalsRowH + 6f
                        continue
                    }
                    TotalsStyle.PLAIN, TotalsStyle.DOUBLE_UNDERLINE -> {
                        // The rule sits 11 points above the gross baseline, and the 3-point drop
                        // opens space below it.
                        rule(cs, x0, y + 11f, right, 0.7f, ink)
                        y -= 3f
                    }
                    TotalsStyle.BOX -> {
                        rule(cs, x0 + padX, y + 11f, right - padX, 0.6f, if (s.accent != null) ctx.accent else ink)
                        y -= 3f
                    }
                }
            }
            val size = if (row.bold) 11.5f else 9.5f
            val font = if (row.bold) f.head.bold else f.body.regular
            // Bold rows use the heading font for values; otherwise monoNumbers selects the mono
            // face.
            val valueFont = if (row.bold) f.head.bold else if (s.monoNumbers) f.mono else f.body.medium
            text(cs, font, size, x0 + padX, y, row.label, if (row.bold) ink else muted)
            textRight(cs, valueFont, size, right - padX, y, row.value, ink)
            // The double underline spans only the value's width, at 4 and 6.2 points below the
            // baseline.
            if (isGross && s.totals == TotalsStyle.DOUBLE_UNDERLINE) {
                val vw = width(valueFont, size, row.value)
                rule(cs, right - vw, y - 4f, right, 0.6f, ink)
                rule(cs, right - vw, y - 6.2f, right, 0.6f, ink)
            }
            y -= totalsRowH
        }
        return y - 4f
    }

    /** Handover protocol: two signature lines. */
    private fun drawSignatureLines(cs: PDPageContentStream, ctx: Ctx, top: Float): Float {
        val g = ctx.g
        // Two 60 mm lines sit at the left and right margins, 40 points below top, with labels 11
        // points beneath them.
        val y = top - 40f
        rule(cs, g.left, y, g.left + mm(60f), 0.7f, faint)
        text(cs, ctx.fonts.body.regular, 8.5f, g.left, y - 11f, "Übergeben", muted)
        rule(cs, g.right - mm(60f), y, g.right, 0.7f, faint)
        text(cs, ctx.fonts.body.regular, 8.5f, g.right - mm(60f), y - 11f, "Erhalten", muted)
        return y - 20f
    }

    /**
     * The closing paragraphs below the totals.
     *
     * The payment sentence comes first, only when prices are shown: the payment
     * terms' own description if it is not blank, otherwise a transfer request
     * with the amount due and the due date. Legal texts, notes and the closing
     * text follow.
     *
     * The second element is the paragraph's emphasis flag: legal texts are
     * rendered emphasized so they stay visually separable from free prose.
     */
    private fun closingParagraphs(ctx: Ctx): List<Pair<String, Boolean>> {
        val d = ctx.document
        // Requires prices to be shown and a description that is not blank.
        val terms = ctx.options.showPrices &&
            d.paymentTerms?.description?.takeIf(String::isNotBlank) != null
        val payment = when {
            terms -> d.paymentTerms?.description
            // Due date sentence; left out when no amount is owed.
            ctx.options.showPrices -> d.dueDate?.takeIf { d.totals.duePayable.isPositive() }
                ?.let { due ->
                    val bank = if (d.paymentTerms?.iban != null) " ${bankReference(ctx)}" else ""
                    // Without a document number, the sentence simply ends with a period.
                    val reference = d.number?.let { " unter Angabe der ${numberLabel(ctx.options.titleWord)} $it." } ?: "."
                    "Bitte überweisen Sie den Betrag von ${GermanFormat.money(d.totals.duePayable)} bis zum " +
                        "${GermanFormat.date(due)}$bank$reference"
                }
            else -> null
        }
        return buildList {
            // A terms description containing BANK_BELOW gets the spelled-out account; when
            // bankReference returns BANK_BELOW itself, the text is unchanged.
            payment?.let { add(it.replace(BANK_BELOW, bankReference(ctx)) to false) }
            // Legal texts are flagged true, so they are drawn in the medium font and ink colour.
            d.legalTexts.filter(String::isNotBlank).forEach { add(it to true) }
            d.notes.filter(String::isNotBlank).forEach { add(it to false) }
            ctx.options.closingText?.takeIf(String::isNotBlank)?.let { add(it to false) }
        }
    }

    /** The spelled-out account reference, or [BANK_BELOW] once the bank details are printed or no IBAN is given. */
    private fun bankReference(ctx: Ctx): String {
        val paper = ctx.paper
        val iban = ctx.document.paymentTerms?.iban?.takeIf(String::isNotBlank)
        // The IBAN is spelled out only while the bank details are not yet printed and the IBAN is
        // not blank.
        if (!ctx.bankPrinted && iban != null) {
            val bic = ctx.document.paymentTerms?.bic?.takeIf(String::isNotBlank)
            return "auf das Konto IBAN ${GermanFormat.iban(iban)}${bic?.let { " (BIC $it)" } ?: ""}"
        }
        return BANK_BELOW
    }

    /**
     * Emphasized paragraphs are wrapped with the medium font, so their line breaks match the font
     * drawClosing uses.
     */
    private fun wrapped(ctx: Ctx, paragraphs: List<Pair<String, Boolean>>): List<Pair<List<String>, Boolean>> =
        paragraphs.map { (t, bold) ->
            TextMetrics.wrap(t, if (bold) ctx.fonts.body.medium else ctx.fonts.body.regular, ctx.style.bodySize - 0.5f, ctx.g.contentWidth) to bold
        }

    private fun closingHeight(ctx: Ctx, paragraphs: List<Pair<String, Boolean>>): Float =
        wrapped(ctx, paragraphs).sumOf { (lines, _) -> (lines.size * (ctx.style.bodySize + 3.5f) + 6f).toDouble() }.toFloat()

    private fun drawClosing(cs: PDPageContentStream, ctx: Ctx, paragraphs: List<Pair<String, Boolean>>, top: Float) {
        val g = ctx.g
        // The first baseline sits 10 points below top.
        var y = top - 10f
        for ((lines, bold) in wrapped(ctx, paragraphs)) {
            for (l in lines) {
                // Emphasized lines use ink and the rest use text2.
                text(cs, if (bold) ctx.fonts.body.medium else ctx.fonts.body.regular, ctx.style.bodySize - 0.5f, g.left, y, l, if (bold) ink else text2)
                y -= ctx.style.bodySize - 0.5f + 4f
            }
            y -= 6f
        }
    }

}
