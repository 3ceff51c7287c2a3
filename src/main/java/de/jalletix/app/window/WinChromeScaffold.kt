/*
 * Builds a window frame in Compose: a 36dp title bar stacked above a content box that takes the
 * remaining height. The bar turns pointer input into the caller's callbacks. Double-taps call
 * onMaximizeRestore, and drags are reduced to whole-pixel offsets passed to onDragDelta. Its three
 * window buttons call onMinimize, onMaximizeRestore and onClose. WinChromeButton is the
 * hover-highlighted button shared by the window controls and the help button, and WinHelpMenu
 * keeps the help dropdown's open state in its own remembered variable.
 */
package de.jalletix.app.window

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.WindowState
import de.jalletix.ui.components.RdDropdownMenu
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme

/**
 * Fixed colours of the custom title bar.
 */
private val ChromeSurface = Color(0xFFF3F3F1)
/**
 * Colour of the 1dp stroke drawn around the whole title bar.
 */
private val ChromeBorder = Color(0xFFE6E6E3)
/**
 * Text colour of the window title.
 */
private val ChromeInk = Color(0xFF2A2A28)
/**
 * Only the close button passes this as hoverBg, together with a white hover foreground.
 */
private val ChromeCloseHoverBg = Color(0xFFC42B1C)    // close button hover red

/**
 * Window frame with its own draggable title bar (brand mark, title, optional
 * help menu and window controls) above the window contents.
 */
@Composable
fun WinChromeScaffold(
    title: String,
    windowState: WindowState,
    onMinimize: () -> Unit,
    onMaximizeRestore: () -> Unit,
    onClose: () -> Unit,
    onDragDelta: (deltaX: Int, deltaY: Int) -> Unit,
    /**
     * Entries of the title bar's help menu; the help button is hidden when
     * the list is empty.
     */
    helpItems: List<HelpItem> = emptyList(),
    content: @Composable () -> Unit,
) {
    // The bar has a fixed 36dp height, so the content box below, weighted 1f, receives all of the
    // column's remaining height.
    Column(
        Modifier.fillMaxSize().background(RdTheme.colors.surface),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The draggable title bar.
        Row(
            Modifier
                .fillMaxWidth()
                .height(36.dp)
                .background(ChromeSurface)
                .border(BorderStroke(1.dp, ChromeBorder))
                .pointerInput(Unit) {
                    // Double-click toggles maximize/restore.
                    detectTapGestures(onDoubleTap = { onMaximizeRestore() })
                }
                .pointerInput(Unit) {
                    // Drag moves the window by the raw pointer deltas.
                    var restX = 0f
                    // The remainders are declared outside detectDragGestures, so any fraction left
                    // at the end of one drag carries into the next drag.
                    var restY = 0f
                    detectDragGestures { change, dragAmount ->
                        change.consume()
                        // dragAmount is a float pixel offset; the fraction left after toInt is
                        // carried into the next event, so slow drags still add up.
                        restX += dragAmount.x
                        restY += dragAmount.y
                        // toInt truncates toward zero. For example, x deltas of 0.4, 0.4 and 0.4
                        // leave rests of 0.4 and 0.8 with dx 0, then reach 1.2, which gives dx 1
                        // and a rest of 0.2. A rest of -0.7 gives dx 0 and is kept.
                        val dx = restX.toInt()
                        val dy = restY.toInt()
                        restX -= dx
                        restY -= dy
                        // This is called on every drag event, including events where both offsets
                        // are 0.
                        onDragDelta(dx, dy)
                    }
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Brand mark + title.
            Row(
                Modifier.padding(start = 14.dp).weight(1f),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An 18dp rounded square in the theme's ink colour, with a 13dp white icon centred
                // on it.
                Box(
                    Modifier.width(18.dp).height(18.dp).background(RdTheme.colors.ink, RoundedCornerShape(4.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon("receipt_long", size = 13.dp, tint = Color.White)
                }
                BasicText(
                    title,
                    style = RdTheme.typography.small.copy(color = ChromeInk, fontSize = 12.sp),
                )
            }

            // With an empty list there is no help button, and no menu state is created.
            if (helpItems.isNotEmpty()) {
                WinHelpMenu(helpItems)
            }
            // Window controls.
            WinChromeButton("remove", onMinimize, 16.dp)
            // This button triggers the same callback as a double-tap on the bar.
            WinChromeButton("crop_square", onMaximizeRestore, 14.dp)
            // Only the close button overrides both the hover background and the hover icon colour.
            WinChromeButton("close", onClose, 17.dp, hoverBg = ChromeCloseHoverBg, hoverFg = Color.White)
        }

        // The window contents fill the remaining area.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            content()
        }
    }
}

/**
 * A 46dp-wide button filling the bar's height. Its background is transparent until hovered, and
 * then shows hoverBg.
 */
@Composable
private fun WinChromeButton(
    icon: String,
    onClick: () -> Unit,
    iconSize: Dp,
    hoverBg: Color = Color(0xFFE4E4E1),
    hoverFg: Color? = null,
) {
    // The interaction source is remembered, so hoverable keeps reporting to the same source across
    // recompositions. The hovered state follows the hover interactions it emits.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    Box(
        Modifier
            .fillMaxHeight()
            .width(46.dp)
            .background(if (hovered) hoverBg else Color.Transparent)
            .hoverable(interactionSource)
            .pointerInput(Unit) {
                // onClick runs when a tap is detected anywhere inside the 46dp box.
                detectTapGestures(onTap = { onClick() })
            },
        contentAlignment = Alignment.Center,
    ) {
        // The tint is 0xFF3A3A37 in every state, unless the button is hovered and hoverFg is set.
        Icon(
            icon,
            size = iconSize,
            // Without a hover foreground the icon keeps its normal tint.
            tint = if (hovered && hoverFg != null) hoverFg else Color(0xFF3A3A37),
            weight = 300f,
        )
    }
}

/**
 * The title bar's `help` button with a dropdown listing [items].
 */
@Composable
private fun WinHelpMenu(items: List<HelpItem>) {
    // The flag is remembered per help menu and starts closed.
    var expanded by remember { mutableStateOf(false) }
    Box {
        // The button only opens the menu. It is closed either through the dismiss request or by
        // choosing an item.
        WinChromeButton("help", onClick = { expanded = true }, iconSize = 16.dp)
        RdDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Each entry closes the menu before running its own action.
            items.forEach { item ->
                DropdownMenuItem(
                    text = { BasicText(item.label, style = RdTheme.typography.body.copy(color = RdTheme.colors.ink)) },
                    onClick = {
                        expanded = false
                        item.onClick()
                    },
                )
            }
        }
    }
}
