/*
 * Renders one synced bank account as a dashboard card. A header row holds the account name and a
 * "synced" tag, followed by the masked IBAN, a balance label and the formatted balance. A last
 * line with the sync date appears only when a sync timestamp exists. Fixed-size spacers set the
 * vertical gaps between these blocks.
 */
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
            // Weight 1f lets the name take all the width the tag leaves, which keeps the tag
            // pinned to the row's right edge.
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
        // The raw IBAN is shown only after passing through FdvFormat.maskIban.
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
        // The balance is handed over in cents to dashboardFormat.money for formatting.
        BasicText(
            dashboardFormat.money(bank.balanceCents),
            style =
                t.numericLarge
                    .copy(color = c.ink, fontWeight = FontWeight.Bold)
                    .tabularNums(),
        )
        // When syncedAtIso is null, neither this spacer nor the sync-date line is drawn.
        bank.syncedAtIso?.let {
            Spacer(Modifier.size(8.dp))
            // take(10) keeps the leading yyyy-MM-dd part of an ISO-8601 timestamp and drops the
            // time. A string shorter than ten characters is passed on whole.
            BasicText(
                s.bankSyncedAt(dashboardFormat.date(it.take(10))),
                style = t.label.copy(color = c.text4),
            )
        }
    }
}
