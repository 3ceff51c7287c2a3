/*
 * Compose controls for a bank CSV import wizard. Each control shows a value from the current
 * dialect or wizard state and passes every edit to a setter on the view model. Dialect edits copy
 * the dialect as it was at this composition, changing one field. Mapping selectors read and write
 * through each field's get and set accessors. The template name field and the mismatch switch
 * appear only when the state allows them.
 */
package de.jalletix.app.screens.banking

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import de.jalletix.model.bank.CsvColumnMapping
import de.jalletix.model.bank.CsvDateFormat
import de.jalletix.model.bank.CsvDecimalSeparator
import de.jalletix.model.bank.CsvDialect
import de.jalletix.ui.components.RdDropdown
import de.jalletix.ui.components.RdTextField

@Composable
private fun DialectControls(
    dialect: CsvDialect,
    rowCount: Int,
    viewModel: BankImportWizardViewModel,
) {
    // The encoding is free text, so every keystroke sends a new dialect, including partial names.
    RdTextField(
        value = dialect.encodingLabel,
        onValueChange = { viewModel.setDialect(dialect.copy(encodingLabel = it)) },
        label = "Zeichenkodierung (z. B. UTF-8, ISO-8859-1, Windows-1252)",
        modifier = Modifier.fillMaxWidth(),
    )
    // Only the first character typed becomes the delimiter. Clearing the field sends nothing, so
    // the previous delimiter stays in place.
    RdTextField(
        value = dialect.delimiter.toString(),
        onValueChange = { text -> text.firstOrNull()?.let { viewModel.setDialect(dialect.copy(delimiter = it)) } },
        label = "Trennzeichen",
        modifier = Modifier.fillMaxWidth(),
    )
    RdDropdown(
        value = dialect.dateFormat,
        options = CsvDateFormat.entries,
        onSelected = { viewModel.setDialect(dialect.copy(dateFormat = it)) },
        label = { it.name },
        modifier = Modifier.fillMaxWidth(),
    )
    RdDropdown(
        value = dialect.decimalSeparator,
        options = CsvDecimalSeparator.entries,
        onSelected = { viewModel.setDialect(dialect.copy(decimalSeparator = it)) },
        label = {
            if (it == CsvDecimalSeparator.COMMA) "Komma ( 1.234,56 )" else "Punkt ( 1,234.56 )"
        },
        modifier = Modifier.fillMaxWidth(),
    )
    RdSwitchRow(
        label = "Erste Zeile ist Kopfzeile",
        checked = dialect.hasHeader,
        onCheckedChange = { viewModel.setDialect(dialect.copy(hasHeader = it)) },
    )
    // Row indices are zero-based; the list shows them one-based.
    RdDropdown(
        value = dialect.headerRowIndex,
        options = (0 until rowCount).toList(),
        onSelected = { viewModel.setDialect(dialect.copy(headerRowIndex = it)) },
        label = { (it + 1).toString() },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun MappingControls(
    state: WizardUiState,
    viewModel: BankImportWizardViewModel,
) {
    val headers = state.headers
    val mapping = state.mapping
    // Each entry of MappingFields gets one selector. A choice replaces the whole mapping with that
    // field's set applied to the mapping read at this composition.
    MappingFields.forEach { field ->
        MappingFieldSelector(
            label = field.label,
            headers = headers,
            selected = field.get(mapping),
            required = field.required,
            onSelected = { index ->
                viewModel.setMapping(field.set(mapping, index))
            },
        )
    }
}

@Composable
private fun MappingFieldSelector(
    label: String,
    headers: List<String>,
    selected: Int?,
    required: Boolean,
    onSelected: (Int?) -> Unit,
) {
    // Required fields offer only column indices, while optional ones put null first so they can
    // stay unassigned. With three headers, an optional field offers null, 0, 1 and 2.
    val options: List<Int?> = if (required) headers.indices.toList()
    else listOf(null) + headers.indices.toList()
    // Labels are one-based and pair the index with its header: index 0 with header "Datum" reads
    // "1: Datum". An index beyond the headers shows an empty name.
    RdDropdown(
        value = selected,
        options = options,
        onSelected = onSelected,
        label = { index ->
            if (index == null) "nicht zugeordnet"
            else "${index + 1}: ${headers.getOrElse(index) { "" }}"
        },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun TemplateControls(
    state: WizardUiState,
    viewModel: BankImportWizardViewModel,
) {
    RdSwitchRow(
        label = "Format als Vorlage für diese Bank speichern",
        checked = state.saveTemplate,
        onCheckedChange = { viewModel.setSaveTemplate(it) },
    )
    // The name field shows only while saving is switched on. Turning saving off hides the field
    // but leaves templateName unchanged here.
    if (state.saveTemplate) {
        TemplateNameField(state = state, viewModel = viewModel)
    }
}

@Composable
private fun TemplateNameField(
    state: WizardUiState,
    viewModel: BankImportWizardViewModel,
) {
    RdTextField(
        value = state.templateName,
        onValueChange = { viewModel.setTemplateName(it) },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun AllowIbanMismatchSwitch(
    state: WizardUiState,
    viewModel: BankImportWizardViewModel,
) {
    // The switch shows only when the state holds a non-blank iban.
    if (state.iban.isNotBlank()) {
        RdSwitchRow(
            label = "Konto-Kennung (IBAN/Nummer/Name) der Datei dem gewählten Konto akzeptieren",
            checked = state.allowIbanMismatch,
            onCheckedChange = { viewModel.setAllowIbanMismatch(it) },
        )
    }
}
