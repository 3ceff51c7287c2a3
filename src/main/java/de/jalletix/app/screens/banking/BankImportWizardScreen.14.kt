package de.jalletix.app.screens.banking

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.model.bank.CsvDateFormat
import de.jalletix.model.bank.CsvDialect
import de.jalletix.ui.components.RdDropdown
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography


@Composable
private fun DialectEncodingControl(dialect: CsvDialect, vm: BankImportWizardViewModel) {
    // onSelect copies the dialect passed in and changes only the encoding.
    RdDropdown(
        selected = dialect.encoding,
        // the current encoding stays selectable even if it is not one of the presets
        options = (Encodings + dialect.encoding).distinct(),
        onSelect = { enc -> vm.setDialect(dialect.copy(encoding = enc)) },
        label = { it },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun DialectDelimiterControl(dialect: CsvDialect, vm: BankImportWizardViewModel) {
    // As with the encoding, the current delimiter is appended so a separator outside the presets
    // still shows as selected. distinct() keeps a preset from being listed twice, and a non-preset
    // value is listed last.
    RdDropdown(
        selected = dialect.delimiter,
        options = (Delimiters + dialect.delimiter).distinct(),
        onSelect = { sep -> vm.setDialect(dialect.copy(delimiter = sep)) },
        label = ::delimiterLabel,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun DialectDateFormatControl(dialect: CsvDialect, vm: BankImportWizardViewModel) {
    // Every CsvDateFormat entry is offered, so the current format is always among the options and
    // nothing needs appending.
    RdDropdown(
        selected = dialect.dateFormat,
        options = CsvDateFormat.entries,
        onSelect = { format -> vm.setDialect(dialect.copy(dateFormat = format)) },
        label = { it.pattern },
        modifier = Modifier.fillMaxWidth(),
    )
}

private val Encodings = listOf("UTF-8", "windows-1252", "ISO-8859-1")
private val Delimiters = listOf(';', ',', '\t', '|')
