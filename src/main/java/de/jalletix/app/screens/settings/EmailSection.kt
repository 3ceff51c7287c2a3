/*
 * Renders the e-mail part of the settings screen: one card for the sending SMTP account and one
 * for editing the per-document message templates. Both cards read a single state snapshot
 * collected from a Koin-provided view model. They send every change back through that model's
 * callbacks, mostly as copy lambdas passed to edit or editTemplate, so the composables never hold
 * state of their own. Which server fields the account card shows depends on whether the selected
 * provider is OTHER. Each card is followed by its own feedback line taken from the state.
 */
package de.jalletix.app.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import de.jalletix.domain.mail.EmailTemplateRenderer
import de.jalletix.domain.mail.EmailTemplateService
import de.jalletix.domain.mail.MailProvider
import de.jalletix.domain.mail.MailSecurity
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.ui.components.FilterChip
import de.jalletix.ui.components.RdDropdown
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.components.Spinner
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import org.koin.compose.viewmodel.koinViewModel

/** Eigenes E-Mail-Konto (SMTP) und die Text-Vorlagen – die Einrichtung,
 *  mit der der Versand läuft. */
@Composable
fun EmailSection() {
    val vm = koinViewModel<EmailSectionViewModel>()
    // collectAsState turns the view model's state flow into Compose state, so each new emission
    // recomposes both cards with the same snapshot s.
    val s by vm.state.collectAsState()
    AccountCard(s, vm)
    TemplatesCard(s, vm)
}

@Composable
private fun AccountCard(s: EmailSectionState, vm: EmailSectionViewModel) {
    // The provider is read once here and decides below whether server, port and encryption are
    // editable fields or a read-only summary.
    val provider = s.account.provider
    SettingsCard("E-Mail-Konto") {
        SettingsNote(
            "Mit Ihrem eigenen E-Mail-Konto sendet JalleTix Rechnungen, " +
                "Angebote und Mahnungen direkt aus der App – der Versand läuft nur über " +
                "Ihren Anbieter, nicht über unsere Server. Ohne Konto können Sie die Nachricht " +
                "weiterhin im Mail-Programm öffnen.",
        )

        // Provider changes go through selectProvider rather than the generic edit copy used by the
        // other account fields.
        SettingsRow("Anbieter", hint = "Füllt Server, Port und Verschlüsselung aus") {
            RdDropdown(
                selected = provider,
                options = MailProvider.entries,
                onSelect = { vm.selectProvider(it) },
                label = { it.label },
                dropdownLabel = "Anbieter",
            )
        }
        // The extra note row appears only for providers whose note is non-null.
        provider.note?.let { SettingsNote(it) }

        SettingsTextRow(
            label = "Ihr Name als Absender",
            value = s.account.senderName,
            onValueChange = { v -> vm.edit { it.copy(senderName = v) } },
            hint = "Leer = Ihr Firmenname",
            placeholder = "Firmenname",
        )
        SettingsTextRow(
            label = "E-Mail-Adresse",
            value = s.account.address,
            onValueChange = { v -> vm.edit { it.copy(address = v) } },
            placeholder = "name@beispiel.de",
        )

        // Only the OTHER provider exposes host, port and security for editing; every other
        // provider falls through to the read-only summary in the else branch.
        if (provider == MailProvider.OTHER) {
            SettingsTextRow(
                label = "SMTP-Server",
                value = s.account.host,
                onValueChange = { v -> vm.edit { it.copy(host = v) } },
                placeholder = "smtp.beispiel.de",
            )
            // A port of 0 stands for an empty field and is shown as "". Input keeps digits only,
            // truncates to five characters and parses the result. For example, "58a7x" becomes
            // 587, "123456" becomes 12345, and "" parses to null and becomes 0, which renders
            // empty again.
            SettingsTextRow(
                label = "Port",
                value = if (s.account.port == 0) "" else s.account.port.toString(),
                onValueChange = { v ->
                    val port = v.filter { it.isDigit() }.take(5).toIntOrNull() ?: 0
                    vm.edit { it.copy(port = port) }
                },
            )
            // The label lambda checks only for SSL, so any other MailSecurity entry is labelled as
            // STARTTLS.
            SettingsSegmentedRow(
                label = "Verschlüsselung",
                options = MailSecurity.entries,
                selected = s.account.security,
                onSelect = { v -> vm.edit { it.copy(security = v) } },
                optionLabel = { sec ->
                    if (sec == MailSecurity.SSL) "SSL/TLS (meist Port 465)" else "STARTTLS (meist Port 587)"
                },
                hint = "Unverschlüsselt wird nie gesendet",
            )
        } else {
            // Voreinstellung des Anbieters: nur anzeigen, nicht bearbeitbar.
            SettingsValueRow(
                label = "Server",
                value = buildString {
                    // The summary is built from the provider's preset values. A provider with port
                    // 587 and non-SSL security reads "<host>, Port 587, STARTTLS".
                    append(provider.host)
                    append(", Port ")
                    append(provider.port)
                    append(", ")
                    append(if (provider.security == MailSecurity.SSL) "SSL/TLS" else "STARTTLS")
                },
            )
        }

        // The placeholder mirrors the address currently being edited and falls back to the sample
        // address while that is blank.
        SettingsTextRow(
            label = "Benutzername",
            value = s.account.username,
            onValueChange = { v -> vm.edit { it.copy(username = v) } },
            hint = "Leer = E-Mail-Adresse. Die meisten Anbieter verlangen die volle Adresse.",
            placeholder = s.account.address.ifBlank { "name@beispiel.de" },
        )

        SettingsRow(
            "Passwort",
            hint = "Wird nur im Schlüsselbund Ihres Systems gespeichert – nie in einer Datei.",
        ) {
            // The field shows s.password, which can be empty while a password is stored; in that
            // case hasPassword switches the placeholder to the "saved, leave empty to keep" hint.
            RdTextField(
                value = s.password,
                onValueChange = vm::setPassword,
                placeholder = if (s.hasPassword) "•••••••• (gespeichert – leer lassen zum Behalten)"
                else "Passwort oder App-Passwort",
                modifier = Modifier.weight(1f),
                visualTransformation = PasswordVisualTransformation(),
            )
        }

        SettingsRow(
            "Verbindung",
            hint = "Meldet sich beim Server an, ohne etwas zu senden",
        ) {
            // The test button is disabled while s.testing is true, so a second test cannot start
            // before the first finishes. The spinner and status text show only during that time.
            SettingsSecondary(
                text = "Verbindung testen",
                onClick = vm::testConnection,
                enabled = !s.testing,
                icon = "wifi_tethering",
            )
            if (s.testing) {
                Spinner()
                BasicText("Verbindung wird geprüft …", style = RdTheme.typography.small.copy(color = RdTheme.colors.muted))
            }
            // Removal is offered when a password is stored or the saved address is non-blank. It
            // checks s.saved rather than s.account, so typing an unsaved address does not show the
            // button.
            if (s.hasPassword || s.saved.address.isNotBlank()) {
                SettingsSecondary("Konto entfernen", onClick = vm::removeAccount, enabled = !s.testing, icon = "delete")
            }
        }

        // Save and discard are tied to accountDirty; discardAccountEdits is the path back to the
        // stored account after edits.
        SettingsSaveRow(dirty = s.accountDirty, onSave = vm::saveAccount, onDiscard = vm::discardAccountEdits)
    }
    // The account feedback is rendered outside the card, below it.
    FeedbackLine(s.accountFeedback)
}

@Composable
private fun TemplatesCard(s: EmailSectionState, vm: EmailSectionViewModel) {
    // Theme colors and typography are read once and reused by the placeholder rows further down.
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    SettingsCard("Texte für E-Mails") {
        SettingsNote(
            "Betreff und Nachricht, die beim Senden vorausgefüllt werden – vor dem Senden " +
                "können Sie beides noch ändern.",
        )

        FlowRow(
            Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // One chip is drawn for each entry in TEMPLATE_TYPES. The chip whose type equals
            // s.templateType is marked active, and tapping another chip calls selectTemplateType,
            // which changes which template the subject and body fields show.
            EmailTemplateService.TEMPLATE_TYPES.forEach { type ->
                FilterChip(
                    text = type.mailLabel(),
                    active = type == s.templateType,
                    onClick = { vm.selectTemplateType(type) },
                )
            }
        }

        // Subject and body edits both go through editTemplate as copies of the current template;
        // they set templateDirty, which enables the save button.
        SettingsTextRow(
            label = "Betreff",
            value = s.template.subject,
            onValueChange = { v -> vm.editTemplate { it.copy(subject = v) } },
        )
        SettingsRow("Nachricht") {
            RdTextField(
                value = s.template.body,
                onValueChange = { v -> vm.editTemplate { it.copy(body = v) } },
                modifier = Modifier.weight(1f),
                singleLine = false,
                height = 190.dp,
            )
        }
        SettingsRow("Platzhalter", hint = "Werden beim Senden durch die echten Werte ersetzt") {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // The placeholder list is reference text only: each row pairs a token in monospace
                // with its help caption and has no interaction.
                EmailTemplateRenderer.PLACEHOLDERS.forEach { p ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        BasicText(p.token, style = typography.mono.copy(color = colors.ink, fontWeight = FontWeight.Medium))
                        BasicText(p.help, style = typography.caption.copy(color = colors.muted))
                    }
                }
            }
        }
        SettingsButtonsRow(label = "Vorlage") {
            // Saving is enabled only while templateDirty is true, whereas restoring the default is
            // always available.
            SettingsPrimary("Vorlage speichern", onClick = vm::saveTemplate, enabled = s.templateDirty)
            SettingsSecondary("Standard wiederherstellen", onClick = vm::resetTemplate)
        }
    }
    // Template feedback sits below the templates card, mirroring the account feedback line.
    FeedbackLine(s.templateFeedback)
}

/** Wie ein Dokumenttyp in der Vorlagen-Auswahl heißt. */
private fun NumberSequenceDocType.mailLabel(): String = when (this) {
    // Known document types get a readable German label; any other type falls through to else and
    // shows its raw enum name.
    NumberSequenceDocType.RECHNUNG -> "Rechnung"
    NumberSequenceDocType.ANGEBOT -> "Angebot"
    NumberSequenceDocType.AUFTRAGSBESTAETIGUNG -> "Auftragsbestätigung"
    NumberSequenceDocType.LIEFERSCHEIN -> "Lieferschein"
    NumberSequenceDocType.GUTSCHRIFT -> "Gutschrift"
    NumberSequenceDocType.MAHNUNG -> "Mahnung"
    else -> name
}
