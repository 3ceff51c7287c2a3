/*
 * Keeps the reporting screen's state in one StateFlow and recomputes six reports for the chosen
 * period. Each setter copies the state with new inputs. Setters that change the period or the
 * revenue filter then call load, which derives a DateRange through rangeOf and asks ReportsUseCase
 * for every report in one synchronous pass. The init block must store today before the first load,
 * because rangeOf yields null without it. Exports are built on demand from reports already in
 * state, and writing the file runs on an IO dispatcher, with its outcome stored as notice.
 */
package de.jalletix.app.screens.reporting

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.jalletix.app.navigation.ReportsTab
import de.jalletix.app.util.AppDispatchers
import de.jalletix.app.util.reloadOnDataChange
import de.jalletix.core.error.Outcome
import de.jalletix.core.format.GermanDate
import de.jalletix.core.format.GermanFormat
import de.jalletix.domain.reporting.ReportExport
import de.jalletix.domain.reporting.ReportFileFormat
import de.jalletix.domain.reporting.ReportFileWriter
import de.jalletix.domain.reporting.ReportPeriods
import de.jalletix.domain.reporting.ReportsUseCase
import de.jalletix.domain.reporting.RevenueFilter
import de.jalletix.domain.tax.DateRange
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate

/**
 * ViewModel for the reporting area.
 *
 * Holds the chosen period and recomputes all six reports via [ReportsUseCase].
 * A tab's export is only built on demand, when a file name or file is requested.
 */
class ReportsViewModel(
    private val useCase: ReportsUseCase,
) : ViewModel() {

    /**
     * Only this class writes the state; the UI sees the read-only view below.
     */
    private val _state = MutableStateFlow(ReportsUiState())
    val state: StateFlow<ReportsUiState> = _state.asStateFlow()

    init {
        val today = useCase.today()
        // Replaces the default state wholesale so that today is set. The custom fields start at
        // the first of January through today.
        _state.value = ReportsUiState(
            today = today,
            year = today.year,
            number = today.monthNumber,
            customFrom = GermanFormat.date(LocalDate(today.year, 1, 1)),
            customTo = GermanFormat.date(today),
        )
        // Must follow the assignment above; with the default state, rangeOf finds no today and
        // load returns early.
        load()
        // Registers reload as the callback, so a refresh keeps a visible export notice.
        reloadOnDataChange { reload() }
    }

    /** Recomputes the report for the selected period, keeping any current notice. */
    fun reload() = load(keepNotice = true)

    private fun rangeOf(s: ReportsUiState): DateRange? {
        val today = s.today ?: return null
        // Month and quarter both read number as a month. For number 8, the quarter is (8 - 1) / 3
        // + 1 = 3 by integer division.
        return when (s.mode) {
            PeriodMode.YTD -> ReportPeriods.yearToDate(today)
            PeriodMode.MONTH -> ReportPeriods.month(s.year, s.number)
            PeriodMode.QUARTER -> ReportPeriods.quarter(s.year, (s.number - 1) / 3 + 1)
            PeriodMode.YEAR -> ReportPeriods.year(s.year)
            PeriodMode.CUSTOM -> {
                val from = parseDate(s.customFrom)
                val to = parseDate(s.customTo)
                // Unparseable or reversed custom dates fall back to the last applied range, which
                // may itself be null.
                if (from != null && to != null && from <= to) DateRange(from, to) else s.range
            }
        }
    }

    private fun load(keepNotice: Boolean = false) {
        try {
            val s = _state.value
            // The return inside run leaves load entirely, so nothing is written and no error is
            // raised.
            val range = rangeOf(s) ?: run {
                // No period can be determined yet — keep the current figures.
                return
            }
            // All six reports come from the same range, so the tabs stay consistent. The hover
            // index is cleared on every successful recompute.
            _state.value = s.copy(
                loading = false,
                error = false,
                range = range,
                hoverIndex = null,
                eur = useCase.eur(range),
                revenue = useCase.revenue(range, s.revenueFilter),
                expenses = useCase.expenses(range),
                profit = useCase.profit(range),
                cashflow = useCase.cashflow(range),
                customers = useCase.customers(range),
                notice = if (keepNotice) s.notice else null,
            )
        } catch (e: Exception) {
            // Any failure only raises error; the previously loaded reports and range are left
            // in place.
            _state.value = _state.value.copy(loading = false, error = true)
        }
    }

    // --- Period selection ------------------------------------------------

    fun setMode(mode: PeriodMode) {
        val s = _state.value
        // Quarter mode snaps number to the quarter's first month: 8 becomes ((8 - 1) / 3) * 3 + 1
        // = 7. Other modes keep number unchanged.
        val number = if (mode == PeriodMode.QUARTER) ((s.number - 1) / 3) * 3 + 1 else s.number
        // A mode change also drops the revenue filter and any expanded row.
        _state.value = s.copy(mode = mode, number = number, revenueFilter = RevenueFilter(), expandedKey = null)
        load()
    }

    fun setYear(year: Int) {
        // The value is passed to ReportPeriods unchecked; load's catch only flags error if that
        // throws.
        _state.value = _state.value.copy(year = year, expandedKey = null)
        load()
    }

    fun setNumber(number: Int) {
        _state.value = _state.value.copy(number = number, expandedKey = null)
        load()
    }

    fun setCustomFrom(text: String) {
        // Only the text is stored; nothing reloads until applyCustom succeeds.
        _state.value = _state.value.copy(customFrom = text, customError = false)
    }

    fun setCustomTo(text: String) {
        _state.value = _state.value.copy(customTo = text, customError = false)
    }

    fun applyCustom() {
        val s = _state.value
        val from = parseDate(s.customFrom)
        val to = parseDate(s.customTo)
        // An unparseable field or a start after the end only flags customError, and the current
        // period stays.
        if (from == null || to == null || from > to) {
            _state.value = s.copy(customError = true)
            return
        }
        _state.value = s.copy(
            mode = PeriodMode.CUSTOM,
            customError = false,
            revenueFilter = RevenueFilter(),
            expandedKey = null,
        )
        load()
    }

    // --- Per-tab interaction state --------------------------------------

    fun setRevenueCustomer(customerId: String?) {
        // A revenue filter change recomputes every report, not just revenue, and keeps the notice.
        _state.value = _state.value.copy(
            revenueFilter = _state.value.revenueFilter.copy(customerId = customerId),
            expandedKey = null,
        )
        load(keepNotice = true)
    }

    fun setRevenueTaxType(key: String?) {
        _state.value = _state.value.copy(
            revenueFilter = _state.value.revenueFilter.copy(taxTypeKey = key),
            expandedKey = null,
        )
        load(keepNotice = true)
    }

    fun setGrouping(grouping: ExpenseGrouping) {
        // Grouping does not trigger a reload.
        _state.value = _state.value.copy(grouping = grouping, expandedKey = null)
    }

    fun toggleExpanded(key: String) {
        // Toggling the open key closes it; any other key replaces it, so at most one row is
        // expanded.
        _state.value = _state.value.copy(expandedKey = if (_state.value.expandedKey == key) null else key)
    }

    fun setHover(index: Int?) {
        // Writes only on a real change, so repeated hover events at the same index produce no
        // state copy.
        if (_state.value.hoverIndex != index) {
            _state.value = _state.value.copy(hoverIndex = index)
        }
    }

    fun dismissNotice() {
        _state.value = _state.value.copy(notice = null)
    }

    // --- Export ----------------------------------------------------------

    private fun exportOf(tab: ReportsTab): ReportExport? {
        // Reads reports already in state and computes nothing new. A tab whose report is still
        // null gives null.
        val s = _state.value
        return when (tab) {
            ReportsTab.Eur -> s.eur?.let { useCase.eurExport(it) }
            ReportsTab.Revenue -> s.revenue?.let { useCase.revenueExport(it) }
            ReportsTab.Expenses -> s.expenses?.let { useCase.expensesExport(it) }
            ReportsTab.Profit -> s.profit?.let { useCase.profitExport(it) }
            ReportsTab.Cashflow -> s.cashflow?.let { useCase.cashflowExport(it) }
            ReportsTab.Customers -> s.customers?.let { useCase.customersExport(it) }
        }
    }

    /** The suggested file name for the tab's export, or null if the tab has no report yet. */
    fun suggestedFileName(tab: ReportsTab, format: ReportFileFormat): String? =
        exportOf(tab)?.let { ReportFileWriter.fileName(it, format) }

    /**
     * Builds the tab's report into [target] in [format]. The file is built off the main thread;
     * the result becomes a status line.
     */
    fun export(tab: ReportsTab, format: ReportFileFormat, target: File) {
        // With no report for the tab, nothing is written and no notice appears.
        val export = exportOf(tab) ?: return
        viewModelScope.launch(AppDispatchers.io) {
            // The write runs off the main thread on the IO dispatcher.
            val result = useCase.write(export, format, target)
            // update applies the notice to the latest state, so period or filter changes made
            // during the write are kept.
            _state.update { current ->
                when (result) {
                    is Outcome.Success -> current.copy(
                        notice = ReportsNotice(reportingStrings.exported(target.name)),
                    )
                    is Outcome.Failure -> current.copy(
                        notice = ReportsNotice(
                            result.error.what,
                            "${result.error.why} ${result.error.action}",
                            true,
                        ),
                    )
                }
            }
        }
    }

    // --- Helpers ---------------------------------------------------------

    companion object {
        /**
         * Both rangeOf and applyCustom treat a null result as invalid input.
         */
        fun parseDate(text: String): LocalDate? =
            GermanDate.parse(text)
    }
}
