/*
 * Renders the bank account form as a view of AccountFormState: each field reads its value from the
 * form and sends every change back through viewModel.update as a copy with one property replaced.
 * Whether editingId is null decides between add and edit wording in the title and on the primary
 * button. Ledger choices come from AccountsUiState, while closing and saving are handed to the
 * view model.
 */
package de.jalletix.app.screens.banking

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

// Builds the content of the account form dialog: its labelled fields,
// the error banner and the cancel and save buttons.
@Composable
private fun AccountFormContent(
    form: AccountFormState,
    typography: RdTypography,
    colors: RdColors,
    viewModel: AccountsViewModel,
    state: AccountsUiState,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // A null editingId means a new account, so the heading reads as adding; any id switches it
        // to editing.
        BasicText(
            text = if (form.editingId == null) "Bankkonto hinzufügen" else "Bankkonto bearbeiten",
            style = typography.cardTitle.copy(color = colors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
        )
        // The banner appears only while the form carries an error, above all inputs, and
        // disappears once error is null again.
        form.error?.let { ErrorBanner(it) }
        LabeledField("Kontobezeichnung") {
            // Each field shows only the value held in the view model's form, so every edit must go
            // back through update; a change that skips it would not appear in the field.
            AppTextField(
                value = form.name,
                onValueChange = { viewModel.update { f -> f.copy(name = it) } },
                placeholder = "z. B. Geschäftskonto Frankfurt",
            )
        }
        LabeledField("Bank") {
            AppTextField(
                value = form.bankName,
                onValueChange = { viewModel.update { f -> f.copy(bankName = it) } },
                placeholder = "z. B. Deutsche Bank",
            )
        }
        // IBAN takes whatever width is left after the fixed BIC column; on a 500 dp row with 12 dp
        // spacing it gets 500 − 140 − 12 = 348 dp.
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            LabeledField("IBAN", Modifier.weight(1f)) {
                AppTextField(
                    value = form.iban,
                    onValueChange = { viewModel.update { f -> f.copy(iban = it) } },
                    placeholder = "DE00 0000 0000 0000 0000 00",
                )
            }
            // The BIC column is held at 140 dp however wide the row is, so only the IBAN field
            // grows or shrinks.
            LabeledField("BIC", Modifier.width(140.dp)) {
                AppTextField(
                    value = form.bic,
                    onValueChange = { viewModel.update { f -> f.copy(bic = it) } },
                    placeholder = "BIC",
                )
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both fields have weight 1f, so they split the row minus its 12 dp gap evenly; 500 dp
            // gives 244 dp each.
            LabeledField("Anfangssaldo", Modifier.weight(1f)) {
                // The balance stays the raw typed text; this composable does no number parsing,
                // and the placeholder only hints at a comma decimal.
                AppTextField(
                    value = form.openingBalance,
                    onValueChange = { viewModel.update { f -> f.copy(openingBalance = it) } },
                    placeholder = "0,00",
                )
            }
            LabeledField("Saldo vom", Modifier.weight(1f)) {
                // The date is likewise kept as plain text, and the placeholder only suggests the
                // expected format.
                AppTextField(
                    value = form.openingDate,
                    onValueChange = { viewModel.update { f -> f.copy(openingDate = it) } },
                    placeholder = "YYYY-MM-DD",
                )
            }
        }
        BasicText(
            text = "Saldo zum Stichtag, ab dem Umsätze importiert werden.",
            style = typography.caption.copy(color = colors.muted),
        )
        // Options pair each ledger account id with its number and name, and the chosen id is
        // stored in the form; the placeholder is shown while no account is selected.
        LabeledField("Buchungskonto") {
            AppDropdown(
                selectedId = form.ledgerAccountId,
                options = state.ledgerOptions.map { it.id to "${it.number} ${it.name}" },
                placeholder = "Keinem Konto zuordnen",
                onSelect = { v -> viewModel.update { f -> f.copy(ledgerAccountId = v) } },
            )
        }
        // Arranging with Alignment.End packs both buttons to the right edge, 8 dp apart, across
        // the full width.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        ) {
            // Passing method references means cancelling and saving run entirely in the view
            // model; the form itself holds no logic for them.
            SecondaryButton(label = "Abbrechen", onClick = viewModel::closeForm)
            // The label follows the same editingId test as the title.
            PrimaryButton(
                label = if (form.editingId == null) "Konto anlegen" else "Speichern",
                onClick = viewModel::save,
            )
        }
    }
}
