package de.jalletix.app.screens.sales

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.koin.compose.viewmodel.koinViewModel
import org.koin.compose.koinInject

import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.navigation.SalesDocumentType
import de.jalletix.core.money.Money
import de.jalletix.ui.components.PillTab
import de.jalletix.ui.components.RdColumn
import de.jalletix.ui.components.RdColumnWidth
import de.jalletix.ui.components.RdTone
import de.jalletix.ui.components.StatusBadge
import de.jalletix.ui.theme.RdTheme

/**
 * Mahnungen (Verkauf → Mahnungen): Filterpillen, Spaltentabelle der Mahnungen mit Gebühr pro Zeile,
 * Mahnstufen-Dialog und Mahnlauf-Dialog. Der Hinweis zu Gebühren/Zinsen steht als Untertitel unter dem Titel.
 */
@Composable
fun DunningScreen(route: Route.Dunning) {
    val viewModel: DunningListViewModel = koinViewModel()
    val state by viewModel.state.collectAsState()
    val navigator: Navigator = koinInject()
    var showLevels by remember { mutableStateOf(false) }
    // Der Screenshot-Hook öffnet den Mahnlauf einmalig und wird dabei zurückgesetzt.
    var showMahnlauf by remember {
        // Reading and clearing the hook inside remember means only the first composition sees it.
        // Recompositions keep the remembered state and do not reopen the dialog.
        val open = SalesScreenshotHooks.openMahnlauf
        SalesScreenshotHooks.openMahnlauf = false; mutableStateOf(open)
    }

    // If no summary has loaded yet, the footer shows zero rather than an empty sum.
    SalesListScaffold(
        listId = "dunning",
        title = RdTheme.strings.navDunning,
        subtitle = "Gebühren und Zinsen legen Sie selbst fest — JalleTix gibt keine Rechtsberatung",
        primaryLabel = salesStrings.dunningRunStartButton,
        primaryIcon = "play_arrow",
        onPrimary = { showMahnlauf = true },
        secondaryActions = listOf(SalesListAction(label = "Mahnstufen", icon = "tune", onClick = { showLevels = true })),
        tabs = state.tabCounts.map { (label, count) -> PillTab(label, label, count) },
        selectedTab = state.filter,
        onSelectTab = viewModel::setFilter,
        columns = dunningColumns(),
        rows = state.rows,
        footerLeft = salesStrings.entriesCount(state.totalCount),
        footerRight = "Überfällig gesamt ${money(state.summary?.extraAmount ?: Money.zero())}",
        onRowClick = { row ->
            navigator.push(
                Route.SalesDocumentEditor(
                    type = SalesDocumentType.Dunning,
                    id = row.id,
                    displayLabel = row.numberOrNull(),
                ),
            )
        },
        state = state,
        onSortHeader = viewModel::toggleSort,
        onLoadMore = viewModel::loadMore,
    )

    if (showLevels) {
        DunningLevelsDialog(onDismiss = { showLevels = false })
    }
    if (showMahnlauf) {
        // Only onCreated reloads the list, so rows, tab counts and the footer sum pick up the
        // run's result. A plain dismiss leaves the list as it was.
        MahnlaufDialog(
            onDismiss = { showMahnlauf = false },
            onCreated = { showMahnlauf = false; viewModel.reload() },
        )
    }
}

/**
 * Customer names sort case-insensitively. Columns without a sortKey (overdue days, stage, fee,
 * status) offer no sorting.
 */
fun dunningColumns(): List<RdColumn<SalesListRow>> = listOf(
    RdColumn("Rechnung", RdColumnWidth.Fixed(130.dp), sortValue = { it.referenceText }) { row ->
        Text(row.referenceText, color = RdTheme.colors.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
    },
    RdColumn("Kunde", RdColumnWidth.Weighted(), sortValue = { it.customerName.lowercase() }, minWidth = 160.dp) { row ->
        Text(row.customerName, color = RdTheme.colors.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
    },
    RdColumn("Überfällig", RdColumnWidth.Fixed(110.dp), priority = 2) { row ->
        Text(row.overdueDaysText, color = RdTheme.colors.danger)
    },
    RdColumn("Stufe", RdColumnWidth.Fixed(170.dp)) { row ->
        val stage = (row.levelText.substringAfter("Mahnstufe ", "0")).toIntOrNull() ?: 0
        // The stage is parsed from the level text. "Mahnstufe 2" gives 2. A text without that
        // prefix, or with non-numeric text after it, falls back to stage 0.
        DunningLevelBadge(stage)
    },
    RdColumn("Offen", RdColumnWidth.Fixed(120.dp), align = TextAlign.End, sortValue = { it.amount }) { row ->
        Text(row.amountText, color = RdTheme.colors.toneAmberFg)
    },
    RdColumn("Gebühr", RdColumnWidth.Fixed(90.dp), align = TextAlign.End, priority = 3) { row ->
        Text(row.feeText)
    },
    RdColumn("Status", RdColumnWidth.Fixed(170.dp)) { row ->
        StatusBadge(statusTone(row.status), statusLabel(row.status))
    },
)

/** A dunning level as a badge: its name, blue for the reminder, amber for the dunnings, red for the last. */
@Composable
private fun DunningLevelBadge(stage: Int) {
    val tone = when (stage) { 1 -> RdTone.Blue; 2, 3 -> RdTone.Amber; 4 -> RdTone.Red; else -> RdTone.Gray }
    StatusBadge(tone, dunningLevelName(stage))
}

/**
 * Only levels 1 to 4 have names; any other number shows "—".
 */
private fun dunningLevelName(level: Int): String = when (level) {
    1 -> "Zahlungserinnerung"
    2 -> "Mahnung 1"
    3 -> "Mahnung 2"
    4 -> "Letzte Mahnung"
    else -> "—"
}
