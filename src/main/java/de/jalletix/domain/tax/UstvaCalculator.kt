/*
 * Builds the rows of the German advance VAT return for a date range. It first adds the persisted
 * ledger VAT lines. Sales-document lines that the cash-basis engine owns are skipped there and
 * enter instead as synthetic lines built from CashBasisLedger recognitions, so each amount is
 * counted once. Accumulator sums base and tax per Kz key and per entry, and finish rounds bases
 * down to full euros and derives form tax for fixed-rate rows. compute applies company settings
 * and, in a December return under Dauerfristverlängerung, adds a Kz 39 row and subtracts it from
 * the payable total.
 */
package de.jalletix.domain.tax

import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.domain.reporting.CashBasisLedger
import de.jalletix.domain.reporting.CbEntryKind
import de.jalletix.domain.reporting.CbGroupInfo
import de.jalletix.domain.reporting.CbSide
import de.jalletix.domain.reporting.proportionalCents
import de.jalletix.domain.reporting.toCents

import kotlinx.datetime.LocalDate

/**
 * Umsatzsteuer-Voranmeldung: accumulates the persisted VAT lines (Soll) and the
 * cash-basis recognitions (Ist) into the per-Kz rows of the form.
 */
object UstvaCalculator {

    /** Rows whose tax is derived from the (full-euro) base at the form rate. */
    private val TAX_ON_BASE_ROW = setOf("81", "86", "89", "93")

    /**
     * Keys match TAX_ON_BASE_ROW; finish multiplies the truncated base by the rate, e.g. a base of
     * 100000 cents in Kz 81 gives 100000 * 19 / 100 = 19000 cents of form tax.
     */
    private val FORM_RATE_PERCENT = mapOf(
        "81" to 19L,
        "86" to 7L,
        "89" to 19L,
        "93" to 7L,
    )

    fun compute(
        db: JalleTixDatabase,
        companyId: String,
        period: TaxPeriodKey,
        basisOverride: VatBasis? = null,
    ): UstvaReport {
        // executeAsOne expects exactly one company row for the id.
        val company = db.companyQueries.selectCompanyById(companyId).executeAsOne()
        // An explicit override wins; otherwise any stored value other than "IST" falls back to
        // SOLL.
        val basis = basisOverride ?: if (company.vat_period_basis == "IST") VatBasis.IST else VatBasis.SOLL
        val settings = TaxSettingsRepository.load(db, companyId)
        // Kleinunternehmer or non-liable companies get no input tax deduction, so computeFigures
        // is told to drop VST lines.
        val noDeduction = company.kleinunternehmer || !company.vat_liable
        val figures = computeFigures(db, companyId, period.range(), basis, !noDeduction)

        // The special prepayment is settled in the December return under Dauerfristverlängerung.
        val special = if (settings.dauerfristverlaengerung && period.type == TaxPeriodType.MONTH &&
            period.number == 12 && !noDeduction
        ) {
            // A configured amount wins, even zero; only a null setting triggers recomputing last
            // year's twelve months with the same basis.
            settings.sondervorauszahlungCents ?: specialPrepaymentFromYear(db, companyId, period.year - 1, basis)
        } else {
            0L
        }

        // The Kz 39 row is only added when nonzero and is re-sorted into catalog order.
        val rows = if (special != 0L) {
            (figures.rows + UstvaRow(UstvaCatalog.byKey("39"), null, special, emptyList()))
                .sortedBy { UstvaCatalog.order(it.kz.key) }
        } else {
            figures.rows
        }

        // Some rows are owed even without VAT liability.
        val owed = figures.rows.any {
            it.kz.key in UstvaCatalog.OWED_WITHOUT_LIABILITY &&
                ((it.taxCents ?: 0L) != 0L || (it.baseCents ?: 0L) != 0L)
        }

        // The payable total is reduced by the prepayment, e.g. 50000 payable with 12000 special
        // gives 38000.
        return UstvaReport(
            period,
            period.range(),
            basis,
            noDeduction && !owed,
            rows,
            figures.outputTaxCents,
            figures.inputTaxCents,
            figures.payableCents - special,
            period.dueDate(settings.dauerfristverlaengerung),
            special,
            figures.ledgerOutputTaxCents,
        )
    }

    /** One eleventh of the previous year's positive payable sum. */
    fun specialPrepaymentFromYear(db: JalleTixDatabase, companyId: String, year: Int, basis: VatBasis): Long {
        // Each month is computed on its own with input tax deduction enabled by default.
        val sum = (1..12).sumOf {
            computeFigures(db, companyId, TaxPeriodKey.month(year, it).range(), basis).payableCents
        }
        // A zero or negative yearly sum yields no prepayment.
        return if (sum <= 0L) 0L else proportionalCents(sum, 1L, 11L)
    }

    fun computeFigures(
        db: JalleTixDatabase,
        companyId: String,
        range: DateRange,
        basis: VatBasis,
        deductInputTax: Boolean = true,
    ): UstvaFigures {
        // Lines whose base Kz is in VatLine.IST_KZ are candidates for the cash-basis engine.
        fun engineLine(kzBase: Long?): Boolean = kzBase in VatLine.IST_KZ

        // Under IST every sales group is engine-handled; under SOLL only groups with doc type
        // ABSCHLAGSRECHNUNG are.
        fun engineGroup(g: CbGroupInfo): Boolean =
            g.side == CbSide.SALES && (basis == VatBasis.IST || g.docType == "ABSCHLAGSRECHNUNG")

        val soll = db.taxQueries.selectVatLines(companyId, range.from, range.to).executeAsList().map { r ->
            VatLine(
                r.entry_id, r.booking_date, r.description, r.reference, r.reverses_entry_id, r.account_type, r.euer_category, r.account_role, r.partner_type,
                toCents(r.debit), toCents(r.credit), r.ustva_kz_base, r.ustva_kz_tax, r.tax_kind,
            )
        }

        val cash = CashBasisLedger.load(db, companyId, range)
        // Lets each ledger line find its cash-basis entry by entry id.
        val entries = cash.entriesInRange.associateBy { it.id }
        val acc = Accumulator()

        for (l in soll) {
            if (!deductInputTax && l.taxKind == "VST") continue
            val entry = entries[l.entryId]
            // Sales documents handled by the cash-basis engine are added from the recognitions below.
            if (engineLine(l.kzBase) && entry != null && entry.kind == CbEntryKind.DOCUMENT &&
                entry.documentSideOf == CbSide.SALES
            ) {
                // Skipping here avoids double counting, because the same document's amounts come
                // back through the recognitions loop.
                val group = cash.groupOf(entry.documentId)
                if (group != null && engineGroup(group)) continue
            }
            acc.add(l, l.bookingDate, baseOf(l), taxOf(l))
        }

        // The third argument passes the group's fullyRecognisedFrom only under SOLL and null under
        // IST.
        val recognised = cash.recognitions(
            { it.taxCode != null && engineLine(it.kzBase) },
            ::engineGroup,
            { g -> if (basis == VatBasis.SOLL) g.fullyRecognisedFrom else null },
        )
        for (r in recognised) {
            val c = r.line
            // Positive recognised cents become debit and negative cents become credit, so
            // naturalCents treats these lines like ledger lines; the reference falls back to the
            // group number.
            val v = VatLine(
                r.eventEntryId,
                r.date,
                r.eventDescription,
                r.eventReference ?: r.group.number,
                null,
                c.accountType,
                c.euerCategory,
                c.accountRole,
                c.partnerType,
                if (r.cents > 0L) r.cents else 0L,
                if (r.cents < 0L) -r.cents else 0L,
                c.kzBase,
                c.kzTax,
                c.taxKind,
            )
            acc.add(v, r.date, baseOf(v), taxOf(v))
        }
        return acc.finish()
    }

    /**
     * Non-tax lines yield null, which Accumulator.add ignores.
     */
    private fun taxOf(l: VatLine): Long? = if (l.isTaxLine) l.naturalCents() else null

    private fun baseOf(l: VatLine): Long? = if (l.isBaseLine) l.naturalCents() else null

    /** Rounds cents down to full euros (towards negative infinity). */
    fun truncateToFullEuros(cents: Long): Long {
        // Integer division rounds towards zero, so negatives need one more euro: -250 gives euros
        // -2 and remainder -50, hence -300, while 250 gives 200.
        val euros = cents / 100
        return (if (cents < 0L && cents % 100 != 0L) euros - 1L else euros) * 100
    }

    private class Accumulator {

        fun add(l: VatLine, date: LocalDate, base: Long?, tax: Long?) {
            // Tax lines are keyed by their base Kz when present, so the tax lands in the same row
            // as its base; otherwise the tax Kz is used.
            val key: String = if (l.isTaxLine) {
                if (tax == null) return
                (l.kzBase ?: l.kzTax)?.toString() ?: return
            } else {
                // Base lines without a base Kz are dropped.
                if (base == null || l.kzBase == null) return
                l.kzBase.toString()
            }
            val cat = UstvaCatalog.byKey(key)
            val row = rows.getOrPut(key) { RowAcc(cat) }
            if (base != null) {
                row.base += base
                row.hasBase = true
            }
            if (tax != null) {
                row.tax += tax
                row.hasTax = true
            }
            // Several lines of one entry sum into one contribution that keeps the first line's
            // date, description and reference.
            val c = row.entries.getOrPut(l.entryId) {
                Contribution(date = date, description = l.description, reference = l.reference)
            }
            if (base != null) c.base += base
            if (tax != null) c.tax += tax
        }

        private val rows = HashMap<String, RowAcc>()

        fun finish(): UstvaFigures {
            // Rows marked alwaysShow exist even when nothing was booked.
            for (cat in UstvaCatalog.rows) {
                if (cat.alwaysShow) rows.getOrPut(cat.key) { RowAcc(cat) }
            }
            var output = 0L
            var input = 0L
            var ledgerOutput = 0L
            // A row survives if it is always shown, has a nonzero sum, or has any contributions,
            // even ones that cancel out.
            val result = rows.values
                .filter { it.kz.alwaysShow || it.base != 0L || it.tax != 0L || it.entries.isNotEmpty() }
                .sortedBy { UstvaCatalog.order(it.kz.key) }
                .map { r ->
                    val hasBaseKz = r.kz.baseKz != null
                    // The tax column is shown when tax was booked, the row has a tax Kz, is an
                    // input row, or is a fixed-rate row.
                    val hasTaxAmount = r.hasTax || r.kz.taxKz != null ||
                        r.kz.direction == UstvaDirection.INPUT || r.kz.key in TAX_ON_BASE_ROW
                    val base = if (hasBaseKz) truncateToFullEuros(r.base) else null
                    // Fixed-rate rows take tax from the truncated base, which is 0 when there is
                    // no base; other rows keep the booked tax.
                    val formTax = FORM_RATE_PERCENT[r.kz.key]?.let { rate -> (base ?: 0L) * rate / 100 } ?: r.tax
                    if (hasTaxAmount) {
                        // Output totals use form tax, while ledgerOutput keeps the booked tax, so
                        // both figures are reported.
                        if (r.kz.direction == UstvaDirection.OUTPUT) {
                            output += formTax
                            ledgerOutput += r.tax
                        } else {
                            // Input tax is always the booked sum, never recomputed.
                            input += r.tax
                        }
                    }
                    // The last argument carries the booked tax only for fixed-rate rows, next to
                    // the derived form tax.
                    UstvaRow(
                        r.kz,
                        base,
                        if (hasTaxAmount) formTax else null,
                        r.entries.entries
                            .sortedWith(compareBy({ it.value.date }, { it.key }))
                            .map { (id, c) -> UstvaEntryRef(id, c.date, c.description, c.reference, c.base, c.tax) },
                        if (hasTaxAmount && FORM_RATE_PERCENT.containsKey(r.kz.key)) r.tax else null,
                    )
                }
            return UstvaFigures(result, output, input, ledgerOutput)
        }
    }

    private class Contribution(
        var base: Long = 0L,
        var tax: Long = 0L,
        val date: LocalDate,
        val description: String,
        val reference: String?,
    )

    /**
     * hasBase and hasTax record that an amount was added even when the sums cancel to zero.
     */
    private class RowAcc(val kz: UstvaKz) {
        var base: Long = 0L
        var tax: Long = 0L
        var hasBase: Boolean = false
        var hasTax: Boolean = false
        /**
         * Insertion order is not relied on; finish sorts contributions by date, then entry id.
         */
        val entries = LinkedHashMap<String, Contribution>()
    }
}
