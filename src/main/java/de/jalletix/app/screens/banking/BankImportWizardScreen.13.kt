package de.jalletix.app.screens.banking

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.screens.documents.PickedFile
import de.jalletix.ui.components.Banner
import de.jalletix.ui.components.RdBannerVariant
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme

private fun currentState(stateDelegate: State<WizardUiState>): WizardUiState = stateDelegate.value

private fun onDropHoverChanged(viewModel: BankImportWizardViewModel, hover: Boolean) {
    viewModel.setDropHover(hover)
}

private fun onFilesPicked(
    state: WizardUiState,
    viewModel: BankImportWizardViewModel,
    files: List<PickedFile>,
) {
    // A finished import ignores further picks, so a file dropped in DONE never restarts loading.
    if (state.stage == WizardStage.DONE) return
    // Only the first picked file is loaded; an empty list changes nothing.
    files.firstOrNull()?.let { viewModel.loadFile(it) }
}

@Composable
private fun ColumnScope.WizardContent(state: WizardUiState, viewModel: BankImportWizardViewModel, navigator: Navigator, context: BankingContext) {
    // Zentrale Fehleranzeige.
    state.error?.let {
        ErrorBanner(it)
        Box(Modifier.height(12.dp))
    }
    // With no accounts the warning is shown, but the current step still renders below it.
    if (state.accounts.isEmpty()) {
        Banner(
            "Legen Sie zuerst ein Bankkonto an.",
            variant = RdBannerVariant.Warning
        )
        Box(Modifier.height(12.dp))
    }
    when (state.stage) {
        WizardStage.FILE -> FileStep(state, viewModel)
        WizardStage.FORMAT -> FormatStep(state, viewModel)
        WizardStage.MAPPING -> MappingStep(state, viewModel)
        WizardStage.PREVIEW -> PreviewStep(state, viewModel)
        WizardStage.DONE -> DoneStep(state, viewModel, navigator, context)
    }
    // The busy hint sits below the step content, so the step stays visible while importing.
    if (state.busy) {
        BasicText(
            "Import läuft",
            modifier = Modifier.padding(top = 12.dp),
            style = RdTheme.typography.small.copy(color = RdTheme.colors.muted)
        )
    }
}

private fun onAccountSelected(viewModel: BankImportWizardViewModel, accountId: String?) {
    // A null selection leaves the previously set account in place.
    if (accountId != null) viewModel.setAccount(accountId)
}

// Kontoname mit den letzten vier IBAN-Stellen, leer wenn das Konto fehlt.
private fun accountLabel(state: WizardUiState, id: String): String =
    state.accounts.firstOrNull { it.id == id }
        ?.let { "${it.account.name} ··${last4(it.account.iban)}" } ?: ""
