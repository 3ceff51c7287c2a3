package de.jalletix.app.screens.banking

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.BankingTab
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme

// Final step: reports the result of the import and offers the next actions.
@Composable
private fun ColumnScope.DoneStep(
    state: WizardUiState,
    viewModel: BankImportWizardViewModel,
    navigator: Navigator,
    context: BankingContext,
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    val result = state.result
    // A missing result counts as zero imported, so it falls into the same "nothing to import"
    // texts and buttons as an import where every transaction was a duplicate.
    val importedCount = result?.imported ?: 0

    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 30.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(52.dp).background(colors.toneGreenBg, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon("check", null, size = 28.dp, tint = colors.toneGreenFg)
        }
        BasicText(
            if (importedCount > 0) "Import abgeschlossen" else "Nichts zu importieren",
            style = typography.sectionTitle.copy(color = colors.ink),
        )
        BasicText(
            if (importedCount > 0) {
                // importedCount is above zero only when result is non-null, so the duplicate
                // fallback of 0 is not reached in this branch.
                BankingStrings.doneText(importedCount, result?.duplicates ?: 0)
            } else {
                "Alle Umsätze waren bereits vorhanden. Es wurde nichts geändert."
            },
            style = typography.body.copy(color = colors.text2),
        )
        // Shown only after a real import, to make clear that the new transactions are not yet
        // booked.
        if (importedCount > 0) {
            BasicText(
                "Es wurde noch nichts gebucht. Die Zuordnung erfolgt erst nach Ihrer Bestätigung im Bankabgleich.",
                style = typography.small.copy(color = colors.muted),
            )
        }
        Row(modifier = Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            PrimaryButton(if (importedCount > 0) "Jetzt abgleichen" else "Zum Bankabgleich", {
                // The account of this import is selected before leaving the wizard, so the
                // reconciliation tab can pick it up.
                context.selectAccount(state.accountId)
                navigator.replace(Route.Banking(BankingTab.Reconciliation))
            })
            SecondaryButton("Weitere Datei importieren", { viewModel.startOver() })
        }
    }
}
