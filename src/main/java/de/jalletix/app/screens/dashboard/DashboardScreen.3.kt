/*
 * Two private dashboard composables that draw from RdTheme colors and typography: KpiTile builds a
 * card with a tinted icon chip, a label and one amount, while ChartLegend pairs a small color
 * swatch with a muted caption.
 */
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
    // testTag defaults to null and goes unchanged to RdCard, along with 16dp padding on every
    // side.
    RdCard(modifier = modifier, contentPadding = PaddingValues(16.dp), testTag = testTag) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The 22dp chip tints the tile color to 14% alpha on dark themes and 12% on light
            // ones, while the 13dp icon keeps full color, leaving 4.5dp around it.
            Box(
                modifier = Modifier.size(22.dp).clip(RectangleShape).background(if (colors.isDark) color.copy(alpha = 0.14f) else color.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) { Icon.Material(icon, color = color, contentDescription = null, modifier = Modifier.size(13.dp)) }
            // The label sits 8dp right of the chip, centered vertically with it.
            OverlineText(label)
        }
        // The amount style keeps its amount typography but takes ink color and 19sp, with 8dp
        // above to clear the chip row.
        BasicText(
            value,
            maxLines = 1,
            style = typography.amount.copy(color = colors.ink, fontSize = 19.sp),
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}

/**
 * Legend entry: an 8dp swatch in the series color, 6dp from a 12sp muted caption.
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
