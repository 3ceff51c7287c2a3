package de.jalletix.app.screens.settings.pdflayout

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.jalletix.model.invoice.PdfLayoutBlock
import de.jalletix.pdf.PdfBlockRect
import de.jalletix.pdf.PdfLayoutSeverity
import de.jalletix.pdf.germanName
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdTheme

// Draws one layout block with its selection border, label, resize handles
// and drag gesture.
@Composable
@Suppress("LongParameterList")
private fun BlockOverlay(
    rect: PdfBlockRect,
    state: PdfLayoutEditorState,
    ppm: Float,
    vm: PdfLayoutEditorViewModel,
    requestFocus: () -> Unit,
) {
    val c = RdTheme.colors
    val typography = RdTheme.typography
    val selected = rect.block == state.selected
    val caps = LayoutGeometry.caps(rect, state.page)
    // Picks an issue that names this block as either party on the current page, preferring a
    // BLOCKING one over a warning; it is null when none match.
    val issueOnThis =
        state.issues
            .filter { it.page == state.page && (it.block == rect.block || it.other == rect.block) }
            .maxByOrNull { if (it.severity == PdfLayoutSeverity.BLOCKING) 1 else 0 }
    // Issue colours take precedence over selection, so a problem stays visible even while the
    // block is selected.
    val border =
        when {
            issueOnThis?.severity == PdfLayoutSeverity.BLOCKING -> c.toneRedFg
            issueOnThis != null -> c.bannerWarnText
            selected -> c.accent
            else -> c.accent.copy(alpha = 0.45f)
        }
    val density = LocalDensity.current
    val lockedOrHidden = rect.locked || !rect.shown
    // Blocks drawn smaller than 14dp are enlarged to that size so they can still be seen and
    // touched. For example, a 2mm block at 3 px/mm is 6px and gets raised to the 14dp value.
    val minPx = with(density) { 14.dp.toPx() }
    val widthPx = (rect.widthMm * ppm).coerceAtLeast(minPx)
    val heightPx = (rect.heightMm * ppm).coerceAtLeast(minPx)

    // Latest ppm and focus callback, read from inside the long-lived gesture.
    val currentPpm = rememberUpdatedState(ppm)
    val onFocus = rememberUpdatedState(requestFocus)
    val label = germanName(rect.block)
    Box(
        modifier =
            Modifier
                .offset { blockOverlayOffset(rect, ppm, this) }
                .size(with(density) { widthPx.toDp() }, with(density) { heightPx.toDp() })
                .background(if (selected) c.accent.copy(alpha = 0.10f) else Color.Transparent)
                .then(
                    if (lockedOrHidden) {
                        // Locked or hidden blocks get no solid border here because the Canvas
                        // below draws a dashed one.
                        Modifier
                    } else {
                        Modifier.border(
                            BorderStroke(if (selected) 2.dp else 1.dp, border),
                        )
                    },
                ).testTag("layout-block-${rect.block.name}")
                .semantics { blockOverlaySemantics(label, rect, this) }
                .pointerInput(rect.block, caps) {
                    // The gesture restarts only when the block or its caps change. A zoom or a new
                    // focus callback reaches it through the updated states instead of restarting
                    // it.
                    awaitEachGesture { blockOverlayGesture(caps, vm, rect.block, onFocus, currentPpm) }
                },
    ) {
        if (lockedOrHidden) {
            // Dashed border for locked / hidden blocks.
            Canvas(Modifier.fillMaxSize()) { blockOverlayBorder(border, this) }
        }
        if (selected) {
            BasicText(
                text = label,
                modifier =
                    Modifier
                        .align(Alignment.TopStart)
                        .background(border)
                        .padding(horizontal = 4.dp, vertical = 1.dp),
                style = typography.caption.copy(color = Color.White),
            )
            if (caps.resizeWidth) {
                // Right edge always; body also the left edge.
                ResizeHandle(
                    Alignment.CenterEnd,
                    DragMode.RESIZE_RIGHT,
                    "layout-handle-right",
                    border,
                    rect.block,
                    vm,
                    blockOverlayPpm(currentPpm),
                    blockOverlayOnFocus(onFocus),
                )
                // Only the body block gets a left-edge handle.
                if (rect.block == PdfLayoutBlock.BODY) {
                    ResizeHandle(
                        Alignment.CenterStart,
                        DragMode.RESIZE_LEFT,
                        "layout-handle-left",
                        border,
                        rect.block,
                        vm,
                        blockOverlayPpm(currentPpm),
                        blockOverlayOnFocus(onFocus),
                    )
                }
            }
        }
    }
}
