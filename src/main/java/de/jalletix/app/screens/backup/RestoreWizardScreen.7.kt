package de.jalletix.app.screens.backup

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme

// Draws one selectable mode card with a title, a subtitle and a radio marker.
@Composable
private fun ModeCard(selected: Boolean, title: String, sub: String, onClick: () -> Unit, enabled: Boolean = true) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // When disabled, the click modifier is left out entirely, so taps do nothing, but the selected
    // styling is still drawn. A selected card uses a thicker 1.5dp border instead of 1dp.
    Row(
        Modifier.fillMaxWidth().background(if (selected) colors.selectedRow else colors.surface, RoundedCornerShape(10.dp))
            .border(BorderStroke(if (selected) 1.5.dp else 1.dp, if (selected) colors.ink else colors.borderCard), RoundedCornerShape(10.dp))
            .then(if (enabled) Modifier.rdClickable(onClick = onClick, shape = RoundedCornerShape(10.dp)) else Modifier)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top,
    ) {
        // The row aligns children to the top, so the 2dp top padding keeps the 16dp ring level
        // with the title's first line.
        Box(
            Modifier.padding(top = 2.dp).size(16.dp)
                .border(BorderStroke(1.5.dp, if (selected) colors.ink else colors.borderControl), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // An 8dp dot centered in the 16dp ring leaves 4dp on each side.
            if (selected) Box(Modifier.size(8.dp).background(colors.ink, CircleShape))
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Only the title dims when disabled. The subtitle stays muted either way.
            BasicText(title, style = typography.body.copy(color = if (enabled) colors.ink else colors.textFaint, fontWeight = FontWeight.SemiBold))
            BasicText(sub, style = typography.small.copy(color = colors.muted))
        }
    }
}
