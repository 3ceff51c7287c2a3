package de.jalletix.app.screens.banking

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.model.bank.CsvColumnMapping
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/** Rows shown in the preview. */
private const val PREVIEW_ROWS = 12

/** Sample lines the format step renders. */
private const val SAMPLE_ROWS = 6

/** Selectable file encodings. */
private val Encodings = listOf("UTF-8", "ISO-8859-1", "windows-1252")

/** Selectable column delimiters. */
private val Delimiters = listOf(';', ',', '\t', '|')

/**
 * The import wizard: resolves the view model and services and renders the body for the
 * current state.
 */
@Composable
fun BankImportWizardScreen(route: Route.BankImportWizard) {
    val viewModel = koinViewModel<BankImportWizardViewModel>()
    val navigator = koinInject<Navigator>()
    val context = koinInject<BankingContext>()

    // Enters the wizard once per route, directly during composition.
    remember(route) { viewModel.enter() }
    // The state is read after enter() has run in the same composition, so its first value already
    // includes whatever enter() set synchronously.
    val state by viewModel.state.collectAsState()

    BankImportWizardBody(state, viewModel, navigator, context)
}

/** Title shown for each wizard stage. */
private fun stageTitle(stage: WizardStage): String = when (stage) {
    // The when has no else branch, so adding a WizardStage value will not compile until it gets a
    // title here.
    WizardStage.FILE -> "Datei wählen"
    WizardStage.FORMAT -> "Format prüfen"
    WizardStage.MAPPING -> "Spalten zuordnen"
    WizardStage.PREVIEW -> "Vorschau"
    WizardStage.DONE -> "Importieren"
}

/**
 * Each entry pairs a reader with a copy-based writer for one CsvColumnMapping column, so editing a
 * field produces a new mapping. The second argument is true only for Buchungsdatum and Betrag.
 */
private val MappingFields: List<MappingField> =
    listOf(
        MappingField("Buchungsdatum", true, { it.bookingDateColumn }, { m, v ->
            m.copy(bookingDateColumn = v)
        }),
        MappingField("Wertstellung", false, { it.valueDateColumn }, { m, v -> m.copy(valueDateColumn = v) }),
        MappingField("Auftraggeber / Empfänger", false, { it.nameColumn }, { m, v -> m.copy(nameColumn = v) }),
        MappingField("IBAN Gegenseite", false, { it.ibanColumn }, { m, v -> m.copy(ibanColumn = v) }),
        MappingField("Verwendungszweck", false, { it.purposeColumn }, { m, v -> m.copy(purposeColumn = v) }),
        MappingField("Betrag", true, { it.amountColumn }, { m, v -> m.copy(amountColumn = v) }),
        MappingField("Soll", false, { it.debitColumn }, { m, v -> m.copy(debitColumn = v) }),
        MappingField("Haben", false, { it.creditColumn }, { m, v -> m.copy(creditColumn = v) })
    )
