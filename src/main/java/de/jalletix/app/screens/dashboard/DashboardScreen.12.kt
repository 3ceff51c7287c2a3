package de.jalletix.app.screens.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.core.format.GermanFormat
import de.jalletix.domain.reporting.BankCard
import de.jalletix.domain.reporting.ReportFormat
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography
import de.jalletix.ui.theme.tabularNums

// Content of the bank card: its title, the account balances or the total,
// and the import and matching status lines.
@Composable
private fun bankCardContent(
    strings: DashboardStringsSpec,
    typography: RdTypography,
    colors: RdColors,
    bank: BankCard,
    cardScope: ColumnScope,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        BasicText(
            text = strings.bankTitle,
            style =
                typography.sectionTitle.copy(
                    color = colors.ink,
                    fontWeight = FontWeight.SemiBold,
                ),
        )
        // Three layouts by account count: a placeholder for none, full detail for one, and a total
        // plus per-account list for two or more.
        if (bank.accounts.isEmpty()) {
            BasicText(
                text = strings.bankNone,
                style = typography.body.copy(color = colors.muted),
            )
        } else if (bank.accounts.size == 1) {
            val account = bank.accounts.first()
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                BasicText(
                    text =
                        listOfNotNull(account.bankName, account.name).joinToString(" · "),
                    style = typography.body.copy(color = colors.text3, fontSize = 12.5.sp),
                )
                BasicText(
                    text = ReportFormat.money(account.balanceCents),
                    style = typography.kpiValue.copy(color = colors.ink).tabularNums(),
                )
                BasicText(
                    text = GermanFormat.iban(account.iban),
                    style =
                        typography.monoSmall.copy(
                            color = colors.muted,
                            fontSize = 11.5.sp,
                        ),
                )
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                BasicText(
                    text = strings.bankTotal,
                    style = typography.body.copy(color = colors.text3, fontSize = 12.5.sp),
                )
                // The total comes from bank.totalCents as given and is not summed from the listed
                // accounts here. It is shown only when there are at least two accounts.
                BasicText(
                    text = ReportFormat.money(bank.totalCents),
                    style = typography.kpiValue.copy(color = colors.ink).tabularNums(),
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                for (account in bank.accounts) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // weight(1f) gives the name all width the balance leaves, and one
                        // ellipsized line keeps a long name from pushing the balance out of view
                        // or wrapping the row.
                        BasicText(
                            text = account.name,
                            modifier = Modifier.weight(1f),
                            style = typography.small.copy(color = colors.text3),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        BasicText(
                            text = ReportFormat.money(account.balanceCents),
                            style =
                                typography.small.copy(color = colors.ink).tabularNums(),
                        )
                    }
                }
            }
        }
        // The 1 dp rule separates the balance block from the import and matching status rows in
        // every branch.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(colors.borderDivider),
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            BasicText(
                text = strings.bankLastImport,
                style = typography.body.copy(color = colors.text3, fontSize = 12.5.sp),
            )
            // Without an import date the whole value falls back to bankNoImport, so the format is
            // never shown on its own. A null format is dropped, leaving just the date with no
            // trailing separator.
            BasicText(
                text =
                    bank.lastImportDate?.let { d ->
                        listOfNotNull(
                            GermanFormat.date(d),
                            bank.lastImportFormat,
                        ).joinToString(" · ")
                    }
                        ?: strings.bankNoImport,
                style = typography.body.copy(color = colors.ink, fontSize = 12.5.sp),
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            BasicText(
                text = strings.bankUnmatched,
                style = typography.body.copy(color = colors.text3, fontSize = 12.5.sp),
            )
            BasicText(
                text = strings.bankUnmatchedCount(bank.unmatchedCount),
                style =
                    typography.body.copy(
                        color = colors.ink,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Medium,
                    ),
            )
        }
    }
}
