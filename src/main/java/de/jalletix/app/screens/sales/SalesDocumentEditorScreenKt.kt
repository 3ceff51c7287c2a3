/*
 * Renders the date section of a sales document editor as a single card whose fields depend on the
 * document type. Quotes get an issue date and a validity field, dunning notices get dunning and
 * due dates, and all other types get an invoice date plus optional service and due dates. Each
 * field writes its change back through a matching setter on the view model, and every field
 * becomes read-only once the document is finalized.
 */
package de.jalletix.app.screens.sales

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.sales.SalesExportFormat
import de.jalletix.ui.components.Card
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme

@Composable
private fun MetaCard(state: SalesEditorUiState, viewModel: SalesEditorViewModel, modifier: Modifier = Modifier) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    // With no document loaded, the composable returns before drawing anything, including the card
    // itself.
    val doc = state.document ?: return
    val editable = !state.isFinalized
    val type = doc.docType
    val invoice = state.isInvoiceFamily
    // The open flag is kept across recompositions and handed to ValidUntilField, which reads and
    // toggles it.
    val termsOpen = remember { mutableStateOf(false) }

    Card(modifier, padding = 0.dp) {
        when (type) {
            NumberSequenceDocType.QUOTE -> {
                DateField(
                    label = Quote.Field.DATE,
                    value = doc.issueDate,
                    editable = editable,
                    accent = c.accent,
                    onChange = { viewModel.setIssueDate(it) },
                )
                ValidUntilField(
                    doc = doc,
                    editable = editable,
                    accent = c.accent,
                    c = c,
                    t = t,
                    viewModel = viewModel,
                    state = state,
                    termsOpen = termsOpen,
                )
            }
            // A divider sits only between the two dates, never before the first one.
            NumberSequenceDocType.DUNNING -> {
                DateField(Dunning.Field.DUNNING_DATE, doc.dunningDate, editable, c.accent) { viewModel.setDunningDate(it) }
                CardDivider()
                DateField(Dunning.Field.DUE_DATE, doc.dueDate, editable, c.accent) { viewModel.setDueDate(it) }
            }
            else -> {
                // The service date and its trailing divider appear only for the invoice family, so
                // the card never starts with a divider.
                if (invoice) {
                    DateField(Invoice.Field.SERVICE_DATE, doc.serviceDate, editable, c.accent) { viewModel.setServiceDate(it) }
                    CardDivider()
                }
                DateField(SalesStrings.Field.INVOICE_DATE, doc.issueDate, editable, c.accent) { viewModel.setIssueDate(it) }
                // An invoice-family type ends up with service, invoice and due dates. A
                // FINAL_INVOICE outside that family gets invoice and due dates, and any other type
                // gets the invoice date alone.
                if (invoice || type == NumberSequenceDocType.FINAL_INVOICE) {
                    CardDivider()
                    DateField(SalesStrings.Field.DUE_DATE, doc.dueDate, editable, c.accent) { viewModel.setDueDate(it) }
                }
            }
        }
    }
}
