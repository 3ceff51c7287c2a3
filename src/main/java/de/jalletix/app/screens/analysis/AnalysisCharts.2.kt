package de.jalletix.app.screens.analysis

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import de.jalletix.ui.theme.RdTheme

// Draws the legend of the chart series as a wrapping row of entries,
// using the theme colors and typography.
@Composable
fun SeriesLegend(series: List<ChartSeries>, modifier: Modifier = Modifier) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // Entries wrap onto new lines when width runs out, spaced 14dp apart and 4dp between lines.
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Entries follow list order; an empty list leaves the row empty.
        series.forEach { s ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 3.dp)) {
                // A series without its own color falls back to the theme accent, so several
                // uncolored series show identical dots.
                val seriesColor = s.color ?: colors.accent
                Spacer(
                    modifier = Modifier.size(10.dp).clip(CircleShape).background(seriesColor),
                )
                Spacer(Modifier.width(5.dp))
                Text(s.label, style = typography.bodySmall, color = colors.inkSoft)
            }
        }
    }
}
