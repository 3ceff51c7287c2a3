/*
 * Renders the row of small ghost buttons shown on one bank account card, emitted into a FlowRow
 * owned by the caller. Navigation buttons pass a route string to onShow. Edit, ledger, activation
 * and delete buttons hand the account to AccountsViewModel, which holds the resulting state.
 */
package de.jalletix.app.screens.banking

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.core.format.GermanFormat
import de.jalletix.data.Bank_account
import de.jalletix.domain.banking.BankAccountView
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.tabularNums

/**
 * The caller must pass the FlowRowScope of its enclosing FlowRow, so that these buttons wrap
 * together with its other children.
 */
@Composable
private fun AccountCardActions(
    onShow: (String) -> Unit,
    account: Bank_account,
    viewModel: AccountsViewModel,
    scope: FlowRowScope,
) {
    // Brings the scope in as receiver so the buttons are emitted where this is called, without
    // adding a layout of its own.
    with(scope) {
        // Passes the same "banking" route as the "Anzeigen" button below.
        GhostButton(
            label = "Transaktionen",
            onClick = { onShow("banking") },
            size = ButtonSize.Sm,
        )
        GhostButton(
            label = "Anzeigen",
            onClick = { onShow("banking") },
            size = ButtonSize.Sm,
        )
        GhostButton(
            label = "Bearbeiten",
            onClick = { viewModel.openEdit(account) },
            size = ButtonSize.Sm,
        )
        GhostButton(
            label = "Buchungskonto",
            onClick = { viewModel.openLedger(account) },
            size = ButtonSize.Sm,
        )
        // The label follows the current flag: an active account shows "Deaktivieren", an inactive
        // one "Aktivieren".
        GhostButton(
            label = if (account.active) "Deaktivieren" else "Aktivieren",
            onClick = { viewModel.toggleActive(account) },
            size = ButtonSize.Sm,
        )
        // Passes the account to askDelete and styles the button with the Danger variant.
        GhostButton(
            label = "Löschen",
            variant = ButtonVariant.Danger,
            onClick = { viewModel.askDelete(account) },
            size = ButtonSize.Sm,
        )
    }
}
