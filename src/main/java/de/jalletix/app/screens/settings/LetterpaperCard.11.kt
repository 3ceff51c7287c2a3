package de.jalletix.app.screens.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import de.jalletix.pdf.PdfContentArea
import de.jalletix.ui.i18n.BasicText
import de.jalletix.ui.theme.RdColors
import de.jalletix.ui.theme.RdTypography

// One A4 preview page of the letterpaper with the draggable margin lines on top.
@Composable
private fun LetterpaperPreviewPage(
    vm: LetterpaperCardViewModel,
    a: PdfContentArea,
    image: ImageBitmap?,
    isFirst: Boolean,
    windowTouched: Boolean,
    id: String,
    typography: RdTypography,
    colors: RdColors,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        // The box keeps A4 portrait proportions, so one pxPerMm fits both axes. At 420 px wide
        // that is 2 px/mm and 594 px high.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().aspectRatio(210f / 297f)) {
            // The preview always shows the full A4 width of 210 mm.
            val pxPerMm = constraints.maxWidth / 210f
            // The image is drawn first so the window frame and the drag lines are painted over it.
            if (image != null) {
                // FillBounds stretches the bitmap to the box, so its millimetre positions line up
                // with the drag lines.
                Image(
                    bitmap = image,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds,
                )
            } else {
                BasicText(
                    "Vorschau wird erstellt\u2026",
                    modifier = Modifier.align(Alignment.Center),
                    style = typography.small.copy(color = colors.muted),
                )
            }
            if (isFirst) {
                // The address window turns into a warning once the content area reaches into it.
                val frame = if (windowTouched) colors.bannerWarnText else colors.muted
                // The image has no description, so this canvas carries the accessible label, but
                // only on the first page.
                Canvas(
                    modifier = Modifier.fillMaxSize().semantics { contentDescription = "Seitenvorschau des Briefpapiers" },
                ) {
                    // The address window sits 20 mm from the left and 45 mm from the top and
                    // measures 85 × 45 mm. At 2 px/mm that is offset (40, 90) and size 170 × 90
                    // px. The stroke stays 1 px at any scale.
                    drawRect(
                        color = frame,
                        topLeft = Offset(20f * pxPerMm, 45f * pxPerMm),
                        size = Size(85f * pxPerMm, 45f * pxPerMm),
                        style = Stroke(width = 1f),
                    )
                }
            }
            // While dragging only the in-memory area changes; releasing the line stores the current area.
            if (isFirst) {
                DragLine(
                    "letterpaper-line-firstTop",
                    "Inhalt beginnt",
                    true,
                    a.firstTopMm,
                    pxPerMm,
                    { vm.setArea(a.copy(firstTopMm = it), false) },
                    { vm.setArea(vm.state.value.settings.area) },
                )
            } else {
                // Pages after the first start at followTopMm instead of firstTopMm.
                DragLine(
                    "letterpaper-line-followTop",
                    "Folgeseiten beginnen",
                    true,
                    a.followTopMm,
                    pxPerMm,
                    { vm.setArea(a.copy(followTopMm = it), false) },
                    { vm.setArea(vm.state.value.settings.area) },
                )
            }
            // The bottom, left and right lines appear on every page, and the page id keeps their
            // tags distinct between pages.
            DragLine(
                "letterpaper-line-bottom-$id",
                "Inhalt endet",
                true,
                a.bottomMm,
                pxPerMm,
                { vm.setArea(a.copy(bottomMm = it), false) },
                { vm.setArea(vm.state.value.settings.area) },
                isFirst,
            )
            DragLine(
                "letterpaper-line-left-$id",
                "Rand links",
                false,
                a.leftMm,
                pxPerMm,
                { vm.setArea(a.copy(leftMm = it), false) },
                { vm.setArea(vm.state.value.settings.area) },
                isFirst,
            )
            // The right margin is measured from the right page edge, the line position from the left.
            DragLine(
                "letterpaper-line-right-$id",
                "Rand rechts",
                false,
                210f - a.rightMm,
                pxPerMm,
                { vm.setArea(a.copy(rightMm = 210f - it), false) },
                { vm.setArea(vm.state.value.settings.area) },
                isFirst,
            )
        }
    }
}
