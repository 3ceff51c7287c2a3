/*
 * Orders sales documents newest issue date first by swapping the comparison arguments.
 */
package de.jalletix.domain.letterpaper

import de.jalletix.domain.sales.SalesDocument

internal class IssueDateDescendingComparator : Comparator<SalesDocument> {
    override fun compare(a: SalesDocument, b: SalesDocument) = compareValues(b.issueDate, a.issueDate)
}
