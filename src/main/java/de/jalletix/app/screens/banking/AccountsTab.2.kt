package de.jalletix.app.screens.banking

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.core.format.GermanFormat
import de.jalletix.domain.banking.BankAccountView
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.tabularNums

// Lays out the accounts body: the scrolling column with its heading row, the total, and
// the grid of account cards and add tiles.
@Composable
internal fun AccountsBody(
    state: AccountsUiState,
    viewModel: AccountsViewModel,
    navigator: Navigator,
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography

    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BasicText("Bankkonten", style = typography.sectionTitle.copy(color = colors.ink))
                // The total is hidden when there are no accounts, leaving just the heading.
                if (state.accounts.isNotEmpty()) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        BasicText("Gesamtsaldo", style = typography.body.copy(color = colors.muted))
                        BasicText(
                            GermanFormat.money(state.total),
                            style = typography.body.tabularNums().copy(
                                color = colors.ink,
                                fontWeight = FontWeight.SemiBold,
                            ),
                        )
                    }
                }
            }

            // A trailing null marks the slot for the add tile, so the grid always ends with
            // exactly one add tile, even when there are no accounts. For example, 4 accounts give
            // 5 cells.
            val cells: List<BankAccountView?> = state.accounts + listOf(null as BankAccountView?)
            // Rows of up to three cells, so 5 cells give one row of 3 and one row of 2. Only the
            // last row can be short.
            cells.chunked(3).forEach { rowCells ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    rowCells.forEach { cell ->
                        Box(Modifier.weight(1f)) {
                            // Null is only ever the appended sentinel, never an account.
                            if (cell == null) {
                                AddCard(onClick = { viewModel.openNew() })
                            } else {
                                AccountCard(
                                    cell,
                                    viewModel,
                                    onShow = { id -> onShowAccount(viewModel, navigator, id) },
                                )
                            }
                        }
                    }
                    // Pad short rows so the cards keep their three-column width.
                    repeat(3 - rowCells.size) { Box(Modifier.weight(1f)) }
                }
            }

        }

        // The dialog is the Box's last child, so it draws above the scrolling column. It appears
        // only while a form is open.
        state.form?.let { AccountFormDialog(it, state, viewModel) }
    }
}
