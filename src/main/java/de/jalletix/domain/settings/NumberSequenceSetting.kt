package de.jalletix.domain.settings

import de.jalletix.domain.numbering.NumberSequenceDocType

/**
 * Einstellung eines Dokument-Nummernkreises: Nummern dieses Dokumenttyps
 * folgen der [pattern]-Vorlage.
 */
data class NumberSequenceSetting(
    val docType: NumberSequenceDocType,
    val label: String,
    val pattern: String,
    val resetYearly: Boolean,
    /** Vorschau, wie die nächste Nummer aussehen wird. */
    val nextPreview: String,
    val nextNumber: Long = 1L,
)
