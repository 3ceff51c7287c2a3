package de.jalletix.app.screens.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.domain.accounting.AgingBucket
import de.jalletix.domain.reporting.AgingRow
import de.jalletix.domain.reporting.BankCard
import de.jalletix.domain.reporting.ReportFormat
import de.jalletix.ui.components.Card
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.tabularNums

/** One aging-bucket row: label, a proportional bar, the amount. */
@Composable
private fun AgingLine(row: AgingRow, max: Long) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    // Every bucket past 1–30 days shares one colour.
    val barColor =
        when (row.bucket) {
            AgingBucket.NOT_DUE -> c.accent
            AgingBucket.DAYS_1_30 -> c.warnIcon
            else -> c.notificationDot
        }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(
            dashboardStrings.agingBucket(row.bucket),
            style = t.body.copy(color = c.text3, fontSize = 12.5.sp),
            modifier = Modifier.width(92.dp),
        )
        // The label and amount have fixed widths and the bar takes the rest, so every row's bar
        // starts and ends at the same x and lengths compare directly.
        Box(
            Modifier
                .weight(1f)
                .height(8.dp)
                .background(c.progressTrack, RoundedCornerShape(4.dp)),
        ) {
            // Amount as a share of the largest bucket, clamped to 0..1: 2500 of 10000 cents gives
            // a quarter-width bar, and negative amounts give no bar. If max is 0, the division
            // yields NaN or infinity rather than throwing, and NaN fails the check below, so no
            // bar is drawn.
            val fraction = (row.cents.toDouble() / max).toFloat().coerceIn(0f, 1f)
            // An empty bucket shows only the track, with no zero-width rounded fill.
            if (fraction > 0f) {
                Box(
                    Modifier
                        .fillMaxWidth(fraction)
                        .fillMaxHeight()
                        .background(barColor, RoundedCornerShape(4.dp)),
                )
            }
        }
        // Tabular digits plus end alignment line up the amounts' digit columns across rows.
        BasicText(
            ReportFormat.money(row.cents),
            style =
                t.body
                    .copy(color = c.ink, fontSize = 12.5.sp, textAlign = TextAlign.End)
                    .tabularNums(),
            modifier = Modifier.width(84.dp),
        )
    }
}

/** A synced bank account: masked IBAN, sync time, current balance. */
@Composable
private fun BankCardView(
    bank: BankCard,
    modifier: Modifier,
) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    val s = dashboardStrings
    Card(modifier = modifier, padding = 18.dp) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicText(
                bank.accountName,
                style = t.body.copy(color = c.text3, fontSize = 13.sp),
                modifier = Modifier.weight(1f),
            )
            Box(
                Modifier
                    .background(c.success.copy(alpha = 0.18f), RoundedCornerShape(Radius.Tag))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            ) {
                BasicText(
                    s.bankSynced,
                    style = t.label.copy(color = c.success, fontSize = 10.5.sp, fontWeight = FontWeight.Medium),
                )
            }
        }
        Spacer(Modifier.size(10.dp))
        BasicText(
            FdvFormat.maskIban(bank.iban),
            style =
                t.numeric.copy(color = c.ink, fontSize = 13.5.sp, fontWeight = FontWeight.Medium).tabularNums(),
        )
        Spacer(Modifier.size(14.dp))
        BasicText(
            s.bankBalance,
            style = t.overline.copy(color = c.text4),
        )
        Spacer(Modifier.size(2.dp))
        BasicText(
            dashboardFormat.money(bank.balanceCents),
            style =
                t.numericLarge
                    .copy(color = c.ink, fontWeight = FontWeight.Bold)
                    .tabularNums(),
        )
        // With no sync time the line and its spacer are left out. take(10) keeps the leading
        // yyyy-MM-dd of an ISO-8601 timestamp and drops the time, while shorter strings pass
        // through whole.
        bank.syncedAtIso?.let {
            Spacer(Modifier.size(8.dp))
            BasicText(
                s.bankSyncedAt(dashboardFormat.date(it.take(10))),
                style = t.label.copy(color = c.text4),
            )
        }
    }
}
