package de.jalletix.model.bank

/** Eine einzelne Buchungsperiode eines Kontoauszugs mit ihren Salden und Transaktionen. */
data class ParsedStatement(
    val accountIban: String? = null,
    val statementId: String? = null,
    val currency: String? = null,
    val openingBalance: ParsedBalance? = null,
    val closingBalance: ParsedBalance? = null,
    val transactions: List<ParsedBankTransaction> = emptyList(),
)
