package de.jalletix.domain.reporting

import de.jalletix.domain.tax.DateRange
import kotlinx.datetime.LocalDate

/** Cash-basis view of the ledger for a period. */
internal class CashBasisData(
    val range: DateRange,
    /** Cash events dated inside [range]. */
    val entriesInRange: List<CbEntry>,
    /** Cash events per group, oldest first. */
    private val groupEvents: Map<String, List<CbEntry>>,
    private val groupInfo: Map<String, CbGroupInfo>,
    /** Document reference id → group id. */
    private val docToGroup: Map<String, String>,
) {
    /** Group an open-item document belongs to, regardless of date. */
    fun groupOf(documentId: String?): CbGroupInfo? =
        documentId?.let { docToGroup[it] }?.let { groupInfo[it] }

    /**
     * Recognises the [deferred] document lines of each group selected by [includeGroup]
     * in proportion to the payments on the group's open items; from the [fullFrom] date
     * on, the remainder is recognised in full. Events after the end of [eventRange] are
     * ignored, and only recognition events dated in [eventRange] produce rows
     * (default: the ledger's period).
     */
    fun recognitions(
        deferred: (CbLine) -> Boolean,
        includeGroup: (CbGroupInfo) -> Boolean = { true },
        fullFrom: (CbGroupInfo) -> LocalDate? = { null },
        eventRange: DateRange = range,
    ): List<CbRecognition> {
        val out = ArrayList<CbRecognition>()
        for ((groupId, events) in groupEvents) {
            val info = groupInfo[groupId] ?: continue
            if (!includeGroup(info)) continue
            val full = fullFrom(info)
            val docLines = ArrayList<CbLine>() // deferred document lines of the group
            var invoiced = 0L
            var paid = 0L
            var forced = false // past the full-recognition date → 100%
            var previous = HashMap<String, Long>()

            fun emit(date: LocalDate, event: CbEntry, isPayment: Boolean) {
                val current = allocate(docLines, invoiced, paid, forced)
                // Only events inside the range emit rows; the accumulators keep building
                // over the whole history regardless.
                if (date in eventRange.from..eventRange.to) {
                    for (l in docLines) {
                        val delta = (current[l.lineId] ?: 0L) - (previous[l.lineId] ?: 0L)
                        if (delta != 0L) {
                            out += CbRecognition(info, l, event.id, event.head.description, event.head.reference, date, delta, isPayment)
                        }
                    }
                }
                // Updated even outside the range, so the first in-range row carries only the
                // change since the previous event, not the earlier history.
                previous = current
            }

            var lastEvent: CbEntry? = null
            for (e in events) {
                if (e.date > eventRange.to) break
                // Switch date between the last event and this one → 100%.
                if (full != null && !forced && full < e.date && lastEvent != null) {
                    forced = true
                    emit(full, lastEvent, isPayment = false)
                }
                // From the switch date on, this event itself is already at 100%.
                if (full != null && e.date >= full && e.kind != CbEntryKind.DIRECT) forced = true
                val groupDocs = e.lines.filter {
                    it.documentSide == info.side && docToGroup[it.documentReferenceId] == groupId
                }
                when (e.kind) {
                    CbEntryKind.DOCUMENT -> {
                        invoiced += groupDocs.sumOf { it.openItemCents(info.side) }
                        for (l in e.lines) if (!l.isOpenItemLeg && !l.isMoney && deferred(l)) docLines += l
                    }
                    // Negated so payments count in the same sign as invoiced; allocate clamps paid
                    // against it.
                    CbEntryKind.MONEY -> paid -= groupDocs.sumOf { it.openItemCents(info.side) }
                    // Direct entries emit nothing and never become lastEvent.
                    CbEntryKind.DIRECT -> continue
                }
                emit(e.date, e, e.kind == CbEntryKind.MONEY)
                lastEvent = e
            }
            // A switch date after the last event but within the range still
            // recognises the remainder.
            if (full != null && !forced && full <= eventRange.to && lastEvent != null) {
                forced = true
                emit(full, lastEvent, isPayment = false)
            }
        }
        // Groups come in map order, so the rows are sorted into a deterministic order.
        return out.sortedWith(compareBy({ it.date }, { it.eventEntryId }, { it.line.position }))
    }

    /**
     * Largest-remainder allocation of the lines' amounts in the proportion
     * recognized/basis that sums exactly to [proportionalCents] of their total.
     * Forced or uninvoiced groups recognise everything.
     */
    private fun allocate(
        lines: List<CbLine>, invoiced: Long, paid: Long, forced: Boolean,
    ): HashMap<String, Long> {
        val result = HashMap<String, Long>()
        if (lines.isEmpty()) return result
        val total = lines.sumOf { it.signedCents }
        val (recognized, basis) = when {
            // A zero invoiced amount cannot serve as divisor, so everything is recognised.
            forced || invoiced == 0L -> 1L to 1L
            // Overpayment is capped at 100% and a negative paid amount at 0%; the else branch
            // mirrors this for negative invoiced.
            invoiced > 0L -> paid.coerceIn(0L, invoiced) to invoiced
            else -> (-paid).coerceIn(0L, -invoiced) to -invoiced
        }
        if (recognized == basis) {
            for (l in lines) result[l.lineId] = l.signedCents
            return result
        }
        val expected = proportionalCents(total, recognized, basis)
        var assigned = 0L
        val remainders = ArrayList<Pair<CbLine, Long>>()
        for (l in lines) {
            val num = l.signedCents * recognized
            // basis is positive here, so each remainder lies in [0, basis). E.g. lines 100 and 50
            // at 1/3 give floors 33 and 16 with remainders 1 and 2; if expected is 50, the second
            // line gets the cent.
            val floor = floorDiv(num, basis)
            result[l.lineId] = floor
            assigned += floor
            remainders += l to (num - floor * basis)
        }
        // Hand out the rounding gap one cent at a time, largest remainders first.
        var gap = expected - assigned
        val ordered = remainders.sortedWith(
            compareByDescending<Pair<CbLine, Long>> { it.second }
                .thenBy { it.first.entryId }.thenBy { it.first.position },
        )
        var i = 0
        while (gap > 0 && ordered.isNotEmpty()) {
            // Wraps around when the gap exceeds the number of lines.
            val l = ordered[i % ordered.size].first
            result[l.lineId] = result.getValue(l.lineId) + 1
            gap--; i++
        }
        // Only one of the two loops runs; a negative gap takes cents from the smallest remainders
        // first.
        while (gap < 0 && ordered.isNotEmpty()) {
            val l = ordered[ordered.size - 1 - i % ordered.size].first
            result[l.lineId] = result.getValue(l.lineId) - 1
            gap++; i++
        }
        return result
    }
}
