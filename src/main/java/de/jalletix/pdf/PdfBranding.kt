package de.jalletix.pdf

import de.jalletix.model.invoice.PdfLayout

/**
 * Everything about *how* a document looks, as opposed to *where it is sent*:
 * logo, accent colour, template, letterhead and layout.
 */
data class PdfBranding(
    val logoPng: ByteArray? = null,
    val accentColor: String = DEFAULT_ACCENT,
    val template: PdfTemplate = PdfTemplate.MODERN,
    val showPageNumbers: Boolean = true,
    /** Reserves a signature block. */
    val signatureArea: Boolean = false,
    /** Columns to leave out of renders. */
    val hiddenColumns: Set<String> = emptySet(),
    /** Register line for the sender block. */
    val registerLine: String? = null,
    /** Where the letterhead / letter paper comes from; see [PdfLetterhead]. */
    val letterhead: PdfLetterhead = PdfLetterhead(),
    /** Optional letter paper; null when none is set. */
    val letterpaper: PdfLetterpaper? = null,
    /** Layout settings of the document. */
    val layout: PdfLayout = PdfLayout(),
    /**
     * Which renderer output this document came from — see [CURRENT_RENDER_VERSION]
     * and [LEGACY_RENDER_VERSION].
     */
    val renderVersion: Int = CURRENT_RENDER_VERSION,
) {
    /**
     * renderVersion defaults to CURRENT_RENDER_VERSION, so a branding built without one counts as
     * current output. DEFAULT_ACCENT uses the six-digit form that parseHexColor reads.
     */
    companion object {
        /** Near-black default accent. */
        const val DEFAULT_ACCENT = "#141414"

        /** The current renderer output. */
        const val CURRENT_RENDER_VERSION = 2

        /** The previous renderer output. */
        const val LEGACY_RENDER_VERSION = 1
    }
}
