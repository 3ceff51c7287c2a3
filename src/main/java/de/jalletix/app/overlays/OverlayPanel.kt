/*
 * Shows a fixed-width panel in a full-window layer over an optional scrim, and calls onDismiss
 * when the backdrop is tapped or Escape is pressed. The same onDismiss is also passed to
 * RegisterOverlay. The outer box takes focus so it receives key events, and the inner panel
 * consumes its own taps so that only backdrop taps dismiss. The panel keeps no open or closed
 * state, so the caller must stop composing it after onDismiss.
 */
package de.jalletix.app.overlays

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.ui.unit.dp

import de.jalletix.ui.components.RegisterOverlay
import de.jalletix.ui.components.WindowLayer
import de.jalletix.ui.theme.LocalRdPlatform
import de.jalletix.ui.theme.RdTheme
import de.jalletix.ui.theme.modalShape

@Composable
fun OverlayPanel(
  onDismiss: () -> Unit,
  width: Dp,
  alignment: Alignment = Alignment.TopCenter,
  top: Dp = 0.dp,
  end: Dp = 0.dp,
  dimmed: Boolean = true,
  padding: Dp = 0.dp,
  focusOnOpen: Boolean = true,
  content: @Composable () -> Unit,
) {
  val colors = RdTheme.colors
  val platform = LocalRdPlatform.current
  val shape = modalShape(platform)
  // The remembered requester survives recomposition and must be attached by the focusRequester
  // modifier below before requestFocus runs.
  val focusRequester = remember { FocusRequester() }
  RegisterOverlay(onDismiss)
  if (focusOnOpen) {
    // With the Unit key, this runs once when the panel enters composition, so focus is taken on
    // open but not on later recompositions.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
  }
  WindowLayer {
    Box(
      modifier = Modifier
        .fillMaxSize()
        .background(if (dimmed) colors.scrim else Color.Transparent)
        .focusRequester(focusRequester)
        .focusable(interactionSource = remember { MutableInteractionSource() })
        .onPreviewKeyEvent {
          // Escape is consumed on both key down and key up, so neither event reaches focused
          // content underneath. Other keys return false and pass through.
          if (it.key == Key.Escape) {
            // Dismissing only on KeyDown means one press calls onDismiss once, not twice.
            if (it.type == KeyEventType.KeyDown) onDismiss()
            true
          } else {
            false
          }
        }
        .pointerInput(onDismiss) { detectTapGestures { onDismiss() } },
      contentAlignment = alignment,
    ) {
      // Padding before width offsets the panel from outside its border, and the trailing padding
      // insets the content inside it.
      Box(
        modifier = Modifier
          .padding(top = top, end = end)
          .width(width)
          .shadow(elevation = 24.dp, shape = shape, clip = false)
          .background(colors.surface, shape)
          .border(1.dp, colors.borderCard, shape)
          // Swallow taps on the panel so they don't reach the dismissing backdrop.
          .pointerInput(Unit) { detectTapGestures { } }
          .padding(padding),
        contentAlignment = Alignment.TopStart,
      ) {
        content()
      }
    }
  }
}
