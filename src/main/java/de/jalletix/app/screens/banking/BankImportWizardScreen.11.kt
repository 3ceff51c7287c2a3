package de.jalletix.app.screens.banking

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.jalletix.core.format.GermanFormat
import de.jalletix.core.money.Money
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.tabularNums

// Preview table of the bank import wizard: a header row and, for at most the first twelve
// preview rows, a divider, the transaction and a pill marking it as duplicate or new.
@Composable
private fun PreviewTable(state: WizardUiState) {
    val t = RdTheme.colors
    val ty = RdTheme.typography
    // With no preview, nothing is drawn, not even the header or the border.
    val preview = state.preview ?: return
    val head = ty.tableHeader.copy(color = t.muted)

    Column(
        Modifier.fillMaxWidth()
            .border(BorderStroke(1.dp, t.borderCard), RoundedCornerShape(10.dp)),
    ) {
        Row(
            Modifier.fillMaxWidth().background(t.subtle)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            BasicText("Datum", Modifier.width(84.dp), head)
            BasicText("Name", Modifier.weight(1f), head)
            BasicText("Verwendungszweck", Modifier.weight(1.4f), head)
            BasicText("Betrag", Modifier.width(110.dp), head.copy(textAlign = TextAlign.End))
            // This empty box keeps the header columns in line with the 72 dp pill column below.
            // The header widths and weights (84 dp, 1f, 1.4f, 110 dp, 72) must match the row
            // cells, or the columns drift apart.
            Box(Modifier.width(72.dp))
        }
        // Only the first twelve rows are listed, and the rest are not shown here. A divider goes
        // before every row, so none follows the last one.
        preview.rows.take(12).forEach { row ->
            val tx = row.tx
            Box(Modifier.fillMaxWidth().height(1.dp).background(t.borderRow))
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Duplicate rows fade their date, amount and name. The reference stays muted
                // either way.
                val dim = if (row.duplicate) t.textFaint else t.text2
                BasicText(
                    GermanFormat.date(tx.bookingDate),
                    Modifier.width(84.dp),
                    tabularNums(ty.small).copy(color = dim),
                )
                // A missing counterparty leaves an empty cell, so the columns keep their places.
                BasicText(
                    tx.counterpartyName ?: "",
                    Modifier.weight(1f),
                    ty.small.copy(color = if (row.duplicate) t.textFaint else t.ink),
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                )
                BasicText(
                    tx.reference,
                    Modifier.weight(1.4f),
                    ty.small.copy(color = t.muted),
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                )
                // Tabular digits in a fixed width, aligned to the end, keep the amounts lined up
                // by place value.
                BasicText(
                    GermanFormat.money(Money.of(tx.amount)),
                    Modifier.width(110.dp),
                    tabularNums(ty.small).copy(color = dim, textAlign = TextAlign.End),
                    maxLines = 1,
                )
                Box(Modifier.width(72.dp), contentAlignment = Alignment.CenterEnd) {
                    if (row.duplicate) {
                        TonePill("Duplikat", TonePair(t.toneGrayBg, t.toneGrayFg))
                    } else {
                        TonePill("Neu", TonePair(t.toneGreenBg, t.toneGreenFg))
                    }
                }
            }
        }
    }
}
