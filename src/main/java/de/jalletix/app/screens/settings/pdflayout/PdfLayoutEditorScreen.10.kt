package de.jalletix.app.screens.settings.pdflayout

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import de.jalletix.pdf.PdfBlockRect
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography
import kotlin.math.min
import kotlin.math.roundToInt

// Content of the page canvas: an A4 page (210 x 297 mm) scaled to the available space,
// with the preview image, the block overlays, the ghost rectangle and the guides.
@Composable
private fun PageCanvasContent(
    colors: RdColors,
    focus: FocusRequester,
    vm: PdfLayoutEditorViewModel,
    state: PdfLayoutEditorState,
    typography: RdTypography,
    scope: BoxWithConstraintsScope,
) {
    // Scale by the tighter of the two axes so the whole A4 page fits while keeping its 210:297
    // ratio. For example, 420 x 900 dp gives min(2.0, 3.03) = 2 dp/mm, so the page is 420 x 594
    // dp. The 0.5 floor keeps the page from collapsing when the constraints are zero.
    val dpPerMm = min(scope.maxWidth.value / 210f, scope.maxHeight.value / 297f).coerceAtLeast(0.5f)
    Box(
        modifier = Modifier
            .width((210f * dpPerMm).dp)
            .height((297f * dpPerMm).dp)
            .background(Color.White)
            .border(BorderStroke(1.dp, colors.borderCard))
            .testTag("layout-page")
            .focusRequester(focus)
            .focusable()
            .onKeyEvent(remember(vm) { vm::onKeyEvent })
            .pointerInput(
                Unit,
                remember(vm) {
                    PointerInputEventHandler {
                        detectTapGestures(onTap = {
                            focus.requestFocus()
                            vm.clearSelection()
                        })
                    }
                },
            ),
    ) {
        // Pixels per millimetre on the page.
        val ppm = with(LocalDensity.current) { dpPerMm.dp.toPx() }
        // state.page is 1-based. getOrNull yields null when that page has no image yet or does not
        // exist.
        val image = state.images.getOrNull(state.page - 1)
        if (image != null) {
            Image(
                image,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds,
            )
        } else {
            // Page 2 without an image after loading means the sample has only one page. Any other
            // missing image means the preview is still rendering.
            BasicText(
                if (state.loaded && state.page == 2) "Dieses Beispiel hat nur eine Seite." else "Vorschau wird erstellt\u2026",
                Modifier.align(Alignment.Center),
                typography.small.copy(color = colors.muted),
            )
        }
        // Children draw in order, so the frame sits over the preview image and under the block
        // overlays.
        Canvas(Modifier.fillMaxSize()) { drawPageFrame(ppm, colors, this) }
        state.rects.sortedByDescending { it.z }.forEach { rect ->
            BlockOverlay(rect, state, ppm, vm, remember { { focus.requestFocus() } })
        }
        // Drawn after the blocks so the ghost appears on top of them.
        state.live?.let { GhostRect(it, ppm) }
        if (state.guides.isNotEmpty()) {
            Canvas(Modifier.fillMaxSize().testTag("layout-guides")) { drawLayoutGuides(state, ppm, this) }
        }
    }
}

/**
 * Millimetres to whole pixels, rounded to nearest. For example, xMm 20 at ppm 5.25 gives 105.
 */
private fun Density.ghostRectOffset(rect: PdfBlockRect, ppm: Float): IntOffset =
    IntOffset((rect.xMm * ppm).roundToInt(), (rect.yMm * ppm).roundToInt())
