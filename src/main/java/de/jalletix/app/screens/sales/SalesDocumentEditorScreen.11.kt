package de.jalletix.app.screens.sales

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.sales.SalesDocument
import de.jalletix.domain.sales.SalesExportFormat
import de.jalletix.domain.sales.needsDueDate
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

/**
 * Inhalt der Meta-Card: Nummer, Datum und je nach Belegart weitere Felder. Die Zellen werden
 * als Liste gesammelt und zu zweit je Zeile angeordnet; bei Rechnungen folgt das Ausgabeformat.
 */
@Composable
private fun SalesMetaCard(
    doc: SalesDocument,
    invoice: Boolean,
    type: NumberSequenceDocType,
    typography: RdTypography,
    colors: RdColors,
    editable: Boolean,
    viewModel: SalesEditorViewModel,
    state: SalesEditorUiState,
    termsOpen: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        val number = doc.number
        // The cells are kept as lambdas so the number cell can go into either the full-width slot
        // or the grid.
        val numberCell: @Composable () -> Unit = { metaCardNumberCell(type, number, typography, colors) }
        val dateCell: @Composable () -> Unit = { metaCardDateCell(type, doc, editable, viewModel) }
        // Ohne vergebene Nummer steht die Nummernzelle in voller Breite über dem Raster.
        if (number == null) {
            Column(modifier = Modifier.fillMaxWidth()) { numberCell() }
        }
        val cells = buildList<@Composable () -> Unit> {
            if (number != null) add(numberCell)
            add(dateCell)
            if (invoice) {
                add { metaCardReferenceCell(state, editable, viewModel) }
                add { metaCardTermsCell(state, typography, colors, editable, termsOpen, viewModel) }
            } else {
                // The else-if means an offer shows its validity cell and never a due-date cell,
                // even if needsDueDate() would be true for it.
                if (type == NumberSequenceDocType.ANGEBOT) add { metaCardValidityCell(doc, editable, viewModel) }
                else if (type.needsDueDate()) add { metaCardDueDateCell(doc, typography, colors) }
                if (type == NumberSequenceDocType.GUTSCHRIFT) add { metaCardCreditCell(doc, typography, colors) }
                if (type == NumberSequenceDocType.MAHNUNG) add { metaCardDunningCell(doc, typography, colors) }
            }
        }
        // Cells fill rows two at a time in list order, e.g. five cells give rows of 2, 2 and 1,
        // and the last row is padded below.
        cells.chunked(2).forEach { pair ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                pair.forEach { cell ->
                    Column(modifier = Modifier.weight(1f)) { cell() }
                }
                // Platzhalter, damit eine einzelne Zelle nur die halbe Breite belegt.
                if (pair.size == 1) Box(modifier = Modifier.weight(1f))
            }
        }
        // Only invoices get the output format, full width below the grid.
        if (invoice) {
            Column(modifier = Modifier.fillMaxWidth()) {
                MetaLabel(salesStrings.metaOutputFormat, bottom = 6)
                FormatSegmented(
                    selected = doc.exportFormat,
                    editable = editable,
                    onSelect = remember(viewModel) { viewModel::setExportFormat },
                )
            }
        }
    }
}
