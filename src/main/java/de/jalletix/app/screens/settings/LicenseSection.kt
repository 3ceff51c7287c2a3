/*
 * Renders the license settings page. A thin entry point gets a view model from Koin, collects its
 * state flow and hands both to a body composable. The body draws one of three license layouts from
 * the entitlement (App Store purchase, licensed key, or trial). It then adds purchase, key-entry
 * and new-computer cards, depending on whether this is an App Store build and on the key and
 * activation flags. Buttons only call view-model methods, and the legal-document and deactivation
 * dialogs appear only while the matching state fields are set, so opening and closing both go
 * through the view model.
 */
package de.jalletix.app.screens.settings

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.rememberScrollbarAdapter
import de.jalletix.app.overlays.ConfirmDialog
import de.jalletix.app.screens.licensing.StoreActions
import de.jalletix.domain.AppInfo
import de.jalletix.ui.components.Modal
import de.jalletix.ui.components.RdTone
import de.jalletix.ui.components.StatusChip
import de.jalletix.ui.theme.RdTheme
import kotlinx.datetime.LocalDate
import org.koin.compose.viewmodel.koinViewModel

/**
 * Pads day and month to two digits and the year to four, joined by dots in German order.
 */
private fun german(date: LocalDate): String = "%02d.%02d.%04d".format(date.dayOfMonth, date.monthNumber, date.year)

@Composable
fun LicenseSection() {
    // collectAsState recomposes this screen on each new state emitted by the view model.
    val vm = koinViewModel<LicenseSectionViewModel>()
    val state by vm.state.collectAsState()
    LicenseSectionBody(state, vm)
}

@Composable
internal fun LicenseSectionBody(state: LicenseSectionState, vm: LicenseSectionViewModel) {
    // While the entitlement is null the whole section stays empty, including the legal card, the
    // note and both dialogs.
    val e = state.entitlement ?: return
    val t = e.trial
    val appStore = AppInfo.isAppStore()

    SettingsCard("Lizenz") {
        SettingsRow(label = "Status") {
            // Tone is green when licensed, amber while the trial runs, and red otherwise.
            StatusChip(
                e.label,
                if (e.isLicensed) RdTone.Green else if (t.active) RdTone.Amber else RdTone.Red,
            )
        }
        // App Store purchases are also licensed, so this branch must be tested before the plain
        // licensed one.
        if (e.isLicensed && e.viaAppStore) {
            SettingsValueRow("Erworben über", "Mac App Store (Vollversion)")
            SettingsValueRow("Kaufnummer", e.licenseId ?: "–", mono = true)
            // last marks the card's final row and is true only when no message row follows.
            SettingsValueRow(
                "Gültig", "unbefristet (Einmalkauf)",
                last = e.message == null,
                hint = "Die Vollversion gilt für alle Computer, auf denen Sie mit derselben Apple-ID angemeldet sind. Auf einem weiteren Mac: „Käufe wiederherstellen“.",
            )
            e.message?.let { SettingsValueRow("Hinweis", it, last = true) }
        } else if (e.isLicensed) {
            SettingsValueRow("Lizenznehmer", e.licensee ?: "–")
            // With a key hint, only its tail is shown behind a fixed mask; otherwise it falls back
            // to the license id, then to a dash.
            SettingsValueRow("Lizenzschlüssel", e.keyHint?.let { "RD-•••••-•••••-•••••-$it" } ?: (e.licenseId ?: "–"), mono = true)
            // A null validUntil is shown as a perpetual one-time purchase.
            SettingsValueRow(
                "Gültig", e.validUntil?.let { "bis ${german(it)}" } ?: "unbefristet (Einmalkauf)",
            )
            // Either a message or an activated device adds rows below, so this row is last only
            // when neither does.
            SettingsValueRow(
                "Dieser Computer", state.deviceName,
                last = e.message == null && !e.activated,
                hint = "Ein Lizenzschlüssel kann auf bis zu ${state.maxDevices} Computern gleichzeitig aktiviert sein (macOS und Windows).",
            )
            e.message?.let { SettingsValueRow("Hinweis", it, last = !e.activated) }
            if (e.activated) {
                SettingsButtonsRow("Aktionen", last = true) {
                    // This only asks for confirmation; the actual deactivation runs from the
                    // dialog at the end. The portal button is not gated on busy.
                    SettingsSecondary("Dieses Gerät deaktivieren", vm::askDeactivate, enabled = !state.busy)
                    SettingsSecondary("Geräte verwalten", vm::openPortal)
                }
            }
        } else {
            // "Tag" is used only for exactly one day; for example, daysLeft 3 reads "Noch 3 Tage
            // (bis …)".
            SettingsValueRow(
                "Testphase",
                if (t.active) "Noch ${t.daysLeft} ${if (t.daysLeft == 1) "Tag" else "Tage"} (bis ${german(t.lastDay)})" else "Beendet",
                hint = "${state.trialDays} Tage oder ${state.trialInvoices} Rechnungen - je nachdem, was zuerst erreicht ist.",
            )
            SettingsValueRow(
                "Rechnungen", "${t.invoicesUsed} von ${t.invoicesMax} erstellt",
                last = e.message == null,
                hint = "Gelöschte Entwürfe zählen nicht; finalisierte Rechnungen bleiben gezählt.",
            )
            e.message?.let { SettingsValueRow("Hinweis", it, last = true) }
        }
    }

    // The store purchase card appears only for unlicensed App Store builds.
    if (!e.isLicensed && appStore) {
        SettingsCard("Vollversion") {
            // When the key panel is open, the row below is hidden, so this row becomes the card's
            // last.
            SettingsButtonsRow(
                "Einmalkauf, kein Abo",
                "Der Kauf läuft über Ihre Apple-ID. Haben Sie JalleTix schon gekauft (auch auf einem anderen Mac), wählen Sie „Käufe wiederherstellen“.",
                last = state.keyOpen,
            ) {
                SettingsPrimary(
                    StoreActions.buyLabel(state.price),
                    vm::buyFromStore,
                    enabled = !state.busy,
                )
                SettingsSecondary("Käufe wiederherstellen", vm::restoreFromStore, enabled = !state.busy)
            }
            if (!state.keyOpen) {
                SettingsButtonsRow(
                    "Schon auf der Website gekauft?",
                    "Dann geben Sie hier Ihren Lizenzschlüssel ein.",
                    last = true,
                ) {
                    SettingsSecondary("Ich habe bereits einen Schlüssel", vm::openKey, enabled = !state.busy)
                }
            }
        }
    }

    // Outside the App Store, unlicensed users always see key entry; in store builds it appears
    // only after openKey has set keyOpen.
    if (!e.isLicensed && (!appStore || state.keyOpen)) {
        SettingsCard("Lizenzschlüssel eingeben") {
            SettingsTextRow(
                label = "Lizenzschlüssel",
                value = state.keyInput,
                onValueChange = vm::editKey,
                placeholder = "RD-XXXXX-XXXXX-XXXXX-XXXXX",
                enabled = !state.busy,
                hint = if (appStore) "Für Kunden, die JalleTix auf der Website erworben haben." else "Steht in der Kaufbestätigung per E-Mail.",
            )
            SettingsButtonsRow(
                "Aktivieren",
                "Die Aktivierung braucht einmalig eine Internetverbindung. Danach funktioniert JalleTix offline.",
                last = true,
            ) {
                // Enabled only when idle and the key is not blank; the label changes while
                // activation is busy.
                SettingsPrimary(
                    if (state.busy) "Wird aktiviert …" else "Aktivieren",
                    vm::activate,
                    enabled = !state.busy && state.keyInput.isNotBlank(),
                )
                if (!appStore) {
                    SettingsSecondary("Lizenz kaufen", vm::buy)
                }
                // File import stays available in both build types and is not disabled while busy.
                SettingsSecondary("Lizenzdatei importieren…", vm::importFile)
            }
        }
    }

    when {
        // The first matching branch wins. Store purchases get Apple-ID steps, and a store build
        // without an activated key gets no card. Everything else gets the move-to-new-computer
        // steps.
        appStore && e.viaAppStore -> {
            SettingsCard("Neuer Computer") {
                SettingsValueRow(
                    "Auf einem weiteren Mac",
                    "Mit derselben Apple-ID anmelden, JalleTix installieren und „Käufe wiederherstellen“ wählen.",
                    last = true,
                )
            }
        }
        appStore && !e.activated -> {}
        else -> {
            // The card has three rows: the case where the old machine still works, the steps on
            // the new machine, and a portal link for a lost machine.
            SettingsCard("Neuer Computer") {
                SettingsValueRow(
                    "Alter Computer läuft noch",
                    "Dort unter Einstellungen > Lizenz „Dieses Gerät deaktivieren“ wählen und eine Datensicherung erstellen.",
                )
                SettingsValueRow("Auf dem neuen Computer", "JalleTix installieren, die Datensicherung wiederherstellen und den Lizenzschlüssel eingeben.")
                SettingsButtonsRow("Alter Computer defekt oder weg", "Im Geräteportal mit Lizenzschlüssel und Kauf-E-Mail das alte Gerät entfernen.", last = true) {
                    SettingsSecondary("Geräteportal öffnen", vm::openPortal)
                }
            }
        }
    }

    SettingsCard("Rechtliches") {
        SettingsButtonsRow(
            "Dokumente",
            "Werden mit der App ausgeliefert und lokal angezeigt.",
            last = true,
        ) {
            // Each button passes a title and a resource path to showLegal; only the license terms
            // differ between store and non-store builds.
            SettingsSecondary("Datenschutzhinweise", onClick = { vm.showLegal("Datenschutzhinweise", "/legal/Datenschutzhinweise.md") })
            SettingsSecondary("Lizenzbedingungen", onClick = {
                vm.showLegal(
                    "Lizenzbedingungen",
                    if (appStore) "/legal/Lizenzbedingungen_AppStore.md" else "/legal/Lizenzbedingungen.md",
                )
            })
            SettingsSecondary("Drittanbieter-Lizenzen", onClick = {
                vm.showLegal("Drittanbieter-Lizenzen", "/legal/THIRD_PARTY_NOTICES.txt")
            })
        }
    }

    SettingsNote(
        "Auch ohne Lizenz können Sie alle Daten jederzeit öffnen, ansehen, exportieren und sichern sowie Gutschriften, " +
            "Stornos und Mahnungen zu bestehenden Rechnungen erstellen.",
    )
    // Shows the latest feedback from the view model below the note.
    FeedbackLine(state.feedback)

    // legalDoc is destructured into a title and a body, and the dialog stays shown until
    // closeLegal clears it.
    state.legalDoc?.let { (title, body) ->
        LegalDocumentDialog(title, body, vm::closeLegal)
    }

    // Confirming calls deactivate; dismissing calls cancelDeactivate, which leaves the license
    // untouched.
    if (state.confirmDeactivate) {
        ConfirmDialog(
            title = "Dieses Gerät deaktivieren?",
            message = "Der Lizenzschlüssel wird auf diesem Computer entfernt und kann auf einem anderen aktiviert werden. Ihre Daten bleiben vollständig erhalten.",
            confirmLabel = "Deaktivieren",
            onConfirm = vm::deactivate,
            onDismiss = vm::cancelDeactivate,
        )
    }
}

@Composable
private fun LegalDocumentDialog(title: String, text: String, onClose: () -> Unit) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    Modal(onClose, width = 720.dp) {
        Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            de.jalletix.ui.i18n.BasicText(title, style = typography.sectionTitle.copy(color = colors.ink))
            // Keyed on text, so the split runs again only when the document changes. It splits at
            // blank lines, trims trailing whitespace and drops empty pieces; for example "A\n\nB\n
            // \n\n" becomes ["A", "B"].
            val paragraphs = remember(text) {
                text.split(Regex("""\n\s*\n"""))
                    .map { it.trimEnd() }
                    .filter { it.isNotBlank() }
            }
            // Kurze Texte bleiben kompakt, lange füllen den Dialog und scrollen.
            val looksLong = paragraphs.size > 12 || text.length > 4000
            val scroll = rememberLazyListState()
            Box(Modifier.fillMaxWidth().height(if (looksLong) 520.dp else 260.dp)) {
                // The 12 dp end padding keeps the text clear of the scrollbar aligned at the box's
                // end.
                LazyColumn(Modifier.fillMaxSize().padding(end = 12.dp), state = scroll, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(paragraphs.size) { i ->
                        BasicText(paragraphs[i], style = typography.small.copy(color = colors.text2))
                    }
                }
                // The scrollbar shares the list state, so it follows the lazy list's position.
                VerticalScrollbar(rememberScrollbarAdapter(scroll), modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight())
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // The close button calls the same onClose that the modal uses when dismissed.
                SettingsPrimary("Schließen", onClick = onClose)
            }
        }
    }
}
