/*
 * Maps a SalesDocument to the InvoiceDocument model used by PDF and e-invoice output, and
 * classifies NumberSequenceDocType values. build keeps only item lines and recomputes each line's
 * net before the document discount. From that net it derives line allowances, and it groups the
 * remaining gap to the stored nets into one document allowance per VAT category and rate. The tax
 * summary, tax basis, tax and grand totals are copied from the document, and notes are assembled
 * from correction, prepaid deductions, bank data and free text.
 */
package de.jalletix.domain.sales

import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.model.invoice.InvoiceTypeCode
import de.jalletix.core.format.GermanFormat
import de.jalletix.core.money.Money
import de.jalletix.core.money.MoneyMath
import de.jalletix.core.money.VatRate
import de.jalletix.data.Company
import de.jalletix.model.invoice.DocumentAllowance
import de.jalletix.model.invoice.InvoiceDocument
import de.jalletix.model.invoice.InvoiceLine
import de.jalletix.model.invoice.InvoiceTaxSummaryEntry
import de.jalletix.model.invoice.InvoiceTotals
import de.jalletix.model.invoice.Party
import de.jalletix.model.invoice.PaymentTerms
import de.jalletix.model.invoice.PrecedingInvoiceReference
import de.jalletix.model.invoice.PrepaidDeduction
import de.jalletix.model.invoice.ServicePeriod
import de.jalletix.model.invoice.VatCategoryCode
import kotlinx.datetime.LocalDate

/**
 * Only the four invoice-family types map to a code; a null result makes SalesExportUseCase refuse
 * e-invoice export, and build substitutes COMMERCIAL_INVOICE for it.
 */
fun NumberSequenceDocType.toInvoiceTypeCodeOrNull(): InvoiceTypeCode? = when (this) {
    NumberSequenceDocType.RECHNUNG -> InvoiceTypeCode.COMMERCIAL_INVOICE
    NumberSequenceDocType.ABSCHLAGSRECHNUNG -> InvoiceTypeCode.PARTIAL_INVOICE
    NumberSequenceDocType.SCHLUSSRECHNUNG -> InvoiceTypeCode.FINAL_INVOICE
    NumberSequenceDocType.GUTSCHRIFT -> InvoiceTypeCode.CREDIT_NOTE
    else -> null
}

/**
 * Whether documents of this type need a concrete `due_date`: the invoice family and
 * dunning letters.
 */
fun NumberSequenceDocType.needsDueDate(): Boolean =
    this == NumberSequenceDocType.RECHNUNG ||
        this == NumberSequenceDocType.ABSCHLAGSRECHNUNG ||
        this == NumberSequenceDocType.SCHLUSSRECHNUNG ||
        this == NumberSequenceDocType.MAHNUNG

/** Human title word for the document ("Rechnung", "Angebot", "Auftragsbestätigung", …). */
fun NumberSequenceDocType.titleWord(): String = when (this) {
    // There is no else branch, so each NumberSequenceDocType value must have a title here for this
    // to compile.
    NumberSequenceDocType.RECHNUNG -> "Rechnung"
    NumberSequenceDocType.ABSCHLAGSRECHNUNG -> "Abschlagsrechnung"
    NumberSequenceDocType.SCHLUSSRECHNUNG -> "Schlussrechnung"
    NumberSequenceDocType.GUTSCHRIFT -> "Gutschrift"
    NumberSequenceDocType.ANGEBOT -> "Angebot"
    NumberSequenceDocType.AUFTRAGSBESTAETIGUNG -> "Auftragsbestätigung"
    NumberSequenceDocType.LIEFERSCHEIN -> "Lieferschein"
    NumberSequenceDocType.MAHNUNG -> "Mahnung"
}

object SalesInvoiceDocumentMapper {

    /**
     * Supplies an exemption reason code only when a tax summary row carries none; every other
     * category, including STANDARD, gives null.
     */
    fun vatexFor(category: VatCategoryCode): String? = when (category) {
        VatCategoryCode.INTRA_COMMUNITY -> "VATEX-EU-IC"
        VatCategoryCode.REVERSE_CHARGE  -> "VATEX-EU-AE"
        VatCategoryCode.EXPORT          -> "VATEX-EU-G"
        VatCategoryCode.OUT_OF_SCOPE    -> "VATEX-EU-O"
        else                            -> null
    }

    fun build(
        doc: SalesDocument,
        seller: Party,
        buyer: Party,
        company: Company,
        precedingInvoiceNumber: String? = null,
        precedingInvoiceDate: LocalDate? = null,
        correctionReason: String? = null,
        prepaidDeductions: List<PrepaidDeduction> = emptyList(),
        pdfTemplate: String? = null,
    ): InvoiceDocument {
        // A dunning letter refers to its invoice through correctsDocumentId but corrects nothing,
        // and its 0 % lines carry no tax notice.
        val dunning = doc.docType == NumberSequenceDocType.MAHNUNG
        // Dropping the number for MAHNUNG removes both the correction note and the
        // preceding-invoice reference built from it.
        val preceding = precedingInvoiceNumber.takeUnless { dunning }
        // Distinct exemption texts from the tax summary
        val legalTexts = if (dunning) emptyList() else doc.taxSummary.mapNotNull { it.exemptionReason }.distinct()

        // No IBAN means no bank line, even when BIC or bank name is set; the IBAN appears here as
        // stored, but without spaces in PaymentTerms below.
        val bankLine = company.iban?.let { "IBAN $it" + (company.bic?.let { " · BIC $it" } ?: "") +
            (company.bank_name?.let { " · $it" } ?: "") }

        val deductionNotes = prepaidDeductions.map {
            "Abzüglich Abschlagsrechnung ${it.invoiceNumber}" +
                (it.issueDate?.let { d -> " vom ${GermanFormat.date(d)}" } ?: "") +
                ": Entgelt ${GermanFormat.money(it.netAmount)} (${it.vatCategory.code} ${GermanFormat.percent(it.vatRate.percent)}), " +
                "USt ${GermanFormat.money(it.vatAmount)}"
        }

        val correctionNote = if (preceding != null)
            "Korrektur zu Rechnung $preceding" +
                (precedingInvoiceDate?.let { " vom ${GermanFormat.date(it)}" } ?: "") +
                ((correctionReason ?: doc.reason)?.let { ". Grund: $it" } ?: "")
        else null

        // Notes are ordered correction, deductions, bank line, free notes, and null entries are
        // dropped.
        val notes = listOfNotNull(correctionNote) + deductionNotes + listOfNotNull(bankLine, doc.notes)

        // A zero percentage counts as no document discount.
        val docDiscount = doc.documentDiscountPercent?.takeIf { !it.isZero }

        // Item lines with their own allowances and the net before any document allowance
        data class Mapped(val source: SalesLine, val line: InvoiceLine, val netBeforeDocAllowance: Money)
        // Only ITEM lines reach the invoice; every other line type is left out of the lines and
        // out of all sums below.
        val itemLines = doc.lines.filter { it.lineType == SalesLineType.ITEM }
        val mapped = itemLines.map { l ->
            val base = MoneyMath.lineNet(l.quantity, l.unitPrice)
            // afterLine applies the line's own percent and amount discounts but not the document
            // discount; the stored l.net is treated as the net after the document discount (see
            // afterSum below).
            val afterLine = MoneyMath.lineNet(l.quantity, l.unitPrice, l.discountPercent, l.discountAmount)
            // without a document discount the stored line net is kept when it matches
            val preDocAllowance = if (docDiscount == null && afterLine == l.net) l.net else afterLine
            // Example: 2 × 50,00 gives base 100,00, and a 10 % line discount gives 90,00 before
            // the document allowance, so the line allowance is 10,00 with reason "Rabatt" plus the
            // formatted percent. A zero or negative difference produces no allowance.
            val lineAllowance = base.minus(preDocAllowance)
            Mapped(l, InvoiceLine(
                id = l.id,
                name = l.name,
                description = l.description,
                quantity = l.quantity,
                unitCode = l.unitCode ?: "H87",
                unitPrice = l.unitPrice,
                net = preDocAllowance,
                vatCategory = l.vatCategory ?: VatCategoryCode.STANDARD,
                vatRate = l.vatRate ?: VatRate.ZERO,
                discountPercent = l.discountPercent,
                discountAmount = l.discountAmount,
                lineAllowance = if (lineAllowance.isPositive) lineAllowance else null,
                lineAllowanceReason = if (lineAllowance.isPositive)
                    l.discountPercent?.let { dp -> if (!dp.isZero) "Rabatt ${GermanFormat.percent(dp)}" else "Nachlass" }
                    ?: "Nachlass"
                else null,
            ), preDocAllowance)
        }

        // Document-level allowances, one per VAT category and rate
        val allowances = mapped.groupBy { it.line.vatCategory to it.line.vatRate }.mapNotNull { (key, grp) ->
            val preSum = grp.fold(Money.zero(doc.currency)) { acc, m -> acc + m.netBeforeDocAllowance }
            // afterSum uses the stored line nets, so the document allowance is however far the
            // stored nets fall below the recomputed ones.
            val afterSum = grp.fold(Money.zero(doc.currency)) { acc, m -> acc + m.source.net }
            // Example with a 10 % document discount: recomputed nets 90,00 and 60,00 in one group
            // and stored nets 81,00 and 54,00 give preSum 150,00, afterSum 135,00 and one
            // allowance of 15,00 with base 150,00.
            val amount = preSum.minus(afterSum)
            // A group whose stored nets are not below the recomputed ones gets no allowance;
            // without a document discount, a positive difference still yields an allowance with
            // reason "Nachlass" and no percent or base.
            if (!amount.isPositive) null else DocumentAllowance(
                amount = amount,
                vatCategory = key.first,
                vatRate = key.second,
                reason = docDiscount?.let { "Rabatt ${GermanFormat.percent(it)}" } ?: "Nachlass",
                percent = docDiscount,
                baseAmount = if (docDiscount != null) preSum else null,
            )
        }

        // Sum of the item nets before document allowances; taxBasis, taxTotal and grandTotal below
        // are copied from the document, not recomputed from these sums.
        val lineTotal = mapped.fold(Money.zero(doc.currency)) { acc, m -> acc + m.line.net }
        val docAllowanceTotal = allowances.fold(Money.zero(doc.currency)) { acc, a -> acc + a.amount }

        // Non-invoice types fall back to COMMERCIAL_INVOICE; the document's buyer reference and
        // Leitweg-ID override the party's own values when set.
        return InvoiceDocument(
            id = doc.id,
            typeCode = doc.docType.toInvoiceTypeCodeOrNull() ?: InvoiceTypeCode.COMMERCIAL_INVOICE,
            number = doc.number,
            issueDate = doc.issueDate,
            servicePeriod = doc.servicePeriod?.let { ServicePeriod(it.from, it.to) },
            dueDate = doc.dueDate,
            seller = seller,
            buyer = buyer.copy(
                buyerReference = doc.buyerReference ?: buyer.buyerReference,
                leitwegId = doc.leitwegId ?: buyer.leitwegId,
            ),
            paymentTerms = PaymentTerms(
                description = paymentTermsText(doc),
                dueDate = doc.dueDate,
                iban = company.iban?.replace(" ", ""),
                bic = company.bic,
            ),
            lines = mapped.map { it.line },
            taxSummary = doc.taxSummary.map {
                // Tax rows are copied as they are, and vatexFor fills only a missing exemption
                // code.
                InvoiceTaxSummaryEntry(
                    vatCategory = it.vatCategory,
                    vatRate = it.vatRate,
                    netBasis = it.netBasis,
                    vatAmount = it.vatAmount,
                    exemptionReason = it.exemptionReason,
                    exemptionReasonCode = it.exemptionReasonCode ?: vatexFor(it.vatCategory),
                )
            },
            totals = InvoiceTotals(
                lineTotal = lineTotal,
                allowanceTotal = docAllowanceTotal,
                taxBasis = doc.subtotalNet,
                taxTotal = doc.taxTotal,
                grandTotal = doc.grandTotal,
                prepaid = doc.prepaid,
                duePayable = doc.duePayable,
            ),
            notes = notes,
            legalTexts = legalTexts,
            currency = doc.currency,
            precedingInvoiceReference = preceding?.let {
                PrecedingInvoiceReference(it, precedingInvoiceDate, correctionReason ?: doc.reason)
            },
            deliveryDate = if (doc.servicePeriod == null) doc.issueDate else null,
            allowances = allowances,
            prepaidDeductions = prepaidDeductions,
            // Optional alternate PDF template.
            pdfTemplate = pdfTemplate,
        )
    }

    /**
     * Credit notes get a fixed settlement text regardless of due date; for other types the text
     * depends on the days between issue date and due date.
     */
    private fun paymentTermsText(doc: SalesDocument): String? {
        if (doc.docType == NumberSequenceDocType.GUTSCHRIFT) {
            return "Der Betrag wird mit offenen Rechnungen verrechnet oder erstattet."
        }
        // No due date means no payment-terms description.
        val due = doc.dueDate ?: return null
        val days = (due.toEpochDaysCompat() - doc.issueDate.toEpochDaysCompat())
        // Example: a due date 14 days after issue gives "Zahlbar innerhalb 14 Tagen ohne Abzug,
        // fällig am" plus the formatted date; a due date on or before the issue date gives
        // "Zahlbar sofort ohne Abzug.".
        return if (days > 0) "Zahlbar innerhalb $days Tagen ohne Abzug, fällig am ${GermanFormat.date(due)}." else "Zahlbar sofort ohne Abzug."
    }

    /**
     * Widened to Long so the day difference is computed the same way whatever integer type
     * toEpochDays returns.
     */
    private fun LocalDate.toEpochDaysCompat(): Long = toEpochDays().toLong()
}
