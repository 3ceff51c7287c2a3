package de.jalletix.domain.sales.demo

import de.jalletix.domain.numbering.NumberSequenceDocType

/** One document of the design model. */
internal data class DesignDocument(
    val docType: NumberSequenceDocType,
    /** Formatted document number, e.g. `RE-2026-0132`. */
    val number: String,
    val customerNumber: String,
    /** Gross total in cents. */
    val grossCents: Long,
)
