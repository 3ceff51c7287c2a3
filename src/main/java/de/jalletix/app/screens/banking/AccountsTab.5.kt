package de.jalletix.app.screens.banking

import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import de.jalletix.data.Bank_account
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdButtonSize
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.components.SecondaryButton

// ── Konto-Aktionen ────────────────────────────────────────────────────────────

@Composable
private fun AccountActions(
    account: Bank_account,
    viewModel: AccountsViewModel,
    onShowTransactions: (String) -> Unit,
) {
    // FlowRow wraps the three buttons onto further lines when the width is too small.
    FlowRow {
        PrimaryButton(
            text    = "Umsätze anzeigen",
            onClick = { onShowTransactions(account.id) },
            size    = RdButtonSize.Small,
        )
        SecondaryButton(
            text    = "Bearbeiten",
            onClick = { viewModel.openEdit(account.id) },
            size    = RdButtonSize.Small,
        )
        // Label and action both follow account.active, so the button always offers the opposite
        // state and sends the negated flag for this account.
        SecondaryButton(
            text    = if (account.active) "Deaktivieren" else "Aktivieren",
            onClick = { viewModel.setActive(account.id, !account.active) },
            size    = RdButtonSize.Small,
        )
    }
}

// ── Formular-Felder ───────────────────────────────────────────────────────────

@Composable
private fun NameField(form: AccountFormState, viewModel: AccountsViewModel) {
    // Each keystroke passes the full text through viewModel.update, and copy replaces only name
    // while keeping the other form fields.
    RdTextField(
        value         = form.name,
        onValueChange = { v -> viewModel.update { it.copy(name = v) } },
        modifier      = Modifier.fillMaxWidth(),
        placeholder   = "z. B. Geschäftskonto",
    )
}

@Composable
private fun BankNameField(form: AccountFormState, viewModel: AccountsViewModel) {
    RdTextField(
        value         = form.bankName,
        onValueChange = { v -> viewModel.update { it.copy(bankName = v) } },
        modifier      = Modifier.fillMaxWidth(),
        placeholder   = "z. B. Sparkasse Leipzig",
    )
}

@Composable
private fun IbanField(form: AccountFormState, viewModel: AccountsViewModel) {
    // The IBAN is stored exactly as typed; the placeholder only hints at grouping, and nothing
    // here strips spaces or checks the format.
    RdTextField(
        value         = form.iban,
        onValueChange = { v -> viewModel.update { it.copy(iban = v) } },
        modifier      = Modifier.fillMaxWidth(),
        placeholder   = "DE00 0000 0000 0000 0000 00",
    )
}
