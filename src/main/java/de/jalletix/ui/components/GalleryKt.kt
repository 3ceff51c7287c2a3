package de.jalletix.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// A row with a KPI card and a section card, as shown in the component gallery.
@Composable
internal fun CardsGallery() {
    // With the fixed widths, the row is 220 + 12 + 260 = 492dp wide.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        KpiCard(
            label = "Umsatz September",
            value = "18.420,00 €",
            icon = "trending_up",
            delta = "+12,3 %",
            tone = RdTone.Green,
            sub = "ggü. August",
            modifier = Modifier.widthDp(220),
        )
        SectionCard(
            title = "Bankkonten",
            modifier = Modifier.widthDp(260),
            subtitle = "Sparkasse Leipzig",
        ) {
            BankRow(label = "Sparkasse Leipzig")
        }
    }
}

// A data table filled with sample invoice rows.
@Composable
internal fun TableGallery() {
    data class Row(val no: String, val customer: String, val amount: String, val status: String, val tone: RdTone)
    val rows = listOf(
        Row("RE-2026-0142", "Hofmann Bau GmbH", "3.230,50 €", "Offen", RdTone.Amber),
        Row("RE-2026-0141", "Praxis Dr. Lehmann", "890,00 €", "Bezahlt", RdTone.Green),
        Row("RE-2026-0140", "Schmidt & Partner", "1.450,00 €", "Überfällig", RdTone.Red),
    )
    // The fixed columns take 140 + 120 + 140 = 400dp of the 640dp table. The weighted Kunde column
    // gets the rest, so long names are cut to one line with an ellipsis.
    val columns: List<RdColumn<Row>> = listOf(
        RdColumn("Nummer", RdColumnWidth.Fixed(140.dp)) { row ->
            Mono(row.no, color = RdColors.LinkBlue, style = RdTypography.MonoSmall)
        },
        RdColumn("Kunde", RdColumnWidth.Weighted()) { row ->
            Text(
                row.customer,
                style = RdTypography.BodySmall,
                color = RdColors.Fg,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        },
        RdColumn("Brutto", RdColumnWidth.Fixed(120.dp), align = TextAlign.End) { row ->
            Mono(row.amount)
        },
        RdColumn("Status", RdColumnWidth.Fixed(140.dp)) { row ->
            Badge(text = row.status, tone = row.tone)
        },
    )
    DataTable(
        columns = columns,
        rows = rows,
        modifier = Modifier.widthDp(640).heightDp(220),
        rowKey = { it.no },
        footer = {
            Row(Modifier.fillMaxWidth().padding(horizontal = RdSpacing.S4, vertical = RdSpacing.S3)) {
                // The count comes from rows itself, so the three samples read "Zeige 1–3 von 3".
                Text(
                    "Zeige 1–${rows.size} von ${rows.size}",
                    style = RdTypography.Caption,
                    color = RdColors.Fg3,
                )
            }
        },
    )
}
