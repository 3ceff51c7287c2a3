/*
 * Shows a dropdown menu in a focusable Compose Popup and provides the rows that go inside it.
 * SalesPopupMenu composes nothing unless expanded is true; otherwise it hands onDismiss both to
 * RegisterOverlay and to the Popup, and lets BelowAnchor choose the popup's window position from
 * the anchor bounds and the measured content size. Inside the popup a column takes keyboard focus
 * so Escape can close it. SalesMenuItem rows are meant to be placed in the content lambda, where
 * each row reports its own click.
 */
package de.jalletix.app.screens.sales

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import de.jalletix.ui.components.RegisterOverlay
import de.jalletix.ui.components.rdClickable
import de.jalletix.ui.components.rdIsHovered
import de.jalletix.ui.components.rememberRdInteractionSource
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.icon.Icon
import de.jalletix.ui.theme.RdTheme

/**
 * Popup-Menü als echtes [Popup], das sich mit Escape oder einem Klick
 * außerhalb schließt.
 */
@Composable
fun SalesPopupMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    minWidth: Dp = 160.dp,
    alignEnd: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Returning here drops the popup, its focus requester and the RegisterOverlay call from
    // composition as soon as expanded turns false.
    if (!expanded) return
    val c = RdTheme.colors
    val shape = RoundedCornerShape(8.dp)
    RegisterOverlay(onDismiss)
    Popup(
        popupPositionProvider = BelowAnchor(alignEnd = alignEnd, offsetPx = 4),
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        // The requester is remembered inside the popup content, so it lasts as long as that popup.
        // LaunchedEffect(Unit) runs once per opening and only works because the column below
        // carries both focusRequester(menuFocus) and focusable().
        val menuFocus = remember { FocusRequester() }
        LaunchedEffect(Unit) { menuFocus.requestFocus() }
        // Modifier order matters: the size limits, shadow, background and border shape the outer
        // box, and verticalScroll then scrolls the padded entries inside the 320 dp cap.
        Column(
            modifier
                .focusRequester(menuFocus)
                .focusable()
                // Popup übernimmt den Fokus → Escape schließt es direkt.
                .onPreviewKeyEvent {
                    // Both KeyDown and KeyUp of Escape are consumed, but only KeyDown calls
                    // onDismiss, so each press dismisses once; every other key returns false and
                    // passes on.
                    if (it.key == Key.Escape) {
                        if (it.type == KeyEventType.KeyDown) onDismiss()
                        true
                    } else false
                }
                .widthIn(min = minWidth, max = 360.dp)
                // Bei vielen Einträgen scrollbar statt abgeschnitten.
                .heightIn(max = 320.dp)
                .shadow(8.dp, shape, clip = false)
                .background(c.surface, shape)
                .border(BorderStroke(1.dp, c.borderCard), shape)
                .verticalScroll(rememberScrollState())
                .padding(4.dp),
            content = content,
        )
    }
}

/** Ein Eintrag eines [SalesPopupMenu] mit Hover-Hintergrund und Häkchen bei Auswahl. [secondary] erscheint als Zusatztext. */
@Composable
fun SalesMenuItem(
    text: String,
    onClick: () -> Unit,
    selected: Boolean = false,
    secondary: String? = null,
) {
    val c = RdTheme.colors
    val ty = RdTheme.typography
    val shape = RoundedCornerShape(6.dp)
    val interaction = rememberRdInteractionSource()
    // The same interaction source feeds hoverable below, so the background switches to hoverRow
    // while the pointer is over the row.
    val hovered = rdIsHovered(interaction)
    val bg = when {
        hovered -> c.hoverRow
        else -> androidx.compose.ui.graphics.Color.Transparent
    }
    Row(
        Modifier
            .fillMaxWidth()
            .background(bg, shape)
            .hoverable(interaction)
            .rdClickable(onClick, shape = shape)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The weight of 1f gives the label all leftover width, which pushes the secondary text and
        // check icon to the row's end.
        BasicText(
            text,
            style = ty.small.copy(
                color = c.ink,
                fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            ),
            modifier = Modifier.weight(1f),
        )
        if (secondary != null) {
            BasicText(secondary, style = ty.caption.copy(color = c.muted))
        }
        if (selected) {
            Icon("check", tint = c.accentText, size = 16.dp)
        }
    }
}

/**
 * Places the popup just below its anchor, [offsetPx] lower, left-aligned or (with [alignEnd])
 * right-aligned to it, and keeps it inside the window.
 */
private class BelowAnchor(private val alignEnd: Boolean, private val offsetPx: Int) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // With alignEnd the right edges line up, e.g. anchor right 300 and popup width 200 give x
        // = 100.
        val x = if (alignEnd) anchorBounds.right - popupContentSize.width else anchorBounds.left
        val below = anchorBounds.bottom + offsetPx
        // Opens above the anchor when there is no room below it.
        val y = if (below + popupContentSize.height > windowSize.height) {
            // Example: window height 800, anchor top 670, bottom 700, offset 4, popup height 150;
            // below = 704 and 854 > 800, so y = 670 - 4 - 150 = 516.
            anchorBounds.top - offsetPx - popupContentSize.height
        } else below
        // x is kept between 0 and the window width minus the popup width; coerceAtLeast(0) keeps
        // that upper bound from going negative when the popup is wider than the window, where
        // coerceIn would throw. y is only raised to 0 and is not capped at the bottom.
        return IntOffset(
            x.coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0)),
            y.coerceAtLeast(0),
        )
    }
}
