package de.jalletix.app.screens.datevexport

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.RdTypography

// Pieces of the DATEV export body: the dialog content wrapper, the read-only field text,
// the period picker with its dropdown menu, and the summary toggle.

@Composable
private fun DatevExportDialogContent(
    state: State<DatevUiState>,
    viewModel: DatevExportViewModel,
    onDismiss: () -> Unit,
    onOpenEntry: (String) -> Unit,
) {
    DatevExportBody(
        state = state.value,
        viewModel = viewModel,
        onDismiss = onDismiss,
        onOpenEntry = onOpenEntry,
    )
}

@Composable
private fun RowScope.ReadOnlyFieldText(value: String, mono: Boolean, typography: RdTypography) {
    // Both branches use ink at 13sp, so mono changes only the base style.
    BasicText(
        text = value,
        style = if (mono) typography.mono.copy(color = RdTheme.colors.ink, fontSize = 13.sp)
        else typography.body.copy(color = RdTheme.colors.ink, fontSize = 13.sp),
    )
}

@Composable
private fun RowScope.PeriodFieldContent(state: DatevUiState, typography: RdTypography, colors: RdColors) {
    // With no selected period, the field shows empty text but still shows the expand icon.
    val display = state.period?.display ?: ""
    // Weight 1f fills the remaining row width, keeping the icon at the far end. Long periods stay
    // on one line.
    BasicText(
        text = display,
        style = typography.body.copy(color = colors.ink),
        modifier = Modifier.weight(1f),
        maxLines = 1,
    )
    Icon(name = "expand_more", size = 16.dp, tint = colors.muted)
}

@Composable
private fun ColumnScope.PeriodFieldMenu(
    state: DatevUiState,
    viewModel: DatevExportViewModel,
    typography: RdTypography,
    colors: RdColors,
    open: MutableState<Boolean>,
) {
    // Selection goes to the view model before the caller-owned open flag is cleared, so every pick
    // closes the menu. An empty period list leaves the menu without items.
    state.periods.forEach { item ->
        DropdownMenuItem(
            text = {
                BasicText(
                    text = periodTitle(item) + " · " + item.display,
                    style = typography.body.copy(color = colors.ink),
                )
            },
            onClick = {
                viewModel.selectPeriod(item)
                open.value = false
            },
        )
    }
}

@Composable
private fun SummaryBoxToggle(
    state: DatevUiState,
    typography: RdTypography,
    colors: RdColors,
    viewModel: DatevExportViewModel,
) {
    // The label only follows listOpen. Clicking asks the view model to flip it, rather than
    // changing it here.
    BasicText(
        text = if (state.listOpen) datevStrings.hide else datevStrings.show,
        style = typography.small.copy(color = colors.accentText, fontWeight = FontWeight.Medium),
        modifier = Modifier.rdClickable({ viewModel.toggleList() }),
    )
}
