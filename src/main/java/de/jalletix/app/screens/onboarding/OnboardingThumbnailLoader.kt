package de.jalletix.app.screens.onboarding

import androidx.compose.ui.graphics.ImageBitmap
import de.jalletix.app.util.AppDispatchers
import de.jalletix.pdf.PdfTemplate
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Renders a small first-page thumbnail of the current state for every PDF template,
 * for the design picker.
 */
private suspend fun OnboardingViewModel.loadThumbnails(
    renderer: OnboardingInvoicePreview,
    key: List<Any?>?,
) {
    // A null key means there is nothing to render, so existing thumbnails stay as they are.
    if (key == null) return
    delay(800)
    PdfTemplate.entries.forEach { design ->
        val thumb = withContext(AppDispatchers.io) {
            runCatching { firstPage(renderer.render(_state.value, design), maxDp = 45f) }.getOrNull()
        } ?: return@forEach                              // keep older thumbs on failure
        // Each design's thumbnail is published as soon as it renders, so the picker fills in one
        // design at a time.
        _designThumbs.update { it + (design to thumb) }
    }
}
