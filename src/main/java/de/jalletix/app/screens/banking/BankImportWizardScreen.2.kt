/*
 * Renders the bank-statement import wizard from the `WizardUiState` it is given, holding no state
 * of its own. A full-screen file drop target wraps a step scaffold whose title bar, step
 * indicator, footer buttons and body all follow the current stage. User actions (picking,
 * dropping, selecting or creating an account, next, back, finish) go to the view model, while
 * leaving the wizard goes through the navigator. The stage list comes from the state, so the step
 * indicator and counter follow whichever stages it holds.
 */
package de.jalletix.app.screens.banking

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.screens.documents.fileDropTarget
import de.jalletix.ui.components.WizardScaffold
import de.jalletix.ui.components.WizardStep

@Composable
internal fun BankImportWizardBody(
    state: WizardUiState,
    viewModel: BankImportWizardViewModel,
    navigator: Navigator,
    context: BankingContext,
) {
    val stages = state.stages
    // `indexOf` gives -1 when the current stage is not in the list, and the clamp turns that into
    // the first step; e.g. stages [FILE, PREVIEW] with stage ACCOUNT gives -1, then 0, so the
    // counter reads step 1 of 2.
    val current = stages.indexOf(state.stage).coerceAtLeast(0)
    // The drop target wraps the whole scaffold, so hovering or dropping files anywhere on screen
    // reaches the view model at every stage.
    Box(
        modifier = Modifier.fillMaxSize().fileDropTarget(
            onHover = { viewModel.setDragging(it) },
            onDrop = { files -> viewModel.dropFile(files) },
        ),
    ) {
        // On FILE, Back leaves the wizard through the navigator, while on later stages it steps
        // back in the view model. On DONE the footer is hidden and Back is disabled, and Back is
        // also disabled while busy.
        WizardScaffold(
        title = "Kontoauszug importieren",
        steps = stages.map { WizardStep(stageTitle(it)) },
        currentStep = current,
        stepCounter = BankingStrings.stepOf(current + 1, stages.size),
        backLabel = "Zurück",
        nextLabel = if (state.stage == WizardStage.PREVIEW) "Jetzt importieren" else "Weiter",
        backEnabled = state.stage != WizardStage.DONE && !state.busy,
        nextEnabled = state.canNext,
        showFooter = state.stage != WizardStage.DONE,
        onBack = { if (state.stage == WizardStage.FILE) navigator.back() else viewModel.back() },
        onNext = { viewModel.next() },
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().widthIn(max = 760.dp)
                .align(Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            when (state.stage) {
                // Step 1 — Datei wählen / importieren
                WizardStage.FILE -> {
                    StatementPicker(
                        busy = state.busy,
                        pickedFile = state.pickedFile,
                        detection = state.detection,
                        fileError = state.fileError,
                        onPick = viewModel::pickFile,
                    )
                    // Example files appear only when the context supplies some and the view model
                    // reports a mock source.
                    if (context.exampleFiles.isNotEmpty() && viewModel.isMockSource()) {
                        ExampleFilePicker(
                            examples = context.exampleFiles,
                            busy = state.busy,
                            pickedFile = state.pickedFile,
                            onPick = viewModel::pickExample,
                        )
                    }
                }

                // Step 2 — Konto bestätigen
                WizardStage.ACCOUNT -> AccountPicker(
                    bankAccounts = context.bankAccounts,
                    currentAccountId = context.currentOrgAccount?.id,
                    detection = state.detection,
                    selectedAccountId = state.selectedAccountId,
                    busy = state.busy,
                    onSelect = viewModel::selectAccount,
                    onCreate = { iban, label, sepa ->
                        viewModel.createAccount(iban, label, sepa)
                    },
                )

                // Step 3 — Vorschau
                WizardStage.PREVIEW -> ImportPreview(
                    parse = state.parse,
                    preview = state.preview,
                    format = state.detection?.format,
                )

                // Step 4 — Ergebnis
                WizardStage.DONE -> ImportResult(
                    result = state.result,
                    onOpenAccount = { id ->
                        viewModel.finish()
                        navigator.openCashflow(orgAccountId = id)
                    },
                    onFinish = {
                        viewModel.finish()
                        navigator.openCashflow(orgAccountId = state.targetWorkspace?.id)
                    },
                )
            }
            // Because of the column's 16 dp spacing, this spacer leaves 24 dp below the stage
            // content.
            Spacer(Modifier.height(8.dp))
        }
        }
    }
}

/** Step-Titel der Kontoauszug-Ansicht. */
private fun stageTitle(stage: WizardStage): String = when (stage) {
    // Each stage maps to one fixed title, and these titles label the scaffold's step indicator.
    WizardStage.FILE -> "Datei wählen"
    WizardStage.ACCOUNT -> "Konto bestätigen"
    WizardStage.PREVIEW -> "Vorschau"
    WizardStage.DONE -> "Ergebnis"
}
