package de.jalletix.domain.sales

import de.jalletix.domain.numbering.NumberSequenceDocType

/**
 * Ends with a space, so text appended after it needs no separator.
 */
const val LAYOUT_PROBLEM_PREFIX = "Layout: "

/** Belegtypen, die beim Finalisieren gebucht werden. */
val POSTING_TYPES = setOf(
    NumberSequenceDocType.RECHNUNG,
    NumberSequenceDocType.ABSCHLAGSRECHNUNG,
    NumberSequenceDocType.SCHLUSSRECHNUNG,
    NumberSequenceDocType.GUTSCHRIFT,
)
