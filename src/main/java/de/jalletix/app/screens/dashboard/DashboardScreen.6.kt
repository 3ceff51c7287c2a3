package de.jalletix.app.screens.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.core.format.GermanFormat
import de.jalletix.domain.reporting.DashboardTask
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.components.rdIsHovered
import de.jalletix.ui.components.rememberRdInteractionSource
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme

@Composable
private fun TaskRow(task: DashboardTask, onClick: () -> Unit) {
    val colors = RdTheme.colors
    val t = RdTheme.typography
    val loc = dashboardStrings
    val style = taskStyle(task.kind)
    val toneColor = toneColors(style.tone)
    val (bg, fg) = toneColor
    // One interaction source feeds both the hover check and the click handler, so the hover fill
    // and the click indication track the same pointer state.
    val interactionSource = rememberRdInteractionSource()
    val isHovered = rdIsHovered(interactionSource)
    // The hover background uses the same 9.dp corners as the click shape, so the hover fill and
    // the click indication line up.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isHovered) colors.hoverList else Color.Transparent, RoundedCornerShape(9.dp))
            .rdClickable(
                interactionSource = interactionSource,
                shape = RoundedCornerShape(9.dp),
                onClick = onClick,
            )
            .padding(horizontal = 10.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .background(bg, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(style.icon, size = 17.dp, tint = fg)
        }
        // weight(1f) gives the text column all the leftover width, which pins the count and
        // chevron to the end. Long subtitles are cut to one line with an ellipsis.
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            BasicText(loc.taskLabel(task.kind), style = t.body.copy(color = colors.ink, fontWeight = FontWeight.Medium))
            BasicText(
                text = loc.taskSub(task.kind, task.subject, task.extra, task.date?.let { GermanFormat.dateShort(it) }),
                style = t.small.copy(color = colors.muted, fontSize = 11.5.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        BasicText(task.count.toString(), style = t.mono.copy(color = colors.ink, fontSize = 12.sp, fontWeight = FontWeight.Medium))
        Icon("chevron_right", size = 16.dp, tint = colors.chevron)
    }
}

/** UI tone → badge colours (bg, fg). */
@Composable
private fun toneColors(tone: RdTone): Pair<Color, Color> {
    val colors = RdTheme.colors
    return when (tone) {
        RdTone.Good -> colors.goodBg to colors.good
        RdTone.Warn -> colors.warnBg to colors.warn
        // Danger has no background token here, so its badge background is the danger colour at 16%
        // alpha.
        RdTone.Danger -> colors.danger.copy(alpha = 0.16f) to colors.danger
        RdTone.Info -> colors.infoBg to colors.info
        RdTone.Neutral -> colors.surfaceAlt to colors.mutedStrong
        RdTone.Accent -> colors.accentBg to colors.accentStrong
    }
}

private class TaskStyle(val tone: RdTone, val icon: String)

/** Tone + icon of a task type. */
private fun taskStyle(kind: de.jalletix.domain.reporting.DashboardTaskKind): TaskStyle = when (kind) {
    de.jalletix.domain.reporting.DashboardTaskKind.OVERDUE -> TaskStyle(RdTone.Danger, "flame")
    de.jalletix.domain.reporting.DashboardTaskKind.DUE_SOON -> TaskStyle(RdTone.Warn, "clock")
    de.jalletix.domain.reporting.DashboardTaskKind.ONGOING_PROJECT -> TaskStyle(RdTone.Info, "arrow_right")
    de.jalletix.domain.reporting.DashboardTaskKind.MISSING_INVOICES -> TaskStyle(RdTone.Accent, "letter")
    de.jalletix.domain.reporting.DashboardTaskKind.OPEN_QUOTE -> TaskStyle(RdTone.Info, "quote")
    de.jalletix.domain.reporting.DashboardTaskKind.COMPLETED -> TaskStyle(RdTone.Neutral, "check")
}
