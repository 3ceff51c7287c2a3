/*
 * Guesses which import field a CSV column header fills by trimming and lowercasing it, then
 * testing keyword substrings in a fixed order; anything unmatched becomes Ignored.
 */
package de.jalletix.domain.catalog.csv

/** Bedeutung einer Spalte für den Artikelimport. */
enum class ItemImportField {
    Sku,
    Name,
    Description,
    ItemType,
    UnitCode,
    NetPrice,
    VatRatePercent,
    RevenueAccount,
    Notes,
    Ignored;

    companion object {
        /** Rät die wahrscheinlichste Bedeutung aus der Kopfzeile. */
        fun guessFor(header: String): ItemImportField {
            val h = header.trim().lowercase()
            // The first matching branch wins, so order matters: "Einheitspreis" contains "einheit"
            // and becomes UnitCode before the price check. "Steuerkonto" hits "konto" and becomes
            // RevenueAccount, not VatRatePercent.
            return when {
                "art.-nr" in h || "art-nr" in h || "sku" in h || "artikelnummer" in h -> Sku
                "bezeichnung" in h || h == "name" -> Name
                "beschreibung" in h || "description" in h -> Description
                "typ" in h || "type" in h -> ItemType
                "einheit" in h || "unit" in h -> UnitCode
                "netto" in h || "preis" in h || "price" in h -> NetPrice
                "erlöskonto" in h || "erloeskonto" in h || "konto" in h || "account" in h ->
                    RevenueAccount

                "ust" in h || "vat" in h || "steuer" in h -> VatRatePercent
                "notiz" in h || "notes" in h -> Notes
                else -> Ignored
            }
        }
    }
}
