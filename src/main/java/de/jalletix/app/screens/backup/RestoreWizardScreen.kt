/*
 * Drives a five-step wizard that restores a backup file. RestoreWizardScreen gets
 * RestoreWizardViewModel and Navigator from Koin, collects the view model's state and passes it to
 * the stateless RestoreWizardContent along with callbacks. The content shows a WizardScaffold
 * whose back and next buttons switch between cancel, back, next, restore and finish, based on the
 * step and on whether a result exists. RestoreWizardBody maps state.step to one step body, or to
 * the done view once state.result is set. The step bodies only read state and forward user input,
 * so every transition and check lives in the view model.
 */
package de.jalletix.app.screens.backup

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.util.germanDateTime
import de.jalletix.app.util.humanSize
import de.jalletix.domain.backup.BackupEntry
import de.jalletix.domain.backup.BackupHeader
import de.jalletix.domain.backup.BackupKeyMode
import de.jalletix.domain.backup.BackupManifest
import de.jalletix.domain.backup.PreparedRestore
import de.jalletix.domain.backup.VersionCheck
import de.jalletix.ui.components.Banner
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdBannerVariant
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.components.WizardScaffold
import de.jalletix.ui.components.WizardStep
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme
import kotlin.time.Instant
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel


/**
 * One title per step index 0 to 4. The size of this list also builds the step label: step 2 reads
 * "Schritt 3 von 5". RestoreWizardBody's when must cover the same indices.
 */
private val StepTitles = listOf(
  "Sicherung wählen", "Prüfen", "Version", "Vorschau", "Wiederherstellen",
)

/**
 * Connects the Koin-provided view model and navigator to the content. Most callbacks are method
 * references on the view model. Only cancel and finish also navigate.
 */
@Composable
fun RestoreWizardScreen(route: Route.RestoreWizard) {
  val vm = koinViewModel<RestoreWizardViewModel>()
  val navigator: Navigator = koinInject()
  val state by vm.state.collectAsState()

  // Keyed on vm and navigator so recomposition keeps the same callback.
  val leave = remember(vm, navigator) { { leaveWizard(vm, navigator) } }

  // onSelectKnown passes the entry through selectEntry, so the view model only ever receives the
  // entry's file, never the whole BackupEntry.
  RestoreWizardContent(
    state = state,
    onCancel = leave,
    onBack = vm::back,
    onNext = vm::next,
    onChooseFile = vm::chooseFile,
    onSelectKnown = { selectEntry(vm, it) },
    onValidate = vm::validate,
    onMode = vm::setMode,
    onTarget = vm::setTarget,
    onTyped = vm::setTypedName,
    onRestore = vm::runRestore,
    onFinish = {
      // open the restored company if possible, otherwise go to the dashboard or the welcome screen
      if (!vm.openRestored { navigator.resetTo(Route.Dashboard) }) {
        // Runs only when openRestored returns false. hasOpenCompany then picks Dashboard or
        // Welcome, the same choice leaveWizard makes when there is no back stack.
        navigator.resetTo(if (vm.hasOpenCompany()) Route.Dashboard else Route.Welcome)
      }
    },
  )
}

/**
 * Holds no state of its own. Labels and enabled flags come from state, and every user action goes
 * out through a callback.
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
    // A non-null result means the restore has already run. From then on both buttons act on the
    // finished restore, whatever the step index is.
    val done = state.result != null
    // Step index 4 is the final confirmation step.
    val last = state.step == 4
    // Button logic, traced: at step 0 the back button reads "Abbrechen" and calls onCancel. At
    // step 2 it reads "Zurück" and calls onBack. At step 4 next calls onRestore. After a result,
    // next reads "Firma öffnen" and calls onFinish, and back cancels. Both buttons are disabled
    // while busy, and next also needs canContinue. The onBack lambda is keyed on the whole state,
    // so it is rebuilt on every state change.
    WizardScaffold(
        title = "Sicherung wiederherstellen",
        steps = StepTitles.map { WizardStep(it) },
        currentStep = state.step,
        subtitle = "Eine vorhandene Datensicherung pr\u00fcfen und wiederherstellen. Bestehende Daten werden dabei nie ohne Ihre Best\u00e4tigung \u00fcberschrieben.",
        stepLabel = "Schritt ${state.step + 1} von ${StepTitles.size}",
        backLabel = if (state.step == 0 || done) "Abbrechen" else "Zur\u00fcck",
        nextLabel = when {
            done -> "Firma \u00f6ffnen"
            // The label on the last step names the chosen mode, so a replace is labelled as such
            // before the user confirms it.
            last -> if (state.mode == RestoreMode.NEW) "Als neue Firma wiederherstellen" else "Firma ersetzen"
            else -> "Weiter"
        },
        backEnabled = !state.busy,
        nextEnabled = state.canContinue && !state.busy,
        onBack = remember(state, done, onCancel, onBack) { { if (state.step != 0 && !done) onBack() else onCancel() } },
        onNext = remember(done, onFinish, last, onRestore, onNext) { { if (done) onFinish() else if (last) onRestore() else onNext() } },
    ) { RestoreWizardBody(done, state, onChooseFile, onSelectKnown, onValidate, onMode, onTarget, onTyped) }
}

/**
 * Heading used at the top of each step body: a semibold title above a muted one-line explanation.
 */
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

/** Eine Label-/Wert-Zeile; der Wert wahlweise in Monospace. */
@Composable
private fun KeyValue(label: String, value: String, mono: Boolean = false) {
    // The 0.4/0.6 weights split the full row width, so labels and values line up in columns across
    // every row of a panel.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(
            label,
            style = RdTheme.typography.body.copy(color = RdTheme.colors.muted),
            modifier = Modifier.weight(0.4f),
        )
        BasicText(
            value,
            style = (if (mono) RdTheme.typography.mono else RdTheme.typography.body)
                .copy(color = RdTheme.colors.ink),
            modifier = Modifier.weight(0.6f),
        )
    }
}

/** Ein mit subtiler Fläche + Rand gerahmtes Panel. */
@Composable
private fun Panel(content: @Composable () -> Unit) {
    // Background and border use the same 10dp rounded shape, so the fill and the outline match at
    // the corners.
    Column(
        Modifier.fillMaxWidth()
            .background(RdTheme.colors.subtle, RoundedCornerShape(10.dp))
            .border(BorderStroke(1.dp, RdTheme.colors.borderCard), RoundedCornerShape(10.dp))
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        content()
    }
}

/**
 * First step: a file picked by dialog or a listed known backup both go to the view model. The
 * header details appear below once state.header is set.
 */
@Composable
private fun ChooseStep(
    state: RestoreWizardState,
    onChooseFile: () -> Unit,
    onSelectKnown: (BackupEntry) -> Unit,
) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    StepHeading("Sicherung wählen", "Wählen Sie eine JalleTix-Sicherung (.rdbackup) von dieser oder einer anderen Festplatte.")

    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        SecondaryButton("Datei auswählen …", onChooseFile, icon = "folder_open")
        BasicText(state.file?.name ?: "Keine Datei gewählt", style = t.small.copy(color = c.muted))
    }

    // The whole known-backups block is hidden when the list is empty.
    if (state.known.isNotEmpty()) {
        BasicText("Vorhandene Sicherungen dieser Firma", style = t.small.copy(color = c.muted, fontWeight = FontWeight.Medium))
        Column(Modifier.fillMaxWidth().border(BorderStroke(1.dp, c.borderCard), RoundedCornerShape(10.dp))) {
            // At most six known backups are listed.
            state.known.take(6).forEach { entry ->
                val selected = state.file == entry.file
                // A row is marked selected by comparing files with state.file. A file picked
                // through the dialog that equals a known entry's file therefore highlights that
                // row too.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(if (selected) c.selectedRow else c.surface)
                        .rdClickable({ onSelectKnown(entry) }, shape = RoundedCornerShape(10.dp))
                        .padding(horizontal = 14.dp, vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Icon("inventory", size = 18.dp, tint = c.text2)
                    Column(Modifier.weight(1f)) {
                        BasicText(entry.createdAt.germanDateTime(), style = t.body.copy(color = c.ink, fontWeight = FontWeight.Medium))
                        BasicText("${entry.file.name} · ${entry.sizeBytes.humanSize()}", style = t.small.copy(color = c.muted))
                    }
                    if (selected) Icon("check", size = 16.dp, tint = c.toneGreenFg)
                }
                // A 1dp divider is drawn after every row, including the last.
                Box(Modifier.fillMaxWidth().height(1.dp).background(c.borderRow))
            }
        }
    }

    // The header panel appears only once a header has been read into state.
    state.header?.let { Panel { BackupHeaderDetails(it) } }
}

// One result line of a check: a green or red icon, the text and an optional error detail.
@Composable
private fun CheckLine(text: String, ok: Boolean, detail: String? = null) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    Row(
        modifier = Modifier.padding(vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The same ok flag picks both the icon and its colour: green check_circle or red error.
        Icon(
            if (ok) "check_circle" else "error",
            size = 18.dp,
            tint = if (ok) colors.toneGreenFg else colors.toneRedFg
        )
        Column {
            BasicText(text, style = typography.body.copy(color = colors.ink))
            if (detail != null) {
                BasicText(detail, style = typography.small.copy(color = colors.toneRedFg))
            }
        }
    }
}

@Composable
private fun VersionStep(state: RestoreWizardState) {
    // Draws nothing, not even the heading, until the version check is present in state.
    val v = state.version ?: return
    StepHeading(
        "Version",
        "Die Programm- und Datenversion der Sicherung wird mit dieser Installation verglichen."
    )
    Panel {
        // The two lines are independent. A backup from a newer app with a usable schema shows a
        // red program line and a green data line.
        CheckLine("Programmversion", !v.backupFromNewerApp)
        CheckLine("Datenversion", !v.blocked)
        versionRows(v)
    }
    when {
        // The first match wins: blocked, then newer app, then older schema. A backup that is both
        // blocked and from a newer app shows only the error banner.
        v.blocked -> Banner(
            "Die Sicherung stammt aus einer neueren Programmversion und kann hier nicht geöffnet werden. Bitte aktualisieren Sie JalleTix.",
            RdBannerVariant.Error,
            title = "Wiederherstellung nicht möglich"
        )
        v.backupFromNewerApp -> Banner(
            "Die Sicherung wurde mit einer neueren Programmversion erstellt. Die Daten lassen sich öffnen, einzelne neue Funktionen fehlen ggf. bis zum Update.",
            RdBannerVariant.Warning
        )
        v.olderSchema -> Banner(
            "Die Sicherung ist älter. Beim Öffnen wird sie automatisch auf die aktuelle Datenversion gebracht.",
            RdBannerVariant.Info
        )
        else -> Banner("Die Versionen sind kompatibel.", RdBannerVariant.Success)
    }
}

@Composable
private fun PreviewStep(state: RestoreWizardState) {
    // Without a prepared restore there is no manifest, so the step stays empty.
    val m = state.prepared?.manifest ?: return
    StepHeading("Vorschau", "Das enthält die Sicherung „${m.companyName}“.")
    Panel {
        previewRows(m)
    }
}

// Restore step: the mode cards, the target list and the confirmation field
// shown when an existing company is replaced.
@Composable
private fun RestoreStep(state: RestoreWizardState, onMode: (RestoreMode) -> Unit, onTarget: (String) -> Unit, onTyped: (String) -> Unit) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    StepHeading("Wiederherstellen", "Wie soll die Sicherung übernommen werden?")
    // The new-company card is always enabled and is the option labelled as recommended.
    ModeCard(
        selected = state.mode == RestoreMode.NEW,
        title = "Als neue Firma wiederherstellen",
        sub = "Empfohlen. Ihre bestehenden Firmen bleiben unverändert; die Sicherung erscheint als weitere Firma.",
    ) { onMode(RestoreMode.NEW) }
    // With no target companies this card is not clickable and its title is faded. It can still
    // look selected if state.mode is already REPLACE.
    ModeCard(
        selected = state.mode == RestoreMode.REPLACE,
        title = "Bestehende Firma ersetzen",
        sub = "Die aktuellen Daten der gewählten Firma werden durch die Sicherung ersetzt. Der bisherige Stand wird als Kopie im Datenordner aufbewahrt.",
        enabled = state.targets.isNotEmpty(),
    ) { onMode(RestoreMode.REPLACE) }
    // The target list and the name confirmation are shown only in REPLACE mode.
    if (state.mode == RestoreMode.REPLACE) {
        Column(Modifier.padding(start = 30.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            BasicText("Zu ersetzende Firma", style = typography.small.copy(color = colors.muted, fontWeight = FontWeight.Medium))
            state.targets.forEach { co ->
                val sel = co.id == state.targetId
                // Targets are compared and reported by id. Clicking a row sends co.id, and the row
                // is selected when it equals state.targetId.
                Row(
                    Modifier.fillMaxWidth()
                        .background(if (sel) colors.selectedRow else colors.surface, RoundedCornerShape(8.dp))
                        .border(BorderStroke(1.dp, colors.borderCard), RoundedCornerShape(8.dp))
                        .rdClickable(onClick = { onTarget(co.id) }, shape = RoundedCornerShape(8.dp))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(if (sel) "radio_button_checked" else "radio_button_unchecked", size = 18.dp, tint = colors.ink)
                    BasicText(co.name, style = typography.body.copy(color = colors.ink))
                }
            }
            // A null targetName shows empty quotes in the prompt.
            Banner(
                "Zur Bestätigung den Namen der Firma eingeben: „${state.targetName ?: ""}“",
                variant = RdBannerVariant.Warning,
                title = "Diese Aktion ersetzt Daten",
            )
            // Unlike the password field, this field keeps no local state. The typed text lives in
            // state.typedName, owned by the view model.
            RdTextField(
                value = state.typedName,
                onValueChange = onTyped,
                modifier = Modifier.fillMaxWidth(),
                placeholder = state.targetName,
            )
        }
    }
    if (state.busy) {
        Banner("Sicherung wird wiederhergestellt …", variant = RdBannerVariant.Info)
    }
}

// Draws one selectable mode card with a title, a subtitle and a radio marker.
@Composable
private fun ModeCard(selected: Boolean, title: String, sub: String, enabled: Boolean = true, onClick: () -> Unit) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // When disabled, the card gets no click modifier at all. A selected card gets a 1.5dp ink
    // border instead of a 1dp card border.
    Row(
        Modifier.fillMaxWidth().background(if (selected) colors.selectedRow else colors.surface, RoundedCornerShape(10.dp))
            .border(BorderStroke(if (selected) 1.5.dp else 1.dp, if (selected) colors.ink else colors.borderCard), RoundedCornerShape(10.dp))
            .then(if (enabled) Modifier.rdClickable(onClick = onClick, shape = RoundedCornerShape(10.dp)) else Modifier)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top,
    ) {
        // Radio marker: a 16dp ring, with an 8dp filled dot inside only when selected.
        Box(
            Modifier.padding(top = 2.dp).size(16.dp)
                .border(BorderStroke(1.5.dp, if (selected) colors.ink else colors.borderControl), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) Box(Modifier.size(8.dp).background(colors.ink, CircleShape))
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            BasicText(title, style = typography.body.copy(color = if (enabled) colors.ink else colors.textFaint, fontWeight = FontWeight.SemiBold))
            BasicText(sub, style = typography.small.copy(color = colors.muted))
        }
    }
}

@Composable
private fun DoneStep(state: RestoreWizardState) {
    // Shown only once a result exists. A non-null keptPreviousCopy means a company was replaced,
    // and its path is shown. Otherwise the text reports a new company.
    val res = state.result ?: return
    StepHeading("Wiederherstellung abgeschlossen", "„${res.companyName}“ steht jetzt zur Verfügung.")
    val detail = res.keptPreviousCopy?.let { "Der vorherige Stand wurde unverändert aufbewahrt unter: ${it.absolutePath}" }
        ?: "Die Sicherung wurde als neue Firma angelegt. Ihre übrigen Firmen wurden nicht verändert."
    Banner(detail, variant = RdBannerVariant.Success, title = "Wiederherstellung erfolgreich")
}

/**
 * Maps a stored backup kind to its label. Any string not matched here falls through to "Manuell".
 */
private fun kindText(kind: String) = when (kind) { "DAILY" -> "Täglich"; "WEEKLY" -> "Wöchentlich"; "PRE_RESTORE" -> "Vor Wiederherstellung"; "ON_CLOSE" -> "Beim Beenden"; else -> "Manuell" }

/**
 * Releases the view model first, then navigates. It goes back when the back stack allows.
 * Otherwise it resets to Dashboard if a company is open, or to Welcome if none is.
 */
private fun leaveWizard(vm: RestoreWizardViewModel, navigator: Navigator) {
    vm.release()
    if (navigator.canGoBack) navigator.back()
    else if (vm.hasOpenCompany()) navigator.resetTo(Route.Dashboard) else navigator.resetTo(Route.Welcome)
}

/**
 * Passes only the entry's file on to the view model.
 */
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
    // Step values of 4 or more all fall to RestoreStep. The error banner is added below whatever
    // is shown, including the done view.
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        if (done) DoneStep(state)
        else when (state.step) {
            0 -> ChooseStep(state, onChooseFile, onSelectKnown)
            1 -> ValidateStep(state, onValidate)
            2 -> VersionStep(state)
            3 -> PreviewStep(state)
            else -> RestoreStep(state, onMode, onTarget, onTyped)
        }
        state.error?.let { Banner(it, variant = RdBannerVariant.Error) }
    }
}

@Composable
private fun BackupHeaderDetails(h: BackupHeader) {
    // Shared by the choose step and the prepared summary, so both show the header the same way.
    KeyValue("Firma", h.companyName)
    // An unparseable timestamp is shown as stored.
    KeyValue("Erstellt am", runCatching { Instant.parse(h.createdAt).germanDateTime() }.getOrDefault(h.createdAt))
    KeyValue("Art", kindText(h.kind))
    // The when has no else branch, so each key mode needs its own label here.
    KeyValue("Verschlüsselung", when (h.keyMode) {
        BackupKeyMode.PASSWORD -> "AES-256, Passwort"
        BackupKeyMode.RECOVERY_KEY -> "AES-256, Wiederherstellungsschlüssel"
        BackupKeyMode.KEYCHAIN -> "AES-256, Schlüsselbund (nur auf dem erstellenden Rechner)"
    })
}

@Composable
private fun PreparedRestoreChecks(p: PreparedRestore) {
    // The first two lines are always green. They are drawn only for a prepared restore, so only
    // the integrity line can turn red, showing its first message or no detail if the list is
    // empty.
    CheckLine("Entschlüsselt", ok = true)
    CheckLine("Alle Dateien stimmen mit den Prüfsummen überein", ok = true)
    CheckLine("Datenbank-Integritätsprüfung", ok = p.databaseIntegrity.ok,
        detail = if (p.databaseIntegrity.ok) null else p.databaseIntegrity.messages.firstOrNull())
}

// Read-only rows comparing the backup's versions with this installation.
@Composable
private fun versionRows(v: VersionCheck) {
    KeyValue("Programmversion der Sicherung", v.backupAppVersion, mono = true)
    KeyValue("Installierte Programmversion", v.currentAppVersion, mono = true)
    KeyValue("Datenversion der Sicherung", v.backupSchemaVersion.toString(), mono = true)
    KeyValue("Datenversion dieser Installation", v.currentSchemaVersion.toString(), mono = true)
}

// Read-only rows listing how many records of each kind the backup contains.
@Composable
private fun previewRows(m: BackupManifest) {
    KeyValue("Kunden", m.counts.customers.toString())
    KeyValue("Lieferanten", m.counts.suppliers.toString())
    KeyValue("Rechnungen & Angebote", m.counts.salesDocuments.toString())
    KeyValue("Eingangsrechnungen", m.counts.incomingInvoices.toString())
    KeyValue("Dokumente", m.counts.documents.toString())
    KeyValue("Buchungen", m.counts.bookings.toString())
    KeyValue("Banktransaktionen", m.counts.bankTransactions.toString())
    KeyValue("Artikel & Leistungen", m.counts.catalogItems.toString())
    KeyValue("Protokolleintr\u00e4ge", m.counts.auditEvents.toString())
}

// Validation step of the restore wizard: asks for the password or recovery key if the backup
// needs one, shows the progress of the check and the summary of the prepared restore.
@Composable
private fun ValidateStep(
    state: RestoreWizardState,
    onValidate: (CharArray) -> Unit,
) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    StepHeading(
        "Prüfen",
        "Die Sicherung wird entschlüsselt und auf Vollständigkeit und Unverändertheit geprüft. " +
            "Ihre bestehenden Daten werden dabei nicht berührt.",
    )
    // The secret stays in local composition state, not in the view model. It is cleared right
    // after submitting and is dropped when this step leaves composition.
    var pw by remember { mutableStateOf("") }
    val keyMode = state.header?.keyMode
    when {
        // A KEYCHAIN backup that still needs a secret cannot be opened here. Only the error is
        // shown, with no input field.
        state.needsPassword && keyMode == BackupKeyMode.KEYCHAIN ->
            Banner(
                "Diese Sicherung wurde mit dem Schlüsselbund eines anderen Rechners verschlüsselt " +
                    "und lässt sich nur dort wiederherstellen. Bitte eine mit Passwort oder " +
                    "Wiederherstellungsschlüssel geschützte Sicherung wählen.",
                variant = RdBannerVariant.Error,
            )
        state.needsPassword -> {
            // The key mode chooses the prompt, placeholder, masking and error text for the input
            // below.
            val recovery = keyMode == BackupKeyMode.RECOVERY_KEY
            BasicText(
                text = if (recovery) {
                    "Diese Sicherung ist mit einem Wiederherstellungsschlüssel geschützt " +
                        "(8 Gruppen à 4 Zeichen)."
                } else {
                    "Diese Sicherung ist mit einem Passwort geschützt."
                },
                style = t.body.copy(color = c.text2),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A recovery key is shown in clear text, while a password is masked.
                RdTextField(
                    value = pw,
                    onValueChange = { pw = it },
                    placeholder = if (recovery) "XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX" else "Passwort",
                    modifier = Modifier.weight(1f),
                    visualTransformation = if (recovery) VisualTransformation.None
                    else PasswordVisualTransformation(),
                )
                // Submits a new CharArray copy of the text and then empties the field. The button
                // is disabled while the field is empty or a check is running.
                PrimaryButton(
                    label = "Prüfen",
                    onClick = {
                        onValidate(pw.toCharArray())
                        pw = ""
                    },
                    enabled = pw.isNotEmpty() && !state.busy,
                )
            }
            // passwordWrong comes from the view model after a failed attempt. The same flag serves
            // both secret kinds.
            if (state.passwordWrong) {
                BasicText(
                    text = if (recovery) "Der Wiederherstellungsschlüssel ist falsch." else "Das Passwort ist falsch.",
                    style = t.small.copy(color = c.toneRedFg),
                )
            }
        }
    }
    if (state.busy) {
        Banner("Sicherung wird geprüft …", variant = RdBannerVariant.Info)
    }
    // Once preparation succeeds, the summary panel is shown. A failed integrity check adds an
    // error banner below it.
    state.prepared?.let { ready ->
        Panel { preparedContent(ready) }
        if (!ready.databaseIntegrity.ok) {
            Banner(
                "Die Datenbank in dieser Sicherung ist beschädigt. Bitte eine andere Sicherung wählen.",
                variant = RdBannerVariant.Error,
            )
        }
    }
}

/** The summary of a prepared restore: what the backup is and how its checks went. */
@Composable
private fun preparedContent(ready: PreparedRestore) {
    BackupHeaderDetails(ready.header)
    PreparedRestoreChecks(ready)
}
