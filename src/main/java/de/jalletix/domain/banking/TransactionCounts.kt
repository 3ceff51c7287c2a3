package de.jalletix.domain.banking

/** Zähler der Transaktionsliste (Offen / Zugeordnet / Alle). */
data class TransactionCounts(
    val open: Long,
    val matched: Long,
    val total: Long,
)
