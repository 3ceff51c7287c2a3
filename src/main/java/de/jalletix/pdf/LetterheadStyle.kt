package de.jalletix.pdf

/** How the brand name/image and the subtitle line are placed in the letterhead. */
enum class LetterheadStyle {
    /** Brand on the left. */
    LOGO_LEFT,

    /** Brand on the right. */
    LOGO_RIGHT,

    /** Everything centred on the content width. */
    CENTERED,

    /** Heading over a full-width header band. */
    BAND,

    /** Plain text-only heading. */
    QUIET,
}
