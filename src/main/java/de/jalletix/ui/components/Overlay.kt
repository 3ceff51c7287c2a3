/*
 * Provides overlay UI: a modal dialog, a window-level popup layer, a toast column and a tooltip.
 * Modal registers itself through RegisterOverlay, requests focus once and draws its scrim backdrop
 * inside WindowLayer, which hosts a focusable Popup pinned to the window origin. The backdrop owns
 * focus, Escape handling and tap-to-dismiss, and the centered panel blocks taps from reaching it.
 * ToastHost and RdTooltip are stateless layouts driven by their arguments and theme locals.
 */
package de.jalletix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties

import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.LocalRdColors
import de.jalletix.ui.theme.LocalRdPlatform
import de.jalletix.ui.theme.LocalRdTypography
import de.jalletix.ui.theme.modalShape

/**
 * Jalletix modal.
 *
 * Renders a full-window, scrim-colored backdrop in a [WindowLayer] and
 * centers the panel on it. The backdrop takes keyboard focus; Escape or
 * a tap outside the panel dismisses the modal. The panel scrolls when
 * its content outgrows the window.
 */
@Composable
fun Modal(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    width: Dp = 440.dp,
    content: @Composable () -> Unit,
) {
    val rd = LocalRdColors.current
    val platform = LocalRdPlatform.current
    // Remembered so recompositions keep the same requester, which the backdrop attaches below and
    // the launched effect targets.
    val internalFocus = remember { FocusRequester() }
    // Registers this modal with the overlay stack while it is composed.
    RegisterOverlay(onDismiss)
    // Keyed on Unit, this runs once when the modal enters composition, moving focus to the
    // backdrop so its preview key handler receives Escape.
    LaunchedEffect(Unit) { internalFocus.requestFocus() }

    WindowLayer {
        BoxWithConstraints(
            modifier = modifier
                .fillMaxSize()
                .background(rd.scrim)
                .focusRequester(internalFocus)
                .focusable(interactionSource = remember { MutableInteractionSource() })
                .onPreviewKeyEvent { event ->
                    if (event.key == Key.Escape) {
                        // Both key-down and key-up of Escape are consumed, but only key-down
                        // dismisses, so one press calls onDismiss once.
                        if (event.type == KeyEventType.KeyDown) onDismiss()
                        true
                    } else false
                }
                .pointerInput(onDismiss) { detectTapGestures { onDismiss() } },
            contentAlignment = Alignment.Center,
        ) {
            // Leaves a 48dp vertical margin with a 160dp floor: a 600dp window gives 552dp, while
            // a 150dp window gives 160dp, taller than the window.
            val maxPanelHeight = (maxHeight - 48.dp).coerceAtLeast(160.dp)
            // Leaves a 32dp horizontal margin with a 240dp floor: a 300dp window gives 268dp.
            val maxPanelWidth = (maxWidth - 32.dp).coerceAtLeast(240.dp)
            // Takes the smaller of the requested and maximum widths: the default 440dp in a 300dp
            // window becomes 268dp.
            val panelWidth = if (width < maxPanelWidth) width else maxPanelWidth
            // Shadow and background come before verticalScroll so the surface stays fixed while
            // content scrolls; padding comes after it so the padding scrolls with the content. The
            // heightIn cap is what makes scrolling engage.
            Box(
                modifier = Modifier
                    .width(panelWidth)
                    .heightIn(max = maxPanelHeight)
                    .wrapContentSize()
                    .shadow(24.dp, shape = modalShape(platform))
                    .background(rd.surface, shape = modalShape(platform))
                    // Swallows taps on the panel so they don't reach the
                    // backdrop's dismiss handler.
                    .pointerInput(Unit) { detectTapGestures { } }
                    .verticalScroll(rememberScrollState())
                    .padding(22.dp),
            ) { content() }
        }
    }
}

/**
 * Focusable popup layer placed at the window origin, used to draw
 * content above the rest of the window.
 */
@Composable
fun WindowLayer(content: @Composable () -> Unit) {
    // Remembered so the Popup receives a stable provider across recompositions.
    val provider = remember {
        object : PopupPositionProvider {
            /**
             * Ignores anchor and content size and always returns the zero offset, placing the
             * popup's top-left at the window origin.
             */
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize,
            ) = IntOffset.Zero
        }
    }
    // focusable = true lets the popup take keyboard input, which the modal's Escape handling
    // depends on.
    Popup(
        popupPositionProvider = provider,
        properties = PopupProperties(focusable = true),
        content = content,
    )
}

/**
 * Toast stack — 20dp inset, 340dp wide column with 8dp spacing.
 */
@Composable
fun ToastHost(
    toasts: List<RdToast>,
    modifier: Modifier = Modifier,
) {
    // Padding is applied before width, so the column's outer width is 380dp: a 340dp content area
    // plus 20dp on each side.
    Column(
        modifier = modifier
            .padding(20.dp)
            .width(340.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // One Banner per toast in list order; an empty list leaves only the padded, empty column.
        toasts.forEach { toast ->
            Banner(message = toast.message, variant = toast.variant)
        }
    }
}


/** Dark tooltip: 10dp/8dp padding, 8dp corner radius, near-black fill. */
@Composable
fun RdTooltip(
    text: String,
    modifier: Modifier = Modifier,
) {
    val type = LocalRdTypography.current
    // The fill color is fixed rather than taken from the theme colors; only the text style comes
    // from the theme.
    Box(
        modifier = modifier
            .background(Color(0xFF141414), RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) { BasicText(text, style = type.caption.copy(color = Color.White)) }
}
