package de.jalletix.model.invoice

import kotlinx.serialization.Serializable

/**
 * Steuerkategorien einer Rechnung, jeweils mit ihrem Kategoriecode.
 */
@Serializable
enum class VatCategoryCode(val code: String) {
    /** S -- Normalsteuersatz. */
    STANDARD("S"),

    /** Z -- Nullsatz. */
    ZERO_RATED("Z"),

    /** E -- Steuerbefreit. */
    EXEMPT("E"),

    /** AE -- Reverse Charge. */
    REVERSE_CHARGE("AE"),

    /** K -- Innergemeinschaftliche Lieferung. */
    INTRA_COMMUNITY("K"),

    /** G -- Export. */
    EXPORT("G"),

    /** O -- Außerhalb des Anwendungsbereichs. */
    OUT_OF_SCOPE("O"),
}
