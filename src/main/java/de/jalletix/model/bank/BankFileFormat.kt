package de.jalletix.model.bank

/** The supported account-statement transport formats. */
enum class BankFileFormat(val label: String) {
    CSV("CSV"),
    /**
     * The label keeps the dotted name, which an enum constant cannot contain.
     */
    CAMT_052("CAMT.052"),
    CAMT_053("CAMT.053"),
    MT940("MT940"),
}
