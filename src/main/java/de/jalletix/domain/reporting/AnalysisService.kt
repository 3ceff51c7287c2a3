/*
 * Builds the figures and short German hint texts for a company's business analysis screen. ranges
 * turns the chosen AnalysisPeriod and today's date into a current and a comparison DateRange. load
 * queries ManagementReports, DashboardService, VatOverviewService and the quote statistics for
 * those ranges and assembles one AnalysisData. As its last step, load passes that data to
 * insights, which only reads it and returns hint lists grouped by section key. The small-business
 * limit figures always use the calendar year of today, whichever period is selected.
 */
package de.jalletix.domain.reporting

import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.domain.accounting.AgingBucket
import de.jalletix.domain.tax.DateRange
import de.jalletix.domain.tax.TaxPeriodType
import de.jalletix.domain.tax.VatOverviewService
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Stateless singleton: every method takes the database, company id and dates as arguments, so
 * calls can be made in any order and share nothing between them.
 */
object AnalysisService {

    /**
     * Returns the analysis range first and the comparison range second. For LAST_12_MONTHS with
     * today in mid-March, start is April 1 of the previous year. The current range runs from there
     * to today, and the comparison range runs from April 1 two years back to March 31 of the
     * previous year. The comparison range therefore spans twelve whole months, while the current
     * range ends at today.
     */
    fun ranges(period: AnalysisPeriod, today: LocalDate): Pair<DateRange, DateRange> = when (period) {
        AnalysisPeriod.THIS_YEAR -> {
            val cur = DateRange(LocalDate(today.year, 1, 1), today)
            // Vorjahr bis zum gleichen Tag.
            val prev = DateRange(
                LocalDate(today.year - 1, 1, 1),
                safeDate(today.year - 1, today.monthNumber, today.dayOfMonth),
            )
            cur to prev
        }
        AnalysisPeriod.LAST_12_MONTHS -> {
            val start = LocalDate(today.year, today.monthNumber, 1) - DatePeriod(months = 11)
            val cur = DateRange(start, today)
            val prev = DateRange(start - DatePeriod(months = 12), start - DatePeriod(days = 1))
            cur to prev
        }
        // Both ranges come from ReportPeriods.year, so neither depends on today's month or day,
        // only on its year.
        AnalysisPeriod.LAST_YEAR -> {
            val y = today.year - 1
            ReportPeriods.year(y) to ReportPeriods.year(y - 1)
        }
    }

    /**
     * Falls back to day 28 of the same month when the date cannot be built. For example, when
     * today is Feb 29, the previous year's Feb 29 does not exist, so the comparison range ends on
     * Feb 28.
     */
    private fun safeDate(year: Int, month: Int, day: Int): LocalDate =
        runCatching { LocalDate(year, month, day) }.getOrElse { LocalDate(year, month, 28) }

    /**
     * Reads every figure for one company and period and returns it with the insights already
     * filled in. When compare is false, every "prev" field in the result is null rather than zero,
     * and no comparison queries are run.
     */
    fun load(
        db: JalleTixDatabase,
        companyId: String,
        today: LocalDate,
        period: AnalysisPeriod,
        compare: Boolean,
    ): AnalysisData {
        // The comparison range is always computed, but it is dropped right below when compare is
        // false.
        val (r, pRange) = ranges(period, today)
        val prevRange = if (compare) pRange else null
        val company = db.companyQueries.selectCompanyById(companyId).executeAsOne()

        val profit = ManagementReports.profit(db, companyId, r)
        val prevProfit = prevRange?.let { ManagementReports.profit(db, companyId, it) }
        val revenue = ManagementReports.revenue(db, companyId, r)
        val expenses = ManagementReports.expenses(db, companyId, r)
        val cf = ManagementReports.cashflow(db, companyId, r)
        val customers = ManagementReports.customers(db, companyId, r)
        val prevCustomers = prevRange?.let { ManagementReports.customers(db, companyId, it) }
        // Receivables aging is taken as of today and does not depend on the selected range.
        val aging = DashboardService.aging(db, companyId, today)

        // Verlauf: die Monate des Zeitraums, verglichen mit denselben Monaten Vorjahr
        val monthKeys = monthKeysIn(r)
        // With no comparison there are no previous keys, so getOrNull in the trend below yields
        // null for every month.
        val prevMonthKeys = prevRange?.let { monthKeysIn(it) } ?: emptyList()
        val profitByKey = profit.months.associateBy { it.monthKey }
        val prevProfitByKey = prevProfit?.months?.associateBy { it.monthKey } ?: emptyMap()
        // Months are paired by position, not by calendar month. The i-th month of the current
        // range is set against the i-th month of the comparison range, which for THIS_YEAR and
        // LAST_YEAR is the same calendar month one year earlier. A month without bookings in the
        // profit report becomes 0.
        val curTrend = monthKeys.mapIndexed { i, key ->
            val m = profitByKey[key]
            // Comparison values are null when no comparison was requested, but 0 when one was
            // requested and that month has no bookings.
            val pm = prevMonthKeys.getOrNull(i)?.let { prevProfitByKey[it] }
            // For LAST_12_MONTHS the label gets characters 2 to 4 of the key appended. For a key
            // built like monthKey ("YYYY-MM"), these are the two-digit year, so a range that
            // crosses a year boundary shows which year each month belongs to.
            AnalysisMonth(
                key = key,
                label = shortMonth(key) + if (period == AnalysisPeriod.LAST_12_MONTHS) " ${key.substring(2, 4)}" else "",
                revenueCents = m?.revenueCents ?: 0L,
                expenseCents = m?.expenseCents ?: 0L,
                prevRevenueCents = if (prevRange != null) pm?.revenueCents ?: 0L else null,
                prevExpenseCents = if (prevRange != null) pm?.expenseCents ?: 0L else null,
            )
        }

        // Umsatzsteuer je Monat aus der monatlichen Übersicht jedes berührten Jahres.
        // Kleinunternehmer weisen keine Umsatzsteuer aus.
        val analysisYears = (r.from.year..r.to.year)
        // A failing overview for one year is swallowed and counts as no VAT rows for that year.
        // Rows are kept only if their key, built with monthKey, matches a key from monthKeysIn, so
        // both must use the same format.
        val vatByMonth = if (company.kleinunternehmer) emptyList()
        else analysisYears.flatMap { year ->
            runCatching { VatOverviewService.overview(db, companyId, year, TaxPeriodType.MONTH).rows }
                .getOrDefault(emptyList())
                .filter { monthKey(it.period.year, it.period.number) in monthKeys }
                .map { p ->
                    VatMonth(
                        label = shortMonth(monthKey(p.period.year, p.period.number)),
                        outputCents = p.outputTaxCents,
                        inputCents = p.inputTaxCents,
                    )
                }
        }

        // Kleinunternehmer-Grenzen: Umsatz des Vorjahres und des laufenden Jahres. Das laufende Jahr
        // wird auf das Jahresende hochgerechnet.
        val year = today.year
        // Year-to-date and previous-year revenue use today's calendar year, independent of the
        // selected period, because the small-business limits are judged per calendar year.
        val yearToDate = ManagementReports.revenue(db, companyId, DateRange(LocalDate(year, 1, 1), today)).netCents
        val lastYear = ManagementReports.revenue(db, companyId, ReportPeriods.year(year - 1)).netCents
        val daysElapsed = today.dayOfYear.coerceAtLeast(1)
        // A year is a leap year exactly when Dec 31 is its 366th day.
        val daysInYear = if (LocalDate(year, 12, 31).dayOfYear == 366) 366 else 365
        // Linear projection to year end. With 3,000,000 cents of revenue by day 73 of a 365-day
        // year, the forecast is 3,000,000 × 365 / 73 = 15,000,000 cents.
        val forecast = (yearToDate.toDouble() * daysInYear / daysElapsed).roundToLong()
        val sb = SmallBusinessLimit(
            year = year,
            previousYearCents = lastYear,
            currentYearCents = yearToDate,
            forecastCents = forecast,
            isSmallBusiness = company.kleinunternehmer,
        )

        // Cash months get labels without a year suffix, unlike the trend months.
        val cash = cf.months.map {
            CashMonth(shortMonth(it.monthKey), it.inflowCents, it.outflowCents, it.endBalanceCents)
        }

        // Angebote im Zeitraum
        val qRows = db.salesQueries.quoteStatsInRange(companyId, r.from, r.to).executeAsList()
        // Counts rows whose status is one of the given values. Statuses other than the five named
        // below are not counted anywhere.
        fun cnt(vararg s: String) = qRows.filter { it.status in s }.sumOf { it.cnt }.toInt()
        // Sums the totals as Double and rounds once at the end.
        fun sum(vararg s: String) = qRows.filter { it.status in s }.sumOf { it.total_cents.toDouble() }.roundToLong()
        val quotes = QuoteStats(
            accepted = cnt("ACCEPTED"),
            rejected = cnt("REJECTED"),
            expired = cnt("EXPIRED"),
            open = cnt("SENT", "FINALIZED"),
            acceptedCents = sum("ACCEPTED"),
            openCents = sum("SENT", "FINALIZED"),
        )

        // Computed for both ranges so the payment-days KPI can be compared with the previous
        // period.
        val paymentDays = weightedPaymentDays(customers)
        val prevPaymentDays = prevCustomers?.let { weightedPaymentDays(it) }

        // Expense categories, tax types and suppliers are sorted by amount descending here.
        // insights relies on this order when it takes the first entry as the biggest. Customers
        // keep the order of customers.rows.
        val data = AnalysisData(
            period = period,
            range = r,
            compareRange = prevRange,
            kpis = AnalysisKpis(
                revenueCents = profit.revenueCents,
                prevRevenueCents = prevProfit?.revenueCents,
                expenseCents = profit.expenseCents,
                prevExpenseCents = prevProfit?.expenseCents,
                profitCents = profit.resultCents,
                prevProfitCents = prevProfit?.resultCents,
                marginTenths = margin(profit.resultCents, profit.revenueCents),
                prevMarginTenths = prevProfit?.let { margin(it.resultCents, it.revenueCents) },
                paymentDays = paymentDays,
                prevPaymentDays = prevPaymentDays,
                openReceivablesCents = aging.sumOf { it.cents },
                overdueCents = aging.filter { it.bucket != AgingBucket.NOT_DUE }.sumOf { it.cents },
                includesVat = profit.includesVat,
            ),
            months = curTrend,
            expenseCategories = expenses.byCategory.sortedByDescending { it.cents },
            vatMonths = vatByMonth,
            vatOutputCents = vatByMonth.sumOf { it.outputCents },
            vatInputCents = vatByMonth.sumOf { it.inputCents },
            smallBusiness = sb,
            cash = cash,
            openingBalanceCents = cf.openingCents,
            topCustomers = customers.rows.take(8),
            customerTotalCents = customers.totalCents,
            aging = aging,
            revenueByTax = revenue.byTaxType.sortedByDescending { it.cents },
            topSuppliers = expenses.bySupplier.sortedByDescending { it.cents }.take(8),
            quotes = quotes,
            insights = emptyMap(),
        )
        // insights needs the assembled AnalysisData as input, so the data is first built with an
        // empty map and then copied with the hints filled in.
        return data.copy(insights = insights(data))
    }

    /** Umsatzrendite in Zehntelprozent; null ohne Umsatz. */
    private fun margin(profit: Long, revenue: Long): Long? =
        if (revenue <= 0) null else proportionalCents(profit, 1000, revenue)

    /** Mittlere Zahlungsdauer, mit dem Netto-Umsatz je Kunde gewichtet. */
    private fun weightedPaymentDays(r: CustomerRanking): Int? {
        // Only customers with a known average and positive net revenue take part. Others would add
        // nothing to the weight or would pull the average with zero or negative weight.
        val paid = r.rows.filter { it.avgPaymentDays != null && it.netCents > 0 }
        val weight = paid.sumOf { it.netCents }
        // No paying customers, or no positive revenue, means no meaningful average, so the KPI
        // stays null.
        if (weight <= 0) return null
        // Example: customer A with 10,000 cents at 20 days and B with 30,000 cents at 40 days give
        // (200,000 + 1,200,000) / 40,000 = 35 days.
        return (paid.sumOf { it.avgPaymentDays!! * it.netCents }.toDouble() / weight).roundToLong().toInt()
    }

    /**
     * Builds keys like "YYYY-MM" with a zero-padded month, so they can be matched against the
     * report month keys.
     */
    private fun monthKey(year: Int, month: Int) = "$year-${month.toString().padStart(2, '0')}"

    /**
     * Uses the first three letters of the month name as a compact chart label.
     */
    private fun shortMonth(key: String) = ReportFormat.monthName(monthKeyMonth(key)).take(3)

    private fun money(c: Long) = ReportFormat.money(c)

    /**
     * Formats with one decimal and a comma separator, as in German notation. For example, 2.46
     * gives t = 25 and "2,5".
     */
    private fun oneDecimal(v: Double): String {
        val t = (v * 10).roundToLong()
        return "${t / 10},${abs(t % 10)}"
    }

    private fun pct(tenths: Long) = ReportFormat.tenthsPercent(tenths)

    /** Veränderung in Zehntelprozent; null ohne Vergleichswert oder ohne Basis. */
    fun change(now: Long, before: Long?): Long? = before?.takeIf { it != 0L }
        ?.let { proportionalCents(now - it, 1000, kotlin.math.abs(it)) }

    /** Kurze Hinweise je Auswertungsbereich. */
    fun insights(d: AnalysisData): Map<String, List<Insight>> {
        // Builds one list of hints per section. Some lists stay empty, and callers look the lists
        // up by the string keys set below.
        val k = d.kpis

        // LinkedHashMap keeps the sections in the order they are inserted.
        val m = LinkedHashMap<String, List<Insight>>()

        m["summary"] = buildList {
            if (!d.hasData) {
                add(Insight("Für diesen Zeitraum gibt es noch keine Buchungen."))
            } else {
                val word = if (k.profitCents >= 0) "Gewinn" else "Verlust"
                add(
                    Insight(
                        "Von ${money(k.revenueCents)} Umsatz blieben nach ${money(k.expenseCents)} Ausgaben " +
                            "${money(k.profitCents)} $word.",
                        if (k.profitCents >= 0) InsightTone.GOOD else InsightTone.WARNING,
                    ),
                )
                // The margin is in tenths of a percent. Multiplying by 100 / 1000 turns it into
                // cents kept per euro of revenue, and the result is floored at -10,000 cents. For
                // example, 250 tenths (25.0 %) gives 25 cents.
                k.marginTenths?.let {
                    add(
                        Insight(
                            "Von jedem Euro Umsatz bleiben ${money((it * 100 / 1000).coerceAtLeast(-10_000))} " +
                                "als Gewinn (Umsatzrendite ${pct(it)}).",
                        ),
                    )
                }
            }
        }

        m["revenue"] = buildList {
            // change returns the difference in tenths of a percent, measured against the absolute
            // previous value. For example, 12,000 now versus 10,000 before gives 2,000 × 1000 /
            // 10,000 = 200 (20.0 %). Because the base is taken as an absolute value, a move from
            // -1,000 to 500 counts as +150.0 %. A missing or zero previous value gives no hint.
            change(k.revenueCents, k.prevRevenueCents)?.let { ch ->
                add(
                    Insight(
                        "Ihr Umsatz ist " + (if (ch >= 0) "um ${pct(ch)} gestiegen" else "um ${pct(-ch)} gesunken") +
                            " - verglichen mit dem Vorjahreszeitraum.",
                        if (ch >= 0) InsightTone.GOOD else InsightTone.WARNING,
                    ),
                )
            }
            // Only months with positive revenue qualify, so a period without revenue names no
            // strongest month.
            d.months.filter { it.revenueCents > 0 }.maxByOrNull { it.revenueCents }?.let { best ->
                add(Insight("Stärkster Monat: ${best.label} mit ${money(best.revenueCents)} Umsatz."))
            }
            // Months with neither revenue nor expenses are ignored, even if their profitCents is
            // negative.
            val lossMonths = d.months.count { (it.revenueCents != 0L || it.expenseCents != 0L) && it.profitCents < 0 }
            if (lossMonths > 0) {
                add(
                    Insight(
                        "In $lossMonths ${if (lossMonths == 1) "Monat" else "Monaten"} waren die Ausgaben " +
                            "höher als der Umsatz.",
                        InsightTone.WARNING,
                    ),
                )
            }
        }

        m["profit"] = buildList {
            change(k.profitCents, k.prevProfitCents)?.let { ch ->
                add(
                    Insight(
                        "Der Gewinn liegt " +
                            (if (ch >= 0) "${pct(ch)} über" else "${pct(-ch)} unter") + " dem Vorjahreszeitraum.",
                        if (ch >= 0) InsightTone.GOOD else InsightTone.WARNING,
                    ),
                )
            }
            // The reserve reminder appears for any positive profit, whether or not a comparison
            // exists.
            if (k.profitCents > 0) {
                add(
                    Insight(
                        "Denken Sie an die Einkommensteuer: Ein Teil des Gewinns sollte als Rücklage auf " +
                            "dem Konto bleiben.",
                    ),
                )
            }
        }

        m["expenses"] = buildList {
            val topCost = d.expenseCategories.firstOrNull()
            // The first category is the largest because load sorted them descending. Its share is
            // scaled to tenths: 3,000 of 12,000 cents gives 250, shown as 25.0 %.
            val sum = d.expenseCategories.sumOf { it.cents }
            if (topCost != null && sum > 0) {
                add(
                    Insight(
                        "Größter Kostenblock: ${topCost.label} mit " +
                            "${pct(proportionalCents(topCost.cents, 1000, sum))} der Ausgaben " +
                            "(${money(topCost.cents)}).",
                    ),
                )
            }
            // The tone is WARNING only when expenses rose by more than revenue changed; a missing
            // revenue change counts as 0. For example, expenses +15 % and revenue +5 % give a
            // warning, while expenses -12 % give a neutral hint.
            change(k.expenseCents, k.prevExpenseCents)?.let { ch ->
                if (kotlin.math.abs(ch) >= 100) { // erst ab 10 % Veränderung erwähnenswert
                    add(
                        Insight(
                            "Die Ausgaben sind " + (if (ch >= 0) "um ${pct(ch)} gestiegen" else "um ${pct(-ch)} gesunken") + ".",
                            if (ch > 0 && (change(k.revenueCents, k.prevRevenueCents) ?: 0L) < ch) InsightTone.WARNING
                            else InsightTone.NEUTRAL,
                        ),
                    )
                }
            }
        }

        m["vat"] = buildList {
            if (d.isSmallBusiness) {
                add(Insight("Als Kleinunternehmer weisen Sie keine Umsatzsteuer aus und haben keinen Vorsteuerabzug."))
            } else {
                // A non-negative balance is owed to the tax office, and a negative one is a
                // refund.
                val balance = d.vatOutputCents - d.vatInputCents
                add(
                    Insight(
                        "Sie haben ${money(d.vatOutputCents)} Umsatzsteuer eingenommen und " +
                            "${money(d.vatInputCents)} Vorsteuer gezahlt.",
                    ),
                )
                add(
                    Insight(
                        if (balance >= 0) {
                            "Davon gehören ${money(balance)} dem Finanzamt - dieses Geld ist auf Ihrem Konto, " +
                                "aber nicht Ihr Gewinn."
                        } else {
                            "Das Finanzamt erstattet Ihnen ${money(-balance)}."
                        },
                        if (balance >= 0) InsightTone.NEUTRAL else InsightTone.GOOD,
                    ),
                )
            }
        }

        d.smallBusiness?.let { sb ->
            m["smallBusiness"] = buildList {
                // Both limits are compared with net revenue figures from SmallBusinessLimit.
                val limitPrev = SmallBusinessLimit.PREVIOUS_YEAR_LIMIT_CENTS
                val limitCur = SmallBusinessLimit.CURRENT_YEAR_LIMIT_CENTS
                // The order matters. Previous-year revenue over its limit is checked first. Actual
                // revenue over the current limit is checked before the forecast, and the forecast
                // is checked against the current limit before the previous-year limit. Only the
                // most urgent message is added.
                if (!sb.isSmallBusiness) {
                    // For companies taxed regularly, the limits are shown for orientation only,
                    // without a tone.
                    add(
                        Insight(
                            "Sie versteuern Ihre Umsätze regulär. Die Grenzen dienen nur zur Orientierung " +
                                "(Kleinunternehmer: Vorjahr ≤ ${money(limitPrev)}, " +
                                "laufendes Jahr ≤ ${money(limitCur)}).",
                        ),
                    )
                } else if (sb.previousYearCents > limitPrev) {
                    add(
                        Insight(
                            "Ihr Umsatz im Vorjahr lag mit ${money(sb.previousYearCents)} über " +
                                "${money(limitPrev)} - die Kleinunternehmerregelung gilt in ${sb.year} " +
                                "nicht. Bitte sprechen Sie mit Ihrer Steuerberatung.",
                            InsightTone.WARNING,
                        ),
                    )
                } else if (sb.currentYearCents > limitCur) {
                    add(
                        Insight(
                            "Die Grenze von ${money(limitCur)} ist überschritten - " +
                                "ab dem überschreitenden Umsatz gilt die Regelbesteuerung. Bitte sprechen Sie " +
                                "mit Ihrer Steuerberatung.",
                            InsightTone.WARNING,
                        ),
                    )
                } else if (sb.forecastCents > limitCur) {
                    // This hint is reached only when actual revenue is still within the current
                    // limit, so it is purely about the projection.
                    add(
                        Insight(
                            "Bei gleichem Tempo erreichen Sie bis Jahresende etwa " +
                                "${money(sb.forecastCents)} - mehr als " +
                                "${money(limitCur)}. Dann endet die " +
                                "Kleinunternehmerregelung noch in diesem Jahr.",
                            InsightTone.WARNING,
                        ),
                    )
                } else if (sb.forecastCents > limitPrev) {
                    // A forecast between the previous-year limit and the current limit does not
                    // affect this year. It only affects next year's status, because this year's
                    // revenue becomes next year's previous-year figure.
                    add(
                        Insight(
                            "Hochgerechnet ${money(sb.forecastCents)} Umsatz in ${sb.year}: über " +
                                "${money(limitPrev)} - im nächsten Jahr wären Sie " +
                                "dann umsatzsteuerpflichtig.",
                            InsightTone.WARNING,
                        ),
                    )
                } else {
                    add(
                        Insight(
                            "Hochgerechnet ${money(sb.forecastCents)} Umsatz in ${sb.year} - Sie bleiben " +
                                "unter beiden Grenzen.",
                            InsightTone.GOOD,
                        ),
                    )
                }
            }
        }

        m["cash"] = buildList {
            // Uses the last cash month as the end of the period. Without cash months the section
            // stays empty.
            d.cash.lastOrNull()?.let { end ->
                val delta = end.balanceCents - d.openingBalanceCents
                // delta compares the closing balance with the opening balance of the range, and
                // its sign picks both the plus or minus symbol and the tone.
                add(
                    Insight(
                        "Bank- und Kassenstand Ende ${end.label}: ${money(end.balanceCents)} " +
                            "(${if (delta >= 0) "+" else "−"} ${money(kotlin.math.abs(delta))} seit Beginn des " +
                            "Zeitraums).",
                        if (delta >= 0) InsightTone.GOOD else InsightTone.WARNING,
                    ),
                )
                // Months without outflow are left out of the average. average() of an empty list
                // is NaN, which is turned into null here.
                val avgOut = d.cash.filter { it.outflowCents > 0 }.map { it.outflowCents }.average().takeIf { !it.isNaN() }
                if (avgOut != null && avgOut > 0 && end.balanceCents > 0) {
                    // Months of coverage: a balance of 600,000 cents with an average outflow of
                    // 200,000 gives 3.0. Values under 2 are shown as a warning.
                    val months = end.balanceCents / avgOut
                    add(
                        Insight(
                            "Mit dem aktuellen Bank- und Kassenstand könnten Sie die durchschnittlichen " +
                                "Ausgaben etwa ${oneDecimal(months)} Monate decken.",
                            if (months < 2) InsightTone.WARNING else InsightTone.NEUTRAL,
                        ),
                    )
                }
            }
        }

        m["customers"] = buildList {
            val top = d.topCustomers.firstOrNull()
            if (top != null && d.customerTotalCents > 0) {
                // The share is in tenths of a percent, and 300 or more (30 %) counts as high
                // dependency.
                val share = proportionalCents(top.netCents, 1000, d.customerTotalCents)
                add(
                    Insight(
                        "Ihr größter Kunde ${top.name} bringt ${pct(share)} des Umsatzes" +
                            (if (share >= 300) " - eine hohe Abhängigkeit." else "."),
                        if (share >= 300) InsightTone.WARNING else InsightTone.NEUTRAL,
                    ),
                )
                // The sum is computed whenever there is a top customer, but it is only reported
                // when at least three customers are listed.
                val topThreeShare = proportionalCents(
                    d.topCustomers.take(3).sumOf { it.netCents },
                    1000,
                    d.customerTotalCents,
                )
                if (d.topCustomers.size >= 3) {
                    add(
                        Insight(
                            "Die drei größten Kunden stehen zusammen für ${pct(topThreeShare)} des Umsatzes.",
                        ),
                    )
                }
            }
        }

        m["payment"] = buildList {
            k.paymentDays?.let { days ->
                add(
                    Insight(
                        "Ihre Kunden zahlen im Schnitt nach $days Tagen." +
                            when {
                                // Thresholds in days: up to 30 is good, up to 45 is neutral, and
                                // longer is a warning. Message text and tone use the same limits.
                                days <= 30 -> " Das ist sehr gut."
                                days <= 45 -> " Das ist in Ordnung (Richtwert: höchstens 45 Tage)."
                                else -> " Das ist lang - Erinnerungen und kürzere Zahlungsziele helfen."
                            },
                        when {
                            days <= 30 -> InsightTone.GOOD
                            days <= 45 -> InsightTone.NEUTRAL
                            else -> InsightTone.WARNING
                        },
                    ),
                )
            }
            // Overdue means every aging bucket except NOT_DUE. When nothing is open at all,
            // neither message appears.
            if (k.overdueCents > 0) {
                add(
                    Insight(
                        "${money(k.overdueCents)} von ${money(k.openReceivablesCents)} offenen Forderungen " +
                            "sind überfällig.",
                        InsightTone.WARNING,
                    ),
                )
            } else if (k.openReceivablesCents > 0) {
                add(Insight("Keine Rechnung ist überfällig.", InsightTone.GOOD))
            }
            // Only the listed top customers are checked. A missing average counts as 0 and is
            // therefore never slow.
            val slow = d.topCustomers.filter { (it.avgPaymentDays ?: 0) > 45 }
                .maxByOrNull { it.avgPaymentDays ?: 0 }
            if (slow != null) {
                add(
                    Insight(
                        "${slow.name} zahlt am langsamsten (Ø ${slow.avgPaymentDays} Tage).",
                        InsightTone.WARNING,
                    ),
                )
            }
        }

        m["taxTypes"] = buildList {
            // revenueByTax is sorted descending in load, so the first entry is the largest tax
            // type.
            val total = d.revenueByTax.sumOf { it.cents }
            val biggest = d.revenueByTax.firstOrNull()
            if (biggest != null && total > 0) {
                add(
                    Insight(
                        "${pct(proportionalCents(biggest.cents, 1000, total))} Ihres Umsatzes: " +
                            "${biggest.label}.",
                    ),
                )
            }
        }

        m["suppliers"] = buildList {
            // topSuppliers is already sorted descending, so the first entry is the supplier with
            // the highest spending.
            d.topSuppliers.firstOrNull()?.let { s ->
                add(Insight("Bei ${s.label} geben Sie am meisten aus: ${money(s.cents)}."))
            }
        }

        m["quotes"] = buildList {
            val q = d.quotes
            // The rate is in tenths of a percent.
            q.successTenths?.let { rate ->
                add(
                    Insight(
                        "${pct(rate)} Ihrer entschiedenen Angebote wurden angenommen " +
                            "(${q.accepted} von ${q.decided}).",
                        when {
                            // 50.0 % or more is good, under 25.0 % is a warning, and anything in
                            // between is neutral.
                            rate >= 500 -> InsightTone.GOOD
                            rate < 250 -> InsightTone.WARNING
                            else -> InsightTone.NEUTRAL
                        },
                    ),
                )
            }
            if (q.open > 0) {
                add(
                    Insight(
                        "${q.open} ${if (q.open == 1) "Angebot ist" else "Angebote sind"} noch offen " +
                            "(${money(q.openCents)}) - ein Nachfassen lohnt sich.",
                    ),
                )
            }
            // Shown only when no quotes at all fall in the range. It can appear together with the
            // hints above only if total and the individual counts disagree.
            if (q.total == 0) {
                add(Insight("Im Zeitraum wurden keine Angebote verschickt."))
            }
        }

        return m
    }
}
