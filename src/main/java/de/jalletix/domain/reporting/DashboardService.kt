/*
 * Builds the economic dashboard for one company from read-only database queries. load loads the
 * profit-and-loss ledger once and derives every revenue and expense KPI window from it. It also
 * gathers customer receivables aging, VAT figures and filing status for the current period, the
 * bank card and the task tiles. chart loads one ledger range and hands it to the pure
 * chartFromLines. The object keeps no state between calls, so every call reads fresh data.
 */
package de.jalletix.domain.reporting

import de.jalletix.core.money.Money
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.domain.accounting.AgingBucket
import de.jalletix.domain.accounting.OpenItemPartyType
import de.jalletix.domain.accounting.OpenItemService
import de.jalletix.domain.tax.DateRange
import de.jalletix.domain.tax.TaxPeriodKey
import de.jalletix.domain.tax.TaxPeriodService
import de.jalletix.domain.tax.UstvaCalculator
import de.jalletix.domain.tax.UstvaInterval
import kotlin.time.Instant
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime

/**
 * The economic dashboard: KPIs, a receivables aging profile, a bank summary card and actionable task counts.
 *
 * [chartFromLines] is pure; the other members perform read-only DB queries.
 */
object DashboardService {

    fun load(
        db: JalleTixDatabase,
        companyId: String,
        today: LocalDate,
    ): DashboardData {
        val fy = ReportPeriods.yearToDate(today)
        val month = LocalDate(today.year, today.month, 1)
        val monthRange = DateRange(month, today)
        // The previous month ends the day before the current month starts, so its length follows
        // the calendar: today 2024-03-20 gives a month window of 2024-03-01..2024-03-20 and a
        // previous month of 2024-02-01..2024-02-29.
        val prevMonthStart = month.minus(DatePeriod(months = 1))
        val prevMonth = DateRange(prevMonthStart, month.minus(DatePeriod(days = 1)))

        // One ledger pass covers every KPI window; in January the previous month lies in the prior year,
        // before the start of the year-to-date range.
        val windowStart = minOf(prevMonth.from, fy.from)
        val lines = PlLedger.load(db, companyId, DateRange(windowStart, today))
        // Both helpers filter the single preloaded line list for their window rather than querying
        // again. Revenue sums only lines flagged isRevenue, and expenses sums only lines flagged
        // isDeductibleExpense.
        fun revenue(r: DateRange) = lines.filter { r.contains(it.bookingDate) && it.isRevenue }.sumOf { it.revenueCents }
        fun expenses(r: DateRange) = lines.filter { r.contains(it.bookingDate) && it.isDeductibleExpense }.sumOf { it.expenseCents }

        // Receivables aging = CUSTOMER open items, reusing OpenItemService's bucket logic.
        val aging = aging(db, companyId, today)
        // Open receivables add up every bucket, while overdue leaves out NOT_DUE. For example,
        // NOT_DUE 500 with 200 and 100 in later buckets gives 800 open and 300 overdue.
        val openCents = aging.sumOf { it.cents }
        val overdueCents = aging.filterNot { it.bucket == AgingBucket.NOT_DUE }.sumOf { it.cents }

        // UStVA figures and status for the filing period containing today.
        val company = db.companyQueries.selectCompanyById(companyId).executeAsOne()
        // The interval text is null both when no settings row exists and when the column is empty;
        // parse decides what that means.
        val vatInterval = UstvaInterval.parse(
            db.companyQueries.selectCompanySettings(companyId).executeAsOneOrNull()?.ustva_interval,
        )
        // compute and status both take this one key, so the payable amount and the filing status
        // refer to the same period.
        val periodKey = TaxPeriodKey.filingPeriodContaining(today, vatInterval)
        val ustva = UstvaCalculator.compute(db, companyId, periodKey)
        val status = TaxPeriodService.status(db, companyId, periodKey)

        val bank = bankCard(db, companyId)

        // For an EUER company the yearly result comes from EurReportService's profit; for any
        // other mode it is year-to-date revenue minus expenses from the same ledger lines.
        val kpis = DashboardKpis(
            monthRange = monthRange,
            yearRange = fy,
            revenueMonthCents = revenue(monthRange),
            revenuePreviousMonthCents = revenue(prevMonth),
            revenueYearCents = revenue(fy),
            expensesMonthCents = expenses(monthRange),
            expensesPreviousMonthCents = expenses(prevMonth),
            expensesYearCents = expenses(fy),
            resultYearCents = if (company.accounting_mode == "EUER")
                EurReportService.report(db, companyId, fy).profitCents
            else revenue(fy) - expenses(fy),
            receivablesOpenCents = openCents,
            receivablesOverdueCents = overdueCents,
            vatPeriod = periodKey,
            vatPayableCents = ustva.payableCents,
            vatOutputCents = ustva.outputTaxCents,
            vatInputCents = ustva.inputTaxCents,
            vatDue = ustva.dueDate,
            vatStatus = status,
            vatRequired = !ustva.notRequired,
            bankBalanceCents = bank.totalCents,
        )

        return DashboardData(
            today = today,
            kpis = kpis,
            tasks = tasks(db, companyId, today),
            aging = aging,
            bank = bank,
        )
    }

    /** CUSTOMER open items bucketed by `OpenItemService.agingBuckets`; missing buckets count as zero. */
    fun aging(db: JalleTixDatabase, companyId: String, today: LocalDate): List<AgingRow> {
        // Mapping over every AgingBucket entry gives a fixed-length list in enum order; a bucket
        // missing from the report gets zero cents and a zero item count.
        val report = OpenItemService.agingBuckets(db, companyId, OpenItemPartyType.CUSTOMER, today)
        return AgingBucket.entries.map { b ->
            AgingRow(b, (report.buckets[b] ?: Money.zero()).toCents(), report.itemCounts[b] ?: 0L)
        }
    }

    /**
     * Returns seven tiles in fixed order, each with a count, and some with a detail text, a date
     * or an extra count. Each count is a separate query, so the tiles are not read from a single
     * snapshot.
     */
    fun tasks(db: JalleTixDatabase, companyId: String, today: LocalDate): List<DashboardTask> {
        val q = db.taxQueries
        // First items for the tiles that can name something specific; null means no detail line.
        val firstRecurringDue = q.selectFirstRecurringDue(companyId, today).executeAsOneOrNull()
        val nextRecurringDue = firstRecurringDue?.name

        val lastImport = q.selectLastBankImport(companyId).executeAsOneOrNull()
        // The import timestamp becomes a calendar date in the system default time zone, so the
        // shown date can shift with the machine's zone.
        val lastBankImportDate = lastImport?.imported_at?.let(::instantDate)

        val firstDraft = q.selectFirstDraftInvoice(companyId).executeAsOneOrNull()
        // The reference joins the invoice number and a non-blank customer name with " · ". For
        // example, a number "R-7" with a blank name gives "R-7"; if both are missing, the empty
        // join becomes null.
        val firstDraftRef = firstDraft?.let {
            listOfNotNull(it.number, it.customer_name?.takeIf(String::isNotBlank)).joinToString(" · ")
                .takeIf { s -> s.isNotBlank() }
        }

        val firstEinvoiceError = q.selectFirstEinvoiceWithError(companyId).executeAsOneOrNull()
        val firstEinvoiceErrorRef = firstEinvoiceError?.invoice_number

        // The overdue count passes today as an ISO date string, while the recurring queries take
        // the LocalDate itself.
        return listOf(
            DashboardTask(DashboardTaskKind.OVERDUE_INVOICES, q.countOverdueOpenItems(companyId, "CUSTOMER", today.toString()).executeAsOne()),
            // Carries the date of the last bank import.
            DashboardTask(DashboardTaskKind.UNMATCHED_BANK, q.countAllUnmatchedBankTransactions(companyId).executeAsOne(), date = lastBankImportDate),
            DashboardTask(DashboardTaskKind.RECEIPTS_UNBOOKED, q.countAllUnbookedReceipts(companyId).executeAsOne(), extra = q.countLowConfidenceReceipts(companyId).executeAsOne()),
            DashboardTask(DashboardTaskKind.DRAFTS, q.countDraftInvoices(companyId).executeAsOne(), firstDraftRef),
            DashboardTask(DashboardTaskKind.RECURRING_DUE, q.countRecurringDue(companyId, today).executeAsOne(), nextRecurringDue),
            DashboardTask(DashboardTaskKind.SUPPLIER_UNPAID, q.countOpenItems(companyId, "SUPPLIER").executeAsOne()),
            DashboardTask(DashboardTaskKind.EINVOICE_ERRORS, q.countEinvoicesWithErrors(companyId).executeAsOne(), firstEinvoiceErrorRef),
        )
    }

    /**
     * Bank summary card. The total is the sum of the imported account balances, not a
     * reconstruction from the transaction list.
     */
    fun bankCard(db: JalleTixDatabase, companyId: String): BankCard {
        // A missing IBAN becomes an empty string, so each account row always has a non-null IBAN.
        val accounts = db.taxQueries.selectBankAccountBalances(companyId).executeAsList()
            .map { BankAccountBalance(it.name, it.bank_name, it.iban.orEmpty(), it.current_balance_cents) }
        val lastImport = db.taxQueries.selectLastBankImport(companyId).executeAsOneOrNull()
        // The unmatched count is company-wide, not per account.
        val unmatched = db.taxQueries.countAllUnmatchedBankTransactions(companyId).executeAsOne()
        // With no accounts the total is 0; the format and date stay null when no import exists.
        return BankCard(
            accounts = accounts,
            totalCents = accounts.sumOf { it.balanceCents },
            lastImportFormat = lastImport?.source_format,
            lastImportDate = lastImport?.imported_at?.let(::instantDate),
            unmatchedCount = unmatched,
        )
    }

    /** Revenue-vs-expense chart data for the monthly / quarterly / yearly range selector. */
    fun chart(db: JalleTixDatabase, companyId: String, today: LocalDate, granularity: ChartGranularity): List<ChartBucket> {
        // YEAR granularity loads five calendar years (today 2024 gives 2020-01-01..2024-12-31);
        // MONTH and QUARTER load only the current calendar year, including dates after today.
        val startYear = if (granularity == ChartGranularity.YEAR) today.year - 4 else today.year
        val lines = PlLedger.load(db, companyId, DateRange(LocalDate(startYear, 1, 1), LocalDate(today.year, 12, 31)))
        return chartFromLines(lines, today, granularity)
    }

    /** Pure bucket aggregation over the P/L lines. */
    fun chartFromLines(lines: List<PlLine>, today: LocalDate, granularity: ChartGranularity): List<ChartBucket> {
        // Each triple holds the bucket's year, its index within that year, and its date range.
        val buckets = when (granularity) {
            ChartGranularity.MONTH -> (1..12).map { Triple(today.year, it, ReportPeriods.month(today.year, it)) }
            ChartGranularity.QUARTER -> (1..4).map { Triple(today.year, it, ReportPeriods.quarter(today.year, it)) }
            // Year buckets all carry index 1; only the year changes, so the oldest year comes
            // first.
            ChartGranularity.YEAR -> (today.year - 4..today.year).map { Triple(it, 1, ReportPeriods.year(it)) }
        }
        // Each bucket scans the full line list, so the work grows with lines times buckets (at
        // most 12 buckets).
        return buckets.map { (year, number, range) ->
            val inRange = lines.filter { range.contains(it.bookingDate) }
            // hasData is true only when the bucket starts on or before today. With today
            // 2024-05-10 in MONTH mode, June through December are false, but their sums are still
            // computed from any lines dated there.
            ChartBucket(
                granularity = granularity,
                index = number,
                year = year,
                revenueCents = inRange.filter(PlLine::isRevenue).sumOf { it.revenueCents },
                expenseCents = inRange.filter(PlLine::isDeductibleExpense).sumOf { it.expenseCents },
                hasData = range.from <= today,
            )
        }
    }

    /**
     * Uses the system default time zone, matching how both the task tile and the bank card show
     * import dates.
     */
    private fun instantDate(instant: Instant): LocalDate =
        instant.toLocalDateTime(TimeZone.currentSystemDefault()).date
}
