package de.jalletix.bankimport

import de.jalletix.core.hashing.Sha256
import de.jalletix.model.bank.ParsedBankTransaction

/**
 * computes a canonical, locale-independent fingerprint for a bank transaction.
 *
 * the canonical string joins, in order: booking date (ISO), amount (2 decimals, fixed scale),
 * currency (upper-case), end-to-end id, transaction id, counterparty identity (IBAN preferred,
 * else the folded name), and the folded reference text.
 */
object TransactionFingerprint {

    /** the canonical string used for hashing. */
    fun canonical(tx: ParsedBankTransaction): String {
        val date = tx.bookingDate.toString()
        // Fixed scale makes 12.5 and 12.50 both "12.50". toPlainString keeps exponent notation out
        // of the string.
        val amount = tx.amount.roundedTo(2).toPlainString()
        val currency = tx.currency.uppercase()
        // A null id and a blank id give the same empty field.
        val e2e = (tx.endToEndId ?: "").trim()
        val txId = (tx.transactionId ?: "").trim()
        // Whitespace and case are removed, so "de89 3704" and "DE893704" match. A non-null IBAN
        // always wins over the name.
        val party = tx.counterpartyIban?.filterNot { it.isWhitespace() }?.uppercase()
            ?: ParseSupport.fold(tx.counterpartyName ?: "")
        val ref = ParseSupport.fold(tx.reference)
        return listOf(date, amount, currency, e2e, txId, party, ref).joinToString("|")
    }

    /**
     * fingerprints every transaction of one file, disambiguating within-file duplicates
     * with a per-key occurrence index.
     * returns one hex id per input transaction, in order.
     */
    fun forFile(transactions: List<ParsedBankTransaction>): List<String> {
        val occurrence = HashMap<String, Int>()
        return transactions.map { tx ->
            val base = canonical(tx)
            // Example: two identical transactions in one file hash "base#0" and "base#1".
            // Re-importing the same file reproduces the same ids in the same order.
            val index = occurrence[base] ?: 0
            occurrence[base] = index + 1
            Sha256.hashHex("$base#$index")
        }
    }
}
