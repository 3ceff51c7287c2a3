/*
 * Shows the reports screen for the tab named in the route. It draws tab buttons, period mode and
 * period pickers, status banners, PDF/CSV export and the body for that tab, built from the
 * matching report held in state. Switching tabs replaces the route, so the tab lives in
 * navigation, while period, grouping, filters, hover and row expansion live in the view model. A
 * tab body is drawn only when its report in state is non-null. The local helpers line, rows and
 * chart read the shared expansion and hover state, so a toggle or hover in one place redraws
 * through the state flow.
 */
package de.jalletix.app.screens.reporting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.ReportsTab
import de.jalletix.app.navigation.Route
import de.jalletix.app.util.FileChoosers
import de.jalletix.domain.reporting.ReportFileFormat
import de.jalletix.domain.reporting.ReportFormat
import de.jalletix.domain.reporting.ReportRow
import de.jalletix.ui.components.Banner
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdBannerVariant
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/** The reports screen: six reports over a chosen period, with a chart and PDF/CSV export. */
@Composable
fun ReportsScreen(route: Route.Reports) {
    val vm: ReportsViewModel = koinViewModel()
    val navigator: Navigator = koinInject()
    val state by vm.state.collectAsState()
    val s = reportingStrings
    val app = RdTheme.strings
    val c = RdTheme.colors
    val t = RdTheme.typography
    // The tab buttons below look up their labels with getValue, which throws for a missing key.
    // Every ReportsTab entry therefore needs a label in this map.
    val tabLabels = mapOf(
        ReportsTab.Eur to app.reportsTabEur, ReportsTab.Revenue to app.reportsTabRevenue,
        ReportsTab.Expenses to app.reportsTabExpenses, ReportsTab.Profit to app.reportsTabProfit,
        ReportsTab.Cashflow to app.reportsTabCashflow, ReportsTab.Customers to app.reportsTabCustomers,
    )
    val tab = route.tab
    // Writes through a save dialog; a cancelled dialog writes nothing.
    fun export(format: ReportFileFormat) {
        // With no suggested file name the export returns before any save dialog opens.
        val name = vm.suggestedFileName(tab, format) ?: return
        FileChoosers.saveFile(title = s.title, suggestedName = name)?.let { vm.export(tab, format, it) }
    }
    @Composable
    fun line(label: String, cents: Long, key: String? = null) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            if (key != null) SecondaryButton(if (state.expandedKey == key) "−" else "+", { vm.toggleExpanded(key) })
            BasicText(label, Modifier.weight(1f), style = t.body.copy(color = c.ink))
            BasicText(ReportFormat.money(cents), style = t.body.copy(color = c.ink))
        }
    }
    @Composable
    fun rows(rows: List<ReportRow>) = rows.forEach { r ->
        line(r.label, r.cents, r.key)
        // The booking count appears under a row only while its key is the expanded one.
        if (state.expandedKey == r.key) BasicText(s.bookingCount(r.count), style = t.small.copy(color = c.muted))
    }
    @Composable
    fun chart(groups: List<BarGroup>) = BarChart(groups, state.hoverIndex, vm::setHover, Modifier.fillMaxWidth())

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(28.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        BasicText(s.title, style = t.pageTitle.copy(color = c.ink))
        BasicText(s.subtitle, style = t.small.copy(color = c.muted))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The current tab's button is disabled, and the others replace the route with their
            // tab.
            ReportsTab.entries.forEach { x ->
                SecondaryButton(tabLabels.getValue(x), { navigator.replace(Route.Reports(x)) }, enabled = x != tab)
            }
        }
        // Period modes; month and quarter step through the year's numbers.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf(
                PeriodMode.YTD to s.modeYtd, PeriodMode.MONTH to s.modeMonth, PeriodMode.QUARTER to s.modeQuarter,
                PeriodMode.YEAR to s.modeYear, PeriodMode.CUSTOM to s.modeCustom,
            ).forEach { (m, label) -> SecondaryButton(label, { vm.setMode(m) }, enabled = m != state.mode) }
        }
        // The pickers depend on the mode: month buttons 1 to 12, quarter buttons, or custom
        // from/to fields. YTD and YEAR add no picker here.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            when (state.mode) {
                PeriodMode.MONTH -> (1..12).forEach { n -> SecondaryButton("$n", { vm.setNumber(n) }, enabled = n != state.number) }
                PeriodMode.QUARTER -> (1..4).forEach { q ->
                    val n = (q - 1) * 3 + 1
                    SecondaryButton(s.quarterLabel(q), { vm.setNumber(n) }, enabled = n != state.number)
                }
                PeriodMode.CUSTOM -> {
                    BasicText(s.customFrom, style = t.small.copy(color = c.muted))
                    RdTextField(state.customFrom, vm::setCustomFrom, Modifier.weight(1f))
                    BasicText(s.customTo, style = t.small.copy(color = c.muted))
                    RdTextField(state.customTo, vm::setCustomTo, Modifier.weight(1f))
                    PrimaryButton(s.customApply, vm::applyCustom)
                }
                else -> {}
            }
            // The year stepper appears for the month, quarter and year modes. YTD and custom
            // ranges carry their own bounds.
            if (state.mode != PeriodMode.YTD && state.mode != PeriodMode.CUSTOM) {
                SecondaryButton("${state.year - 1}", { vm.setYear(state.year - 1) })
                BasicText("${state.year}", style = t.sectionTitle.copy(color = c.ink))
                SecondaryButton("${state.year + 1}", { vm.setYear(state.year + 1) })
            }
        }
        if (state.customError) Banner(s.customInvalid, RdBannerVariant.Error)
        if (state.error) Banner(s.loadError, RdBannerVariant.Error)
        state.notice?.let { n ->
            Banner(listOfNotNull(n.text, n.detail).joinToString(" "), if (n.isError) RdBannerVariant.Error else RdBannerVariant.Success)
            SecondaryButton(s.dismiss, vm::dismissNotice)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SecondaryButton(s.pdf, { export(ReportFileFormat.PDF) })
            SecondaryButton(s.csv, { export(ReportFileFormat.CSV) })
        }
        val range = state.range
        when (tab) {
            ReportsTab.Eur -> state.eur?.let { r ->
                BasicText(s.eurTitle(r.range, range != null && range.from.dayOfYear == 1 && range.to.monthNumber == 12 && range.to.dayOfMonth == 31), style = t.sectionTitle.copy(color = c.ink))
                BasicText(s.incomeHeader, style = t.small.copy(color = c.muted))
                rows(r.income)
                line(s.sumIncome, r.incomeCents)
                BasicText(s.expenseHeader, style = t.small.copy(color = c.muted))
                rows(r.expenses)
                // The non-deductible line appears only when the report has one.
                r.nonDeductible?.let { line(s.nonDeductible, it.cents) }
                line(s.sumExpenses, r.expenseCents)
                // A result of zero or more is labelled as profit, and a negative one as loss.
                line(if (r.profitCents >= 0) s.profit else s.loss, r.profitCents)
            }
            ReportsTab.Revenue -> state.revenue?.let { r ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // "All customers" is disabled while no customer filter is set. Each customer
                    // button is disabled while it is the active filter.
                    SecondaryButton(s.allCustomers, { vm.setRevenueCustomer(null) }, enabled = r.filter.customerId != null)
                    r.customerOptions.forEach { (id, name) -> SecondaryButton(name, { vm.setRevenueCustomer(id) }, enabled = r.filter.customerId != id) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The tax type buttons are never disabled, because the active tax type is not
                    // compared here.
                    SecondaryButton(s.allTaxTypes, { vm.setRevenueTaxType(null) })
                    r.taxTypeOptions.forEach { x -> SecondaryButton(x.label, { vm.setRevenueTaxType(x.key) }) }
                }
                // Each month becomes one bar group of net revenue, keyed and labelled by its month
                // key.
                chart(r.months.map { m -> BarGroup(m.monthKey, m.monthKey, listOf(BarValue(m.netCents, c.accent, s.chartRevenue))) })
                r.months.forEach { m -> line("${m.monthKey} · ${s.entryCount(m.invoiceCount)}", m.netCents) }
                BasicText(s.byCustomer, style = t.small.copy(color = c.muted))
                rows(r.byCustomer)
                BasicText(s.byTaxType, style = t.small.copy(color = c.muted))
                rows(r.byTaxType)
            }
            ReportsTab.Expenses -> state.expenses?.let { r ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf(
                        ExpenseGrouping.CATEGORY to s.groupCategory, ExpenseGrouping.SUPPLIER to s.groupSupplier,
                        ExpenseGrouping.ACCOUNT to s.groupAccount, ExpenseGrouping.MONTH to s.groupMonth,
                    ).forEach { (g, label) -> SecondaryButton(label, { vm.setGrouping(g) }, enabled = g != state.grouping) }
                }
                chart(r.byMonth.map { m -> BarGroup(m.label, m.label, listOf(BarValue(m.cents, c.toneRedFg, s.chartExpenses))) })
                // The grouping picks which list fills the rows. The when covers all four
                // groupings, so every choice shows a list.
                rows(when (state.grouping) {
                    ExpenseGrouping.CATEGORY -> r.byCategory
                    ExpenseGrouping.SUPPLIER -> r.bySupplier
                    ExpenseGrouping.ACCOUNT -> r.byAccount
                    ExpenseGrouping.MONTH -> r.byMonth
                })
                line(s.kpiTotalExpenses, r.totalCents)
            }
            ReportsTab.Profit -> state.profit?.let { r ->
                chart(r.months.map { m ->
                    BarGroup(m.monthKey, m.monthKey, listOf(BarValue(m.revenueCents, c.accent, s.colRevenue), BarValue(m.expenseCents, c.toneRedFg, s.colExpenses)))
                })
                // Each month's amount is revenue minus expenses, for example 500000 − 320000 =
                // 180000 cents. The running cumulative total is shown inside the label.
                r.months.forEach { m -> line("${m.monthKey} · ${s.colCumulative} ${ReportFormat.money(m.cumulativeCents)}", m.revenueCents - m.expenseCents) }
                line(s.kpiRevenue, r.revenueCents)
                line(s.kpiExpenses, r.expenseCents)
                line(s.kpiResult, r.resultCents)
            }
            ReportsTab.Cashflow -> state.cashflow?.let { r ->
                BasicText(s.cashflowHint, style = t.small.copy(color = c.muted))
                line(s.kpiOpening, r.openingCents)
                chart(r.months.map { m ->
                    BarGroup(m.monthKey, m.monthKey, listOf(
                        BarValue(m.bankInflowCents + m.cashInflowCents, c.toneGreenFg, s.colInflow),
                        BarValue(m.bankOutflowCents + m.cashOutflowCents, c.toneRedFg, s.colOutflow),
                    ))
                })
                // Each month line shows that month's end balance.
                r.months.forEach { m -> line("${m.monthKey} · ${s.colEndBalance}", m.endBalanceCents) }
                line(s.kpiInflow, r.inflowCents)
            }
            ReportsTab.Customers -> state.customers?.let { r ->
                r.rows.forEach { x -> line("${x.rank}. ${x.name} · ${s.entryCount(x.invoiceCount)}", x.netCents) }
                line(s.total, r.totalCents)
            }
        }
    }
}
