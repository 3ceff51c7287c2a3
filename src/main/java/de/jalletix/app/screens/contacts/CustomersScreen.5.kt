package de.jalletix.app.screens.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.jalletix.domain.contacts.TimelineEvent
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme

// Draws the customer timeline: one row per event with an icon, a title, a date and an optional amount.
@Composable
private fun CustomerTimeline(events: List<TimelineEvent>) {
    val colors = RdTheme.colors
    val typography = RdTheme.typography
    Column {
        events.forEachIndexed { index, event ->
            val (iconName, bgColor, fgColor) = timelineIconAndTone(event, colors)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Der Punkt hat feste Breite, damit die Linie unter ihm exakt mittig verläuft.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        modifier = Modifier
                            .size(30.dp)
                            .background(bgColor, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(name = iconName, size = 16.dp, color = fgColor)
                    }
                    // The connector is drawn only below non-last dots, so the timeline ends at the
                    // final event instead of trailing past it. Its weight makes it stretch over
                    // the height left below the dot.
                    if (index != events.lastIndex) {
                        Box(
                            modifier = Modifier
                                .width(1.dp)
                                .weight(1f)
                                .background(colors.borderDivider)
                        )
                    }
                }
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .padding(top = 5.dp, bottom = if (index != events.lastIndex) 16.dp else 0.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // The weight and end padding keep the text column from pushing the amount out;
                    // a long title is cut to one line with an ellipsis instead.
                    Column(modifier = Modifier
                        .weight(1f)
                        .padding(end = 12.dp)) {
                        BasicText(
                            text = timelineTitle(event),
                            style = typography.small.copy(color = colors.ink, fontWeight = FontWeight.Medium),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        BasicText(
                            text = timelineDate(event),
                            style = typography.caption.copy(color = colors.muted),
                            modifier = Modifier.padding(top = 1.dp)
                        )
                    }
                    val amount = timelineAmount(event)
                    // Events with no amount leave the right side empty.
                    if (amount != null) {
                        // "tnum" selects tabular figures so every digit has the same width and
                        // amounts line up from row to row.
                        BasicText(
                            text = amount,
                            style = typography.body.copy(
                                color = colors.ink,
                                fontFeatureSettings = "tnum"
                            )
                        )
                    }
                }
            }
        }
    }
}
