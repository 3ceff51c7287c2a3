/*
 * Renders the analysis page from an AnalysisUiState held by AnalysisViewModel. The period tabs and
 * the prior-year compare switch call back into the view model, and the loaded AnalysisData is
 * shown as KPI tiles followed by a fixed sequence of section cards. Each card follows one pattern:
 * an outer function picks the title, subtitle and insight list (taken from data.insights by key)
 * and prepares series, palette or colours. A ColumnScope content function then chooses between a
 * chart and an Empty message, and SectionCard frames both and appends the insights. Pairs of cards
 * go through TwoCards, which composes them twice so they share one height.
 */
package de.jalletix.app.screens.analysis

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.app.screens.dashboard.dashboardStrings
import de.jalletix.core.format.GermanFormat
import de.jalletix.domain.accounting.AgingBucket
import de.jalletix.domain.reporting.AnalysisData
import de.jalletix.domain.reporting.AnalysisPeriod
import de.jalletix.domain.reporting.AnalysisService
import de.jalletix.domain.reporting.CustomerRankRow
import de.jalletix.domain.reporting.Insight
import de.jalletix.domain.reporting.InsightTone
import de.jalletix.domain.reporting.QuoteStats
import de.jalletix.domain.reporting.ReportFormat
import de.jalletix.domain.reporting.SmallBusinessLimit
import de.jalletix.domain.reporting.monthKeyMonth
import de.jalletix.domain.tax.DateRange
import de.jalletix.ui.components.Card
import de.jalletix.ui.components.KpiCard
import de.jalletix.ui.components.PillTab
import de.jalletix.ui.components.PillTabs
import de.jalletix.ui.components.RdCheckbox
import de.jalletix.ui.components.RdTone
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.RdTypography
import kotlin.math.abs
import org.koin.compose.viewmodel.koinViewModel

// Initial vertical scroll offset of the analysis page.
val LocalAnalysisInitialScroll: ProvidableCompositionLocal<Int> = staticCompositionLocalOf { 0 }


/**
 * Gets the view model from Koin and collects its state flow as Compose state, so every new state
 * recomposes the body.
 */
@Composable
fun AnalysisScreen() {
    val viewModel = koinViewModel<AnalysisViewModel>()
    val state by viewModel.state.collectAsState()
    AnalysisBody(state, viewModel)
}

/**
 * Takes state and view model as plain parameters, so it renders whatever state it is given without
 * Koin. The hover index is forwarded only to the monthly chart.
 */
@Composable
fun AnalysisBody(state: AnalysisUiState, viewModel: AnalysisViewModel, hover: Int? = null) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // The composition local is read only as the initial value when the scroll state is first
    // created; later changes to it do not move an existing scroll position.
    val scroll = rememberScrollState(LocalAnalysisInitialScroll.current)
    Column(
        Modifier.fillMaxSize().verticalScroll(scroll).padding(start = 28.dp, top = 24.dp, end = 28.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // Page header with title and intro text, kept in its own tighter column so its 4 dp
        // spacing differs from the 18 dp between page sections.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            BasicText("Analyse", style = typography.pageTitle.copy(color = colors.ink))
            BasicText(
                "Wie l\u00e4uft Ihr Gesch\u00e4ft? Umsatz, Kosten, Gewinn, Steuern, Liquidit\u00e4t und Kunden - mit Erkl\u00e4rung zu jedem Diagramm.",
                style = typography.body.copy(color = colors.muted),
            )
        }
        // Everything below the header, including the loading and error text, comes from
        // AnalysisContent.
        AnalysisContent(state, viewModel, hover)
    }
}

// Content of the analysis screen: the period tabs, the compare switch, and the cards for the loaded data.
@Composable
private fun AnalysisContent(
    state: AnalysisUiState,
    viewModel: AnalysisViewModel,
    hover: Int? = null,
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // ── Toolbar: period + compare ───────────────────────────────────────
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One tab per AnalysisPeriod entry, in enum order, with the current period selected;
            // picking a tab goes to setPeriod.
            PillTabs(AnalysisPeriod.entries.map { PillTab(it, it.label) }, state.period, viewModel::setPeriod)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The checkbox and the text next to it both toggle compare. The text inverts the
                // current state.compare value, so both stay in step with the state rather than
                // keeping their own.
                RdCheckbox(state.compare, viewModel::setCompare, label = "Mit Vorjahr vergleichen")
                BasicText(
                    "Mit Vorjahr vergleichen",
                    Modifier.rdClickable({ viewModel.setCompare(!state.compare) }),
                    typography.body.copy(color = colors.text2),
                )
            }
        }

        // Until data arrives, only the toolbar and a status line are shown. state.error decides
        // whether that line reads as a failure or as still loading.
        val data = state.data
        if (data == null) {
            BasicText(
                if (state.error) "Die Analyse konnte nicht geladen werden." else "Analyse wird erstellt …",
                style = typography.body.copy(color = colors.muted),
            )
            // Leaves the Column lambda early, so none of the cards below are composed while data
            // is null.
            return@Column
        }

        // The compare part is appended only when the data carries a compareRange. For example,
        // with a range and a compare range this yields "Zeitraum: <from> – <to> · Vergleich:
        // <from> – <to>".
        val compareLabel = data.compareRange?.let { " · Vergleich: ${period(it)}" } ?: ""
        BasicText("Zeitraum: ${period(data.range)}$compareLabel", style = typography.small.copy(color = colors.muted))

        // Card order here is the page order. SmallBusinessCard emits nothing when
        // data.smallBusiness is null, and the spacing then closes up.
        KpiTiles(data)

        // The summary insights are looked up by a literal key, while the other cards use
        // AnalysisData constants; a missing key gives null, and SectionCard then shows no insight
        // box.
        SectionCard("Auf einen Blick", "Die wichtigsten Erkenntnisse aus Ihren Zahlen.", data.insights["summary"])

        MonthlyCard(data, hover)

        // Each TwoCards pair receives a Modifier from the layout, and every card must apply it to
        // its root for the measuring in twoCardsMeasure to work.
        TwoCards({ ProfitCard(data, it) }, { ExpenseCard(data, it) })
        VatCard(data, Modifier.fillMaxWidth())
        SmallBusinessCard(data, Modifier.fillMaxWidth())
        CashCard(data)
        TwoCards({ customersSlot(data, it) }, { paymentSlot(data, it) })
        TwoCards({ taxTypeSlot(data, it) }, { suppliersSlot(data, it) })
        // glossarySlot takes the modifier first and the data second, the reverse of the other slot
        // functions.
        TwoCards({ quotesSlot(data, it) }, { glossarySlot(it, data) })
    }
}


/**
 * Formats a DateRange as two short German dates joined by an en dash, used for both the main and
 * the compare range.
 */
private fun period(r: DateRange) = "${GermanFormat.dateShort(r.from)} – ${GermanFormat.dateShort(r.to)}"

/**
 * Builds the chart tooltip title from a month key: the month name comes from monthKeyMonth, the
 * year from the first four characters. A key shorter than four characters makes substring throw.
 */
private fun monthTitle(key: String): String {
    val month = monthKeyMonth(key)
    return "${ReportFormat.monthName(month)} ${key.substring(0, 4)}"
}

/**
 * Two cards side by side, measured together in a SubcomposeLayout.
 */
@Composable
private fun TwoCards(left: @Composable (Modifier) -> Unit, right: @Composable (Modifier) -> Unit) {
    // The layout fills the available width, so the constraints passed to twoCardsMeasure carry a
    // bounded maxWidth to split in two.
    SubcomposeLayout(Modifier.fillMaxWidth()) { constraints ->
        twoCardsMeasure(left, right, constraints)
    }
}

/**
 * Shows a tinted box with one row per insight; SectionCard calls it only for a non-empty list.
 */
@Composable
private fun Insights(insights: List<Insight>) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    Column(
        Modifier
            .fillMaxWidth()
            .background(colors.subtle, RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The when covers every InsightTone used here, so each insight gets exactly one icon name
        // and tint.
        insights.forEach { insight ->
            // Each tone gets its own icon and tint.
            val (icon, tint) = when (insight.tone) {
                InsightTone.GOOD -> "check_circle" to colors.okIcon
                InsightTone.WARNING -> "warning" to colors.warnIcon
                InsightTone.NEUTRAL -> "lightbulb" to colors.muted
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Icon(icon, Modifier.padding(top = 1.dp), size = 16.dp, tint = tint, filled = true)
                BasicText(
                    insight.text,
                    style = typography.body.copy(color = colors.text2, fontSize = 13.sp)
                )
            }
        }
    }
}

/**
 * Shared empty-state line. Callers pass a card-specific sentence or fall back to the default
 * no-data text.
 */
@Composable
private fun Empty(text: String = "F\u00fcr diesen Zeitraum liegen keine Daten vor.") {
    val style = RdTheme.typography.small.copy(color = RdTheme.colors.muted)
    BasicText(text, Modifier.padding(vertical = 18.dp), style = style)
}

/**
 * Produces the change label and tone for a KPI tile from the current and previous value; upIsGood
 * says whether a rise counts as good.
 */
private fun changeTag(now: Long?, before: Long?, upIsGood: Boolean): Pair<String, RdTone> {
    // With no current value there is nothing to compare, so the tile shows a dash in grey.
    if (now == null) return "–" to RdTone.Gray
    // AnalysisService.change returning null also ends in the grey dash. Otherwise p is the change
    // in the unit ReportFormat.tenthsPercent formats.
    val p = AnalysisService.change(now, before) ?: return "–" to RdTone.Gray
    // Only non-negative changes get an explicit "+"; negative values are shown as tenthsPercent
    // formats them.
    val s = if (p >= 0) "+" + ReportFormat.tenthsPercent(p) else ReportFormat.tenthsPercent(p)
    // For expenses upIsGood is false. A change of +52 gives good = false (red), and a change of
    // -52 gives good = true (green).
    val good = if (p >= 0) upIsGood else !upIsGood   // upIsGood=false: fallend ist gut
    // A change of exactly zero is always green, even when upIsGood is false.
    return s to if (good || p == 0L) RdTone.Green else RdTone.Red
}

// Content slots that pass each analysis card its data.
@Composable
private fun customersSlot(d: AnalysisData, modifier: Modifier) = CustomersCard(d, modifier)

/**
 * Like the other slots, this only forwards the data and the layout modifier to the card.
 */
@Composable
private fun paymentSlot(d: AnalysisData, modifier: Modifier) = PaymentCard(d, modifier)

@Composable
private fun taxTypeSlot(d: AnalysisData, modifier: Modifier) = TaxTypeCard(d, modifier)

@Composable
private fun suppliersSlot(d: AnalysisData, modifier: Modifier) = SuppliersCard(d, modifier)

@Composable
private fun quotesSlot(d: AnalysisData, modifier: Modifier) = QuotesCard(d, modifier)

/**
 * Only the includesVat flag is passed on, so the glossary shows the matching revenue definition.
 */
@Composable
private fun glossarySlot(modifier: Modifier, d: AnalysisData) = GlossaryCard(modifier, d.kpis.includesVat)

/** Two half-width cards side by side that share the row height. Each card is measured at its
 *  natural (wrap-content) height first, then both are re-measured at the larger height, so the
 *  shorter card stretches to match. */
private fun SubcomposeMeasureScope.twoCardsMeasure(
    left: @Composable (Modifier) -> Unit,
    right: @Composable (Modifier) -> Unit,
    constraints: Constraints,
): MeasureResult {
    // The 12 dp gap is converted to pixels at the current density before the width is split.
    val gap = 12.dp.roundToPx()
    // Each card gets half of what remains after the gap. For example, a maxWidth of 1000 px and a
    // gap of 12 px give w = 494, with integer division dropping any odd pixel.
    val w = (constraints.maxWidth - gap) / 2
    // Width is fixed to w and height is left at the default open range, so the probe pass reports
    // each card's natural height.
    val free = Constraints(minWidth = w, maxWidth = w)
    // The "measure" and "place" slot ids keep two separate compositions of the same cards. The
    // probe measurables are used only to read heights and are never placed.
    val probe = subcompose("measure") { left(Modifier); right(Modifier) }.map { it.measure(free) }
    // maxOf throws on an empty list, so the two slots together must emit at least one layout node.
    val h = probe.maxOf { it.height }
    val fixed = Constraints.fixed(w, h)
    // Re-measuring with fixed(w, h) plus fillMaxHeight stretches the shorter card to the taller
    // card's height.
    val placed = subcompose("place") { left(Modifier.fillMaxHeight()); right(Modifier.fillMaxHeight()) }.map { it.measure(fixed) }
    // The row is as wide as the incoming maxWidth and as tall as the taller card.
    return layout(constraints.maxWidth, h) {
        // Only the first two measurables are placed: the first at x = 0 and the second at w + gap
        // (506 in the 1000 px example). getOrNull tolerates fewer than two.
        placed.getOrNull(0)?.let { it.place(0, 0) }
        placed.getOrNull(1)?.let { it.place(w + gap, 0) }
    }
}

/**
 * Common card frame: a title and subtitle block, then the optional content, then the optional
 * insight box, all spaced 14 dp apart.
 */
@Composable
private fun SectionCard(
    title: String, subtitle: String,
    insights: List<Insight>? = null,
    modifier: Modifier = Modifier,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    val typography: RdTypography = RdTheme.typography
    val colors: RdColors = RdTheme.colors
    Card(modifier = modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                BasicText(title,
                    style = typography.sectionTitle.copy(color = colors.ink, fontWeight = FontWeight.SemiBold))
                BasicText(subtitle,
                    style = typography.small.copy(color = colors.muted))
            }
            // Content runs in the card's ColumnScope, which is why the content functions below are
            // ColumnScope extensions.
            content?.invoke(this)
            // Both null and an empty list skip the insight box.
            if (!insights.isNullOrEmpty()) Insights(insights)
        }
    }
}

/**
 * The monthly card is full width and is the only chart that receives the hover index.
 */
@Composable
private fun MonthlyCard(d: AnalysisData, hover: Int?) {
    val series = monthlySeries(d)
    SectionCard("analysis.sec.monthly", "analysis.sec.monthly.sub") {
        // hasData decides between the empty message and the legend plus chart. Bar labels use the
        // short month label, and tooltips use monthTitle.
        if (!d.hasData) Empty() else {
            SeriesLegend(series)
            ComboChart(
                labels = d.months.map { it.label },
                tips = d.months.map { monthTitle(it.key) },
                series = series, hover = hover,
            )
        }
    }
}

// Content of the profit, expense and VAT cards: each draws its chart from the
// analysis data, or an empty-state message when there is nothing to show.

// Renders the profit chart or empty state.
@Composable
private fun ColumnScope.profitCardContent(d: AnalysisData, series: List<ChartSeries>) {
    // The cumulative series is built in ProfitCard; this only draws it against the same month
    // labels at a fixed 200 dp height.
    if (!d.hasData) Empty() else {
        SeriesLegend(series)
        ComboChart(d.months.map { it.label }, d.months.map { monthTitle(it.key) }, series, height = 200.dp)
    }
}

// Renders the category donut or an empty state.
@Composable
private fun ColumnScope.expenseCardContent(d: AnalysisData, palette: List<Color>) {
    // The donut is drawn only when at least one category has positive cents. Once that holds, rows
    // with zero or negative cents are still turned into slices.
    if (d.expenseCategories.none { it.cents > 0 }) {
        Empty("Keine Ausgaben im Zeitraum.")
    } else {
        // Colours repeat by index modulo the palette size, so the palette must not be empty. The
        // note is "1 Buchung", "n Buchungen", or null when the count is zero or less.
        val slices = d.expenseCategories.mapIndexed { i, row ->
            Slice(row.label, row.cents, palette[i % palette.size],
                if (row.count > 0) (if (row.count == 1) "1 Buchung" else "${row.count} Buchungen") else null)
        }
        DonutChart(slices, "Ausgaben")
    }
}

// Renders the VAT output/input bars or an empty state.
@Composable
private fun ColumnScope.vatCardContent(d: AnalysisData, series: List<ChartSeries>) {
    // The chart is shown when any month has non-zero output or input VAT, negative amounts
    // included.
    if (d.vatMonths.none { it.outputCents != 0L || it.inputCents != 0L }) {
        Empty()
    } else {
        SeriesLegend(series)
        // VAT months use the same label for the axis and the tooltip.
        ComboChart(d.vatMonths.map { it.label }, d.vatMonths.map { it.label }, series, height = 200.dp)
    }
}

// Content of the small business limit card: yearly sales figures, a gauge against
// the limits, and a legend.
@Composable
private fun ColumnScope.SmallBusinessCardContent(sb: SmallBusinessLimit, colors: RdColors, typography: RdTypography) {
    // Three figures in a row, with the gauge and its legend only when the business is flagged as a
    // small business.
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            // A figure turns red only when ku is true and its amount exceeds the given limit;
            // otherwise the three figures are plain.
            val ku = sb.isSmallBusiness
            Figure("Umsatz ${sb.year - 1}", ReportFormat.money(sb.previousYearCents), ku && sb.previousYearCents > SmallBusinessLimit.PREVIOUS_YEAR_LIMIT_CENTS)
            Figure("Umsatz ${sb.year} bisher", ReportFormat.money(sb.currentYearCents), ku && sb.currentYearCents > SmallBusinessLimit.CURRENT_YEAR_LIMIT_CENTS)
            // The forecast is checked against PREVIOUS_YEAR_LIMIT_CENTS, not the current-year
            // limit used for the figure before it.
            Figure("Hochrechnung 31.12.", ReportFormat.money(sb.forecastCents), ku && sb.forecastCents > SmallBusinessLimit.PREVIOUS_YEAR_LIMIT_CENTS)
        }
        // LimitGauge receives the current amount, the forecast and both limits with their
        // captions.
        if (sb.isSmallBusiness) {
            LimitGauge(
                sb.currentYearCents,
                sb.forecastCents,
                listOf(SmallBusinessLimit.PREVIOUS_YEAR_LIMIT_CENTS to "Grenze Vorjahr", SmallBusinessLimit.CURRENT_YEAR_LIMIT_CENTS to "Grenze lfd. Jahr")
            )
            // Legend for the gauge: a solid accent square for the amount so far, and the same
            // colour at 22 % alpha for the forecast to year end.
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(9.dp).background(colors.accent, RoundedCornerShape(2.dp)))
                BasicText("bisher", style = typography.caption.copy(color = colors.muted))
                Box(Modifier.size(9.dp).background(colors.accent.copy(alpha = 0.22f), RoundedCornerShape(2.dp)))
                BasicText("Hochrechnung bis Jahresende", style = typography.caption.copy(color = colors.muted))
            }
        }
    }
}

// ---- Kartenrümpfe -----------------------------------------------------------

@Composable
private fun ColumnScope.cashCardContent(d: AnalysisData, series: List<ChartSeries>) {
    // Empty is shown when every month is all zero, and also when the cash list is empty, since all
    // on an empty list is true.
    if (d.cash.all { it.inflowCents == 0L && it.outflowCents == 0L && it.balanceCents == 0L }) {
        Empty()
    } else {
        SeriesLegend(series)
        ComboChart(
            labels = d.cash.map { it.label },
            tips = d.cash.map { it.label },
            series = series,
            height = 210.dp,
        )
    }
}

/**
 * One horizontal bar per top customer, in the order the data provides.
 */
@Composable
private fun ColumnScope.customersCardContent(d: AnalysisData, colors: RdColors) {
    if (d.topCustomers.isEmpty()) {
        Empty("Noch keine Kundenumsätze im Zeitraum.")
    } else {
        // A share value of 300 or more, in the same tenths unit that tenthsPercent formats,
        // switches the bar to the warning colour. The note joins the formatted share with the
        // invoice count.
        val bars = d.topCustomers.map { c ->
            HBar(
                label = c.name,
                value = c.netCents,
                valueText = ReportFormat.money(c.netCents),
                color = if (c.shareTenthsPercent >= 300)
                    colors.warnIcon else colors.accent,
                note =
                "${ReportFormat.tenthsPercent(c.shareTenthsPercent)} · ${
                    if (c.invoiceCount == 1) "1 Rechnung" else "${c.invoiceCount} Rechnungen"
                }",
            )
        }
        HorizontalBars(bars)
    }
}

/**
 * Two independent blocks: the aging bar of open receivables, then average payment days per
 * customer when any customer has them.
 */
@Composable
private fun ColumnScope.paymentCardContent(
    typography: RdTypography,
    colors: RdColors,
    d: AnalysisData,
    payers: List<CustomerRankRow>,
    agingColors: Map<AgingBucket, Color>,
) {
    // This heading is shown even when there are no open receivables, with the empty message below
    // it.
    BasicText(
        "Offene Forderungen nach Fälligkeit",
        style = typography.small.copy(color = colors.text2, fontWeight = FontWeight.Medium),
    )
    // All-zero buckets, or no buckets, give the empty message instead of a segment bar.
    if (d.aging.all { it.cents == 0L }) {
        Empty("Keine offenen Forderungen.")
    } else {
        // Bucket colours come from the map built in PaymentCard. A bucket missing from that map
        // makes getValue throw.
        SegmentBar(d.aging.map {
            Slice(
                dashboardStrings.agingBucket(it.bucket),
                it.cents,
                agingColors.getValue(it.bucket)
            )
        })
    }
    // payers has already been filtered to non-null avgPaymentDays, so the non-null assertions
    // below hold.
    if (payers.isNotEmpty()) {
        BasicText(
            "Durchschnittliche Zahlungsdauer je Kunde",
            style = typography.small.copy(color = colors.text2, fontWeight = FontWeight.Medium),
        )
        // Bars longer than 45 days turn to the warning colour, and a marker line at 45 shows the
        // same threshold.
        HorizontalBars(
            rows = payers.map { c ->
                HBar(
                    label = c.name,
                    value = c.avgPaymentDays!!.toLong(),
                    valueText = if (c.avgPaymentDays == 1) "1 Tag" else "${c.avgPaymentDays} Tage",
                    color = if (c.avgPaymentDays!! > 45)
                        colors.warnIcon else Color(0xFF14A38B),
                )
            },
            marker = 45L to "Richtwert 45 Tage",
            labelWidth = 130.dp,
        )
    }
}

/**
 * Revenue split by tax type as a smaller donut, with palette colours cycled by index.
 */
@Composable
private fun ColumnScope.taxTypeCardContent(d: AnalysisData, palette: List<Color>) {
    // Only when every row is zero or negative, or there are no rows, is the empty message shown.
    if (d.revenueByTax.all { it.cents <= 0L }) {
        Empty()
    } else {
        // Farben wiederholen sich, wenn es mehr Steuerarten als Palettenfarben gibt
        val slices = d.revenueByTax.mapIndexed { i, r ->
            Slice(r.label, r.cents, palette[i % palette.size])
        }
        DonutChart(slices, centerLabel = "Umsatz", diameter = 130.dp)
    }
}

@Composable
private fun ColumnScope.SuppliersCardContent(d: AnalysisData, colors: RdColors) {
    // Supplier bars all use the expense colour. The note is "1 Beleg", "n Belege", or null when
    // the count is zero or less.
    if (d.topSuppliers.isEmpty()) Empty("Keine Lieferantenrechnungen im Zeitraum.") else {
        HorizontalBars(
            d.topSuppliers.map { HBar(it.label, it.cents, ReportFormat.money(it.cents), colors.expensePink, it.count.takeIf { c -> c > 0 }?.let { c -> if (c == 1) "1 Beleg" else "$c Belege" }) },
        )
    }
}

/**
 * Shows offer outcomes as a segment bar of four counts.
 */
@Composable
private fun ColumnScope.QuotesCardContent(q: QuoteStats, colors: RdColors) {
    // With no quotes nothing at all is drawn inside the card, unlike the other cards, which show
    // Empty.
    if (q.total > 0) {
        val slices = listOf(
            Slice("Angenommen", q.accepted.toLong(), Color(0xFF14A38B)),
            Slice("Offen", q.open.toLong(), colors.accent),
            Slice("Abgelehnt", q.rejected.toLong(), colors.toneRedFg),
            Slice("Abgelaufen", q.expired.toLong(), Color(0xFF9AA0A6)),
        )
        // The counts travel in the Slice cents field, and the label lambda prints that raw number
        // rather than a money amount.
        SegmentBar(slices) { "${it.cents}" }
    }
}

/**
 * Each term is rendered as a bold line over its explanation, in list order.
 */
@Composable
private fun ColumnScope.GlossaryCardContent(terms: List<Pair<String, String>>, t: RdTypography, colors: RdColors) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        terms.forEach { (term, explanation) ->
            Column {
                BasicText(term, style = t.small.copy(color = colors.ink, fontWeight = FontWeight.SemiBold))
                BasicText(explanation, style = t.small.copy(color = colors.text2))
            }
        }
    }
}

// Two rows of key figure cards: revenue, expenses and profit, then margin, payment days and receivables.
@Composable
private fun KpiTiles(d: AnalysisData) {
    // Every tile's subline names the comparison basis, which depends only on whether the data has
    // a compareRange.
    val k = d.kpis
    val hasCmp = d.compareRange != null
    val vs = if (hasCmp) "ggü. Vorjahreszeitraum" else "ohne Vergleich"

        // IntrinsicSize.Min with fillMaxHeight on each card gives all three tiles in the row the
        // height of the tallest.
        Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // Revenue and profit treat a rise as good. The revenue title switches between gross and
        // net wording using includesVat.
        val (rt, rtone) = changeTag(k.revenueCents, k.prevRevenueCents, true)
        KpiCard(if (k.includesVat) "Umsatz (inkl. USt)" else "Umsatz (netto)", ReportFormat.money(k.revenueCents), "trending_up", rt, rtone, vs, Modifier.weight(1f).fillMaxHeight())
        // Expenses pass upIsGood = false, so a drop is shown green.
        val (et, etone) = changeTag(k.expenseCents, k.prevExpenseCents, false)
        KpiCard("Ausgaben", ReportFormat.money(k.expenseCents), "shopping_bag", et, etone, vs, Modifier.weight(1f).fillMaxHeight())
        val (pt, ptone) = changeTag(k.profitCents, k.prevProfitCents, true)
        KpiCard(if (k.profitCents >= 0) "Gewinn" else "Verlust", ReportFormat.money(k.profitCents), "savings", pt, ptone, vs, Modifier.weight(1f).fillMaxHeight())
    }
        // Second row: margin, payment duration and open receivables, equalised in height the same
        // way.
        Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // Umsatzrendite mit Veränderung in Prozentpunkten gegenüber dem Vergleichszeitraum.
        val margin = k.marginTenths; val pm = k.prevMarginTenths
        // The margin change is a difference of the two margin values, not a percent change. For
        // example, margins of 125 and 100 give 25, and only when both exist.
        val dpp = if (margin != null && pm != null) margin - pm else null
        // The sign is added by hand from abs(dpp), and the " %" suffix is stripped before " Pkt."
        // is appended, so the label reads as points. A missing value gives a dash in grey.
        KpiCard("Umsatzrendite", margin?.let { ReportFormat.tenthsPercent(it) } ?: "–", "percent",
            dpp?.let { (if (it >= 0) "+" else "−") + ReportFormat.tenthsPercent(abs(it)).removeSuffix(" %") + " Pkt." } ?: "–",
            dpp?.let { if (it >= 0) RdTone.Green else RdTone.Red } ?: RdTone.Gray,
            "Gewinn je Euro Umsatz", Modifier.weight(1f).fillMaxHeight())
        // Zahlungsdauer: Ø Tage bis zum Zahlungseingang, Ziel höchstens 45 Tage.
        val pd = k.paymentDays; val ppd = k.prevPaymentDays
        // With both values, 38 days now against 42 before gives d = -4, shown as "−4 Tage". If
        // either value is missing the label falls back to the target text. The tone is green at 45
        // days or less.
        KpiCard("Zahlungsdauer", pd?.let { "$it Tage" } ?: "–", "schedule",
            ppd?.let { prev -> pd?.let { cur ->
                val d = cur - prev
                (if (d > 0) "+" else if (d < 0) "−" else "±") + "${abs(d)} Tage"
            } } ?: "Ziel ≤ 45",
            if (pd == null) RdTone.Gray else if (pd <= 45) RdTone.Green else RdTone.Red,
            "Ø bis zum Zahlungseingang", Modifier.weight(1f).fillMaxHeight())
        // Offene Forderungen mit dem überfälligen Anteil.
        KpiCard("Offene Forderungen", ReportFormat.money(k.openReceivablesCents), "hourglass_top",
            ReportFormat.money(k.overdueCents), if (k.overdueCents > 0) RdTone.Red else RdTone.Green,
            "davon überfällig", Modifier.weight(1f).fillMaxHeight())
    }
}

/**
 * A caption over a value; warn switches the value to the red text colour.
 */
@Composable
private fun Figure(label: String, value: String, warn: Boolean) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        BasicText(label, style = t.caption.copy(color = c.muted))
        BasicText(value, style = t.body.copy(color = if (warn) c.toneRedFg else c.ink, fontWeight = FontWeight.SemiBold))
    }
}

/** Monthly revenue and expense bars, the profit line and, when compared, last year's revenue. */
@Composable
private fun monthlySeries(d: AnalysisData): List<ChartSeries> {
    // The series order sets the legend and drawing order: revenue and expense bars, then the
    // profit line.
    val c = RdTheme.colors
    return buildList {
        add(ChartSeries("Umsatz", c.accent, SeriesKind.BAR, d.months.map { it.revenueCents }))
        add(ChartSeries("Ausgaben", c.expensePink, SeriesKind.BAR, d.months.map { it.expenseCents }))
        add(ChartSeries("Gewinn", Color(0xFF14A38B), SeriesKind.LINE, d.months.map { it.profitCents }))
        // Last year's revenue is added as a dashed line only when a compare range exists. It reads
        // prevRevenueCents from the same month rows.
        if (d.compareRange != null) {
            add(ChartSeries("Umsatz Vorjahr", c.muted, SeriesKind.DASHED_LINE, d.months.map { it.prevRevenueCents }))
        }
    }
}

/**
 * The running sum is recomputed on each composition. For example, monthly profits of 100, -40 and
 * 70 give 100, 60 and 130.
 */
@Composable
private fun ProfitCard(d: AnalysisData, modifier: Modifier) {
    var acc = 0L
    // acc is updated inside map, so each element holds the sum of all months up to and including
    // its own.
    val cumulative = d.months.map { acc += it.profitCents; acc }
    val series = listOf(ChartSeries("Gewinn kumuliert", Color(0xFF14A38B), SeriesKind.AREA, cumulative))
    SectionCard(
        "Gewinnentwicklung",
        "Aufaddierter Gewinn seit Beginn des Zeitraums - steigt die Linie, verdienen Sie Geld.",
        d.insights[AnalysisData.PROFIT], modifier,
    ) { profitCardContent(d, series) }
}

/**
 * The palette is read here, in the composable, and handed to the content function.
 */
@Composable
private fun ExpenseCard(d: AnalysisData, modifier: Modifier) {
    val palette = chartPalette()
    SectionCard(
        "Wofür Sie Geld ausgeben",
        "Ausgaben nach Kategorie. Fahren Sie über die Legende, um den Anteil zu sehen.",
        d.insights[AnalysisData.EXPENSES], modifier,
    ) { expenseCardContent(d, palette) }
}

/**
 * Output VAT and input VAT are bars, and the balance is a line, all taken from the same vatMonths
 * rows.
 */
@Composable
private fun VatCard(d: AnalysisData, modifier: Modifier) {
    val c = RdTheme.colors
    val series = listOf(
        ChartSeries("Umsatzsteuer", c.accent, SeriesKind.BAR, d.vatMonths.map { it.outputCents }),
        ChartSeries("Vorsteuer", c.expensePink, SeriesKind.BAR, d.vatMonths.map { it.inputCents }),
        ChartSeries("Zahllast", c.ink, SeriesKind.LINE, d.vatMonths.map { it.balanceCents }),
    )
    SectionCard(
        "Umsatzsteuer je Monat",
        "Umsatzsteuer (eingenommen) minus Vorsteuer (gezahlt) = Zahllast ans Finanzamt; unter null = Erstattung.",
        d.insights[AnalysisData.VAT], modifier,
    ) { vatCardContent(d, series) }
}

/**
 * The card is used at full width outside TwoCards, so returning without emitting anything is
 * allowed here.
 */
@Composable
private fun SmallBusinessCard(d: AnalysisData, modifier: Modifier) {
    // No small-business data means no card at all.
    val sb = d.smallBusiness ?: return
    SectionCard(
        "Kleinunternehmergrenze ${sb.year}",
        "§ 19 UStG: Vorjahresumsatz höchstens 25.000 €, laufendes Jahr höchstens 100.000 € (netto).",
        d.insights[AnalysisData.SMALL_BUSINESS], modifier,
    ) { SmallBusinessCardContent(sb, RdTheme.colors, RdTheme.typography) }
}

/**
 * Inflow and outflow are bars, and the month-end balance is a line; the card always spans the full
 * width.
 */
@Composable
private fun CashCard(d: AnalysisData) {
    val c = RdTheme.colors
    val series = listOf(
        ChartSeries("Geldeingang", Color(0xFF14A38B), SeriesKind.BAR, d.cash.map { it.inflowCents }),
        ChartSeries("Geldausgang", c.expensePink, SeriesKind.BAR, d.cash.map { it.outflowCents }),
        ChartSeries("Bank- und Kassenstand", c.accent, SeriesKind.LINE, d.cash.map { it.balanceCents }),
    )
    SectionCard(
        "Liquidität: Bank und Kasse",
        "Was tatsächlich auf Konto und Kasse ein- und ausging, und der Stand am Monatsende. Gewinn ist nicht gleich Geld auf dem Konto.",
        d.insights[AnalysisData.CASH], Modifier.fillMaxWidth(),
    ) { cashCardContent(d, series) }
}

/**
 * Top customers by revenue, with the share note and a warning colour above the share threshold.
 */
@Composable
private fun CustomersCard(d: AnalysisData, modifier: Modifier) {
    SectionCard(
        "Ihre wichtigsten Kunden", "Umsatz je Kunde und Anteil am Gesamtumsatz.",
        d.insights[AnalysisData.CUSTOMERS], modifier,
    ) { customersCardContent(d, RdTheme.colors) }
}

/**
 * Aging colours run from the not-due bucket to 90+ days. The last bucket uses the theme's red text
 * colour.
 */
@Composable
private fun PaymentCard(d: AnalysisData, modifier: Modifier) {
    val colors = RdTheme.colors
    // This map must contain every bucket that appears in d.aging, or paymentCardContent throws.
    val agingColors = mapOf(
        AgingBucket.NOT_DUE to Color(0xFF14A38B),
        AgingBucket.DAYS_1_30 to Color(0xFFE5C21A),
        AgingBucket.DAYS_31_60 to Color(0xFFE59A1A),
        AgingBucket.DAYS_61_90 to Color(0xFFE0612B),
        AgingBucket.DAYS_90_PLUS to colors.toneRedFg,
    )
    // Customers without an average payment duration are left out of the duration bars, but they
    // remain in the customers card.
    val payers = d.topCustomers.filter { it.avgPaymentDays != null }
    SectionCard(
        "Zahlungsmoral", "Wie schnell Ihre Kunden zahlen und wie alt die offenen Rechnungen sind.",
        d.insights[AnalysisData.PAYMENT], modifier,
    ) { paymentCardContent(RdTheme.typography, colors, d, payers, agingColors) }
}

/**
 * A separate palette read keeps this donut independent of the expense card.
 */
@Composable
private fun TaxTypeCard(d: AnalysisData, modifier: Modifier) {
    val palette = chartPalette()
    SectionCard(
        "Umsatz nach Steuerart",
        "Welcher Teil Ihres Umsatzes mit 19 %, 7 %, steuerfrei oder ins Ausland abgerechnet wurde.",
        d.insights[AnalysisData.TAX_TYPES], modifier,
    ) { taxTypeCardContent(d, palette) }
}

/**
 * Top suppliers by amount, drawn as pink bars with receipt counts.
 */
@Composable
private fun SuppliersCard(d: AnalysisData, modifier: Modifier) {
    SectionCard(
        "Größte Lieferanten", "Bei wem Sie am meisten einkaufen - hier lohnt sich Verhandeln am ehesten.",
        d.insights[AnalysisData.SUPPLIERS], modifier,
    ) { SuppliersCardContent(d, RdTheme.colors) }
}

/**
 * Only d.quotes is passed on, and nothing is drawn when its total is zero.
 */
@Composable
private fun QuotesCard(d: AnalysisData, modifier: Modifier) {
    SectionCard(
        "Angebote", "Wie viele Ihrer Angebote zu Aufträgen werden.",
        d.insights[AnalysisData.QUOTES], modifier,
    ) { QuotesCardContent(d.quotes, RdTheme.colors) }
}

/**
 * includesVat defaults to false, which selects the net revenue definition.
 */
@Composable
private fun GlossaryCard(modifier: Modifier, includesVat: Boolean = false) {
    // The first entry follows includesVat, matching the revenue tile's title in KpiTiles. The
    // other terms are fixed.
    val terms = listOf(
        if (includesVat) {
            "Umsatz (inkl. USt)" to
                "Eingegangene Zahlungen einschließlich Umsatzsteuer, wie in der Einnahmenüberschussrechnung."
        } else {
            "Umsatz (netto)" to
                "Rechnungsbeträge ohne Umsatzsteuer - das, was Ihnen gehört."
        },
        "Gewinn" to
            "Umsatz minus Ausgaben. Davon zahlen Sie noch Einkommen- bzw. Gewerbesteuer.",
        "Umsatzrendite" to
            "Gewinn geteilt durch Umsatz: wie viel Cent von jedem Euro übrig bleiben.",
        "Zahlungsdauer" to
            "Tage zwischen Rechnung und Zahlungseingang. Unter 30 Tagen ist sehr gut.",
        "Zahllast" to
            "Umsatzsteuer minus Vorsteuer - der Betrag, den Sie ans Finanzamt überweisen.",
        "Liquidität" to
            "Geld, das wirklich auf Konto und Kasse ist. Wichtig, um Rechnungen pünktlich zu zahlen.",
    )
    // Passes null insights, so this card never shows an insight box.
    SectionCard("So lesen Sie die Analyse", "Die Begriffe kurz erklärt.", null, modifier) {
        GlossaryCardContent(terms, RdTheme.typography, RdTheme.colors)
    }
}
