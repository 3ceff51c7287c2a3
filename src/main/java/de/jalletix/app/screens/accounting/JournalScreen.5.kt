package de.jalletix.app.screens.accounting

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.ui.components.RdCellText
import de.jalletix.ui.components.RdColumn
import de.jalletix.ui.theme.RdColors

private fun journalUiState(state: State<JournalUiState>) = state.value

// Cell contents of the journal table, one per column.
@Composable private fun dateCell(colors: RdColors, r: JournalRow) =
    RdCellText(r.date, color = colors.muted)

@Composable private fun debitAccountCell(colors: RdColors, r: JournalRow) =
    RdCellText(r.debitAccount, color = colors.text2)

@Composable private fun creditAccountCell(colors: RdColors, r: JournalRow) =
    RdCellText(r.creditAccount, color = colors.text2)

@Composable private fun taxLabelCell(colors: RdColors, r: JournalRow) =
    RdCellText(r.taxLabel, color = colors.muted)

/**
 * Keying by id keeps each row's item state with that row when sorting reorders the list. Ids must
 * be unique.
 */
private fun rowKey(row: JournalRow): Any = row.id
private fun onRowClick(navigator: Navigator, row: JournalRow) =
    navigator.push(Route.BookingEditor(row.id))

/**
 * The sort key is the column's header text, so columns with the same header toggle the same sort.
 * The index must lie within columns.
 */
private fun onSortClick(viewModel: JournalViewModel, columns: List<RdColumn>, index: Int) =
    viewModel.toggleSort(columns[index].header)

private fun onRowSelect(viewModel: JournalViewModel, row: JournalRow) =
    viewModel.toggleSelect(row)
