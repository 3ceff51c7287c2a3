/*
 * Renders the receipts list: a two-tone confidence bar, small accessors for state holders,
 * callbacks that pass drag-hover and picked files to ReceiptsViewModel, an add-receipt button, and
 * the lazy list body. Rows come from a State<ReceiptsUiState> through `ReceiptsScreen$lambda$0`.
 * `ReceiptsScreen$lambda$7$1$0$4$0` places them into a LazyListScope, keyed by row id. Tapping a
 * row calls viewModel.openReceipt with that id. Each row shows either its total, VAT and
 * confidence bar, or a status text when no total is present.
 */
package de.jalletix.app.screens.purchases

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.app.screens.documents.PickedFile
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.RdTypography

/**
 * Draws a rounded track with a fill whose width is percent of the track, followed by the number as
 * a label.
 */
@Composable
fun ConfidenceBarTwoTone(percent: Int, modifier: Modifier = Modifier) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // At 70 % and above the bar is drawn in the "ok" tone, below in the warning tone
    val tone = if (percent >= 70) colors.okIcon else colors.warnIcon
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = modifier) {
        // weight(1f) gives the track whatever width the label and spacing leave free in the Row.
        Box(modifier = Modifier.weight(1f).height(5.dp).background(colors.progressTrack, RoundedCornerShape(3.dp))) {
            // The fraction is clamped to 0..1, so 45 fills 45 % of the track, 130 fills it fully
            // and a negative value leaves it empty.
            Box(modifier = Modifier.fillMaxWidth((percent / 100f).coerceIn(0f, 1f)).height(5.dp).background(tone, RoundedCornerShape(3.dp)))
        }
        // The label shows the unclamped percent, so 130 still reads "130 %", and it uses the same
        // tone as the fill.
        BasicText("$percent %", style = typography.mono.copy(color = tone))
    }
}

/**
 * Returns the current ReceiptsUiState held by the delegate; the list body reads its rows through
 * this accessor.
 */
internal fun `ReceiptsScreen$lambda$0`(
    stateDelegate: State<ReceiptsUiState>
): ReceiptsUiState = stateDelegate.value

/**
 * Reads the viewer document id held in the mutable state.
 */
private fun `ReceiptsScreen$lambda$3`(
    viewerDocumentIdDelegate: MutableState<String?>
): String? = viewerDocumentIdDelegate.value

/**
 * Writes the viewer document id into the mutable state, so composables that read it pick up the
 * new value.
 */
private fun `ReceiptsScreen$lambda$4`(
    viewerDocumentIdDelegate: MutableState<String?>,
    value: String?
): Unit {
    viewerDocumentIdDelegate.value = value
}

/**
 * Passes the drag-hover flag unchanged to viewModel.setDragHover.
 */
private fun `ReceiptsScreen$lambda$7$1$0$0$0`(
	viewModel: ReceiptsViewModel,
	it: Boolean
): Unit {
	viewModel.setDragHover(it)
	return Unit
}

/**
 * Turns each picked file into Triple(name, bytes, mimeType), keeping the list order, and hands the
 * whole list to importPicked in one call; an empty list is passed on as empty.
 */
private fun `ReceiptsScreen$lambda$7$1$0$1$0`(
	viewModel: ReceiptsViewModel,
	files: List<PickedFile>
): Unit {
	viewModel.importPicked(
		files.map({ Triple(it.name, it.bytes, it.mimeType) })
	)
	return Unit
}

/**
 * remember(viewModel) keeps the same click lambda across recompositions until the view model
 * instance changes, so PrimaryButton gets a stable callback.
 */
@Composable
private fun `ReceiptsScreen$lambda$7$1$0$3`(
	viewModel: ReceiptsViewModel
): Unit {
	val addReceipt = PurchasesStrings.addReceipt
	PrimaryButton(addReceipt, remember(viewModel) { { viewModel.importFiles() } }, icon = "add")
	return Unit
}

/**
 * Supplies the lazy item key; keys must be unique within the list, and keying by id keeps each
 * item's state tied to its receipt when rows move.
 */
private fun `ReceiptsScreen$lambda$7$1$0$4$0$0`(
	row: ReceiptListRow
): Any = row.id

/**
 * Adds one clickable card per receipt row to the lazy column.
 */
private fun `ReceiptsScreen$lambda$7$1$0$4$0`(
	stateDelegate: State<ReceiptsUiState>,
	colors: RdColors,
	viewModel: ReceiptsViewModel,
	typography: RdTypography,
	lazyColumn: LazyListScope
): Unit {
    // Rows are taken from the state snapshot current when this list builder runs.
    val rows = `ReceiptsScreen$lambda$0`(stateDelegate).rows
    lazyColumn.items(
        rows,
        key = { `ReceiptsScreen$lambda$7$1$0$4$0$0`(it) }
    ) { row ->
        Box(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .clickable { viewModel.openReceipt(row.id) }
        ) {
            Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Box(
                        modifier = Modifier.size(40.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(colors.inputBg),
                        contentAlignment = Alignment.Center
                    ) {
                        // The badge reads "PDF" when row.pdfOk is true and "DOC" otherwise.
                        BasicText(
                            text = if (row.pdfOk) "PDF" else "DOC",
                            style = typography.monoSmall.copy(color = colors.accentText)
                        )
                    }
                    Column(
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                        modifier = Modifier.weight(1f)
                    ) {
                        // The file name is limited to one line and ends in an ellipsis when it is
                        // too long.
                        BasicText(
                            text = row.file,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = typography.itemTitle.copy(fontFamily = FontFamily.Monospace, color = colors.textPrimary)
                        )
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            BasicText(
                                text = row.date,
                                style = typography.mono.copy(fontSize = 11.sp, color = colors.textSubtle)
                            )
                            // The separator dot and the company name appear only together, so an
                            // empty company name leaves no stray dot after the date.
                            if (row.companyName.length > 0) {
                                BasicText(
                                    text = "·",
                                    style = typography.body.copy(fontSize = 11.sp, color = colors.textFaint)
                                )
                                BasicText(
                                    text = row.companyName,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    style = typography.body.copy(fontSize = 11.sp, color = colors.textSubtle)
                                )
                            }
                        }
                    }
                    // A non-empty rowTotal selects the amount column with its confidence bar; an
                    // empty rowTotal shows only statusText in statusColor.
                    if (row.rowTotal.length > 0) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Column(horizontalAlignment = Alignment.End) {
                                BasicText(
                                    text = row.rowTotal,
                                    style = typography.monoStrong.copy(fontSize = 12.sp, color = colors.textPrimary)
                                )
                                // The VAT line under the total is left out when rowVatPct is
                                // empty.
                                if (row.rowVatPct.length > 0) {
                                    BasicText(
                                        text = row.rowVatPct,
                                        style = typography.monoSmall.copy(fontSize = 9.sp, color = colors.textSubtle)
                                    )
                                }
                            }
                            // The row's pct sets the bar, so 85 draws in the ok tone and 60 in the
                            // warning tone.
                            ConfidenceBarTwoTone(percent = row.pct)
                        }
                    } else {
                        BasicText(
                            text = row.statusText,
                            style = typography.mono.copy(color = row.statusColor)
                        )
                    }
                }
            }
        }
    }
    return Unit
}
