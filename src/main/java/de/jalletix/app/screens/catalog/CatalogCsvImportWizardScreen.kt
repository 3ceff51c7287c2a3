/*
 * Runs a five-step CSV item import wizard on a Compose desktop screen. The entry composable resets
 * the injected view model for each route, loads any file waiting in the onboarding queue, and
 * collects the view model's state. The body maps state.stepIndex 0 to 4 onto one step composable
 * each and wires the scaffold's back and next buttons to the view model. Steps read the shared
 * CatalogImportUiState and change it only through view-model calls. Any state.error is shown as a
 * banner above whichever step is current.
 */
package de.jalletix.app.screens.catalog

import de.jalletix.domain.catalog.csv.CatalogCsvPreviewRow
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.screens.onboarding.OnboardingImport
import de.jalletix.app.screens.onboarding.OnboardingImportQueue
import de.jalletix.domain.catalog.csv.ItemImportField
import de.jalletix.ui.components.Banner
import de.jalletix.ui.components.DataTable
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdBannerVariant
import de.jalletix.ui.components.RdCheckbox
import de.jalletix.ui.components.RdColumn
import de.jalletix.ui.components.RdColumnWidth
import de.jalletix.ui.components.RdDropdown
import de.jalletix.ui.components.WizardScaffold
import de.jalletix.ui.components.WizardStep
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.IOException

@Composable
fun CatalogCsvImportWizardScreen(route: Route.CatalogCsvImportWizard) {
    val nav = koinInject<Navigator>()
    val viewModel: CatalogCsvImportWizardViewModel = koinViewModel()
    val onboardingQueue = koinInject<OnboardingImportQueue>()
    // remember keyed on route runs reset only on first composition or when the route changes, not
    // on every recomposition, so wizard progress survives redraws.
    remember(route) { viewModel.reset() }

    // LaunchedEffect runs after the composition that already called reset, so a queued file is
    // loaded into a fresh state. When take returns null, nothing loads and the user picks a file
    // in step 0.
    LaunchedEffect(Unit) {
        onboardingQueue.take(OnboardingImport.Items)?.let { file ->
            viewModel.loadFile(file.name, file.bytes)
        }
    }

    val state by viewModel.state.collectAsState()
    CatalogCsvImportWizardBody(state, viewModel, nav)
}

@Composable
fun CatalogCsvImportWizardBody(
    state: CatalogImportUiState,
    viewModel: CatalogCsvImportWizardViewModel,
    navigator: Navigator,
) {
    val steps = listOf(
        WizardStep(CatalogStrings.wizardStepFile),
        WizardStep(CatalogStrings.wizardStepFormat),
        WizardStep(CatalogStrings.wizardStepMapping),
        WizardStep(CatalogStrings.wizardStepPreview),
        WizardStep(CatalogStrings.wizardStepImport),
    )

    WizardScaffold(
        title = CatalogStrings.csvImportWizardTitle,
        steps = steps,
        currentStep = state.stepIndex,
        stepLabel = CatalogStrings.wizardStepOf(state.stepIndex + 1, 5),
        backLabel = CatalogStrings.wizardBack,
        nextLabel = if (state.stepIndex == 3) CatalogStrings.wizardImportButton else CatalogStrings.wizardNext,
        onBack = viewModel::goBack,
        onNext = viewModel::goNext,
        nextEnabled = state.stepIndex != 0 && state.stepIndex != 1 || state.parsed != null,
        backEnabled = state.stepIndex > 0 && state.importedCount == null,
        showNext = state.stepIndex < 4,
    ) {
        Column(modifier = Modifier.fillMaxSize().padding(20.dp)) {
            state.error?.let { err ->
                Banner(message = err.why, variant = RdBannerVariant.Error, title = err.what)
                Spacer(Modifier.height(12.dp))
            }

            // Any stepIndex outside 0 to 4 renders only the error banner, if there is one.
            when (state.stepIndex) {
                0 -> StepFile(state, viewModel)
                1 -> StepFormat(state)
                2 -> StepMapping(state, viewModel)
                3 -> StepPreview(state, viewModel)
                4 -> StepImport(state, navigator)
            }
        }
    }
}

@Composable
private fun StepFile(state: CatalogImportUiState, viewModel: CatalogCsvImportWizardViewModel) {
    val typo = RdTheme.typography
    val colors = RdTheme.colors
    // This read error is local to the file step and separate from state.error. It is cleared on
    // the next successful read.
    var readError by remember { mutableStateOf<String?>(null) }
    Column {
        readError?.let { msg ->
            Banner(message = msg, variant = RdBannerVariant.Error)
            Spacer(Modifier.height(12.dp))
        }
        BasicText(
            state.fileName ?: CatalogStrings.wizardChooseFile,
            style = typo.body.copy(color = if (state.fileName != null) colors.ink else colors.muted),
        )
        Spacer(Modifier.height(12.dp))
        PrimaryButton(
            label = CatalogStrings.wizardChooseFile,
            onClick = {
                val dialog = FileDialog(null as Frame?, CatalogStrings.wizardChooseFile, FileDialog.LOAD).apply {
                    setFilenameFilter { _, name -> name.endsWith(".csv", ignoreCase = true) }
                    isVisible = true
                }
                val dir = dialog.directory
                val file = dialog.file
                if (dir != null && file != null) {
                    try {
                        // The whole file goes to loadFile as raw bytes. Step 1 later shows the
                        // delimiter and encoding label found in state.parsed.
                        val bytes = File(dir, file).readBytes()
                        readError = null
                        viewModel.loadFile(file, bytes)
                    } catch (e: IOException) {
                        // The message falls back to the chosen file name when the IOException
                        // carries no message.
                        readError = e.message ?: file
                    }
                }
            },
            icon = "upload_file",
        )
    }
}

@Composable
private fun StepFormat(state: CatalogImportUiState) {
    val typo = RdTheme.typography
    val colors = RdTheme.colors
    Column {
        BasicText(CatalogStrings.wizardDelimiter, style = typo.caption.copy(color = colors.muted))
        BasicText(
            state.parsed?.delimiter?.toString() ?: "—",
            style = typo.body.copy(color = colors.ink),
        )
        Spacer(Modifier.height(12.dp))
        BasicText(CatalogStrings.wizardEncoding, style = typo.caption.copy(color = colors.muted))
        BasicText(
            state.parsed?.encodingLabel ?: "—",
            style = typo.body.copy(color = colors.ink),
        )
    }
}

@Composable
private fun StepMapping(state: CatalogImportUiState, viewModel: CatalogCsvImportWizardViewModel) {
    val typo = RdTheme.typography
    val colors = RdTheme.colors
    // Without a parsed file this step renders nothing at all.
    val parsed = state.parsed ?: return
    Column {
        BasicText(CatalogStrings.wizardMapColumns, style = typo.body.copy(color = colors.ink))
        Spacer(Modifier.height(10.dp))
        parsed.header.forEachIndexed { index, column ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BasicText(column, modifier = Modifier.width(200.dp), style = typo.small.copy(color = colors.ink))
                RdDropdown(
                    selected = state.mapping.columnToField[index] ?: ItemImportField.Ignored,
                    options = ItemImportField.entries,
                    onSelect = { viewModel.setColumnField(index, it) },
                    label = { it.germanLabel() },
                )
            }
        }
    }
}

@Composable
private fun StepPreview(state: CatalogImportUiState, viewModel: CatalogCsvImportWizardViewModel) {
    val typo = RdTheme.typography
    val colors = RdTheme.colors
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RdCheckbox(
                checked = state.skipDuplicates,
                onCheckedChange = viewModel::setSkipDuplicates,
                label = CatalogStrings.wizardSkipDuplicates,
            )
            BasicText(CatalogStrings.wizardSkipDuplicates, style = typo.body.copy(color = colors.ink))
        }
        Spacer(Modifier.height(10.dp))
        DataTable(
            columns = listOf(
                RdColumn<CatalogCsvPreviewRow>(CatalogStrings.colSku, RdColumnWidth.Fixed(100.dp)) { row ->
                    BasicText(row.sku.orEmpty(), style = RdTheme.typography.body.copy(color = RdTheme.colors.ink))
                },
                RdColumn<CatalogCsvPreviewRow>(CatalogStrings.colName, RdColumnWidth.Weighted()) { row ->
                    BasicText(row.name, style = RdTheme.typography.body.copy(color = RdTheme.colors.ink))
                },
                RdColumn<CatalogCsvPreviewRow>("Status", RdColumnWidth.Fixed(120.dp)) { row ->
                    BasicText(
                        if (row.errors.isEmpty()) "Bereit" else row.errors.joinToString("; "),
                        style = RdTheme.typography.small.copy(
                            color = if (row.errors.isEmpty()) RdTheme.colors.ink else RdTheme.colors.warnIcon,
                        ),
                    )
                },
            ),
            rows = state.preview,
            modifier = Modifier.fillMaxWidth().height(300.dp),
            rowKey = { it.rowIndex },
        )
    }
}

@Composable
private fun StepImport(state: CatalogImportUiState, navigator: Navigator) {
    val typo = RdTheme.typography
    val colors = RdTheme.colors
    Column {
        // The success summary and the Fertig button appear only once importedCount is set. Until
        // then an ellipsis stands in.
        if (state.importedCount != null) {
            Banner(
                CatalogStrings.wizardImportSummary(state.importedCount),
                variant = RdBannerVariant.Success,
            )
            Spacer(Modifier.height(16.dp))
            // Fertig navigates back, leaving the wizard.
            PrimaryButton("Fertig", onClick = { navigator.back() })
        } else {
            BasicText("…", style = typo.body.copy(color = colors.muted))
        }
    }
}

/**
 * Gives each field its German dropdown label. The when has no else branch, so adding an
 * ItemImportField entry fails to compile until a label is added here.
 */
private fun ItemImportField.germanLabel(): String = when (this) {
    ItemImportField.Sku -> "Art.-Nr."
    ItemImportField.Name -> "Bezeichnung"
    ItemImportField.Description -> "Beschreibung"
    ItemImportField.ItemType -> "Typ"
    ItemImportField.UnitCode -> "Einheit"
    ItemImportField.NetPrice -> "Nettopreis"
    ItemImportField.VatRatePercent -> "USt-Satz"
    ItemImportField.RevenueAccount -> "Erlöskonto"
    ItemImportField.Notes -> "Notizen"
    ItemImportField.Ignored -> "Ignorieren"
}
