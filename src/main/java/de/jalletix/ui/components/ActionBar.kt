/*
 * Lays out a row of action buttons that fits the width available to it, moving leading actions
 * into a dropdown menu behind an icon button when they do not all fit. Each action's width is
 * estimated from its measured label and shortcut text plus fixed allowances. Those widths are then
 * summed over the trailing actions, with gaps, to decide how many stay direct. Overflowed actions
 * keep their declaration order in the menu, and direct ones render as primary or secondary
 * buttons. The menu's open flag is remembered local state and is cleared before a menu item's
 * handler runs.
 */
package de.jalletix.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.LocalRdColors
import de.jalletix.ui.theme.LocalRdTypography

/**
 * Action-Bar mit Responsive-Overflow-Verhalten: Passen alle Aktionen in die
 * verfügbare Breite, werden sie in Deklarationsreihenfolge direkt als Buttons
 * gerendert. Passen sie nicht, werden von vorne beginnend so viele Aktionen ins
 * Overflow-Menü ("⋯", [RdIconButton]) ausgelagert, bis die verbleibenden
 * direkten Aktionen mit Overflow-Button wieder passen.
 */
@Composable
fun RdActionBar(
    actions: List<RdAction>,
    modifier: Modifier = Modifier,
    gap: Dp = 8.dp,
) {
    val typography = LocalRdTypography.current
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    BoxWithConstraints(modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
        // Breitenschätzung je Aktion: Label + KBD-Hinweis + Padding + ggf. Icon.
        val widths = actions.map { estimateWidth(it, measurer, typography.body, density) }
        // A fixed width reserved for the overflow icon button whenever the menu is needed. It is
        // not measured.
        val overflowButtonWidth = 32.dp

        // Wie viele der letzten Aktionen direkt angezeigt werden – alle,
        // wenn alle passen.
        var visible = actions.size
        // The first check leaves out the overflow button, because when every action fits no button
        // is shown.
        if (needed(actions, widths, gap, visible) > maxWidth) {
            // Once overflow is needed, at least one action must move into the menu. Example: 300dp
            // available, four 90dp actions, 8dp gap. All four need 384dp. Three need 286 + 8 + 32
            // = 326dp, still too wide. Two need 188 + 40 = 228dp, so two stay direct and two
            // overflow.
            visible = actions.size - 1 // ab hier zusätzlich mit Overflow-Button
            // The loop stops at zero, where every action goes into the menu and only the button
            // shows. With an empty list, visible is 0, needed returns 0dp, and nothing is
            // rendered.
            while (visible > 0 && needed(actions, widths, gap, visible) + gap + overflowButtonWidth > maxWidth) {
                visible--
            }
        }
        // The overflow list holds the leading actions and the direct list the trailing ones, so
        // each action lands in exactly one of them.
        val overflow = actions.take(actions.size - visible)
        val direct = actions.drop(actions.size - visible)

        // Survives recomposition, so the menu stays open while the layout is recomputed.
        var menuOpen by remember { mutableStateOf(false) }
        Row(
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (overflow.isNotEmpty()) {
                // Wrapping the button and the menu in one Box anchors the dropdown to the button.
                Box(contentAlignment = Alignment.TopStart) {
                    RdIconButton(
                        icon = "more_horiz",
                        onClick = { menuOpen = true },
                        contentDescription = "Weitere Aktionen",
                    )
                    RdDropdownMenu(
                        expanded = menuOpen,
                        onDismissRequest = { menuOpen = false },
                    ) {
                        overflow.forEach { action ->
                            DropdownMenuItem(
                                text = { RdMenuLabel(action) },
                                // Called from the click handler like the direct buttons, so a modal
                                // file dialog never runs inside a coroutine on Compose's dispatcher.
                                onClick = {
                                    menuOpen = false
                                    action.onClick()
                                },
                                enabled = action.enabled,
                            )
                        }
                    }
                }
            }
            // Direct buttons get the action's handler unchanged, with no menu state involved.
            direct.forEach { action ->
                if (action.primary) {
                    PrimaryButton(
                        label = action.label,
                        onClick = action.onClick,
                        icon = action.icon,
                        shortcut = action.kbdHint,
                        enabled = action.enabled,
                    )
                } else {
                    SecondaryButton(
                        label = action.label,
                        onClick = action.onClick,
                        icon = action.icon,
                        shortcut = action.kbdHint,
                        enabled = action.enabled,
                    )
                }
            }
        }
    }
}

/** Menüeintrag im Overflow-Menü: Icon + Label. */
@Composable
private fun RdMenuLabel(action: RdAction) {
    val colors = LocalRdColors.current
    val typography = LocalRdTypography.current
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (action.icon != null) {
            Icon(name = action.icon, size = 16.dp, tint = colors.text2)
        }
        BasicText(action.label, style = typography.body.copy(color = colors.ink), maxLines = 1)
    }
}

/** Grobe Breitenschätzung einer Aktion (Label + KBD + Padding + Icon). */
private fun estimateWidth(
    action: RdAction,
    measurer: TextMeasurer,
    style: TextStyle,
    density: Density,
): Dp {
    // Measured sizes are in pixels, so the label and shortcut are added first and converted to dp
    // once through the density.
    val labelPx = measurer.measure(action.label, style).size.width
    val kbdPx = action.kbdHint?.let { measurer.measure(it, style).size.width } ?: 0
    val text = with(density) { (labelPx + kbdPx).toDp() }
    // The icon, shortcut spacing and padding are fixed dp allowances. Example: a 60px label at
    // density 2 with an icon and no hint gives 30 + 23 + 0 + 30 = 83dp.
    val icons = if (action.icon != null) 23.dp else 0.dp
    val kbd = if (action.kbdHint != null) 8.dp else 0.dp
    val padding = 30.dp
    return text + icons + kbd + padding
}

/** Benötigte Breite der letzten [count] Aktionen inklusive Abständen. */
private fun needed(
    actions: List<RdAction>,
    widths: List<Dp>,
    gap: Dp,
    count: Int,
): Dp {
    var total = 0.dp
    // Only the last count entries are summed, with a gap before each one except the first, so a
    // count of 0 gives 0dp.
    val start = actions.size - count
    for (index in start until actions.size) {
        total += widths[index] + (if (index > start) gap else 0.dp)
    }
    return total
}
