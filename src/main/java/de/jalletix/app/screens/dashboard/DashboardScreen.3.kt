package de.jalletix.app.screens.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.app.navigation.Navigator
import de.jalletix.app.navigation.Route
import de.jalletix.app.navigation.SalesDocumentType
import de.jalletix.ui.components.PrimaryButton
import de.jalletix.ui.components.SecondaryButton
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.localRdPlatform
import kotlinx.datetime.LocalDate

// Page header: the date line, the greeting and the import and new-invoice buttons.
@Composable
private fun Header(today: LocalDate, state: DashboardUiState, navigator: Navigator) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    val platform = localRdPlatform.current
    // Indexing by ordinal assumes weekdays starts with Monday and has 7 entries, and months starts
    // with January and has 12. Shorter lists throw. For example, a Tuesday in March reads
    // weekdays[1] and months[2].
    val dateLine = "${dashboardStrings.weekdays[today.dayOfWeek.ordinal]}, ${today.day}. " +
        "${dashboardStrings.months[today.month.ordinal]} ${today.year}"
    // Hours 0–10 get the morning greeting, 11–17 the day greeting, and 18 onward the evening one.
    // The hour comes from state, not from today.
    val greeting = when {
        state.hourOfDay < 11 -> dashboardStrings.greetingMorning
        state.hourOfDay < 18 -> dashboardStrings.greetingDay
        else -> dashboardStrings.greetingEvening
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom,
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            BasicText(dateLine, style = typography.body.copy(color = colors.muted, fontSize = 13.sp))
            // The name and its comma are appended only when a first name is present.
            BasicText(
                if (state.ownerFirstName != null) "$greeting, ${state.ownerFirstName}" else greeting,
                style = typography.pageTitle.copy(color = colors.ink),
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            SecondaryButton(
                text = dashboardStrings.importStatement,
                onClick = { navigator.push(Route.BankImportWizard) },
                leadingIcon = "upload_file",
            )
            // The shortcut hint comes from the platform, so the label can differ between
            // platforms.
            PrimaryButton(
                text = dashboardStrings.newInvoice,
                onClick = { navigator.push(Route.SalesDocumentEditor(SalesDocumentType.Invoice)) },
                leadingIcon = "add",
                shortcutHint = platform.shortcuts.new,
            )
        }
    }
}

/**
 * One tile: a colored icon chip, an overline label and a big number that never wraps.
 */
@Composable
private fun KpiTile(
    icon: String,
    color: Color,
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    testTag: String? = null,
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    RdCard(modifier = modifier, contentPadding = PaddingValues(16.dp), testTag = testTag) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The tint is a little stronger in the dark theme (0.14 against 0.12) so the chip
            // stays visible on dark cards.
            Box(
                modifier = Modifier.size(22.dp).clip(RectangleShape).background(if (colors.isDark) color.copy(alpha = 0.14f) else color.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) { Icon.Material(icon, color = color, contentDescription = null, modifier = Modifier.size(13.dp)) }
            OverlineText(label)
        }
        // A single line keeps tiles in a row the same height when a long amount appears.
        BasicText(
            value,
            maxLines = 1,
            style = typography.amount.copy(color = colors.ink, fontSize = 19.sp),
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}

/**
 * Legend entry with an 8dp square swatch in the series color beside a muted label.
 */
@Composable
private fun ChartLegend(color: Color, label: String) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(8.dp).clip(RectangleShape).background(color))
        BasicText(label, style = typography.body.copy(color = colors.muted, fontSize = 12.sp))
    }
}
