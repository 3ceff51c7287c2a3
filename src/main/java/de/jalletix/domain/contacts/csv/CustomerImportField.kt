/*
 * Picks the customer field a CSV column header most likely holds. The header is trimmed and
 * lowercased, then tested against keywords in a fixed order, and the first match wins.
 */
package de.jalletix.domain.contacts.csv

enum class CustomerImportField {
    Number, Name, Street, PostalCode, City, Email, Phone, VatId,
    PaymentTermsDays, TaxHandling, ContactPersonName, ContactPersonEmail, Notes, Ignored;

    companion object {
        fun guessFor(header: String): CustomerImportField {
            val h = header.trim().lowercase()
            // Because of this order, "Steuernummer" matches Number, while "Telefonnummer" skips
            // Number, matches no keyword until Phone, and becomes Phone.
            return when {
                // Because of branch order, "Ansprechpartner Name" maps to Name. ContactPersonEmail is
                // never guessed.
                h.contains("kundennr") || (h.contains("nummer") && !h.contains("telefon")) || h == "no" || h == "nr" -> Number
                // "Bankname" is kept out of this branch and matches no later keyword, so it
                // becomes Ignored.
                h.contains("firma") || (h.contains("name") && !h.contains("bank")) -> Name
                h.contains("straße") || h.contains("strasse") || h.contains("street") -> Street
                h.contains("plz") || h.contains("postal") || h.contains("zip") -> PostalCode
                h.contains("ort") || h.contains("stadt") || h.contains("city") -> City
                // Email is tested before ContactPersonName, so "E-Mail Ansprechpartner" maps to
                // Email.
                h.contains("e-mail") || h.contains("email") -> Email
                h.contains("telefon") || h.contains("phone") -> Phone
                h.contains("ust-idnr") || h.contains("vat") -> VatId
                h.contains("zahlungsziel") || h.contains("payment") -> PaymentTermsDays
                h.contains("steuer") || h.contains("tax") -> TaxHandling
                h.contains("ansprechpartner") || h.contains("contact") -> ContactPersonName
                h.contains("notiz") || h.contains("notes") -> Notes
                else -> Ignored
            }
        }
    }
}
