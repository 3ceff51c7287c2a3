/*
 * Renders the accounting dashboard in Compose. DashboardScreen resolves a DashboardViewModel and a
 * Navigator through Koin, collects the view model's state and hands all three to DashboardBody.
 * Until data exists, DashboardBody shows at most an error text; once it does, it lays out a
 * header, four KPI cards and two rows of cards. Each card reads part of DashboardData or
 * DashboardUiState and turns clicks into navigator pushes. The chart card sends granularity and
 * hover changes back to the view model through setGranularity and setHover, and the new state
 * flows back down. Task kinds resolve through taskStyle twice: once when a row is drawn and again
 * when it is clicked.
 */
package de.jalletix.app.screens.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.app.navigation.BankingTab
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.navigation.SalesDocumentType
import de.jalletix.app.navigation.TaxTab
import de.jalletix.app.screens.reporting.BarChart
import de.jalletix.app.screens.reporting.BarGroup
import de.jalletix.app.screens.reporting.BarValue
import de.jalletix.app.screens.reporting.LegendDot
import de.jalletix.app.shortcuts.RegisterShortcuts
import de.jalletix.core.format.GermanFormat
import de.jalletix.domain.accounting.AgingBucket
import de.jalletix.domain.reporting.AgingRow
import de.jalletix.domain.reporting.BankCard
import de.jalletix.domain.reporting.ChartBucket
import de.jalletix.domain.reporting.ChartGranularity
import de.jalletix.domain.reporting.DashboardData
import de.jalletix.domain.reporting.DashboardKpis
import de.jalletix.domain.reporting.DashboardTask
import de.jalletix.domain.reporting.DashboardTaskKind
import de.jalletix.domain.reporting.ReportFormat
import de.jalletix.domain.tax.TaxPeriodStatus
import de.jalletix.domain.tax.TaxPeriodType
import de.jalletix.ui.components.Card
import de.jalletix.ui.components.EmptyState
import de.jalletix.ui.components.KpiCard
import de.jalletix.ui.components.LocalRdListPrefs
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdTone
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.components.SegmentedControl
import de.jalletix.ui.components.Tag
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.components.rdIsHovered
import de.jalletix.ui.components.rememberRdInteractionSource
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.RdTypography
import de.jalletix.ui.theme.LocalRdPlatform
import de.jalletix.ui.theme.tabularNums
import kotlin.math.abs
import kotlinx.datetime.LocalDate
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

// The screen composable loads the dashboard view model and navigator,
// starts a reload when the route changes, registers the shortcut that
// opens a new invoice, and passes the state to the dashboard body.
@Composable
fun DashboardScreen(route: Route.Dashboard) {
    // The view model comes from Koin's view-model factory and the navigator from Koin's container.
    // Both are passed down to the body rather than resolved again in most cards.
    val viewModel: DashboardViewModel = koinViewModel()
    val navigator: Navigator = koinInject()
    // collectAsState turns the view model's state flow into Compose state. Reading it through `by`
    // makes this composable recompose whenever a new DashboardUiState is emitted.
    val state by viewModel.state.collectAsState()
    // The effect is keyed on the route. A different Route.Dashboard value cancels and restarts the
    // effect, so reload runs once per distinct route and not on every recomposition.
    LaunchedEffect(route) { viewModel.reload() }

    // Shortcut that opens a new invoice.
    val onNewInvoice = remember(navigator) {
        { navigator.push(Route.SalesDocumentEditor(SalesDocumentType.Invoice)) }
    }
    // The lambda is remembered with the navigator as key, so RegisterShortcuts gets the same
    // instance across recompositions unless the navigator changes. It pushes the same
    // invoice-editor route as the header's primary button.
    RegisterShortcuts(onNew = onNewInvoice)

    // The body receives the view model itself, not just callbacks, because the chart card wires
    // setGranularity and setHover directly to it.
    DashboardBody(
        state = state,
        viewModel = viewModel,
        navigator = navigator,
    )
}

// ---------------- Body ----------------

// Lays out the dashboard body: a scrolling column with a header,
// the KPI row, and two rows of cards, or an error text when there is no data.
@Composable
fun DashboardBody(
    state: DashboardUiState,
    viewModel: DashboardViewModel,
    navigator: Navigator,
) {
    // The scroll modifier comes before the padding, so the padding sits inside the scrolled
    // content and all cards scroll together as one column.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = 28.dp, top = 24.dp, end = 28.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // While data is null nothing else is drawn. This covers both a failed load and a load that
        // has not finished yet.
        val data = state.data
        if (data == null) {
            // The load-error text appears only when the error flag is set. Null data without an
            // error leaves the column blank, for example while the first load runs.
            if (state.error) BasicText(dashboardStrings.loadError, style = RdTheme.typography.body.copy(color = RdTheme.colors.muted))
            // return@Column leaves only the content lambda, skipping the header and all cards; the
            // outer modifiers still apply.
            return@Column
        }
        // Today's date comes from the loaded data, but the greeting hour comes from the UI state's
        // hourOfDay, so the two values have separate sources.
        Header(data.today, state, navigator)
        // Four equal-width KPI cards, all taken from data.kpis.
        KpiRow(data)
        // Row 1: Chart (1.75fr) + Tasks (1fr)
        Row(
            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // IntrinsicSize.Min on the row, together with fillMaxHeight on each card, makes both
            // cards as tall as the taller one. The weights split the width 1.75 to 1. For example,
            // with 1100 dp the 12 dp gap leaves 1088 dp, so the chart gets about 692 dp and the
            // task card about 396 dp.
            ChartCard(state, viewModel, Modifier.weight(1.75f).fillMaxHeight())
            TasksCard(data, navigator, Modifier.weight(1f).fillMaxHeight())
        }
        // Row 2: VAT/UStVA + Aging + Bank
        Row(
            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The three equal weights give each card a third of the width left after the two 12 dp
            // gaps. The intrinsic-height row again gives them a shared height.
            VatCard(data, navigator, Modifier.weight(1f).fillMaxHeight())
            AgingCard(data, Modifier.weight(1f).fillMaxHeight())
            BankCardView(data.bank, Modifier.weight(1f).fillMaxHeight())
        }
    }
}

// Page header: the date line, the greeting and the import and new-invoice buttons.
@Composable
private fun Header(today: LocalDate, state: DashboardUiState, navigator: Navigator) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    val platform = LocalRdPlatform.current
    // Weekday and month names are looked up by enum ordinal. So dashboardStrings.weekdays must
    // follow DayOfWeek order with Monday at index 0, and months must hold twelve names in calendar
    // order. For example, a Friday on the 7th of March reads weekdays[4] and months[2].
    val dateLine = "${dashboardStrings.weekdays[today.dayOfWeek.ordinal]}, ${today.day}. " +
        "${dashboardStrings.months[today.month.ordinal]} ${today.year}"
    // The first test is strict, so hours 0–10 get the morning text, 11–17 the day text, and 18
    // onward the evening text. An hourOfDay of exactly 11 therefore falls to the day greeting.
    val greeting = when {
        state.hourOfDay < 11 -> dashboardStrings.greetingMorning
        state.hourOfDay < 18 -> dashboardStrings.greetingDay
        else -> dashboardStrings.greetingEvening
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom,
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            BasicText(dateLine, style = typography.body.copy(color = colors.muted, fontSize = 13.sp))
            // Without a first name the greeting stands alone, with no trailing comma.
            BasicText(
                if (state.ownerFirstName != null) "$greeting, ${state.ownerFirstName}" else greeting,
                style = typography.pageTitle.copy(color = colors.ink),
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The import button opens the bank import wizard. Both header buttons act only by
            // pushing a route onto the navigator.
            SecondaryButton(
                label = dashboardStrings.importStatement,
                onClick = { navigator.push(Route.BankImportWizard) },
                icon = "upload_file",
            )
            // This pushes the same invoice-editor route as the registered shortcut. Its shortcut
            // hint is read from the platform's shortcut table, so the hint follows the platform's
            // key naming.
            PrimaryButton(
                label = dashboardStrings.newInvoice,
                onClick = { navigator.push(Route.SalesDocumentEditor(SalesDocumentType.Invoice)) },
                icon = "add",
                shortcut = platform.shortcuts.new,
            )
        }
    }
}

/** Tag-Text und Ton für eine Veränderung in Zehntelprozent; ohne Wert "–" in Grau. */
private fun changeTag(tenths: Long?, upIsGood: Boolean): Pair<String, RdTone> {
    if (tenths == null) return "–" to RdTone.Gray
    // The plus sign is added for zero and positive values, so zero reads with a plus. Negative
    // values are passed to tenthsPercent unchanged.
    val text = if (tenths >= 0) "+${ReportFormat.tenthsPercent(tenths)}" else ReportFormat.tenthsPercent(tenths)
    // upIsGood flips which direction counts as good, and zero is good in both modes. For example,
    // expenses at 35 with upIsGood false are red, revenue at -12 is red, and either at 0 is green.
    val good = if (upIsGood) tenths >= 0 else tenths <= 0
    return text to if (good) RdTone.Green else RdTone.Red
}

/**
 * Builds the four KPI cards: month revenue and month expenses, each compared with the previous
 * month, then the year result and the open receivables.
 */
@Composable
private fun KpiRow(data: DashboardData) {
    val strings = dashboardStrings
    val k = data.kpis
    // This is the zero-based month of the KPI month range's start. It picks the month name
    // directly and, via (index + 11) % 12, the previous month's name. January at 0 wraps to index
    // 11.
    val monthShort = k.monthRange.from.month.ordinal
    // Revenue going up is good and expenses going up is bad, so the two tags use opposite
    // colouring for the same sign.
    val (revTag, revTone) = changeTag(k.revenueChangeTenthsPercent, upIsGood = true)
    val (expTag, expTone) = changeTag(k.expensesChangeTenthsPercent, upIsGood = false)
    Row(
        Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        KpiCard(strings.revenueKpi(strings.months[monthShort]), ReportFormat.money(k.revenueMonthCents), "trending_up",
            revTag, revTone, strings.versusMonth(strings.months[(monthShort + 11) % 12]),
            modifier = Modifier.weight(1f).fillMaxHeight())
        KpiCard(strings.expensesKpi(strings.months[monthShort]), ReportFormat.money(k.expensesMonthCents), "shopping_bag",
            expTag, expTone, strings.versusMonth(strings.months[(monthShort + 11) % 12]),
            modifier = Modifier.weight(1f).fillMaxHeight())
        // The result card takes its title year from the end of the year range, and its note shows
        // both ends of the range in short date format. Its tag is the fixed currency text in gray.
        KpiCard(strings.resultKpi(k.yearRange.to.year), ReportFormat.money(k.resultYearCents), "savings",
            strings.eur, RdTone.Gray,
            strings.yearRangeNote(GermanFormat.dateShort(k.yearRange.from), GermanFormat.dateShort(k.yearRange.to)),
            modifier = Modifier.weight(1f).fillMaxHeight())
        // The receivables card uses the overdue amount as its tag. The tag is red when more than
        // zero cents are overdue and green otherwise.
        KpiCard(strings.receivablesKpi, ReportFormat.money(k.receivablesOpenCents), "hourglass_top",
            ReportFormat.money(k.receivablesOverdueCents), if (k.receivablesOverdueCents > 0) RdTone.Red else RdTone.Green,
            strings.overdueNote, modifier = Modifier.weight(1f).fillMaxHeight())
    }
}

/** X-Achsen-Label für einen Bucket, je nach Granularität (MONTH/QUARTER/YEAR). */
private fun bucketLabel(bucket: ChartBucket): String = when (bucket.granularity) {
    // Month buckets carry a one-based index, so index 1 reads monthShort[0]; an index outside the
    // list's range would throw. Quarter buckets print their index after "Q", and year buckets use
    // only the year.
    ChartGranularity.MONTH -> ReportFormat.monthShort[bucket.index - 1]
    ChartGranularity.QUARTER -> "Q${bucket.index}"
    ChartGranularity.YEAR -> bucket.year.toString()
}

/** Titel eines Buckets: Monat bzw. Quartal mit Jahr, oder nur das Jahr. */
private fun bucketTitle(bucket: ChartBucket): String = when (bucket.granularity) {
    // monthName takes the one-based index directly, unlike the label above, which subtracts one
    // before the list lookup.
    ChartGranularity.MONTH -> "${ReportFormat.monthName(bucket.index)} ${bucket.year}"
    ChartGranularity.QUARTER -> "Q${bucket.index} ${bucket.year}"
    ChartGranularity.YEAR -> bucket.year.toString()
}

/**
 * Turns the view model's chart buckets into bar groups and leaves the layout to chartCardContent
 * inside a card with 18 dp padding.
 */
@Composable
private fun ChartCard(state: DashboardUiState, viewModel: DashboardViewModel, modifier: Modifier) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    val strings = dashboardStrings
    // "Heute" kommt vom Kern über data.today; ohne Daten bleibt es null.
    val today: LocalDate? = state.data?.today

    // Each bucket becomes one group with two bars in a fixed order, revenue then expenses, each
    // with its colour and tooltip text. hasData is passed to the chart unchanged.
    val groups = state.chart.map { bucket ->
        BarGroup(
            bucketLabel(bucket),
            bucketTitle(bucket),
            listOf(
                BarValue(bucket.revenueCents, colors.accent, strings.tooltipRevenue),
                BarValue(bucket.expenseCents, colors.expensePink, strings.tooltipExpenses),
            ),
            bucket.hasData,
        )
    }
    // The year falls back in a chain: the first bucket's year, else today's year, else 0 when
    // there is neither a chart nor data.
    val firstYear = state.chart.firstOrNull()?.year ?: (today?.year ?: 0)

    Card(modifier, padding = 18.dp) { chartCardContent(state, groups, viewModel, strings, today, firstYear, typography, colors) }
}

/**
 * Maps each task kind to an icon, a tone, a target route and, for two kinds, a list id and tab to
 * preselect. The when has no else branch, so adding a new kind fails to compile until it is mapped
 * here. TaskRow uses the icon and tone; the click handler in tasksCardContent uses the route and
 * tab.
 */
private fun taskStyle(kind: DashboardTaskKind): TaskStyle = when (kind) {
    // Overdue invoices and drafts both open the invoices list, but each preselects a different tab
    // under the "invoices" list id.
    DashboardTaskKind.OVERDUE_INVOICES ->
        TaskStyle("error", RdTone.Red, Route.Invoices, "invoices" to "Überfällig")
    // Unmatched bank entries reach the reconciliation tab through the route argument, not through
    // list preferences.
    DashboardTaskKind.UNMATCHED_BANK ->
        TaskStyle("sync_alt", RdTone.Purple, Route.Banking(BankingTab.Reconciliation))
    DashboardTaskKind.RECEIPTS_UNBOOKED -> TaskStyle("document_scanner", RdTone.Amber, Route.Receipts())
    DashboardTaskKind.DRAFTS ->
        TaskStyle("edit_document", RdTone.Gray, Route.Invoices, "invoices" to "Entwürfe")
    DashboardTaskKind.RECURRING_DUE -> TaskStyle("event_repeat", RdTone.Blue, Route.Invoices)
    DashboardTaskKind.SUPPLIER_UNPAID -> TaskStyle("inbox", RdTone.Amber, Route.IncomingInvoices)
    DashboardTaskKind.EINVOICE_ERRORS -> TaskStyle("rule", RdTone.Red, Route.IncomingInvoices)
}

// ---- internals ----

// Background and foreground colour for a tone.
@Composable
private fun toneColors(tone: RdTone): Pair<Color, Color> {
    // Each tone maps to a background and foreground pair. Purple has no tone pair of its own and
    // reuses the soft accent and accent text colours.
    val c = RdTheme.colors
    return when (tone) {
        RdTone.Gray -> c.toneGrayBg to c.toneGrayFg
        RdTone.Blue -> c.toneBlueBg to c.toneBlueFg
        RdTone.Amber -> c.toneAmberBg to c.toneAmberFg
        RdTone.Green -> c.toneGreenBg to c.toneGreenFg
        RdTone.Red -> c.toneRedBg to c.toneRedFg
        RdTone.Purple -> c.accentSoft to c.accentText
    }
}

@Composable
private fun TasksCard(
    data: DashboardData,
    navigator: Navigator,
    modifier: Modifier,
) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    val s = dashboardStrings
    // The task card uses 18 dp padding like the chart card. Its content is drawn in the card's
    // column scope.
    Card(modifier, padding = 18.dp) {
        tasksCardContent(data, s, t, c, navigator)
    }
}

@Composable
private fun VatCard(data: DashboardData, navigator: Navigator, modifier: Modifier) {
    val colors = RdTheme.colors; val t = RdTheme.typography; val s = dashboardStrings
    val k = data.kpis
    // Quarter periods are formatted here as "Q", number and year, for example Q2 of year Y gives
    // "Q2 Y". Every other period type is formatted by ReportFormat.periodLabel.
    val periodLabel = if (k.vatPeriod.type == TaxPeriodType.QUARTER)
        "Q${k.vatPeriod.number} ${k.vatPeriod.year}"
    else
        ReportFormat.periodLabel(k.vatPeriod)
    // This card sets an 18 dp corner radius instead of the padding that the chart and task cards
    // pass.
    Card(modifier, radius = 18.dp) {
        VatCardContent(k, s, t, colors, navigator, periodLabel)
    }
}

@Composable
private fun AmountLine(label: String, value: String, bold: Boolean = false) {
    val colors = RdTheme.colors; val t = RdTheme.typography
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        BasicText(label, style = t.body.copy(color = if (bold) colors.ink else colors.text3,
            fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal))
        BasicText(value, style = t.body.copy(color = colors.ink,
            fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal).tabularNums())
    }
}

@Composable
private fun AgingCard(data: DashboardData, modifier: Modifier) {
    val colors = RdTheme.colors; val t = RdTheme.typography; val s = dashboardStrings
    // Largest aging amount in cents, never below 1
    val max = data.aging.maxOfOrNull { it.cents }?.coerceAtLeast(1L) ?: 1L
    // Every bar is scaled against max. The floor of 1 keeps the division in AgingLine defined when
    // the list is empty or all amounts are zero; in that case every fraction is 0 and no bar fill
    // is drawn.
    Card(modifier, radius = 18.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BasicText(
                    s.agingTitle,
                    style = t.sectionTitle.copy(color = colors.ink, fontWeight = FontWeight.SemiBold),
                )
                // The header total comes from kpis.receivablesOpenCents, not from adding up the
                // aging rows.
                BasicText(
                    s.agingOpen(ReportFormat.money(data.kpis.receivablesOpenCents)),
                    style = t.small.copy(color = colors.muted).tabularNums(),
                )
            }
            // Rows appear in the order data.aging supplies them. They share one max, so bar
            // lengths are comparable across buckets.
            data.aging.forEach { row ->
                AgingLine(row, max)
            }
        }
    }
}

/**
 * Draws the task header with data.openTaskCount, which is shown as given and not derived from the
 * task list. An all-done note follows when there are no tasks, then one clickable row per task.
 */
@Composable
private fun ColumnScope.tasksCardContent(
    data: DashboardData,
    strings: DashboardStringsSpec,
    typography: RdTypography,
    colors: RdColors,
    navigator: Navigator,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicText(
                strings.tasksTitle,
                style = typography.sectionTitle.copy(color = colors.ink, fontWeight = FontWeight.SemiBold),
            )
            BasicText(
                strings.tasksOpen(data.openTaskCount),
                style = typography.small.copy(color = colors.muted),
            )
        }
        // An empty task list shows the all-done text; the forEach below then draws nothing.
        if (data.tasks.isEmpty()) {
            BasicText(
                strings.tasksAllDone,
                style = typography.body.copy(color = colors.muted),
                modifier = Modifier.padding(10.dp),
            )
        }
        // The composition local is read here because a CompositionLocal can only be read in
        // composable code, not inside the click lambda. The lambda captures this value.
        val listPrefs = LocalRdListPrefs.current
        // Each click recomputes the task's style. For kinds with a list tab, it first adds the tab
        // entry to that list's stored state, so the list opens on that tab, and then pushes the
        // route.
        data.tasks.forEach { task ->
            val onClick: () -> Unit = {
                val style = taskStyle(task.kind)
                // Preselect the task's tab in its list before opening the target route.
                style.listTab?.let { (listId, tab) ->
                    runCatching {
                        // When no prefs are provided, the ?. skips the write. runCatching keeps
                        // any exception from state or setState from escaping the lambda, so the
                        // push below still runs.
                        listPrefs?.setState(
                            listId,
                            listPrefs.state(listId) + ("tab" to tab),
                        )
                    }
                }
                navigator.push(style.route)
            }
            // TaskRow calls taskStyle again on its own to get the icon and tone.
            TaskRow(task, onClick)
        }
    }
}

@Composable
private fun VatCardContent(
    kpis: DashboardKpis,
    strings: DashboardStringsSpec,
    typography: RdTypography,
    colors: RdColors,
    navigator: Navigator,
    periodLabel: String,
) {
    // fillMaxHeight lets the weighted spacer below push the button down to the height shared by
    // the row's cards.
    Column(
        modifier = Modifier.fillMaxHeight(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicText(
                text = strings.vatTitle(periodLabel),
                style = typography.sectionTitle.copy(color = colors.ink, fontWeight = FontWeight.SemiBold),
            )
            // A status tag appears only when VAT is required. An open period shows its due date in
            // amber; a prepared or exported period shows green.
            if (kpis.vatRequired) {
                when (kpis.vatStatus) {
                    TaxPeriodStatus.OPEN -> Tag(strings.vatDue(GermanFormat.dateShort(kpis.vatDue)), RdTone.Amber)
                    TaxPeriodStatus.PREPARED -> Tag(strings.vatPrepared, RdTone.Green)
                    TaxPeriodStatus.EXPORTED -> Tag(strings.vatExported, RdTone.Green)
                }
            }
        }

        // When VAT is not required, a note replaces the amounts, but the prepare button below is
        // still shown.
        if (!kpis.vatRequired) {
            BasicText(
                text = strings.vatNotRequired,
                style = typography.body.copy(color = colors.text3),
            )
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                AmountLine(strings.vatOutput, ReportFormat.money(kpis.vatOutputCents))
                // Input tax is negated so it reads as a deduction under output tax. For example,
                // 19000 cents of input tax is formatted as money(-19000).
                AmountLine(strings.vatInput, ReportFormat.money(-kpis.vatInputCents))
                Box(Modifier.fillMaxWidth().height(1.dp).background(colors.borderDivider))
                // A negative payable means a refund: the label switches and abs shows the
                // magnitude. For example, -5000 gives the refund label with money(5000). Zero
                // counts as payable.
                val payable = kpis.vatPayableCents
                AmountLine(
                    label = if (payable < 0) strings.vatRefund else strings.vatPayable,
                    value = ReportFormat.money(abs(payable)),
                    bold = true,
                )
            }
        }

        // pushes the action to the bottom of the card
        Box(Modifier.weight(1f))

        // Whatever the status, this button opens the tax screen on the UStVA tab.
        SecondaryButton(
            label = strings.vatPrepare,
            onClick = { navigator.push(Route.Tax(TaxTab.Ustva)) },
            modifier = Modifier.fillMaxWidth(),
            icon = "arrow_forward",
        )
    }
}

// Content of the bank card: its title, the account balances or the total,
// and the import and matching status lines.
@Composable
private fun bankCardContent(
    strings: DashboardStringsSpec,
    typography: RdTypography,
    colors: RdColors,
    bank: BankCard,
    cardScope: ColumnScope,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        BasicText(
            text = strings.bankTitle,
            style =
                typography.sectionTitle.copy(
                    color = colors.ink,
                    fontWeight = FontWeight.SemiBold,
                ),
        )
        // The layout depends on the account count. No accounts shows a note. Exactly one shows the
        // names, balance and formatted IBAN. Several show the total followed by one line per
        // account.
        if (bank.accounts.isEmpty()) {
            BasicText(
                text = strings.bankNone,
                style = typography.body.copy(color = colors.muted),
            )
        } else if (bank.accounts.size == 1) {
            val account = bank.accounts.first()
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // listOfNotNull drops a missing bank name, so a lone account name appears without
                // the separator.
                BasicText(
                    text =
                        listOfNotNull(account.bankName, account.name).joinToString(" · "),
                    style = typography.body.copy(color = colors.text3, fontSize = 12.5.sp),
                )
                BasicText(
                    text = ReportFormat.money(account.balanceCents),
                    style = typography.kpiValue.copy(color = colors.ink).tabularNums(),
                )
                BasicText(
                    text = GermanFormat.iban(account.iban),
                    style =
                        typography.monoSmall.copy(
                            color = colors.muted,
                            fontSize = 11.5.sp,
                        ),
                )
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                BasicText(
                    text = strings.bankTotal,
                    style = typography.body.copy(color = colors.text3, fontSize = 12.5.sp),
                )
                // The total is taken from bank.totalCents as given; it is not summed from the
                // account lines.
                BasicText(
                    text = ReportFormat.money(bank.totalCents),
                    style = typography.kpiValue.copy(color = colors.ink).tabularNums(),
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                for (account in bank.accounts) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Long account names are cut to one line with an ellipsis. The weight
                        // leaves the balance text its natural width.
                        BasicText(
                            text = account.name,
                            modifier = Modifier.weight(1f),
                            style = typography.small.copy(color = colors.text3),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        BasicText(
                            text = ReportFormat.money(account.balanceCents),
                            style =
                                typography.small.copy(color = colors.ink).tabularNums(),
                        )
                    }
                }
            }
        }
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(colors.borderDivider),
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            BasicText(
                text = strings.bankLastImport,
                style = typography.body.copy(color = colors.text3, fontSize = 12.5.sp),
            )
            // Without an import date the fallback text is shown. With a date but no format, only
            // the date appears, because listOfNotNull drops the null format.
            BasicText(
                text =
                    bank.lastImportDate?.let { d ->
                        listOfNotNull(
                            GermanFormat.date(d),
                            bank.lastImportFormat,
                        ).joinToString(" · ")
                    }
                        ?: strings.bankNoImport,
                style = typography.body.copy(color = colors.ink, fontSize = 12.5.sp),
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            BasicText(
                text = strings.bankUnmatched,
                style = typography.body.copy(color = colors.text3, fontSize = 12.5.sp),
            )
            // The wording of the unmatched count is left to the strings spec.
            BasicText(
                text = strings.bankUnmatchedCount(bank.unmatchedCount),
                style =
                    typography.body.copy(
                        color = colors.ink,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Medium,
                    ),
            )
        }
    }
}

// Small helpers of the dashboard screen: a state accessor, the granularity label lookup,
// and the new-invoice button.

private fun dashboardStateOf(state: State<DashboardUiState>): DashboardUiState = state.value

/**
 * Gives the segmented control the display text for each granularity option.
 */
private fun granularityLabel(strings: DashboardStringsSpec, granularity: ChartGranularity): String =
    when (granularity) {
        ChartGranularity.MONTH -> strings.granularityMonth
        ChartGranularity.QUARTER -> strings.granularityQuarter
        ChartGranularity.YEAR -> strings.granularityYear
    }

/**
 * Pushes the same invoice-editor route as the header button and the shortcut, but shows no
 * shortcut hint. It serves as the empty-chart action.
 */
@Composable
private fun newInvoiceButton(navigator: Navigator) {
    PrimaryButton(
        label = "Neue Rechnung",
        onClick = { navigator.push(Route.SalesDocumentEditor(SalesDocumentType.Invoice)) },
        icon = "add",
    )
}

// Body of the dashboard's chart card: a column with a header row holding the chart title,
// legend and granularity selector, followed by either the bar chart or an empty state.
@Composable
private fun ColumnScope.chartCardContent(
    state: DashboardUiState,
    groups: List<BarGroup>,
    viewModel: DashboardViewModel,
    strings: DashboardStringsSpec,
    today: LocalDate?,
    firstYear: Int,
    typography: RdTypography,
    colors: RdColors,
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Column {
                // The title year prefers today's year and falls back to firstYear. Both years and
                // the granularity go to chartTitle.
                BasicText(
                    text = strings.chartTitle(
                        granularity = state.granularity,
                        year = today?.year ?: firstYear,
                        firstYear = firstYear,
                    ),
                    style = typography.sectionTitle.copy(color = colors.ink, fontWeight = FontWeight.SemiBold),
                )
                Row(
                    modifier = Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    LegendDot(color = colors.accent, text = strings.revenueLegend)
                    LegendDot(color = colors.expensePink, text = strings.expensesLegend)
                }
            }
            // The options are all ChartGranularity entries in declaration order. Selecting one
            // calls setGranularity, and the choice returns through state.granularity.
            SegmentedControl(
                options = ChartGranularity.entries,
                selected = state.granularity,
                onSelect = viewModel::setGranularity,
                label = { granularityLabel(strings, it) },
            )
        }

        // all() is true for an empty list. So a chart with no buckets, or with only zero buckets,
        // shows the empty state. A single non-zero revenue or expense in any bucket shows the
        // chart.
        val noData = state.chart.all { it.revenueCents == 0L && it.expenseCents == 0L }
        if (noData) {
            // This is the only place that resolves the navigator from Koin directly instead of
            // receiving it. It happens only while the empty state is shown.
            val navigator: Navigator = koinInject()
            EmptyState(
                title = "Noch keine Umsätze",
                body = "Sobald Sie Rechnungen schreiben oder Ausgaben erfassen, erscheint hier der Verlauf.",
                icon = "bar_chart",
                action = { newInvoiceButton(navigator) },
            )
        } else {
            // The hover index is kept in the view model. onHover reports the index back, and the
            // chart redraws with the new hoverIndex.
            BarChart(
                groups = groups,
                hoverIndex = state.hoverIndex,
                onHover = viewModel::setHover,
            )
        }
    }
}

@Composable
private fun TaskRow(task: DashboardTask, onClick: () -> Unit) {
    val colors = RdTheme.colors
    val t = RdTheme.typography
    val loc = dashboardStrings
    val style = taskStyle(task.kind)
    val toneColor = toneColors(style.tone)
    val (bg, fg) = toneColor
    // One interaction source feeds both the hover check and the clickable, so hover tracking and
    // click handling observe the same interactions.
    val interactionSource = rememberRdInteractionSource()
    val isHovered = rdIsHovered(interactionSource)
    // Background and clickable come before the padding, so the hover fill and the click area cover
    // the whole padded row. Both use the same 9 dp rounded shape so they line up.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isHovered) colors.hoverRow else Color.Transparent, RoundedCornerShape(9.dp))
            .rdClickable(
                interactionSource = interactionSource,
                shape = RoundedCornerShape(9.dp),
                onClick = onClick,
            )
            .padding(horizontal = 10.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .background(bg, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(style.icon, size = 17.dp, tint = fg)
        }
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            BasicText(loc.taskLabel(task.kind), style = t.body.copy(color = colors.ink, fontWeight = FontWeight.Medium))
            // The subtitle combines kind, subject, extra and an optional short date, and is
            // limited to one line with an ellipsis.
            BasicText(
                text = loc.taskSub(task.kind, task.subject, task.extra, task.date?.let { GermanFormat.dateShort(it) }),
                style = t.small.copy(color = colors.muted, fontSize = 11.5.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The task count is shown in the mono style next to the chevron.
        BasicText(task.count.toString(), style = t.mono.copy(color = colors.ink, fontSize = 12.sp, fontWeight = FontWeight.Medium))
        Icon("chevron_right", size = 16.dp, tint = colors.chevron)
    }
}

/** One aging-bucket row: label, a proportional bar, the amount. */
@Composable
private fun AgingLine(row: AgingRow, max: Long) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    // Not-due amounts use the accent colour, 1–30 days the warning colour, and every older bucket
    // shares the notification-dot colour.
    val barColor =
        when (row.bucket) {
            AgingBucket.NOT_DUE -> c.accent
            AgingBucket.DAYS_1_30 -> c.warnIcon
            else -> c.notificationDot
        }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 92 dp label and 84 dp amount widths keep the bar tracks aligned from row to
        // row.
        BasicText(
            dashboardStrings.agingBucket(row.bucket),
            style = t.body.copy(color = c.text3, fontSize = 12.5.sp),
            modifier = Modifier.width(92.dp),
        )
        Box(
            Modifier
                .weight(1f)
                .height(8.dp)
                .background(c.progressTrack, RoundedCornerShape(4.dp)),
        ) {
            // The fraction is the row amount divided by max, clamped to 0..1. For example, 25000
            // against a max of 100000 gives 0.25, a quarter of the track. A negative amount clamps
            // to 0.
            val fraction = (row.cents.toDouble() / max).toFloat().coerceIn(0f, 1f)
            // A zero fraction skips the inner box entirely rather than drawing an empty rounded
            // bar.
            if (fraction > 0f) {
                Box(
                    Modifier
                        .fillMaxWidth(fraction)
                        .fillMaxHeight()
                        .background(barColor, RoundedCornerShape(4.dp)),
                )
            }
        }
        BasicText(
            ReportFormat.money(row.cents),
            style =
                t.body
                    .copy(color = c.ink, fontSize = 12.5.sp, textAlign = TextAlign.End)
                    .tabularNums(),
            modifier = Modifier.width(84.dp),
        )
    }
}

/** The bank card: balances, last import and unmatched transactions. */
@Composable
private fun BankCardView(bank: BankCard, modifier: Modifier) {
    // Passes the card's own ColumnScope as cardScope, along with the theme's typography and
    // colours.
    Card(modifier, radius = 18.dp) { bankCardContent(dashboardStrings, RdTheme.typography, RdTheme.colors, bank, this) }
}
