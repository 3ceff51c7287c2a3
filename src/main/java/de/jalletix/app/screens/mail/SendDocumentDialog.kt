/*
 * A Compose dialog that loads a send draft for one document through SendDocumentViewModel and
 * shows one of four views: a loading row, a load error, the edit form, or the result of a direct
 * send or a mail-app handover. Every edit and action goes to the view model, and the composables
 * only read its state flow. State that belongs to another document is replaced by a default
 * SendDocumentState until this document's load has been launched. Whenever the view model's
 * sentCount changes to a positive value, the caller's onSent is invoked.
 */
package de.jalletix.app.screens.mail

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.navigation.SettingsSection
import de.jalletix.app.screens.settings.asFeedback
import de.jalletix.domain.mail.MailApp
import de.jalletix.ui.components.Banner
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdBannerVariant
import de.jalletix.ui.components.RdButtonSize
import de.jalletix.ui.components.RdDropdownMenu
import de.jalletix.ui.components.RdTextField
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.components.Spinner
import de.jalletix.ui.components.Modal
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * "Dokument per E-Mail senden". The user edits recipient, subject and message; the document's
 * attachment is shown below the form.
 *
 * Two ways out: send it directly via the configured account, or hand the finished message over to
 * the mail app ("im Mail-Programm öffnen"). After the mail-app path, marking the document as sent
 * is left to an explicit button.
 */
@Composable
fun SendDocumentDialog(
    documentId: String,
    onDismiss: () -> Unit,
    onSent: () -> Unit,
) {
    val vm = koinViewModel<SendDocumentViewModel>()
    val navigator = koinInject<Navigator>()
    val state by vm.state.collectAsState()
    // Keyed on documentId, so switching documents resets this flag to false, and the view model's
    // previous state is hidden until the new load is under way.
    var started by remember(documentId) { mutableStateOf(false) }

    // Reruns whenever documentId changes; started is set only after vm.load returns, which is what
    // lets the dialog show the view model's state.
    LaunchedEffect(documentId) {
        vm.load(documentId)
        started = true
    }

    // The view model's state counts only when both checks hold; otherwise a fresh
    // SendDocumentState(documentId) stands in, so a view model still holding another document's
    // draft is never rendered.
    val shown = if (started && state.documentId == documentId) state else SendDocumentState(documentId)

    // Keyed on both values, so onSent runs again each time the count changes while positive, e.g.
    // 0 to 1 fires once and 1 to 2 fires again; a count of 0 never fires.
    LaunchedEffect(started, shown.sentCount) {
        if (started && shown.sentCount > 0) onSent()
    }

    // With a draft titled "Rechnung 42" the heading becomes "Rechnung 42 senden"; before the draft
    // exists it falls back to "Dokument senden".
    val title = shown.draft?.documentTitle?.let { "$it senden" } ?: "Dokument senden"

    // Dismissal is ignored while busy, so the dialog cannot be closed in the middle of a send or
    // mark request.
    Modal(
        onDismiss = { if (!shown.busy) onDismiss() },
        width = 560.dp,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            BasicText(
                text = title,
                style = RdTheme.typography.cardTitle.copy(color = RdTheme.colors.ink),
            )
            // Branch order sets precedence: loading beats a load error, a load error beats any
            // result, and the form appears only when there is no result yet.
            when {
                shown.loading -> {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Spinner()
                        BasicText(
                            text = "Nachricht wird vorbereitet …",
                            style = RdTheme.typography.body.copy(color = RdTheme.colors.muted),
                        )
                    }
                }

                shown.loadError != null -> {
                    Banner(
                        message = shown.loadError.asFeedback().text,
                        variant = RdBannerVariant.Error,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                    ) {
                        SecondaryButton(label = "Schließen", onClick = onDismiss)
                    }
                }

                shown.result is SendResult.Sent -> {
                    SentView(result = shown.result, onClose = onDismiss)
                }

                // The view model's error is passed in here too, so a failed markAsSent call is
                // shown in this view rather than lost.
                shown.result is SendResult.OpenedInMailApp -> {
                    OpenedView(
                        result = shown.result,
                        busy = shown.busy,
                        error = shown.error?.asFeedback()?.text,
                        onMark = vm::markAsSent,
                        onClose = onDismiss,
                    )
                }

                else -> {
                    // Opening settings pushes the email settings route first and then closes the
                    // dialog, so the user lands on the settings screen.
                    FormView(
                        s = shown,
                        vm = vm,
                        onCancel = onDismiss,
                        onOpenSettings = {
                            navigator.push(Route.Settings(section = SettingsSection.Email))
                            onDismiss()
                        },
                    )
                }
            }
        }
    }
}

// ---
// Form
// ---

@Composable
private fun FormView(
    s: SendDocumentState,
    vm: SendDocumentViewModel,
    onCancel: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val c = RdTheme.colors
    val typography = RdTheme.typography

    Field(label = "An") {
        RdTextField(
            value = s.to,
            onValueChange = vm::setTo,
            modifier = Modifier.fillMaxWidth(),
            placeholder = "kunde@beispiel.de",
            enabled = !s.busy,
        )
        // A validation message takes precedence over the blank-address hint; the hint shows only
        // when there is no error and the field is blank.
        if (s.toError != null) {
            BasicText(
                text = s.toError,
                style = typography.caption.copy(color = c.toneRedFg),
            )
        } else if (s.to.isBlank()) {
            // Surface a missing contact address as context rather than as an error.
            BasicText(
                text = "Beim Kunden ist keine E-Mail-Adresse hinterlegt.",
                style = typography.caption.copy(color = c.muted),
            )
        }
    }

    Field(label = "Betreff") {
        RdTextField(
            value = s.subject,
            onValueChange = vm::setSubject,
            modifier = Modifier.fillMaxWidth(),
            enabled = !s.busy,
        )
    }

    Field(label = "Nachricht") {
        RdTextField(
            value = s.body,
            onValueChange = vm::setBody,
            modifier = Modifier.fillMaxWidth(),
            singleLine = false,
            height = 190.dp,
            enabled = !s.busy,
        )
    }

    // The chip appears only when the draft carries an attachment, and the size shown is the length
    // of its in-memory byte array.
    s.draft?.attachment?.let { attachment ->
        AttachmentChip(fileName = attachment.fileName, bytes = attachment.bytes.size)
    }

    if (s.warning != null) {
        Banner(message = s.warning, variant = RdBannerVariant.Warning)
    }
    if (s.error != null) {
        Banner(message = s.error.asFeedback().text, variant = RdBannerVariant.Error)
    }
    // An account problem replaces the setup hint; the hint and its settings button appear only
    // when there is no problem and direct sending is not possible.
    if (s.accountProblem != null) {
        Banner(
            message = s.accountProblem.asFeedback().text,
            variant = RdBannerVariant.Warning,
        )
    } else if (!s.canSendDirect) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicText(
                text = "Zum direkten Senden ist noch kein E-Mail-Konto eingerichtet.",
                modifier = Modifier.weight(1f),
                style = typography.caption.copy(color = c.muted),
            )
            SecondaryButton(
                label = "E-Mail-Versand einrichten",
                onClick = onOpenSettings,
                size = RdButtonSize.Small,
            )
        }
    }

    // While busy, Abbrechen and both send buttons are disabled and a spinner with a status text
    // sits between them.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SecondaryButton(label = "Abbrechen", onClick = onCancel, enabled = !s.busy)
        Spacer(Modifier.weight(1f))
        if (s.busy) {
            Spinner()
            BasicText(
                text = "Wird gesendet …",
                style = typography.small.copy(color = c.muted),
            )
        }
        MailAppButton(
            apps = s.apps,
            enabled = !s.busy,
            onOpen = vm::openInMailApp,
        )
        // Direct sending needs canSendDirect, but the mail-app button beside it stays usable
        // without a configured account.
        PrimaryButton(
            label = "Senden",
            onClick = vm::send,
            icon = "send",
            enabled = s.canSendDirect && !s.busy,
        )
    }
}

/**
 * "Open in mail app". With more than one mail app the button opens a picker; otherwise it hands
 * over to the first one directly.
 */
@Composable
private fun MailAppButton(
    apps: List<MailApp>,
    enabled: Boolean,
    onOpen: (MailApp?) -> Unit,
) {
    // Menu visibility is local UI state, not part of the view model.
    var menu by remember { mutableStateOf(false) }
    Box {
        // With two or more apps the click opens the picker; with exactly one it hands over to that
        // app; with an empty list it calls onOpen(null), leaving the choice to the view model.
        SecondaryButton(
            label = "Im Mail-Programm öffnen",
            onClick = { if (apps.size > 1) menu = true else onOpen(apps.firstOrNull()) },
            icon = "open_in_new",
            enabled = enabled,
        )
        RdDropdownMenu(
            expanded = menu,
            onDismissRequest = { menu = false },
        ) {
            // Each listed app closes the menu before handing over, so the picker never stays open
            // behind the result view.
            apps.forEach { app ->
                DropdownMenuItem(
                    text = {
                        BasicText(
                            text = app.label,
                            style = RdTheme.typography.body.copy(color = RdTheme.colors.ink),
                        )
                    },
                    onClick = {
                        menu = false
                        onOpen(app)
                    },
                )
            }
        }
    }
}

// ---
// Result, direct send
// ---

@Composable
private fun SentView(
    result: SendResult.Sent,
    onClose: () -> Unit,
) {
    val recipients = result.recipients.joinToString(", ")
    // markedSent decides whether the banner also confirms that the document was marked as sent.
    Banner(
        message = if (result.markedSent) {
            "Die Nachricht wurde an $recipients gesendet. Das Dokument ist jetzt als versendet markiert."
        } else {
            "Die Nachricht wurde an $recipients gesendet."
        },
        variant = RdBannerVariant.Success,
        title = "E-Mail gesendet",
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
    ) {
        PrimaryButton(label = "Schließen", onClick = onClose)
    }
}

// ---
// Result, mail app
// ---

@Composable
private fun OpenedView(
    result: SendResult.OpenedInMailApp,
    busy: Boolean,
    error: String?,
    onMark: () -> Unit,
    onClose: () -> Unit,
) {
    Banner(
        message = result.message,
        variant = RdBannerVariant.Info,
        title = "Nachricht geöffnet",
    )

    // Three outcomes: already marked shows a success banner, markable shows a note asking the
    // user, and otherwise nothing follows the info banner.
    if (result.marked) {
        Banner(
            message = "Das Dokument ist als versendet markiert.",
            variant = RdBannerVariant.Success,
        )
    } else if (result.canMarkSent) {
        BasicText(
            text = "JalleTix weiß nicht, ob Sie die Nachricht abgeschickt haben. " +
                "Wenn ja, können Sie das Dokument jetzt als versendet markieren.",
            style = RdTheme.typography.small.copy(color = RdTheme.colors.muted),
        )
    }

    if (error != null) {
        Banner(message = error, variant = RdBannerVariant.Error)
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The mark button uses the same condition as the note above, and it is disabled while busy
        // so a second click cannot start another mark request.
        if (!result.marked && result.canMarkSent) {
            SecondaryButton(
                label = "Als versendet markieren",
                onClick = onMark,
                enabled = !busy,
            )
        }
        PrimaryButton(label = "Schließen", onClick = onClose)
    }
}

// ---
// Pieces
// ---

@Composable
private fun Field(label: String, content: @Composable () -> Unit) {
    // Stacks a small medium-weight label 5 dp above whatever input the caller supplies.
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        BasicText(
            text = label,
            style = RdTheme.typography.small.copy(
                color = RdTheme.colors.text2,
                fontWeight = FontWeight.Medium,
            ),
        )
        content()
    }
}

/**
 * Shows the attachment file name beside its size as formatted by attachmentSize.
 */
@Composable
private fun AttachmentChip(fileName: String, bytes: Int) {
    val c = RdTheme.colors
    val shape = RoundedCornerShape(8.dp)
    Row(
        modifier = Modifier
            .background(c.subtle, shape)
            .border(BorderStroke(1.dp, c.borderControl), shape)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(name = "attach_file", size = 16.dp, tint = c.muted)
        BasicText(
            text = fileName,
            style = RdTheme.typography.small.copy(color = c.ink, fontWeight = FontWeight.Medium),
        )
        BasicText(
            text = attachmentSize(bytes),
            style = RdTheme.typography.caption.copy(color = c.muted),
        )
    }
}

/**
 * Sizes of 1,048,576 bytes and up use megabytes with one decimal and a German decimal comma, e.g.
 * 1,572,864 bytes gives "1,5 MB".
 */
fun attachmentSize(bytes: Int): String = when {
    // Below 1024 the raw count is shown, e.g. "0 Bytes" or "1023 Bytes".
    bytes < 1024 -> "$bytes Bytes"
    // Adding 512 before the integer division rounds to the nearest kilobyte: 1535 gives 2047 /
    // 1024 = 1 KB, while 1536 gives 2048 / 1024 = 2 KB.
    bytes < 1024 * 1024 -> "${(bytes + 512) / 1024} KB"
    else -> String.format(java.util.Locale.GERMANY, "%.1f MB", bytes / (1024.0 * 1024.0))
}
