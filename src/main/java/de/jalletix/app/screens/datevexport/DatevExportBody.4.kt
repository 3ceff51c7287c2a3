/*
 * Shows a field for picking an export period, with a dropdown of all available periods below it.
 * The field reads isLoading, selectedPeriod and periods from DatevUiState, and holds whether the
 * menu is open in local remembered state. Clicking the field opens the menu. Choosing an entry
 * calls viewModel.selectPeriod and closes the menu, so the new selection reaches the field only
 * through the next state the view model emits. periodTitle builds the readable title that both the
 * field and the menu rows show.
 */
package de.jalletix.app.screens.datevexport

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.jalletix.domain.datevexport.DatevPeriod
import de.jalletix.ui.components.RdBadge
import de.jalletix.ui.components.RdDropdownMenu
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.theme.RdTheme

/**
 * Private, so it is only used by code in this file or package-level callers within this file.
 */
@Composable
private fun PeriodField(
    state: DatevUiState,
    viewModel: DatevExportViewModel,
    modifier: Modifier,
) {
    val colors = RdTheme.colors
    val typo = RdTheme.typography
    // The open flag lives across recompositions only; it starts closed and is reset whenever the
    // composable leaves the composition.
    val open = remember { mutableStateOf(false) }
    Column(modifier = modifier) {
        FieldLabel(datevStrings.periodLabel)
        // The Box wraps both the field and the menu so the dropdown is anchored to the field's
        // position.
        Box {
            // Clicking only ever sets the flag to true; closing is left to the menu's dismiss and
            // item callbacks.
            FieldBox(modifier = Modifier.rdClickable(onClick = { open.value = true })) {
                val period = state.selectedPeriod
                // Loading wins over a selection: while isLoading is true the placeholder shows
                // even if selectedPeriod is already set.
                if (state.isLoading) {
                    Text("Lade …", style = typo.body, color = colors.textTertiary)
                } else if (period != null) {
                    // The fixed 60dp width keeps the title starting at the same position for
                    // labels of different lengths.
                    Text(
                        text = period.label,
                        style = typo.bodyMono,
                        color = colors.textTertiary,
                        modifier = Modifier.width(60.dp),
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    // Weight 1f lets the title take the leftover width, which pushes the date
                    // range, badge and arrow to the end. A label such as "2023" is shown as
                    // "Geschäftsjahr 2023".
                    Text(
                        text = periodTitle(period),
                        style = typo.body,
                        color = colors.textPrimary,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f),
                    )
                    Text(period.dateRange, style = typo.bodySmall, color = colors.textTertiary)
                    Spacer(modifier = Modifier.width(10.dp))
                    // Locked periods get error colors and the label "Gesperrt", and all others get
                    // warning colors and "Offen". The menu rows below repeat this mapping, so
                    // change both places together.
                    val statusColor = if (period.isLocked) colors.error else colors.warning
                    val statusBg = if (period.isLocked) colors.errorBg else colors.warningBg
                    RdBadge(
                        label = if (period.isLocked) "Gesperrt" else "Offen",
                        textColor = statusColor,
                        backgroundColor = statusBg,
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text("▾", style = typo.body, color = colors.textTertiary)
                } else {
                    // Reached when loading is done but no period is selected, for example when the
                    // period list came back empty.
                    Text("Kein Zeitraum verfügbar", style = typo.body, color = colors.textTertiary)
                }
            }
            RdDropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
                // With an empty periods list the menu still opens but shows no items.
                state.periods.forEach { p ->
                    DropdownMenuItem(
                        text = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(p.label, style = typo.bodyMono, color = colors.textTertiary)
                                Spacer(modifier = Modifier.width(10.dp))
                                Text(
                                    periodTitle(p),
                                    style = typo.body,
                                    color = colors.textPrimary,
                                    modifier = Modifier.weight(1f),
                                )
                                // Menu rows show the status as colored text only, without the
                                // badge background used in the field.
                                val sc = if (p.isLocked) colors.error else colors.warning
                                Text(
                                    if (p.isLocked) "Gesperrt" else "Offen",
                                    style = typo.bodySmall,
                                    color = sc,
                                )
                            }
                        },
                        onClick = {
                            viewModel.selectPeriod(p)
                            open.value = false
                        },
                    )
                }
            }
        }
    }
}

// Quarter labels like "2024-Q1" become "Q1 2024"; any other label is a fiscal year.
private fun periodTitle(p: DatevPeriod): String =
    if (p.label.contains("-Q")) "Q${p.label.substringAfter("-Q")} ${p.label.substringBefore("-Q")}"
    else "Geschäftsjahr ${p.label}"
