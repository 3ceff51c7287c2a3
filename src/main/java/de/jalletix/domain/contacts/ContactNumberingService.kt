/*
 * Hands out per-company, per-kind contact numbers from a stored counter that holds the next number
 * to issue. Both setNextNumber and assignNext call seedIfMissing before touching the counter.
 */
package de.jalletix.domain.contacts

import de.jalletix.data.db.JalleTixDatabase

/** Per-company admin numbers for customers (K-00001) and suppliers (L-00001). */
object ContactNumberingService {

    private fun prefix(kind: ContactKind): String = when (kind) {
        ContactKind.CUSTOMER -> "K-"
        ContactKind.SUPPLIER -> "L-"
    }

    fun seedIfMissing(db: JalleTixDatabase, companyId: String, kind: ContactKind, startAt: Long = 1) {
        db.contactsQueries.seedContactNumberCounter(companyId, kind.name, startAt)
    }

    /** Set the next allocated number. */
    fun setNextNumber(db: JalleTixDatabase, companyId: String, kind: ContactKind, nextNumber: Long) {
        // The requested value is passed as the seed, and the counter is then set to it explicitly.
        seedIfMissing(db, companyId, kind, nextNumber)
        db.contactsQueries.incrementContactNumberCounter(nextNumber, companyId, kind.name)
    }

    fun assignNext(db: JalleTixDatabase, companyId: String, kind: ContactKind): String {
        seedIfMissing(db, companyId, kind)
        val current = db.contactsQueries.selectContactNumberCounter(companyId, kind.name).executeAsOne()
        // Stores current + 1 and returns current. For example, a counter of 42 yields "K-00042"
        // and becomes 43.
        db.contactsQueries.incrementContactNumberCounter(current + 1, companyId, kind.name)
        // padStart only widens numbers. A number such as 123456 stays unpadded, giving "K-123456".
        return prefix(kind) + current.toString().padStart(5, '0')
    }
}
