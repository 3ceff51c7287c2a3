package de.jalletix.app.screens.sales

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.LocalRdColors
import de.jalletix.ui.theme.LocalRdTypography

/**
 * Card with the e-invoice check: a title with the export format, followed by one row per
 * check result with a tone-dependent icon, a title and a body text.
 */
@Composable
private fun EInvoiceCheckCard(state: SalesEditorUiState) {
    val typography = LocalRdTypography.current
    val colors = LocalRdColors.current
    val format = state.printFormat
    // Zero elevation draws the card flat, so only the container colour sets it apart from the
    // background.
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = colors.card), elevation = CardDefaults.cardElevation(defaultElevation = 0.dp), shape = RoundedCornerShape(8.dp)) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // `SpaceBetween` pushes the format label to the right edge, away from the title.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BasicText(salesStrings.einvoiceCheckTitle, style = typography.cardTitle.copy(color = colors.ink, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold))
                BasicText(salesStrings.einvoiceFormatLabel(format.name), style = typography.caption.copy(color = colors.muted, fontSize = 11.5.sp))
            }
            // Checks are drawn in list order. An empty list leaves only the header row.
            for (check in state.checks) {
                val tone = check.tone
                // This `when` has no `else` branch, so it must cover every `CheckTone` value.
                // Adding a tone breaks the build here until it gets an icon and tint.
                val (icon: String, tint: Color) = when (tone) {
                    CheckTone.Ok -> "check_circle" to colors.okIcon
                    CheckTone.Warn -> "warning" to colors.warnIcon
                    CheckTone.Error -> "error" to colors.toneRedFg
                    CheckTone.Info -> "info" to colors.muted
                }
                // Top alignment keeps the icon level with the title line when the body wraps onto
                // several lines.
                Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                    Icon(icon, size = 17.dp, tint = tint, filled = true)
                    Column {
                        BasicText(check.title, style = typography.small.copy(color = colors.ink, fontSize = 12.5.sp, fontWeight = FontWeight.Medium))
                        BasicText(check.body, style = typography.caption.copy(color = colors.muted, fontSize = 11.5.sp))
                    }
                }
            }
        }
    }
}
