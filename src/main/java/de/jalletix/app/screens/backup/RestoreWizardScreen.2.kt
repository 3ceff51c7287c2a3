package de.jalletix.app.screens.backup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.jalletix.domain.backup.BackupEntry
import de.jalletix.ui.components.WizardScaffold
import de.jalletix.ui.components.WizardStep
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme

/**
 * Cancel doubles as Back and Continue drives Next, Restore or Finish, so both buttons must be read
 * together with the step index and the result.
 */
@Composable
fun RestoreWizardContent(
    state: RestoreWizardState,
    onCancel: () -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit,
    onChooseFile: () -> Unit,
    onSelectKnown: (BackupEntry) -> Unit,
    onValidate: (CharArray) -> Unit,
    onMode: (RestoreMode) -> Unit,
    onTarget: (String) -> Unit,
    onTyped: (String) -> Unit,
    onRestore: () -> Unit,
    onFinish: () -> Unit,
) {
    // Once a result exists, Cancel always cancels and Continue always finishes, whatever the step.
    val done = state.result != null
    // Step index 4 is the final confirmation step.
    val last = state.step == 4
    // The step index is zero-based, so step 2 shows "Schritt 3 von 5" with five titles. The whole
    // wizard is disabled while busy.
    WizardScaffold(
        title = "Sicherung wiederherstellen",
        steps = StepTitles.map { WizardStep(it) },
        currentStep = state.step,
        enabled = !state.busy,
        contextText = "Eine vorhandene Datensicherung pr\u00fcfen und wiederherstellen. Bestehende Daten werden dabei nie ohne Ihre Best\u00e4tigung \u00fcberschrieben.",
        progressLabel = "Schritt ${state.step + 1} von ${StepTitles.size}",
        cancelLabel = if (state.step == 0 || done) "Abbrechen" else "Zur\u00fcck",
        continueLabel = when {
            done -> "Firma \u00f6ffnen"
            // Any mode other than NEW replaces the existing company.
            last -> if (state.mode == RestoreMode.NEW) "Als neue Firma wiederherstellen" else "Firma ersetzen"
            else -> "Weiter"
        },
        canContinue = state.canContinue,
        onCancel = remember(state, done, onCancel, onBack) { { if (state.step != 0 && !done) onBack() else onCancel() } },
        onContinue = remember(done, onFinish, last, onRestore, onNext) { { if (done) onFinish() else if (last) onRestore() else onNext() } },
    ) { scope -> RestoreWizardStepContent(done, state, onChooseFile, onSelectKnown, onValidate, onMode, onTarget, onTyped, scope) }
}

/**
 * Must be assigned before the first composition, or reading it throws.
 */
private lateinit var StepTitles: List<String>

@Composable
private fun StepHeading(title: String, sub: String) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    Column(
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        BasicText(title, style = typography.sectionTitle.copy(color = colors.ink, fontWeight = FontWeight.SemiBold))
        BasicText(sub, style = typography.small.copy(color = colors.muted))
    }
}
