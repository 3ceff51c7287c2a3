package de.jalletix.domain.banking

import de.jalletix.model.bank.ParsedBankTransaction

/** Eine Zeile der Import-Vorschau. */
data class PreviewRow(
    val tx: ParsedBankTransaction,
    val fingerprint: String,
    /** Umsatz ist ein Duplikat. */
    val duplicate: Boolean,
    /** Umsatz ist möglicherweise ein Duplikat. */
    val possibleDuplicate: Boolean = false,
)
