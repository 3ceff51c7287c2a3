package de.jalletix.domain.tax

import kotlinx.serialization.Serializable

/**
 * In kzLabel, base "A" with tax "B" gives "A / B", only one gives just it, and both null give "".
 */
@Serializable
data class UstvaKz(
    val key: String, // identifier of this entry
    val baseKz: String?, // the Umsatz (Bemessungsgrundlage) line, null if tax-only
    val taxKz: String?, // the Steuerbetrag line
    val label: String,
    val direction: UstvaDirection,
    val alwaysShow: Boolean, // show even at €0,00
) {
    // the non-null KZ numbers, joined with " / "
    val kzLabel: String get() = listOfNotNull(baseKz, taxKz).joinToString(" / ")
}
