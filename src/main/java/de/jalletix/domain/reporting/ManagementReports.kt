/*
 * Builds read-only management reports for one date range: revenue, expenses, profit, cash flow and
 * a customer ranking. Each database entry point loads its data and hands it to a FromLines or
 * FromEur function that only computes over the loaded list, so those functions can also be called
 * with lines loaded elsewhere. The data comes from PlLedger.load, from EÜR items for profit in
 * EUER mode, and from bank and cash queries for cash flow. Monthly series follow
 * monthKeysIn(range), so months with no data still get a zero row. Breakdowns go through
 * groupRows, given a key, label and amount selector per report.
 */
package de.jalletix.domain.reporting

import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.domain.tax.DateRange
import kotlinx.datetime.daysUntil

/**
 * Management-Berichte pro Abrechnungsperiode (Einnahmen, Ausgaben, Gewinn,
 * Liquidität, Kundenranking) — jeder als Mutations-freie Funktion über das
 * Ledger ([PlLedger]), die EÜR-Posten bzw. Bank- und Kassenbewegungen.
 */
object ManagementReports {

    // ─── Einnahmenbericht ───────────────────────────────────────────────

    fun revenue(
        db: JalleTixDatabase,
        companyId: String,
        range: DateRange,
        filter: RevenueFilter = RevenueFilter(),
    ): RevenueReport = revenueFromLines(range, PlLedger.load(db, companyId, range), filter)

    /** Berechnet den Bericht aus bereits geladenen Zeilen. */
    fun revenueFromLines(
        range: DateRange,
        all: List<PlLine>,
        filter: RevenueFilter = RevenueFilter(),
    ): RevenueReport {
        val incomeEntries = all.filter { it.isRevenue }.map { it.entryId }.toSet()
        // Built from all revenue lines, not the filtered ones, so the choices stay the same while
        // a filter is active. If a customerId repeats, associate keeps the last name, and a
        // missing name sorts as an empty string.
        val customerOptions = all.filter { it.isRevenue && it.customerId != null }
            .associate { it.customerId!! to (it.customerName ?: "") }
            .toList().sortedBy { it.second.lowercase() }
        // Also unfiltered. distinctBy keeps the first label per tax-type key.
        val taxTypeOptions = all.filter { it.isRevenue }
            .map { ReportLabels.taxType(it.taxCode) }
            .distinctBy { it.key }
            .sortedBy { it.label }

        val revenue = all.filter { it.isRevenue && matches(filter, it) }
        // VAT lines are checked against the filter using their own customerId and taxCode, not
        // those of the matching revenue line.
        val vat = all.filter { it.isVat && it.entryId in incomeEntries && matches(filter, it) }

        // Each month rescans the whole filtered list. Lines whose month key is outside the range
        // are never counted.
        val months = monthKeysIn(range).map { own ->
            val rev = revenue.filter { monthKeyOf(it.bookingDate) == own }
            val vatLines = vat.filter { monthKeyOf(it.bookingDate) == own }
            // invoiceCount only counts entries whose revenue in this month sums above zero, so an
            // entry netting to 0 or less is left out of the count. It is still listed in entries,
            // with its summed cents and the first line's reference data.
            RevenueMonthRow(
                monthKey = own,
                netCents = rev.sumOf { it.revenueCents },
                vatCents = vatLines.sumOf { it.vatCents },
                invoiceCount = rev.groupBy { it.entryId }
                    .count { (_, ls) -> ls.sumOf { it.revenueCents } > 0L },
                entries = rev.groupBy { it.entryId }
                    .map { (_, ls) -> ls.first().toRef(ls.sumOf { it.revenueCents }) }
                    .sortedWith(compareBy({ it.bookingDate }, { it.entryId })),
            )
        }
        // Revenue lines without a customerId share the NO_CUSTOMER bucket. A blank or missing name
        // is shown as NO_CUSTOMER_LABEL.
        val byCustomer = groupRows(
            lines = revenue,
            keyOf = { it.customerId ?: NO_CUSTOMER },
            labelOf = { it.customerName?.takeIf(String::isNotBlank) ?: NO_CUSTOMER_LABEL },
            centsOf = { it.revenueCents },
        )
        val byTaxType = groupRows(
            lines = revenue,
            keyOf = { ReportLabels.taxType(it.taxCode).key },
            labelOf = { ReportLabels.taxType(it.taxCode).label },
            centsOf = { it.revenueCents },
        )
        // The applied filter and the unfiltered option lists are returned together, so the caller
        // can render the current selection.
        return RevenueReport(range, filter, months, byCustomer, byTaxType, customerOptions, taxTypeOptions)
    }

    // ─── Ausgabenbericht ────────────────────────────────────────────────

    fun expenses(db: JalleTixDatabase, companyId: String, range: DateRange): ExpenseReport =
        expensesFromLines(range, PlLedger.load(db, companyId, range))

    fun expensesFromLines(range: DateRange, all: List<PlLine>): ExpenseReport {
        // All breakdowns below use only deductible expense lines.
        val lines = all.filter { it.isDeductibleExpense }
        // A constant key makes groupRows return at most one row per month. An empty month falls
        // back to a zero row, so every month of the range appears. Unlike the other breakdowns,
        // zero rows are kept here.
        val byMonth = monthKeysIn(range).map { own ->
            groupRows(
                lines = lines.filter { monthKeyOf(it.bookingDate) == own },
                keyOf = { own },
                labelOf = { own },
                centsOf = { it.expenseCents },
            ).firstOrNull() ?: ReportRow(own, own, 0L, 0, emptyList())
        }
        // The label is derived from the category key, not the raw euerCategory, so all lines
        // mapped to one key share one label. Groups that sum to 0, for example a cost and its
        // reversal, are dropped.
        val byCategory = groupRows(
            lines,
            keyOf = { ReportLabels.expenseCategoryKey(it.euerCategory) },
            labelOf = { ReportLabels.expenseCategoryLabel(ReportLabels.expenseCategoryKey(it.euerCategory)) },
            centsOf = { it.expenseCents },
        ).filter { it.cents != 0L }
        // A supplier without an ID is grouped by name, then by the sentinel. The same supplier
        // booked once with an ID and once by name alone gives two rows.
        val bySupplier = groupRows(
            lines,
            keyOf = { it.supplierId ?: it.supplierName ?: NO_SUPPLIER },
            labelOf = { it.supplierName?.takeIf(String::isNotBlank) ?: NO_SUPPLIER_LABEL },
            centsOf = { it.expenseCents },
        ).filter { it.cents != 0L }
        val byAccount = groupRows(
            lines,
            keyOf = { it.accountNumber },
            labelOf = { "${it.accountNumber} ${it.accountName}" },
            centsOf = { it.expenseCents },
        ).filter { it.cents != 0L }
        return ExpenseReport(range, byCategory, bySupplier, byAccount, byMonth)
    }

    // ─── Gewinn-&-Verlust-Bericht ───────────────────────────────────────

    fun profit(db: JalleTixDatabase, companyId: String, range: DateRange): ProfitReport =
        if (db.companyQueries.selectCompanyById(companyId).executeAsOne().accounting_mode == "EUER") {
            // executeAsOne expects exactly one company row. EUER mode uses EÜR items, and every
            // other mode uses ledger lines.
            profitFromEur(range, EurReportService.items(db, companyId, range))
        } else {
            profitFromLines(range, PlLedger.load(db, companyId, range))
        }

    /**
     * Items are grouped by month once. Months with no items give revenue 0 and expense 0, and
     * items outside the range's month keys are ignored.
     */
    fun profitFromEur(range: DateRange, items: List<EurItem>): ProfitReport {
        val byMonth = items.groupBy { monthKeyOf(it.date) }
        // Running result across the range, not reset per month. Example: rev 1000, exp 400 gives
        // 600, then rev 0, exp 200 gives 400.
        var cumulative = 0L
        val months = monthKeysIn(range).map { own ->
            val own2 = byMonth[own].orEmpty()
            val rev = own2.filter { it.side == EurSide.INCOME }.sumOf { it.cents }
            val exp = own2.filter { it.side == EurSide.EXPENSE }.sumOf { it.cents }
            cumulative += rev - exp
            ProfitMonthRow(own, rev, exp, cumulative)
        }
        // Only this EÜR variant sets includesVat; profitFromLines leaves it at its default.
        return ProfitReport(range, months, includesVat = true)
    }

    /**
     * Same running total as profitFromEur, but from ledger lines. Lines that are neither revenue
     * nor deductible expense do not affect the result.
     */
    fun profitFromLines(range: DateRange, all: List<PlLine>): ProfitReport {
        var cumulative = 0L
        val months = monthKeysIn(range).map { own ->
            val ownLines = all.filter { monthKeyOf(it.bookingDate) == own }
            val rev = ownLines.filter { it.isRevenue }.sumOf { it.revenueCents }
            val exp = ownLines.filter { it.isDeductibleExpense }.sumOf { it.expenseCents }
            cumulative += rev - exp
            ProfitMonthRow(own, rev, exp, cumulative)
        }
        return ProfitReport(range, months)
    }

    // ─── Liquiditätsrechnung ────────────────────────────────────────────

    fun cashflow(db: JalleTixDatabase, companyId: String, range: DateRange): CashflowReport {
        // Opening balance is the bank opening total, plus net bank movement before range.from,
        // plus the cash balance before range.from.
        val opening = db.taxQueries.selectBankOpeningTotal(companyId).executeAsOne().toLong() +
            db.taxQueries.selectBankNetBefore(companyId, range.from).executeAsOne().toLong() +
            db.taxQueries.selectCashBalanceBefore(companyId, range.from).executeAsOne().toLong()
        // Monthly bank flows keyed by month_key. associateBy keeps the last row if a key repeats.
        val bank = db.taxQueries.selectBankFlowByMonth(companyId, range.from, range.to)
            .executeAsList().associateBy { it.month_key }
        val cash = db.taxQueries.selectCashFlowByMonth(companyId, range.from, range.to)
            .executeAsList().associateBy { it.month_key }

        // The balance carries from month to month, starting at the opening balance.
        var balance = opening
        val months = monthKeysIn(range).map { own ->
            val b = bank[own]
            val c = cash[own]
            // The row is built with endBalanceCents 0 first, because its own netCents is needed to
            // advance the balance. Example: opening 10000 and netCents 2500 gives endBalanceCents
            // 12500.
            CashflowMonthRow(
                monthKey = own,
                bankInflowCents = b?.inflow ?: 0L,
                bankOutflowCents = b?.outflow ?: 0L,
                cashInflowCents = c?.inflow ?: 0L,
                cashOutflowCents = c?.outflow ?: 0L,
                endBalanceCents = 0L,
            ).let { row ->
                balance += row.netCents
                row.copy(endBalanceCents = balance)
            }
        }
        return CashflowReport(range, opening, months)
    }

    // ─── Kundenumsatz-Ranking ───────────────────────────────────────────

    fun customers(db: JalleTixDatabase, companyId: String, range: DateRange): CustomerRanking =
        customersFromLines(
            range = range,
            all = PlLedger.load(db, companyId, range),
            paymentDays = paymentDays(db, companyId, range),
        )

    /**
     * Durchschnittliche Tage zwischen issue_date und last_payment_date pro Kunde —
     * nur bezahlte Rechnungen mit Kunde und Zahlungsdatum.
     */
    fun paymentDays(db: JalleTixDatabase, companyId: String, range: DateRange): Map<String, Int> =
        db.taxQueries.selectPaidInvoiceDurations(companyId, range.from, range.to)
            .executeAsList()
            .filter { it.customer_id != null && it.last_payment_date != null }
            .groupBy { it.customer_id!! }
            .mapValues { (_, rows) ->
                val days = rows.map { it.issue_date.daysUntil(it.last_payment_date!!).toLong() }
                // Integer average of the day counts via proportionalCents with factor 1. Example:
                // 10 and 14 days give 24/2 = 12. groupBy never yields an empty group, so the
                // divisor is at least 1.
                proportionalCents(days.sum(), 1L, days.size.toLong()).toInt()
            }

    /**
     * Without paymentDays, every row's avgPaymentDays is null.
     */
    fun customersFromLines(
        range: DateRange,
        all: List<PlLine>,
        paymentDays: Map<String, Int> = emptyMap(),
    ): CustomerRanking {
        val totalKey = NO_CUSTOMER
        // Only rows with a positive sum are kept. sortedBy is stable, so apart from moving the
        // NO_CUSTOMER row last, the order from groupRows is kept.
        val rows = groupRows(
            lines = all.filter { it.isRevenue },
            keyOf = { it.customerId ?: totalKey },
            labelOf = { it.customerName?.takeIf(String::isNotBlank) ?: NO_CUSTOMER_LABEL },
            centsOf = { it.revenueCents },
        ).filter { it.cents > 0L }
            .sortedBy { it.key == totalKey } // reale Kunden vor "Ohne Kunde"
        // Sum of the kept positive rows, so the shares are relative to this total.
        val total = rows.sumOf { it.cents }
        return CustomerRanking(
            range = range,
            rows = rows.mapIndexed { index, r ->
                val key: String? = r.key.takeIf { it != totalKey }
                // Share in tenths of a percent, as the field name says. A share of 25 % would be
                // 250.
                val avg = if (total > 0L) proportionalCents(r.cents, 1000L, total) else 0L
                // Rank is the 1-based position. The NO_CUSTOMER row gets customerId null, and its
                // avgPaymentDays lookup uses the sentinel key.
                CustomerRankRow(
                    rank = index + 1,
                    customerId = key,
                    name = r.label,
                    netCents = r.cents,
                    shareTenthsPercent = avg,
                    invoiceCount = r.entries.count { it.cents > 0L },
                    avgPaymentDays = paymentDays[r.key],
                    entries = r.entries,
                )
            },
        )
    }

    // ─── interne Helfer ─────────────────────────────────────────────────

    private fun matches(filter: RevenueFilter, l: PlLine): Boolean =
        (filter.customerId == null || l.customerId == filter.customerId) &&
            (filter.taxTypeKey == null || ReportLabels.taxType(l.taxCode).key == filter.taxTypeKey)

    /** Sentinel für "Ohne Kunde" — kein gültiger Kundenschlüssel. */
    const val NO_CUSTOMER = "-"
    /**
     * Label for lines without a customer. The key "-" is only compared within customer groupings.
     */
    const val NO_CUSTOMER_LABEL = "Ohne Kunde"

    /** Sentinel für "Ohne Lieferant" — kein gültiger Lieferantenschlüssel. */
    const val NO_SUPPLIER = "-"
    /**
     * NO_SUPPLIER has the same value as NO_CUSTOMER. This is harmless because supplier and
     * customer keys are never grouped together.
     */
    const val NO_SUPPLIER_LABEL = "Ohne Lieferant"
}
