package de.jalletix.model.bank

/** Ergebnis des Parsens einer kompletten Kontoumsatz-Datei. */
data class ParsedBankFile(
    val format: BankFileFormat,
    val version: String? = null,
    val statements: List<ParsedStatement>,
    val warnings: List<String> = emptyList(),
) {
    /** Alle Transaktionen über alle Statements hinweg. */
    val transactions: List<ParsedBankTransaction> get() = statements.flatMap { it.transactions }

    /** Erste im Dokument gefundene Kontoverbindung (IBAN). */
    val accountIban: String? get() = statements.firstNotNullOfOrNull { it.accountIban }
}
