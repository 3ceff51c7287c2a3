/*
 * Two generic composables draw single-choice selectors, a segmented control and a row of pill
 * tabs, with colors and typography read from LocalRdColors and LocalRdTypography. Neither keeps
 * state: each compares every option to `selected`, styles the match and reports a click through
 * `onSelect`, so the caller must pass the new value back as `selected` before the highlight moves.
 */
package de.jalletix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.LocalRdColors
import de.jalletix.ui.theme.LocalRdTypography

/** Segmented control (12px, track) — design primitives. */
@Composable
fun <T> SegmentedControl(
    options: List<T>,
    selected: T,
    onSelect: (T) -> Unit,
    label: (T) -> String,
    modifier: Modifier = Modifier,
) {
    val c = LocalRdColors.current
    val t = LocalRdTypography.current
    Row(
        modifier = modifier
            .background(c.segmentedTrack, RoundedCornerShape(8.dp))
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The match uses `==`, so equal values all show as selected, and if no option equals
        // `selected` none is highlighted.
        options.forEach { o ->
            val sel = o == selected
            // The shadow is added only for the selected segment and comes before the background,
            // so it sits behind the surface fill; `clip = false` keeps it visible. Padding comes
            // after `rdClickable`, so the padding lies inside the click target.
            Row(
                modifier = Modifier
                    .then(if (sel) Modifier.shadow(1.dp, RoundedCornerShape(6.dp), clip = false) else Modifier)
                    .background(if (sel) c.surface else Color.Transparent, RoundedCornerShape(6.dp))
                    .rdClickable(
                        shape = RoundedCornerShape(6.dp),
                        role = Role.RadioButton,
                        selected = sel,
                        onClick = { onSelect(o) },
                    )
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The font size is fixed at 12sp whatever `t.small` holds, and the text color
                // stays `c.ink` in both states; only the weight shows the selection.
                BasicText(
                    text = label(o),
                    style = t.small.copy(
                        fontSize = 12.sp,
                        fontWeight = if (sel) FontWeight.Medium else FontWeight.Normal,
                        color = c.ink,
                    ),
                )
            }
        }
    }
}

/** Filter pills (30px, ink) — design primitives. */
data class PillTab<T>(val value: T, val label: String, val count: Int? = null)

/**
 * Each tab is 30dp high. The selected tab gets an ink fill with white text, and the others are
 * transparent with `text2` text. Tabs are passed `Role.Tab`, while segments are passed
 * `Role.RadioButton`.
 */
@Composable
fun <T> PillTabs(
    tabs: List<PillTab<T>>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = LocalRdColors.current
    val t = LocalRdTypography.current
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        tabs.forEach { tab ->
            val sel = tab.value == selected
            Row(
                modifier = Modifier
                    .height(30.dp)
                    .background(if (sel) c.ink else Color.Transparent, RoundedCornerShape(7.dp))
                    .rdClickable(
                        shape = RoundedCornerShape(7.dp),
                        role = Role.Tab,
                        selected = sel,
                        onClick = { onSelect(tab.value) },
                    )
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BasicText(
                    text = tab.label,
                    style = t.body.copy(
                        fontWeight = if (sel) FontWeight.Medium else FontWeight.Normal,
                        color = if (sel) Color.White else c.text2,
                    ),
                )
                // The count badge appears only when `count` is non-null, so a zero count still
                // shows as "0". Its color is dimmed with alpha 0.8 when selected and 0.65
                // otherwise.
                tab.count?.let {
                    BasicText(
                        text = it.toString(),
                        style = t.monoSmall.copy(
                            fontSize = 11.sp,
                            color = if (sel) Color.White.copy(alpha = .8f) else c.text2.copy(alpha = .65f),
                        ),
                    )
                }
            }
        }
    }
}
