/*
 * Lists the fields a supplier CSV column can map to, and guesses a field from a header through
 * case-insensitive substring tests, falling back to Ignored.
 */
package de.jalletix.domain.contacts.csv

/**
 * Canonical CSV column mapping targets for supplier import.
 */
enum class SupplierImportField {
    Number,
    Name,
    Street,
    PostalCode,
    City,
    Email,
    Phone,
    VatId,
    Iban,
    Bic,
    BankName,
    PaymentTermsDays,
    Notes,

    /** Column not mapped to any field. */
    Ignored,
    ;

    companion object {
        fun guessFor(header: String): SupplierImportField {
            val h = header.trim().lowercase()
            // Branches are tested top to bottom and the first match wins, so their order matters:
            // "Bankname" contains "name" but is kept out of Name and reaches BankName, while
            // "Telefonnummer" skips Number and reaches Phone.
            return when {
                h.contains("lieferantennr") ||
                    (h.contains("nummer") && !h.contains("telefon")) ||
                    h == "no" ||
                    h == "nr"
                -> SupplierImportField.Number
                h.contains("firma") || (h.contains("name") && !h.contains("bank")) -> SupplierImportField.Name
                h.contains("straße") || h.contains("strasse") || h.contains("street") -> SupplierImportField.Street
                h.contains("plz") || h.contains("postal") || h.contains("zip") -> SupplierImportField.PostalCode
                // These short substrings match broadly, so any header containing "ort" lands here
                // unless an earlier branch has already matched it.
                h.contains("ort") || h.contains("stadt") || h.contains("city") -> SupplierImportField.City
                h.contains("e-mail") || h.contains("email") -> SupplierImportField.Email
                h.contains("telefon") || h.contains("phone") -> SupplierImportField.Phone
                h.contains("ust-idnr") || h.contains("vat") -> SupplierImportField.VatId
                // IBAN is tested before BIC and bank, so a header like "Bank IBAN" maps to Iban.
                h.contains("iban") -> SupplierImportField.Iban
                h.contains("bic") -> SupplierImportField.Bic
                h.contains("bank") -> SupplierImportField.BankName
                h.contains("zahlungsziel") || h.contains("payment") -> SupplierImportField.PaymentTermsDays
                h.contains("notiz") || h.contains("notes") -> SupplierImportField.Notes
                else -> SupplierImportField.Ignored
            }
        }
    }
}
