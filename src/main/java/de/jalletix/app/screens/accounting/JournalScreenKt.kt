/*
 * Compose pieces for the journal screen. A footer row shows how many entries are loaded against
 * the total, with a load-more link and the footer text. An empty state offers to create a booking
 * and reports whether a filter or search is active. Private helpers feed a string into the view
 * model's filter through updateFilter.
 */
package de.jalletix.app.screens.accounting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.screens.ListEmptyState
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

// Footer row of the journal: entry count with an optional "load more" action, and the footer text.
@Composable
internal fun JournalSummaryRow(
    state: JournalUiState,
    typography: RdTypography,
    colors: RdColors,
    viewModel: JournalViewModel
) {
    // SpaceBetween puts the count and load-more group at the left edge and the footer text at the
    // right.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Shows loaded rows against the total, e.g. 50 of 230 gives "50 / 230" followed by the
            // suffix.
            BasicText(
                text = "${state.rows.size} / ${state.totalCount} ${accountingStrings.entriesCountSuffix}",
                style = typography.small.copy(color = colors.muted)
            )
            // The link only shows while hasMore is true, so a fully loaded list offers no further
            // loading.
            if (state.hasMore) {
                BasicText(
                    text = accountingStrings.loadMore,
                    modifier = Modifier.rdClickable(onClick = { viewModel.loadMore() }),
                    style = typography.small.copy(color = colors.accentText, fontWeight = FontWeight.Medium)
                )
            }
        }
        BasicText(
            text = state.footerText,
            style = typography.small.copy(color = colors.okIcon, fontWeight = FontWeight.Medium)
        )
    }
}

@Composable
internal fun JournalEmptyState(
    state: JournalUiState,
    navigator: Navigator
) {
    // filtered is true if a filter is active or the search text has any non-whitespace character,
    // so a search of only spaces counts as unfiltered.
    ListEmptyState(
        noun = "Buchungen",
        ctaLabel = accountingStrings.journalSecondaryCreate,
        onCta = { navigator.push(Route.BookingEditor(null)) },
        filtered = state.filter.isActive || state.searchText.isNotBlank(),
        icon = "menu_book"
    )
}

/**
 * Passes v as the first positional argument to copy, returning a new state and leaving the
 * receiver unchanged.
 */
private fun JournalFilterUiState.updateFilterWithValue(v: String): JournalFilterUiState {
    return copy(v)
}

/**
 * Hands the helper above to updateFilter, which applies it to the filter state passed into the
 * lambda.
 */
private fun JournalViewModel.updateFilterWithValue(v: String) {
    updateFilter { it.updateFilterWithValue(v) }
}
