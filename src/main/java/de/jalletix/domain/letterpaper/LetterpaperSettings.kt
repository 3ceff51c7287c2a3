package de.jalletix.domain.letterpaper

import de.jalletix.pdf.PdfContentArea

/**
 * All letterpaper options as one immutable value.
 *
 * - [firstFile]: the letterhead used for the first page. Null = the feature is off.
 * - [followFile]: letterhead for the following pages.
 * - [followMode]: how the following pages are handled.
 * - [showReturnLine]: whether the sender return-address line is shown.
 * - [area]: the content area of the page.
 * - [mandatoryFooter]: bank details in the footer.
 * - [mandatoryOnLetterhead]: bank details already on the letterhead.
 */
data class LetterpaperSettings(
    val firstFile: String? = null,
    val followFile: String? = null,
    val followMode: FollowMode = FollowMode.SAME,
    val showReturnLine: Boolean = false,
    val area: PdfContentArea = PdfContentArea(),
    val mandatoryFooter: Boolean = true,
    val mandatoryOnLetterhead: Boolean = false,
) {

    /** The feature works only with a first-page letterhead. */
    val active: Boolean get() = firstFile != null

    /** Whether the final document carries bank details, in the footer or on the letterhead. */
    val bankDetailsPrinted: Boolean get() = mandatoryFooter || mandatoryOnLetterhead
}
