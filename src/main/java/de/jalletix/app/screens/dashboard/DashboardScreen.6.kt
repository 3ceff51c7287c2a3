/*
 * Maps each dashboard task kind to a tone and an icon name, and each tone to a background and
 * foreground colour pair from the theme. taskStyle supplies the tone that toneColors then turns
 * into badge colours.
 */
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

/** UI tone → badge colours (bg, fg). */
@Composable
private fun toneColors(tone: RdTone): Pair<Color, Color> {
    val colors = RdTheme.colors
    // The when has no else branch, so every tone needs its own case here; a new tone fails to
    // compile until it is added.
    return when (tone) {
        RdTone.Good -> colors.goodBg to colors.good
        RdTone.Warn -> colors.warnBg to colors.warn
        // Only Danger has no separate background colour; its background is the danger colour at
        // 16% alpha, so it follows any change to that colour.
        RdTone.Danger -> colors.danger.copy(alpha = 0.16f) to colors.danger
        RdTone.Info -> colors.infoBg to colors.info
        RdTone.Neutral -> colors.surfaceAlt to colors.mutedStrong
        RdTone.Accent -> colors.accentBg to colors.accentStrong
    }
}

/**
 * The icon is held as a name string rather than an icon object.
 */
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
