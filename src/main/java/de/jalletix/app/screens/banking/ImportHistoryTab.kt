/*
 * Renders the banking import history as a bordered card holding a table in which each past
 * statement import can be reverted after a confirmation dialog. ImportHistoryTab resolves the view
 * model through Koin, collects its state flow and passes both to ImportHistoryBody. That body
 * shows optional banners, then either an empty state or a header above lazily built rows. Rows
 * only report undo clicks upward through askUndo. The dialog appears whenever state.confirmUndo is
 * non-null, and it ends through confirmUndo or cancelUndo. Header and rows read the same width
 * constants, so their columns line up.
 */
package de.jalletix.app.screens.banking

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.BorderStroke
import de.jalletix.core.format.GermanFormat
import de.jalletix.domain.banking.ImportHistoryRow
import de.jalletix.ui.components.Banner
import de.jalletix.ui.components.EmptyState
import de.jalletix.ui.components.Modal
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.RdBannerVariant
import de.jalletix.ui.components.RdButtonSize
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.tabularNums
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun ImportHistoryTab() {
    val viewModel = koinViewModel<ImportHistoryViewModel>()
    // collectAsState subscribes to the view model's state flow, so every new emission recomposes
    // the whole body with the fresh snapshot.
    val state by viewModel.state.collectAsState()
    ImportHistoryBody(state, viewModel)
}

@Composable
fun ImportHistoryBody(state: ImportHistoryUiState, viewModel: ImportHistoryViewModel) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    val cardShape = RoundedCornerShape(12.dp)
    // The Box holds the table column first and the modal second, so the dialog is composed after,
    // and over, the table content.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The notice and the error each render only when non-null and can appear together,
            // with the success notice above the error.
            state.notice?.let { Banner(it, RdBannerVariant.Success) }
            state.error?.let { ErrorBanner(it) }
            // weight(1f) gives the card all the height left over after the banners, which bounds
            // the lazy list below it so it scrolls inside the card.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(colors.surface, cardShape)
                    .border(BorderStroke(1.dp, colors.borderCard), cardShape),
            ) {
                BasicText(
                    "Importverlauf", Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    style = typography.cardTitle.copy(color = colors.ink, fontWeight = FontWeight.SemiBold),
                )
                Box(Modifier.fillMaxWidth().height(1.dp).background(colors.borderDivider))
                if (state.rows.isEmpty()) {
                    EmptyState(
                        title = "Noch keine Importe",
                        body = "Importierte Kontoauszüge erscheinen hier und lassen sich bei Bedarf rückgängig machen.",
                        icon = "upload_file",
                    )
                } else {
                    HistoryHeader()
                    LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                        // Keying by import id keeps item identity tied to the import rather than
                        // to its position when the list changes. The lambda captures r, so askUndo
                        // receives exactly the clicked row.
                        items(state.rows, key = { it.import.id }) { r ->
                            HistoryRow(r, onUndo = { viewModel.askUndo(r) })
                        }
                    }
                }
            }
        }
        // Both dismissing the modal and pressing Abbrechen route through cancelUndo, so closing
        // without confirming goes through one path.
        state.confirmUndo?.let { row ->
            Modal(onDismiss = { viewModel.cancelUndo() }, width = 440.dp) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    BasicText(
                        "Import rückgängig machen?",
                        style = typography.cardTitle.copy(color = colors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                    )
                    // The message is built from the stored row's file name and imported_count, so
                    // it describes the import that askUndo selected.
                    BasicText(
                        BankingStrings.importUndoText(row.import.file_name, row.import.imported_count),
                        style = typography.body.copy(color = colors.text2),
                    )
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    ) {
                        SecondaryButton("Abbrechen", onClick = { viewModel.cancelUndo() })
                        // confirmUndo takes no row argument, so the view model decides which
                        // import is reverted.
                        PrimaryButton("Import rückgängig machen", onClick = { viewModel.confirmUndo() })
                    }
                }
            }
        }
    }
}

/**
 * Header and row cells use these same constants. A width change therefore applies to both, but the
 * 12.dp spacing and 16.dp horizontal padding must also stay equal in both rows to keep the columns
 * aligned.
 */
private val NumWidth = 72.dp
private val FormatWidth = 84.dp
private val AtWidth = 104.dp
private val PeriodWidth = 176.dp
private val StatusWidth = 116.dp
private val ActionWidth = 120.dp

/**
 * A null width lets the caller size the cell through the modifier, for example weight(1f) for the
 * flexible file column. Otherwise the fixed width is added to that modifier. Content sits
 * vertically centred at the start.
 */
@Composable
private fun Cell(width: Dp?, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Box(
        (if (width != null) modifier.width(width) else modifier),
        contentAlignment = Alignment.CenterStart,
    ) { content() }
}

@Composable
private fun HistoryHeader() {
    val colors = RdTheme.colors
    val hdr = RdTheme.typography.tableHeader.copy(color = colors.muted)
    val hdrRight = hdr.copy(textAlign = TextAlign.End)
    Row(
        Modifier
            .fillMaxWidth()
            .background(colors.subtle)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Cell(null, Modifier.weight(1f)) { BasicText("Datei", style = hdr) }
        Cell(FormatWidth) { BasicText("Format", style = hdr) }
        Cell(AtWidth) { BasicText("Importiert", style = hdr) }
        // The text fills the cell so that End alignment has room to push the label to the right
        // edge, matching the right-aligned counts below.
        Cell(NumWidth) { BasicText("Zeilen", Modifier.fillMaxWidth(), style = hdrRight) }
        Cell(NumWidth) { BasicText("Neu", Modifier.fillMaxWidth(), style = hdrRight) }
        Cell(NumWidth) { BasicText("Duplikate", Modifier.fillMaxWidth(), style = hdrRight) }
        Cell(PeriodWidth) { BasicText("Zeitraum", style = hdr) }
        Cell(StatusWidth) { BasicText("Status", style = hdr) }
        // The empty cell reserves the action column's width so header labels stay above their row
        // values.
        Cell(ActionWidth) { }
    }
}

@Composable
private fun HistoryRow(row: ImportHistoryRow, onUndo: () -> Unit) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    val imp = row.import
    // Only the exact status "UNDONE" counts as reverted; any other status value is displayed as
    // imported.
    val undone = imp.status == "UNDONE"
    val numStyle = tabularNums(typography.body).copy(color = colors.text2, textAlign = TextAlign.End)
    val first = imp.first_booking_date
    val last = imp.last_booking_date
    // When both dates are set the result is the two formatted dates joined by an en dash. If
    // either date is null, the period collapses to a single dash.
    val period = if (first != null && last != null) "${GermanFormat.date(first)} – ${GermanFormat.date(last)}" else "–"
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Cell(null, Modifier.weight(1f)) {
                Column {
                    BasicText(
                        imp.file_name, style = typography.body.copy(color = colors.ink, fontWeight = FontWeight.Medium),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    BasicText(
                        row.accountName, style = typography.caption.copy(color = colors.muted),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Cell(FormatWidth) { BasicText(formatLabel(imp.source_format), style = typography.body.copy(color = colors.text2)) }
            // The import timestamp is converted in the device's current time zone before its date
            // is taken, so an import near midnight can show different days on devices in different
            // zones.
            Cell(AtWidth) { BasicText(GermanFormat.date(imp.imported_at.toLocalDateTime(TimeZone.currentSystemDefault()).date), style = tabularNums(typography.body).copy(color = colors.text2)) }
            Cell(NumWidth) { BasicText(imp.row_count.toString(), Modifier.fillMaxWidth(), style = numStyle) }
            Cell(NumWidth) { BasicText(imp.imported_count.toString(), Modifier.fillMaxWidth(), style = numStyle) }
            Cell(NumWidth) { BasicText(imp.duplicate_count.toString(), Modifier.fillMaxWidth(), style = numStyle) }
            Cell(PeriodWidth) { BasicText(period, style = tabularNums(typography.small).copy(color = colors.text2)) }
            Cell(StatusWidth) {
                if (undone) TonePill("Rückgängig gemacht", TonePair(colors.toneGrayBg, colors.toneGrayFg))
                else TonePill("Importiert", TonePair(colors.toneGreenBg, colors.toneGreenFg))
            }
            Cell(ActionWidth) {
                // Reverted rows get no button at all. Other rows always show one, which is
                // disabled when canUndo is false.
                if (!undone) Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    SecondaryButton("Rückgängig", onUndo, enabled = row.canUndo, size = RdButtonSize.Small)
                }
            }
        }
        // The block reason appears under the row only for imports that are still active, cannot be
        // undone and carry a reason. Reverted rows never show it.
        if (!undone && !row.canUndo && row.undoBlockReason != null) {
            BasicText(
                row.undoBlockReason!!,
                Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
                style = typography.caption.copy(color = colors.muted),
            )
        }
        // Each row ends with its own divider, so the list needs no separate separators between
        // items.
        Box(Modifier.fillMaxWidth().height(1.dp).background(colors.borderRow))
    }
}
