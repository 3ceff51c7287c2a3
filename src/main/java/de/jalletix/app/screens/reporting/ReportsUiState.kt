package de.jalletix.app.screens.reporting

import de.jalletix.domain.reporting.CashflowReport
import de.jalletix.domain.reporting.CustomerRanking
import de.jalletix.domain.reporting.EurReport
import de.jalletix.domain.reporting.ExpenseReport
import de.jalletix.domain.reporting.ProfitReport
import de.jalletix.domain.reporting.RevenueFilter
import de.jalletix.domain.reporting.RevenueReport
import de.jalletix.domain.tax.DateRange
import kotlinx.datetime.LocalDate

/** The whole screen's state. */
data class ReportsUiState(
    val loading: Boolean = true,
    val error: Boolean = false,
    /** Local today. */
    val today: LocalDate? = null,
    /** Selected period kind; defaults to year-to-date. */
    val mode: PeriodMode = PeriodMode.YTD,
    val year: Int = 0,
    val number: Int = 1,
    val customFrom: String = "",
    val customTo: String = "",
    val customError: Boolean = false,
    /** The resolved period, if any. */
    val range: DateRange? = null,
    /** Filter applied to the revenue report. */
    val revenueFilter: RevenueFilter = RevenueFilter(),
    val grouping: ExpenseGrouping = ExpenseGrouping.CATEGORY,
    /** Key of the expanded row, if any. */
    val expandedKey: String? = null,
    /** Index of the hovered chart entry. */
    val hoverIndex: Int? = null,
    val eur: EurReport? = null,
    val revenue: RevenueReport? = null,
    val expenses: ExpenseReport? = null,
    val profit: ProfitReport? = null,
    val cashflow: CashflowReport? = null,
    val customers: CustomerRanking? = null,
    /** Notice shown to the user, if any. */
    val notice: ReportsNotice? = null,
)
