package de.jalletix.app.screens.settings

import de.jalletix.domain.numbering.NumberSequenceDocType

/** Per-sequence draft state of the number sequence settings. */
data class SequenceDraft(
    val docType: NumberSequenceDocType,
    val label: String,
    val pattern: String,
    val resetYearly: Boolean,
    val savedPattern: String,
    val savedReset: Boolean,
    val error: String?,
    /** Next number the sequence would hand out. */
    val nextNumber: Long = 1L,
) {
    /**
     * Dirty when the pattern or the yearly reset differs from its saved value; error and
     * nextNumber never count.
     */
    val dirty: Boolean get() = pattern != savedPattern || resetYearly != savedReset
}
