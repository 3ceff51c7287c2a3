package de.jalletix.domain.banking

/** Trefferqualität eines Buchungsvorschlags. */
enum class MatchLevel(val label: String) {
    /** Sicherer Treffer (≥ 80). */
    HIGH("Hohe"),

    /** Möglicher Treffer (50–79). */
    POSSIBLE("Mögliche"),

    /** Schwacher Treffer (< 50). */
    WEAK("Schwach");

    companion object {
        /** Ordnet einer Punktzahl die Trefferstufe zu. */
        fun of(score: Int): MatchLevel = when {
            // Thresholds are checked highest first, so 80 gives HIGH, 79 POSSIBLE, and 49 or
            // negative scores give WEAK.
            score >= 80 -> HIGH
            score >= 50 -> POSSIBLE
            else -> WEAK
        }
    }
}
