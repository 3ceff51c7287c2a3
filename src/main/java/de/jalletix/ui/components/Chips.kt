/*
 * Provides small chip, tag and badge composables that take their colors, typography and chip shape
 * from the theme's composition locals. An RdTone resolves to a matching background and foreground
 * pair through bg and fg, and StatusChip and Tag use both so text always sits on its tone's paired
 * background. StatusBadge wraps a StatusChip and adds an optional hint. FilterChip keeps one
 * interaction source for both its hover styling and its click handling. RdBadge skips tones
 * entirely and draws whatever colors the caller passes.
 */
package de.jalletix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.LocalRdColors
import de.jalletix.ui.theme.LocalRdShapes
import de.jalletix.ui.theme.LocalRdTypography
import de.jalletix.ui.theme.RdColors

/**
 * Maps each tone to its background color in the given palette. The when has no else branch, so a
 * new RdTone value needs a case here and in fg, or the code won't compile.
 */
internal fun RdTone.bg(c: RdColors): Color = when (this) {
    RdTone.Gray -> c.toneGrayBg
    RdTone.Blue -> c.toneBlueBg
    RdTone.Amber -> c.toneAmberBg
    RdTone.Green -> c.toneGreenBg
    RdTone.Red -> c.toneRedBg
    RdTone.Purple -> c.tonePurpleBg
}

/**
 * Foreground counterpart of bg, used for text and the status dot.
 */
internal fun RdTone.fg(c: RdColors): Color = when (this) {
    RdTone.Gray -> c.toneGrayFg
    RdTone.Blue -> c.toneBlueFg
    RdTone.Amber -> c.toneAmberFg
    RdTone.Green -> c.toneGreenFg
    RdTone.Red -> c.toneRedFg
    RdTone.Purple -> c.tonePurpleFg
}

/**
 * Status-Chip — Kapsel mit kleinem Farbpunkt, Label 12sp, einzeilig.
 */
@Composable
fun StatusChip(text: String, tone: RdTone, modifier: Modifier = Modifier) {
    val c = LocalRdColors.current
    val t = LocalRdTypography.current
    val fg = tone.fg(c)
    val bg = tone.bg(c)
    // Background comes before padding, so the 20dp capsule fill also covers the 9dp and 3dp
    // insets.
    Row(
        modifier = modifier
            .background(color = bg, shape = RoundedCornerShape(20.dp))
            .padding(horizontal = 9.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 6dp dot uses the foreground color, so it always matches the label's tone.
        Box(
            modifier = Modifier
                .size(6.dp)
                .background(color = fg, shape = CircleShape)
        )
        // softWrap false with maxLines 1 keeps long labels on a single line instead of making the
        // capsule taller.
        BasicText(
            text = text,
            style = t.small.copy(color = fg, fontSize = 12.sp, fontWeight = FontWeight.Medium),
            softWrap = false,
            maxLines = 1
        )
    }
}

/**
 * Tag — kleines Etikett (Kürzel) mit Ton-Hintergrund.
 */
@Composable
fun Tag(text: String, tone: RdTone, modifier: Modifier = Modifier) {
    val c = LocalRdColors.current
    val t = LocalRdTypography.current
    // Uses the theme's chip shape, whereas StatusChip uses a fixed 20dp radius.
    val shape = LocalRdShapes.current.chip
    BasicText(
        text = text,
        modifier = modifier
            .background(tone.bg(c), shape)
            .padding(horizontal = 7.dp, vertical = 2.dp),
        style = t.caption.copy(color = tone.fg(c), fontWeight = FontWeight.Medium)
    )
}

/**
 * FilterChip — selectable chip with tab role for filter groups.
 * Active: ink bg, white text. Inactive: transparent bg, text2 text.
 * Inactive + hover: hoverRow bg.
 */
@Composable
fun FilterChip(text: String, active: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val c = LocalRdColors.current
    val t = LocalRdTypography.current
    // This source is also passed to rdClickable below, so the hover flag and the click handling
    // share one interaction source.
    val src = rememberRdInteractionSource()
    val hovered = rdIsHovered(src)
    // Active takes precedence: an active chip under the pointer stays ink, and hoverRow appears
    // only on inactive chips.
    val bg = when {
        active -> c.ink
        hovered -> c.hoverRow
        else -> Color.Transparent
    }
    val fg = if (active) Color.White else c.text2
    // Padding comes last, so both the 7dp background and the clickable area include the 12dp
    // horizontal insets.
    Row(
        modifier = modifier
            .height(30.dp)
            .background(bg, RoundedCornerShape(7.dp))
            .rdClickable(onClick, role = Role.Tab, selected = active, shape = RoundedCornerShape(7.dp), interactionSource = src)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        BasicText(
            text = text,
            style = t.body.copy(color = fg, fontWeight = if (active) FontWeight.Medium else FontWeight.Normal)
        )
    }
}

/** Status eines Eintrags als [StatusChip]; [hint] erscheint klein daneben. */
@Composable
fun StatusBadge(status: RdTone, label: String, modifier: Modifier = Modifier, hint: String? = null) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        StatusChip(label, status)
        // When hint is null, only the chip is drawn. Otherwise a muted, single-line caption
        // follows it 6dp away.
        if (hint != null) BasicText(hint, style = LocalRdTypography.current.caption.copy(color = LocalRdColors.current.muted), maxLines = 1)
    }
}

/** Kleines Etikett in frei gewählten Farben. */
@Composable
fun RdBadge(label: String, textColor: Color, backgroundColor: Color, modifier: Modifier = Modifier) {
    // The colors come from the caller rather than the tone palette, so this badge does not change
    // when the theme's tone colors change.
    BasicText(
        label,
        modifier.background(backgroundColor, RoundedCornerShape(5.dp)).padding(horizontal = 7.dp, vertical = 2.dp),
        style = LocalRdTypography.current.caption.copy(color = textColor, fontWeight = FontWeight.Medium),
        maxLines = 1,
    )
}
