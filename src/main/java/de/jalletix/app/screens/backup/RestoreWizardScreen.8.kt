package de.jalletix.app.screens.backup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.util.germanDateTime
import de.jalletix.domain.backup.BackupEntry
import de.jalletix.domain.backup.BackupHeader
import de.jalletix.domain.backup.BackupKeyMode
import de.jalletix.domain.backup.PreparedRestore
import de.jalletix.ui.components.Banner
import de.jalletix.ui.components.RdBannerVariant
import kotlin.time.Instant

@Composable
private fun DoneStep(state: RestoreWizardState) {
    // Nothing is rendered when there is no result yet, even though the wizard is in its done
    // state.
    val res = state.result ?: return
    StepHeading("Wiederherstellung abgeschlossen", "„${res.companyName}“ steht jetzt zur Verfügung.")
    // A non-null keptPreviousCopy means the previous data was kept at that path. Null means the
    // backup was added as a new company.
    val detail = res.keptPreviousCopy?.let { "Der vorherige Stand wurde unverändert aufbewahrt unter: ${it.absolutePath}" }
        ?: "Die Sicherung wurde als neue Firma angelegt. Ihre übrigen Firmen wurden nicht verändert."
    Banner(detail, variant = RdBannerVariant.Success, title = "Wiederherstellung erfolgreich")
}

/**
 * Any kind not listed here, including an empty string, is labelled as manual.
 */
private fun kindText(kind: String) = when (kind) { "DAILY" -> "Täglich"; "WEEKLY" -> "Wöchentlich"; "PRE_RESTORE" -> "Vor Wiederherstellung"; "ON_CLOSE" -> "Beim Beenden"; else -> "Manuell" }

private fun wizardState(stateDelegate: State<RestoreWizardState>) = stateDelegate.value

private fun leaveWizard(vm: RestoreWizardViewModel, navigator: Navigator) {
    vm.release()
    // Without a back stack, the user goes to the dashboard if a company is open, otherwise to the
    // welcome screen.
    if (navigator.canGoBack) navigator.back()
    else if (vm.hasOpenCompany()) navigator.resetTo(Route.Dashboard) else navigator.resetTo(Route.Welcome)
}

// The password field's text is kept as a String in composition state.
private fun readPassword(pwState: MutableState<String>) = pwState.value

private fun writePassword(pwState: MutableState<String>, value: String) {
    pwState.value = value
}

private fun onPasswordChanged(pwState: MutableState<String>, value: String) = writePassword(pwState, value)

private fun selectEntry(vm: RestoreWizardViewModel, entry: BackupEntry) = vm.select(entry.file)

@Composable
private fun ColumnScope.RestoreWizardBody(
    done: Boolean,
    state: RestoreWizardState,
    onChooseFile: () -> Unit,
    onSelectKnown: (BackupEntry) -> Unit,
    onValidate: (CharArray) -> Unit,
    onMode: (RestoreMode) -> Unit,
    onTarget: (String) -> Unit,
    onTyped: (String) -> Unit,
) {
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The done flag overrides the step number.
        if (done) DoneStep(state)
        else when (state.step) {
            0 -> ChooseStep(state, onChooseFile, onSelectKnown)
            1 -> ValidateStep(state, onValidate)
            2 -> VersionStep(state)
            3 -> PreviewStep(state)
            else -> RestoreStep(state, onMode, onTarget, onTyped)
        }
        // The error banner appears below every step, including the done step.
        state.error?.let { Banner(it, variant = RdBannerVariant.Error) }
    }
}

@Composable
private fun BackupHeaderDetails(h: BackupHeader) {
    KeyValue("Firma", h.companyName)
    // An unparseable timestamp is shown as stored.
    KeyValue("Erstellt am", runCatching { germanDateTime(Instant.parse(h.createdAt)) }.getOrDefault(h.createdAt))
    KeyValue("Art", kindText(h.kind))
    KeyValue("Verschlüsselung", when (h.keyMode) {
        BackupKeyMode.PASSWORD -> "AES-256, Passwort"
        BackupKeyMode.RECOVERY_KEY -> "AES-256, Wiederherstellungsschlüssel"
        BackupKeyMode.KEYCHAIN -> "AES-256, Schlüsselbund (nur auf dem erstellenden Rechner)"
    })
}

@Composable
private fun PreparedRestoreChecks(p: PreparedRestore) {
    // These two checks are always shown as passed. Only the integrity line depends on p.
    CheckLine("Entschlüsselt", ok = true)
    CheckLine("Alle Dateien stimmen mit den Prüfsummen überein", ok = true)
    // On failure, only the first message is shown. If there are no messages, no detail is shown.
    CheckLine("Datenbank-Integritätsprüfung", ok = p.databaseIntegrity.ok,
        detail = if (p.databaseIntegrity.ok) null else p.databaseIntegrity.messages.firstOrNull())
}
