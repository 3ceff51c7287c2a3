package de.jalletix.app.screens.settings.pdflayout

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.abs

// ─── Sidebar tabs ────────────────────────────────────────────────────────────

enum class PleSidebarTab(val label: String) {
    Elements("Elements"),
    Layers("Layers"),
    Style("Style"),
    Templates("Templates"),
    Preview("Preview"),
}

// ─── Guides ──────────────────────────────────────────────────────────────────

// Draws the vertical and horizontal guide lines across the whole page canvas.
private fun DrawScope.drawPageGuides(
    state: PdfLayoutEditorState,
    ppm: Float,
) {
    state.guides.verticalMm.forEach { mm ->
        val x = mm.toFloat() * ppm
        drawLine(
            color = Color(0xFFE5338F),
            start = Offset(x, 0f),
            end = Offset(x, size.height),
            strokeWidth = 1.5f,
        )
    }
    state.guides.horizontalMm.forEach { mm ->
        val y = mm.toFloat() * ppm
        drawLine(
            color = Color(0xFFE5338F),
            start = Offset(0f, y),
            end = Offset(size.width, y),
            strokeWidth = 1.5f,
        )
    }
}

private fun snapToGuide(yMm: Float, state: PdfLayoutEditorState, elementHeightMm: Float): Float {
    val bottom = yMm + elementHeightMm
    val threshold = 3.0f
    // The first guide in list order within 3 mm wins, and each guide tests the top edge before the
    // bottom.
    state.guides.horizontalMm.forEach { guideY ->
        if (abs(yMm - guideY) < threshold) return guideY
        // Moves the element so its bottom sits on the guide. With height 10, yMm 48 and guide 60,
        // the bottom is 58, which is 2 mm off, so 50 is returned.
        if (abs(bottom - guideY) < threshold) return guideY - elementHeightMm
    }
    return yMm
}

private data class SnapLine(val x: Float, val y: Float)
