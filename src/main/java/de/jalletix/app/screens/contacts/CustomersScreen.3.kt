package de.jalletix.app.screens.contacts

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.core.format.GermanFormat
import de.jalletix.domain.contacts.CustomerTimelineQuery
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import kotlin.time.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

/** Row of three key figures for the customer: net revenue of the current year, open amount, average payment days. */
@Composable
private fun CustomerKpis(state: CustomersUiState) {
    // The year comes from the device's current date in its system time zone, and the same value
    // feeds both the KPI query and the tile label. Around New Year the figures can therefore
    // depend on the device's zone.
    val year = Clock.System.todayIn(TimeZone.currentSystemDefault()).year
    val k = CustomerTimelineQuery.kpis(state.timeline, year)
    val colors = RdTheme.colors
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        SimpleTile(label = "Umsatz $year netto", value = GermanFormat.money(k.revenueNet), modifier = Modifier.weight(1f))
        // The open amount is shown in the red tone whenever it is non-zero, even for small
        // remainders. Only exactly zero gets the ok colour.
        SimpleTile(
            label = getContactsStrings().kpiOpenAmount, value = GermanFormat.money(k.open), modifier = Modifier.weight(1f),
            valueColor = if (k.open.isZero()) colors.okIcon else colors.toneRedFg,
        )
        // A null average shows a dash instead of a number.
        SimpleTile(
            label = getContactsStrings().kpiPaymentDays,
            value = k.avgPaymentDays?.let { "$it Tage" } ?: "—",
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * A null valueColor falls back to the theme's ink colour.
 */
@Composable
private fun SimpleTile(label: String, value: String, modifier: Modifier = Modifier, valueColor: androidx.compose.ui.graphics.Color? = null) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    Column(
        modifier = modifier
            .border(BorderStroke(1.dp, colors.borderDivider), RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        BasicText(text = label, style = typography.small.copy(color = colors.muted, fontSize = 12.sp))
        Spacer(Modifier.height(4.dp))
        // "tnum" selects tabular figures, so digits keep equal widths across the tiles.
        BasicText(
            text = value,
            style = typography.body.copy(color = valueColor ?: colors.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum"),
        )
    }
}
