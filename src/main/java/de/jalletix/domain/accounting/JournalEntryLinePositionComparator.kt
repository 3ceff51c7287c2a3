/*
 * Orders journal entry lines by ascending position, for use wherever lines are sorted.
 */
package de.jalletix.domain.accounting

import de.jalletix.data.Journal_entry_line

/** Sortierung nach `position` (aufsteigend). */
class JournalEntryLinePositionComparator : Comparator<Journal_entry_line> {
    /**
     * Returns negative, zero or positive as a's position is below, equal to or above b's.
     */
    override fun compare(a: Journal_entry_line, b: Journal_entry_line): Int =
        compareValues(a.position, b.position)
}
