/*
 * Breaks ties of a wrapped comparator by document number, descending.
 */
package de.jalletix.domain.letterpaper

import de.jalletix.domain.sales.SalesDocument

internal class NumberDescendingComparator(private val previous: Comparator<SalesDocument>) :
    Comparator<SalesDocument> {
    override fun compare(a: SalesDocument, b: SalesDocument): Int {
        val primary = previous.compare(a, b)
        // Null numbers compare as empty strings, sorting last.
        return if (primary != 0) primary else (b.number ?: "").compareTo(a.number ?: "")
    }
}
