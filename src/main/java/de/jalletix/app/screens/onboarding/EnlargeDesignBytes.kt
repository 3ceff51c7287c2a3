package de.jalletix.app.screens.onboarding

import de.jalletix.pdf.PdfTemplate

/**
 * Asks the renderer for the enlarged design's bytes and returns them — or `null` on
 * **any** throwable, including a `CancellationException`. `runCatching` never rethrows.
 */
internal class EnlargeDesignBytes(
    private val renderer: OnboardingInvoicePreview,
    private val snapshot: OnboardingState,
    private val template: PdfTemplate
) {
    /**
     * Renders the state given at construction rather than the current one. A null result does not
     * say which failure occurred.
     */
    operator fun invoke(): ByteArray? = runCatching { renderer.render(snapshot, template) }.getOrNull()
}
