package de.jalletix.app.screens.dashboard

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import de.jalletix.app.navigation.Navigator
import de.jalletix.domain.reporting.DashboardData
import de.jalletix.ui.components.Card
import de.jalletix.ui.components.RdTone
import de.jalletix.ui.theme.RdTheme

// ---- internals ----

// Background and foreground colour for a tone.
@Composable
private fun toneColors(tone: RdTone): Pair<Color, Color> {
    val c = RdTheme.colors
    // With no else branch, this when must cover every RdTone, so adding a tone fails to compile
    // until it gets a pair here.
    return when (tone) {
        RdTone.Gray -> c.toneGrayBg to c.toneGrayFg
        RdTone.Blue -> c.toneBlueBg to c.toneBlueFg
        RdTone.Amber -> c.toneAmberBg to c.toneAmberFg
        RdTone.Green -> c.toneGreenBg to c.toneGreenFg
        RdTone.Red -> c.toneRedBg to c.toneRedFg
        // Purple has no tone pair of its own and borrows the accent colours, so changing the
        // accent also changes Purple badges.
        RdTone.Purple -> c.accentSoft to c.accentText
    }
}

@Composable
private fun TasksCard(
    data: DashboardData,
    navigator: Navigator,
    modifier: Modifier,
) {
    val c = RdTheme.colors
    val t = RdTheme.typography
    val s = dashboardStrings
    Card(modifier, padding = 18.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the title all width left in the row, pushing anything added after it
            // to the right edge.
            Text(s.tasksTitle, style = t.body, modifier = Modifier.weight(1f))
        }
    }
}
