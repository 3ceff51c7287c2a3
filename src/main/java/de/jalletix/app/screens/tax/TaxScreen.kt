/*
 * Shows either the advance VAT return of one period or a yearly VAT overview, chosen by the tab in
 * the route. All data comes from TaxViewModel's state, and the buttons call back into that view
 * model. Switching tabs replaces the route through the Navigator. In the return tab the user picks
 * a period and sees its key figure rows, the payable result, the checks and the export actions. In
 * the overview tab the user picks a year and a period type, and a row click selects that period
 * and switches to the return tab. Both tabs export through the local save helper.
 */
package de.jalletix.app.screens.tax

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
import de.jalletix.app.navigation.Route
import de.jalletix.app.navigation.TaxTab
import de.jalletix.app.util.FileChoosers
import de.jalletix.domain.reporting.ReportFileFormat
import de.jalletix.domain.reporting.ReportFormat
import de.jalletix.domain.tax.TaxPeriodType
import de.jalletix.ui.components.Banner
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdBannerVariant
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/** The tax screen: the UStVA of one period (tab Ustva) or the yearly VAT overview (tab UstOverview). */
@Composable
fun TaxScreen(route: Route.Tax) {
    // The view model and the navigator are both obtained from Koin rather than passed in by the
    // caller.
    val vm: TaxViewModel = koinViewModel()
    val navigator: Navigator = koinInject()
    val state by vm.state.collectAsState()
    val s = taxStrings
    val c = RdTheme.colors
    val t = RdTheme.typography
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(28.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The button for the tab already shown is disabled, so each button can only switch to
            // the other tab.
            SecondaryButton(s.ustvaTitle, { navigator.replace(Route.Tax(TaxTab.Ustva)) }, enabled = route.tab != TaxTab.Ustva)
            SecondaryButton(s.overviewTitle, { navigator.replace(Route.Tax(TaxTab.UstOverview)) }, enabled = route.tab != TaxTab.UstOverview)
        }
        // The load error banner sits above the content, and the rest of the screen still renders
        // below it.
        if (state.error) Banner(s.loadError, RdBannerVariant.Error)
        // The notice detail is appended with a space when present, and a null detail is skipped.
        // The notice stays until the dismiss button clears it.
        state.notice?.let { n ->
            Banner(listOfNotNull(n.text, n.detail).joinToString(" "), if (n.isError) RdBannerVariant.Error else RdBannerVariant.Success)
            SecondaryButton(s.dismiss, vm::dismissNotice)
        }
        // Writes through a save dialog; a cancelled dialog writes nothing.
        fun save(name: String?, write: (java.io.File) -> Unit) {
            // A null suggested file name means nothing can be exported yet, so no save dialog
            // opens.
            name ?: return
            FileChoosers.saveFile(title = s.exportReport, suggestedName = name)?.let(write)
        }
        when (route.tab) {
            TaxTab.Ustva -> {
                BasicText(s.ustvaTitle, style = t.pageTitle.copy(color = c.ink))
                BasicText(s.ustvaSubtitle, style = t.small.copy(color = c.muted))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each button shows the period name followed by its year; the button of the
                    // selected period is disabled.
                    state.choices.forEach { key ->
                        SecondaryButton("${s.periodChoice(key.type, key.number)} ${key.year}", { vm.selectPeriod(key) }, enabled = key != state.period)
                    }
                }
                val view = state.view
                val period = state.period
                // The key figures and actions appear only when both a report view and a selected
                // period exist; otherwise only the period buttons show.
                if (view != null && period != null) {
                    BasicText(s.kennzahlen(s.periodChoice(period.type, period.number) + " ${period.year}"), style = t.sectionTitle.copy(color = c.ink))
                    if (view.report.notRequired) Banner(s.notRequired, RdBannerVariant.Info)
                    // The row's key label is both the button text and the key it toggles.
                    // expandedKey holds a single value, so at most one row is expanded at a time.
                    view.report.rows.forEach { row ->
                        val key = row.kz.kzLabel
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            SecondaryButton(key, { vm.toggleRow(key) })
                            BasicText(row.kz.label, Modifier.weight(1f), style = t.body.copy(color = c.ink))
                            // A null amount leaves the cell blank instead of printing zero.
                            BasicText(row.baseCents?.let(ReportFormat::money) ?: "", style = t.body.copy(color = c.text2))
                            BasicText(row.taxCents?.let(ReportFormat::money) ?: "", style = t.body.copy(color = c.ink))
                        }
                        if (state.expandedKey == key) {
                            // An expanded row shows only how many entries it has, or a no-entries
                            // text.
                            BasicText(if (row.entries.isEmpty()) s.noEntries else s.entryCount(row.entries.size), style = t.small.copy(color = c.muted))
                        }
                    }
                    // Output tax minus input tax, in cents; for example, 19000 - 4750 = 14250. The
                    // result is negative when input tax is larger.
                    val payable = view.report.outputTaxCents - view.report.inputTaxCents
                    BasicText("${s.resultLabel}: ${ReportFormat.money(payable)}", style = t.sectionTitle.copy(color = c.ink))
                    BasicText(s.checksTitle, style = t.sectionTitle.copy(color = c.ink))
                    // Each check is shown as a title and a subtitle, and checks that are not ok
                    // are drawn in amber.
                    view.checks.forEach { check ->
                        BasicText("${s.checkTitle(check.kind, check.count)} · ${s.checkSub(check.kind, check.ok)}", style = t.small.copy(color = if (check.ok) c.text2 else c.toneAmberFg))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Marking the period as prepared is blocked while the view model is
                        // loading.
                        PrimaryButton(s.markPrepared, vm::prepare, enabled = !state.loading)
                        // The format is passed both to the file name suggestion and to the export,
                        // so the suggested name and the written content use the same format.
                        SecondaryButton(s.exportPdf, { save(vm.suggestedFileName(ReportFileFormat.PDF)) { vm.export(ReportFileFormat.PDF, it) } })
                        SecondaryButton(s.exportCsv, { save(vm.suggestedFileName(ReportFileFormat.CSV)) { vm.export(ReportFileFormat.CSV, it) } })
                        // A disabled placeholder with a no-op click.
                        SecondaryButton("${s.sendElster} (${s.soon})", {}, enabled = false)
                    }
                    BasicText(s.disclaimer, style = t.small.copy(color = c.muted))
                }
            }
            TaxTab.UstOverview -> {
                BasicText(s.overviewTitle, style = t.pageTitle.copy(color = c.ink))
                BasicText(s.overviewSubtitle, style = t.small.copy(color = c.muted))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The year buttons step by one in either direction with no bound, and each
                    // click goes through setOverviewYear.
                    SecondaryButton("${state.overviewYear - 1}", { vm.setOverviewYear(state.overviewYear - 1) })
                    BasicText("${state.overviewYear}", style = t.sectionTitle.copy(color = c.ink))
                    SecondaryButton("${state.overviewYear + 1}", { vm.setOverviewYear(state.overviewYear + 1) })
                    // One button per period type; the active type is disabled.
                    TaxPeriodType.entries.forEach { type ->
                        SecondaryButton(s.typeLabel(type), { vm.setOverviewType(type) }, enabled = type != state.overviewType)
                    }
                }
                // Without an overview, nothing is shown below the selectors.
                state.overview?.let { o ->
                    BasicText("${s.kpiOutput}: ${ReportFormat.money(o.outputTaxCents)}", style = t.body.copy(color = c.ink))
                    BasicText(s.overviewOpenHint, style = t.small.copy(color = c.muted))
                    Row(Modifier.fillMaxWidth()) {
                        // Four header cells with equal weight, matching the four cells of each row
                        // below.
                        listOf(s.colPeriod, s.colOutput, s.colInput, s.colBalance).forEach {
                            BasicText(it, Modifier.weight(1f), style = t.small.copy(color = c.muted))
                        }
                    }
                    o.rows.forEach { r ->
                        // A click opens the row's period in the UStVA tab.
                        Row(Modifier.fillMaxWidth().rdClickable({ vm.selectPeriod(r.period); navigator.replace(Route.Tax(TaxTab.Ustva)) })) {
                            // The cells are listed in the same order as the header: period, output
                            // tax, input tax, balance.
                            listOf(
                                "${s.periodChoice(r.period.type, r.period.number)} ${r.period.year}",
                                ReportFormat.money(r.outputTaxCents),
                                ReportFormat.money(r.inputTaxCents),
                                ReportFormat.money(r.balanceCents),
                            ).forEach { BasicText(it, Modifier.weight(1f), style = t.body.copy(color = c.ink)) }
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The overview uses its own file name suggestion and exportOverview,
                        // separate from the single-period export.
                        SecondaryButton(s.exportPdf, { save(vm.overviewSuggestedFileName(ReportFileFormat.PDF)) { vm.exportOverview(ReportFileFormat.PDF, it) } })
                        SecondaryButton(s.exportCsv, { save(vm.overviewSuggestedFileName(ReportFileFormat.CSV)) { vm.exportOverview(ReportFileFormat.CSV, it) } })
                    }
                }
            }
        }
    }
}
