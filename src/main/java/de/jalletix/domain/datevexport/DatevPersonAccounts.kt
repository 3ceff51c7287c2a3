package de.jalletix.domain.datevexport

/**
 * Vergibt und verwaltet die persönlichen Konten der Debitoren/Kreditoren.
 *
 * Pro Kunde wird ein Debitorenkonto (Kontenbereich 10000–69999) und pro Lieferant ein
 * Kreditorenkonto (70000–99999) vergeben. Als Vorschlag dienen die letzten 9 Ziffern der
 * gespeicherten Personenkontonummer des Partners.
 *
 * Bereits vergebene Konten werden übernommen und wiederverwendet.
 */
class DatevPersonAccounts private constructor(
    private val customerAccounts: Map<String, String>,
    private val supplierAccounts: Map<String, String>,
    /** Alles, was in diesem Lauf neu vergeben wurde. */
    val newlyAllocated: List<Triple<String, String, String>>,
) {

    fun customerAccount(customerId: String): String? = customerAccounts[customerId]

    fun supplierAccount(supplierId: String): String? = supplierAccounts[supplierId]

    /** Gegenkonto für eine Belegzeile anhand ihrer Partnerrolle. */
    fun accountFor(partnerType: String?, partnerId: String?): String? {
        val id = partnerId ?: return null
        // An unknown partner type gives null, the same as a missing ID or a partner without an
        // account.
        return when (partnerType) {
            "CUSTOMER" -> customerAccounts[id]
            "SUPPLIER" -> supplierAccounts[id]
            else -> null
        }
    }

    companion object {
        /** Debitoren: 10000–69999. */
        const val DEBTOR_START = 10_000
        const val DEBTOR_END = 69_999

        /** Kreditoren: 70000–99999. */
        const val CREDITOR_START = 70_000
        const val CREDITOR_END = 99_999

        /**
         * Vergibt Konten für alle Partner.
         *
         * @param customers Debitoren: Partner-ID, gespeicherte Personenkontonummer (kann leer sein)
         * @param suppliers Kreditoren ebenso
         * @param existing bereits vergebene Konten ((Partnertyp, Partner-ID) → Konto)
         */
        fun allocate(
            customers: List<Pair<String, String>>,
            suppliers: List<Pair<String, String>>,
            existing: Map<Pair<String, String>, String> = emptyMap(),
        ): DatevPersonAccounts {
            val fresh = mutableListOf<Triple<String, String, String>>()
            // Both ranges append to the same list, customers first and then suppliers.
            val debtors = allocateRange("CUSTOMER", customers, DEBTOR_START, DEBTOR_END, existing, fresh)
            val creditors = allocateRange("SUPPLIER", suppliers, CREDITOR_START, CREDITOR_END, existing, fresh)
            return DatevPersonAccounts(debtors, creditors, fresh)
        }

        private fun allocateRange(
            type: String,
            partners: List<Pair<String, String>>,
            start: Int,
            end: Int,
            existing: Map<Pair<String, String>, String>,
            fresh: MutableList<Triple<String, String, String>>,
        ): Map<String, String> {
            val result = linkedMapOf<String, String>()
            // Seeded from the existing accounts of both partner types, so a number already held by
            // a supplier is never handed to a customer, and vice versa.
            val used = HashSet<Long>()

            // Bestehende Konten behalten — auch über Bereichsgrenzen hinweg nicht doppelt.
            existing.values.mapNotNull { it.toLongOrNull() }.forEach { used += it }
            // An existing account is kept as it is, even if it lies outside start..end.
            partners.forEach { (id, _) ->
                existing[type to id]?.let { result[id] = it }
            }

            // Übrige Partner, sortiert nach Nummer und ID: zuerst versuchen, ihre gespeicherte
            // Personenkontonummer als Konto zu übernehmen, sofern sie im Bereich frei ist.
            val pending = ArrayList<String>()
            val remaining = partners
                .filter { it.first !in result }
                .sortedWith(compareBy({ it.second }, { it.first }))
            for ((id, number) in remaining) {
                // Example: "KD-0109" gives 109. A number without any digit gives null, and that
                // partner is handled in the sequential pass.
                val candidate = number.filter { it.isDigit() }.takeLast(9).toLongOrNull()
                val free = when {
                    candidate == null -> null
                    candidate in start..end -> candidate
                    // Kleinere Nummern (z. B. 109 → start + 109) in den Bereich heben.
                    start + candidate in start..end -> start + candidate
                    else -> null
                }
                // add returns false when the number is already taken, so a duplicate proposal
                // falls back to the sequential pass.
                if (free != null && used.add(free)) {
                    result[id] = free.toString()
                    fresh += Triple(type, id, free.toString())
                } else {
                    pending += id
                }
            }

            // Alles ohne brauchbare Nummer fortlaufend vergeben, unbenutzte Lücken zuerst.
            var next = start.toLong()
            for (id in pending) {
                // next is never reset, so each free number is handed out once, in ascending order.
                // Once the range is exhausted, the remaining partners get no account, and
                // accountFor returns null for them.
                while (next <= end && next in used) next++
                if (next > end) break // Bereich erschöpft.
                used += next
                result[id] = next.toString()
                fresh += Triple(type, id, next.toString())
            }

            return result
        }
    }
}
