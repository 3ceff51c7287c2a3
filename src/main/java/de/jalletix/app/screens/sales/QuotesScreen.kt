/*
 * Renders the quote list. QuotesScreen collects the view model's state and maps its tab counts,
 * rows, summary and total count into SalesListScaffold. Filter, sort and paging callbacks go
 * straight back to the view model, while the primary action and row clicks push editor routes onto
 * the injected navigator. buildTabs and quoteColumns are helpers that build the labelled tabs with
 * counts and the column definitions with their sort keys.
 */
package de.jalletix.app.screens.sales

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.navigation.SalesDocumentType
import de.jalletix.app.navigation.SettingsSection
import de.jalletix.core.money.Money
import de.jalletix.domain.sales.SalesDocStatus
import de.jalletix.ui.components.PillTab
import de.jalletix.ui.components.RdColumn
import de.jalletix.ui.components.RdColumnWidth
import de.jalletix.ui.components.rdSortDate
import de.jalletix.ui.theme.RdTheme
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * Angebote — lists quotes with tab counts and the open quote volume; new quotes
 * are opened in the sales document editor.
 */
@Composable
fun QuotesScreen(route: Route.Quotes) {
    val vm = koinViewModel<QuotesListViewModel>()
    // Each new state emission recomposes the screen, so tabs, rows and footer always reflect the
    // latest snapshot.
    val state by vm.state.collectAsState()
    val navigator = koinInject<Navigator>()

    // The label serves as both key and display text, so state.filter must hold a label string for
    // the matching tab to show as selected.
    val tabs = state.tabCounts.map { (label, count) -> PillTab(label, label, count) }
    val rows = state.rows
    // Only SENT documents count toward the open volume; before any summary exists the footer shows
    // zero instead of failing.
    val openSum = state.summary?.sum(listOf(SalesDocStatus.SENT)) ?: Money.zero()

    SalesListScaffold(
        listId = "quotes",
        title = RdTheme.strings.navQuotes,
        subtitle = "Angenommene Angebote lassen sich in Auftrag, Abschlags- oder Schlussrechnung übernehmen",
        primaryLabel = "Neues Angebot",
        onPrimary = remember(navigator) {
            { navigator.push(Route.SalesDocumentEditor(SalesDocumentType.Quote)) }
        },
        secondaryActions = listOf(SalesListAction("Textvorlagen", "article") {
            // This action opens the settings at the NumberSequences section.
            navigator.push(Route.Settings(SettingsSection.NumberSequences))
        }),
        tabs = tabs,
        selectedTab = state.filter,
        onSelectTab = vm::setFilter,
        columns = quoteColumns(),
        rows = rows,
        footerLeft = salesStrings.entriesCount(state.totalCount),
        footerRight = "Angebotsvolumen offen ${money(openSum)}",
        onRowClick = remember(navigator) {
            { row -> navigator.push(Route.SalesDocumentEditor(SalesDocumentType.Quote, row.id, displayLabel = row.numberOrNull())) }
        },
        state = state,
        onSortHeader = vm::toggleSort,
        onLoadMore = vm::loadMore,
    )
}

/**
 * Builds an all tab plus one tab per distinct status label, in first-seen order. For example,
 * [SENT, SENT, ACCEPTED] gives all=3, then SENT's label=2 and ACCEPTED's label=1. Statuses that
 * share a label merge into one tab.
 */
internal fun buildTabs(statuses: List<SalesDocStatus>): List<PillTab<String>> {
    val labels = listOf(salesStrings.allTab) + statuses.map { statusLabel(it) }.distinct()
    return labels.map { label ->
        val count = if (label == salesStrings.allTab) statuses.size else statuses.count { statusLabel(it) == label }
        PillTab(label, label, count)
    }
}

/**
 * Customer sorting is lowercased so letter case doesn't affect order. Unparseable dates sort as an
 * empty string. Status has no sortValue, and the priority values mark the two date columns.
 */
internal fun quoteColumns(): List<RdColumn<SalesListRow>> = listOf(
    RdColumn("Nummer", width = RdColumnWidth.Fixed(140.dp), sortValue = { it.number }) { row -> Text(row.number) },
    RdColumn("Kunde", width = RdColumnWidth.Weighted(), sortValue = { it.customerName.lowercase() }, minWidth = 160.dp) { row ->
        Text(row.customerName)
    },
    RdColumn("Datum", width = RdColumnWidth.Fixed(110.dp), sortValue = { rdSortDate(it.date) ?: "" }, priority = 1) { row ->
        Text(row.date)
    },
    RdColumn("Gültig bis", width = RdColumnWidth.Fixed(110.dp), sortValue = { rdSortDate(it.secondaryDate) ?: "" }, priority = 2) { row ->
        Text(row.secondaryDate)
    },
    RdColumn("Brutto", width = RdColumnWidth.Fixed(130.dp), align = TextAlign.End, sortValue = { it.amount }) { row ->
        Text(money(row.amount))
    },
    RdColumn("Status", width = RdColumnWidth.Fixed(130.dp)) { row -> Text(statusLabel(row.status)) },
)
