package de.jalletix.app.screens.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.navigation.TaxTab
import de.jalletix.core.format.GermanFormat
import de.jalletix.domain.reporting.DashboardKpis
import de.jalletix.domain.reporting.ReportFormat
import de.jalletix.domain.tax.TaxPeriodStatus
import de.jalletix.ui.components.RdTone
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.components.Tag
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography
import kotlin.math.abs

@Composable
private fun VatCardContent(
    kpis: DashboardKpis,
    strings: DashboardStringsSpec,
    typography: RdTypography,
    colors: RdColors,
    navigator: Navigator,
    periodLabel: String,
) {
    // fillMaxHeight gives the weighted spacer below free height to take, so the button sits at the
    // card's bottom edge.
    Column(
        modifier = Modifier.fillMaxHeight(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicText(
                text = strings.vatTitle(periodLabel),
                style = typography.sectionTitle.copy(color = colors.ink, fontWeight = FontWeight.SemiBold),
            )
            // The status tag only appears when VAT is required. Of the three statuses, only OPEN
            // shows the due date.
            if (kpis.vatRequired) {
                when (kpis.vatStatus) {
                    TaxPeriodStatus.OPEN -> Tag(strings.vatDue(GermanFormat.dateShort(kpis.vatDue)), RdTone.Amber)
                    TaxPeriodStatus.PREPARED -> Tag(strings.vatPrepared, RdTone.Green)
                    TaxPeriodStatus.EXPORTED -> Tag(strings.vatExported, RdTone.Green)
                }
            }
        }

        if (!kpis.vatRequired) {
            BasicText(
                text = strings.vatNotRequired,
                style = typography.body.copy(color = colors.text3),
            )
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                AmountLine(strings.vatOutput, ReportFormat.money(kpis.vatOutputCents))
                // Input VAT is negated so it reads as a deduction from the output VAT line above
                // it.
                AmountLine(strings.vatInput, ReportFormat.money(-kpis.vatInputCents))
                Box(Modifier.fillMaxWidth().height(1.dp).background(colors.borderDivider))
                // A negative payable amount is a refund. The label switches and abs drops the
                // sign, so -6000 cents appears under the refund label as the amount for 6000
                // cents.
                val payable = kpis.vatPayableCents
                AmountLine(
                    label = if (payable < 0) strings.vatRefund else strings.vatPayable,
                    value = ReportFormat.money(abs(payable)),
                    bold = true,
                )
            }
        }

        // pushes the action to the bottom of the card
        Box(Modifier.weight(1f))

        // The button shows even when VAT is not required. It always opens the Ustva tab.
        SecondaryButton(
            label = strings.vatPrepare,
            onClick = { navigator.push(Route.Tax(TaxTab.Ustva)) },
            modifier = Modifier.fillMaxWidth(),
            trailingIcon = "arrow_forward",
        )
    }
}
