package de.jalletix.domain.reporting

/**
 * Example: output 1,900 and input 2,500 cents give a balance of -600 cents.
 */
data class VatMonth(val label: String, val outputCents: Long, val inputCents: Long) {
    /** Positive = USt zahlen, negative = VSt-Überhang. */
    val balanceCents: Long get() = outputCents - inputCents
}
