package de.jalletix.app.screens.banking

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.core.format.GermanFormat
import de.jalletix.data.Bank_account
import de.jalletix.domain.banking.BankAccountView
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.tabularNums

/** Account card: name/bank, IBAN, balance, activity line and actions. */
@Composable
private fun AccountCard(
    view: BankAccountView,
    viewModel: AccountsViewModel,
    onShow: (String) -> Unit,
) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    val account = view.account
    // Inactive accounts are drawn at 60% opacity. Alpha only changes drawing, so every action
    // button stays clickable, including "Aktivieren".
    Column(
        modifier =
            Modifier.fillMaxWidth()
                .alpha(if (account.active) 1f else 0.6f)
                .background(c.surface, RoundedCornerShape(12.dp))
                .border(1.dp, c.borderCard, RoundedCornerShape(12.dp))
                .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) gives the name column only the width left after the pill. The pill keeps
            // its full size and long names or bank names are cut with an ellipsis.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                BasicText(
                    text = account.name,
                    style = t.cardTitle.copy(color = c.ink, fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A blank bank name is treated like null, so no empty line is left under the
                // title.
                account.bank_name?.takeIf { it.isNotBlank() }?.let { bank ->
                    BasicText(
                        text = bank,
                        style = t.small.copy(color = c.muted),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Only inactive accounts get a pill. Active ones show nothing here.
            if (!account.active) {
                TonePill(
                    label = "Inaktiv",
                    tone = TonePair(c.toneGrayBg, c.toneGrayFg),
                )
            }
        }

        // IBAN in display formatting.
        account.iban?.takeIf { it.isNotBlank() }?.let { iban ->
            BasicText(
                text = GermanFormat.iban(iban),
                modifier =
                    Modifier.fillMaxWidth()
                        .background(c.subtle, RoundedCornerShape(7.dp))
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                style = t.monoSmall.copy(color = c.text2),
                maxLines = 1,
            )
        }

        // Tabular figures give every digit the same width, so balances line up from card to card.
        BasicText(
            text = GermanFormat.money(view.balance),
            style =
                tabularNums(t.pageTitle).copy(
                    color = c.ink,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
        )

        BasicText(
            text = BankingStrings.accountCounts(view.transactionCount, view.openCount),
            style = t.caption.copy(color = c.muted),
        )

        // listOfNotNull drops a missing number or name, so only the present parts are joined.
        // Number "1200" with no name gives "1200", and with name "Bank" gives "1200 Bank". If both
        // are null the result is empty and the line is hidden.
        val ledger = listOfNotNull(view.ledgerNumber, view.ledgerName).joinToString(" ")
        // isNotBlank rather than isNotEmpty, so that two empty strings joined into " " also hide
        // the line.
        if (ledger.isNotBlank()) {
            BasicText(
                text = "Buchungskonto $ledger",
                style = t.caption.copy(color = c.muted),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            AccountCardActions(onShow = onShow, account = account, viewModel = viewModel, scope = this)
        }
    }
}

@Composable
private fun AccountCardActions(
    onShow: (String) -> Unit,
    account: Bank_account,
    viewModel: AccountsViewModel,
    scope: FlowRowScope,
) {
    // The buttons are emitted as children of the caller's FlowRow and wrap onto new lines when the
    // card is narrow.
    with(scope) {
        GhostButton(
            label = "Transaktionen",
            onClick = { onShow("banking") },
            size = ButtonSize.Sm,
        )
        GhostButton(
            label = "Anzeigen",
            onClick = { onShow("banking") },
            size = ButtonSize.Sm,
        )
        GhostButton(
            label = "Bearbeiten",
            onClick = { viewModel.openEdit(account) },
            size = ButtonSize.Sm,
        )
        GhostButton(
            label = "Buchungskonto",
            onClick = { viewModel.openLedger(account) },
            size = ButtonSize.Sm,
        )
        // The label names the opposite of the current state, which toggleActive switches to.
        GhostButton(
            label = if (account.active) "Deaktivieren" else "Aktivieren",
            onClick = { viewModel.toggleActive(account) },
            size = ButtonSize.Sm,
        )
        GhostButton(
            label = "Löschen",
            variant = ButtonVariant.Danger,
            onClick = { viewModel.askDelete(account) },
            size = ButtonSize.Sm,
        )
    }
}
