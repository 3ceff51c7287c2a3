package de.jalletix.app.screens.analysis

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import de.jalletix.ui.theme.RdTheme

// Draws a proportional bar of the positive slices with a legend laid out in a flow row below it.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SegmentBar(
    slices: List<Slice>,
    modifier: Modifier = Modifier,
    valueText: (Slice) -> String = { formatEuros(it.cents) },
) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    // Negative amounts count as zero, so they never shrink the total. For example, slices of 300,
    // 100 and -50 cents give a total of 400 and bar weights of 0.75 and 0.25.
    val total = slices.sumOf { it.cents.coerceAtLeast(0L) }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(16.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(colors.progressTrack),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Modifier.weight rejects weights that are zero or less, so with no positive total
            // only the empty track is drawn, and there is no division by zero.
            if (total > 0L) {
                // Only slices above zero get a segment. The others would produce a weight of zero
                // or below.
                slices.filter { it.cents > 0 }.forEach { s ->
                    Box(
                        modifier = Modifier
                            .weight(s.cents.toFloat() / total)
                            .height(16.dp)
                            .background(s.color),
                    )
                }
            }
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The legend lists every slice, including zero and negative ones that have no segment
            // in the bar.
            slices.forEach { s ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .clip(RoundedCornerShape(5.dp))
                            .background(s.color),
                    )
                    Text(
                        text = "${s.label} ${valueText(s)}",
                        style = typography.label.copy(color = colors.textPrimary),
                    )
                }
            }
        }
    }
}
