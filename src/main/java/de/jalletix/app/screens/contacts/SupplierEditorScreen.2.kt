package de.jalletix.app.screens.contacts

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.RdTypography

/**
 * Puts a muted caption label 4dp above the content; the modifier sizes the whole column.
 */
@Composable
private fun LabeledField(label: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
  val c = RdTheme.colors
  val t = RdTheme.typography
  Column(modifier) {
    BasicText(label, style = t.caption.copy(color = c.muted))
    Spacer(Modifier.height(4.dp))
    content()
  }
}

// Ignores repeated save requests while a save is still running.
private fun saveUnlessSaving(vm: SupplierEditorViewModel, state: State<SupplierEditorUiState>) {
  if (!state.value.saving) {
    vm.save()
  }
}

@Composable
private fun ColumnScope.BasicsSection(
  typography: RdTypography,
  colors: RdColors,
  vm: SupplierEditorViewModel,
  state: State<SupplierEditorUiState>,
) {
  BasicText(ContactsStrings.cardBasics, style = typography.sectionTitle.copy(color = colors.ink))
  Spacer(Modifier.height(12.dp))
  LabeledField(ContactsStrings.fieldName, Modifier.fillMaxWidth()) {
    // State is read inside this content lambda, so a name change recomposes only this field, not
    // the whole section.
    val value = state.value.name
    // Keyed on vm so the same lambda survives recomposition; a fresh lambda each time would change
    // RdTextField's parameters and keep it from being skipped.
    val onChange = remember(vm) { { updated: String -> vm.name = updated } }
    RdTextField(value = value, onValueChange = onChange)
  }
}

@Composable
private fun StreetField(vm: SupplierEditorViewModel, state: State<SupplierEditorUiState>) {
  val value = state.value.street
  // Keyed on vm for the same reason as the name field.
  val onChange = remember(vm) { { updated: String -> vm.street = updated } }
  RdTextField(value = value, onValueChange = onChange)
}

@Composable
private fun PostalCodeField(vm: SupplierEditorViewModel, state: State<SupplierEditorUiState>) {
  val value = state.value.postalCode
  val onChange = remember(vm) { { updated: String -> vm.postalCode = updated } }
  RdTextField(value = value, onValueChange = onChange)
}
