package de.jalletix.app.screens.analysis

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jalletix.domain.reporting.AnalysisData
import de.jalletix.domain.reporting.ReportFormat
import de.jalletix.ui.components.KpiCard
import de.jalletix.ui.components.RdTone
import kotlin.math.abs

// Two rows of key figure cards: revenue, expenses and profit, then margin, payment days and receivables.
@Composable
private fun KpiTiles(d: AnalysisData) {
    val k = d.kpis
    val hasCmp = d.compareRange != null
    val vs = if (hasCmp) "ggü. Vorjahreszeitraum" else "ohne Vergleich"

        // IntrinsicSize.Min with fillMaxHeight gives every card in the row the height of the
        // tallest one.
        Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        val (rt, rtone) = changeTag(k.revenueCents, k.prevRevenueCents, true)
        KpiCard(if (k.includesVat) "Umsatz (inkl. USt)" else "Umsatz (netto)", ReportFormat.money(k.revenueCents), "trending_up", rt, rtone, vs, Modifier.weight(1f).fillMaxHeight())
        // Expenses are the only figure that passes false as the third argument.
        val (et, etone) = changeTag(k.expenseCents, k.prevExpenseCents, false)
        KpiCard("Ausgaben", ReportFormat.money(k.expenseCents), "shopping_bag", et, etone, vs, Modifier.weight(1f).fillMaxHeight())
        val (pt, ptone) = changeTag(k.profitCents, k.prevProfitCents, true)
        KpiCard(if (k.profitCents >= 0) "Gewinn" else "Verlust", ReportFormat.money(k.profitCents), "savings", pt, ptone, vs, Modifier.weight(1f).fillMaxHeight())
    }
        Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // Umsatzrendite mit Veränderung in Prozentpunkten gegenüber dem Vergleichszeitraum.
        val margin = k.marginTenths; val pm = k.prevMarginTenths
        // The change in percentage points exists only when both margins are known. Otherwise the
        // card shows "–" in gray.
        val dpp = if (margin != null && pm != null) margin - pm else null
        // The sign is prepended separately, so the value is formatted unsigned with " %" removed.
        // For example, 98 tenths against 125 gives −27, shown as the minus sign, then 2.7, then "
        // Pkt.".
        KpiCard("Umsatzrendite", margin?.let { ReportFormat.tenthsPercent(it) } ?: "–", "percent",
            dpp?.let { (if (it >= 0) "+" else "−") + ReportFormat.tenthsPercent(abs(it)).removeSuffix(" %") + " Pkt." } ?: "–",
            dpp?.let { if (it >= 0) RdTone.Green else RdTone.Red } ?: RdTone.Gray,
            "Gewinn je Euro Umsatz", Modifier.weight(1f).fillMaxHeight())
        // Zahlungsdauer: Ø Tage bis zum Zahlungseingang, Ziel höchstens 45 Tage.
        val pd = k.paymentDays; val ppd = k.prevPaymentDays
        // A change is shown only when both current and previous days are known, and 0 shows as "±0
        // Tage". The tone compares only the current days against 45.
        KpiCard("Zahlungsdauer", pd?.let { "$it Tage" } ?: "–", "schedule",
            ppd?.let { prev -> pd?.let { cur ->
                val d = cur - prev
                (if (d > 0) "+" else if (d < 0) "−" else "±") + "${abs(d)} Tage"
            } } ?: "Ziel ≤ 45",
            if (pd == null) RdTone.Gray else if (pd <= 45) RdTone.Green else RdTone.Red,
            "Ø bis zum Zahlungseingang", Modifier.weight(1f).fillMaxHeight())
        // Offene Forderungen mit dem überfälligen Anteil.
        KpiCard("Offene Forderungen", ReportFormat.money(k.openReceivablesCents), "hourglass_top",
            ReportFormat.money(k.overdueCents), if (k.overdueCents > 0) RdTone.Red else RdTone.Green,
            "davon überfällig", Modifier.weight(1f).fillMaxHeight())
    }
}
