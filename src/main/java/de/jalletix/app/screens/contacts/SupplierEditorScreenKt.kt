package de.jalletix.app.screens.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.domain.catalog.AccountOption
import de.jalletix.domain.catalog.TaxCodeOption
import de.jalletix.ui.components.RdDropdown
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

@Composable private fun ColumnScope.BankCardContent(typography: RdTypography, colors: RdColors, viewModel: SupplierEditorViewModel, state: State<SupplierEditorUiState>) {
  BasicText(
    text = ContactsStrings.cardBank,
    style = typography.sectionTitle.copy(color = colors.ink),
  )
  Spacer(Modifier.height(12.dp))
  Row(Modifier, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
    LabeledField(label = ContactsStrings.fieldIban, modifier = Modifier.weight(1F)) {
      bankIbanField(viewModel, state)
    }
    // The BIC column stays 140 dp wide, while IBAN and bank name split the remaining width equally
    // through their equal weights.
    LabeledField(label = ContactsStrings.fieldBic, modifier = Modifier.width(140.dp)) {
      bicField(viewModel, state)
    }
    LabeledField(label = ContactsStrings.fieldBankName, modifier = Modifier.weight(1F)) {
      bankNameField(viewModel, state)
    }
  }
}

@Composable private fun DefaultExpenseAccountField(viewModel: SupplierEditorViewModel, state: State<SupplierEditorUiState>) {
  val selected = run {
    val editorState = readEditorState(state)
    // This is null when no default is set or the stored id matches no listed account, so the
    // leading null entry counts as selected.
    editorState.accounts.firstOrNull { account -> account.id == editorState.defaultExpenseAccountId }
  }
  // A leading null entry lets the user clear the selection.
  val items = run {
    val editorState = readEditorState(state)
    listOf<AccountOption?>(null).plus(editorState.accounts)
  }
  // Remembering with the view model as key keeps one callback across recompositions. Picking the
  // leading null entry passes a null id, which clears the default account.
  val onSelected = remember(viewModel) { { it: AccountOption? -> viewModel.setDefaultExpenseAccountId(it?.id) } }
  // The label lambda captures nothing, so it is remembered without keys. Account number 1200 named
  // Bank shows as "1200 Bank", and the null entry shows as a dash.
  RdDropdown(
    selected = selected,
    items = items,
    onSelected = onSelected,
    itemLabel = remember {
      { option: AccountOption? ->
        if (option != null) {
          option.number + " " + option.name
        } else {
          "—"
        }
      }
    },
  )
}

@Composable private fun VatDefaultTaxCodeField(viewModel: SupplierEditorViewModel, state: State<SupplierEditorUiState>) {
  val selected = run {
    val editorState = readEditorState(state)
    editorState.taxCodes.firstOrNull { taxCode -> taxCode.id == editorState.vatDefaultTaxCodeId }
  }
  // A leading null entry lets the user clear the selection.
  val items = run {
    val editorState = readEditorState(state)
    listOf<TaxCodeOption?>(null).plus(editorState.taxCodes)
  }
  // As with the account field, choosing the null entry sends a null id and clears the default tax
  // code.
  val onSelected = remember(viewModel) { { it: TaxCodeOption? -> viewModel.setVatDefaultTaxCodeId(it?.id) } }
  RdDropdown(
    selected = selected,
    items = items,
    onSelected = onSelected,
    itemLabel = remember {
      { option: TaxCodeOption? ->
        option?.name ?: "—"
      }
    },
  )
}
