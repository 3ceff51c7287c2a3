package de.jalletix.app.screens.sales

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.screens.mail.SendDocumentDialog
import de.jalletix.app.util.FileChoosers
import de.jalletix.domain.sales.SalesDocStatus
import de.jalletix.domain.sales.SalesExportFormat
import de.jalletix.domain.sales.titleWord
import de.jalletix.ui.components.RdAction
import de.jalletix.ui.components.RdActionBar
import de.jalletix.ui.components.StatusChip
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock

// Header bar of the editor: the title, the status chip, the save state text and the row of action buttons.
@Composable
private fun EditorHeader(state: SalesEditorUiState, viewModel: SalesEditorViewModel, navigator: Navigator) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    val doc = state.document ?: return
    val finalized = state.isFinalized
    // This scope belongs to the header's composition, so a running save is cancelled if the header
    // leaves the screen.
    val saveScope = rememberCoroutineScope()
    var showSendMail by remember { mutableStateOf(false) }
    if (showSendMail) {
        SendDocumentDialog(
            documentId = doc.id,
            onClose = { showSendMail = false },
            onSent = { viewModel.reloadDocument() },
        )
    }
    // trim drops the trailing space left when a finalized document has no number.
    val title = if (finalized) "${titleWord(state.docType)} ${doc.number.orEmpty()}".trim()
    else salesStrings.newDocumentTitle(state.docType)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.padding(end = 12.dp)) {
            BasicText(
                title,
                style = t.editorTitle.copy(color = c.ink, fontSize = 24.sp, fontWeight = FontWeight.SemiBold),
                maxLines = 1,
            )
            // Finalized documents show a status derived from today's date in the system time zone
            // and the order's invoices, so it can change without an edit; drafts show their stored
            // status.
            val displayStatus = if (finalized) editorStatus(doc, Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date, state.orderInvoices) else doc.status
            // Drafts and documents that are only finalized or sent get the editor chip; any other
            // derived status gets a labelled status chip.
            if (!finalized || displayStatus == SalesDocStatus.FINALIZED || displayStatus == SalesDocStatus.SENT) {
                EditorChip(finalized)
            } else {
                StatusChip(statusLabel(displayStatus), statusTone(displayStatus))
            }
            BasicText(
                if (finalized) state.finalizedText else state.savedText,
                modifier = Modifier.weight(1f, fill = false),
                style = t.small.copy(color = c.muted),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        val actions = buildList {
            add(RdAction(salesStrings.previewLabel, viewModel::requestPdfPreview, iconName = "print", shortcut = RdTheme.platform.shortcuts.print))
            if (!finalized) {
                add(RdAction(salesStrings.finalizeLabel, viewModel::requestFinalize, primary = true, iconName = "lock"))
            } else if (state.isInvoiceFamily) {
                add(RdAction(salesStrings.correctionButton, onClick = { viewModel.createCorrection(false, "Rechnungskorrektur") { editorHeaderCorrectionCreated(navigator, it) } }, iconName = "edit_note"))
                add(RdAction(salesStrings.exportAs(formatName(doc.exportFormat)), onClick = {
                        FileChoosers.saveInBackground(saveScope, "Speichern unter…", "${doc.number ?: "Dokument"}.${if (doc.exportFormat == SalesExportFormat.XML) "xml" else "pdf"}") {
                            viewModel.exportForDownload()?.bytes
                        }
                    }, iconName = "download"))
            }
            if (finalized) {
                add(RdAction("Senden", onClick = { showSendMail = true }, primary = true, iconName = "send"))
            }
        }
        RdActionBar(actions, modifier = Modifier.weight(1f))
    }
}
