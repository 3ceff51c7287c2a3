package de.jalletix.app.screens.onboarding

import de.jalletix.app.util.AppDispatchers
import de.jalletix.pdf.PdfTemplate
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Debounced PDF preview of the current onboarding state.
 */
private suspend fun OnboardingViewModel.updatePreview(
    renderer: OnboardingInvoicePreview,
    key: Pair<List<Any?>, de.jalletix.pdf.PdfTemplate>,
) {
    delay(350)                                           // debounce
    // Reads the state after the wait, so the preview shows edits made during the delay, not just
    // the key's snapshot.
    val result = withContext(AppDispatchers.io) {
        runCatching {
            val bytes = renderer.render(_state.value)
            Preview(bytes, firstPage(bytes, maxDp = 110f))
        }.getOrNull()
    }
    // Keep the previous preview when rendering fails.
    if (result != null) _preview.value = result
}
