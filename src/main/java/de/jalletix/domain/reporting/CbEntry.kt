package de.jalletix.domain.reporting

import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * An entry is necessarily **one** of three shapes — the kind is *derived*, not chosen:
 *  - MONEY    → at least one line is a money line;
 *  - DOCUMENT → at least one line carries a document side;
 *  - DIRECT   → neither.
 *
 * [head] is the first line; it supplies the entry's id and date.
 */
class CbEntry(val lines: List<CbLine>, val createdAt: Instant?) {
    /** Kind derived from the lines — no stored, confusable field. */
    val kind: CbEntryKind =
        when {
            // Checked first, so a money line wins even if another line carries a document side.
            lines.any { it.isMoney } -> CbEntryKind.MONEY
            lines.any { it.documentSide != null } -> CbEntryKind.DOCUMENT
            else -> CbEntryKind.DIRECT
        }
    /**
     * Throws on an empty line list, as do id and date.
     */
    val head: CbLine get() = lines.first()
    val id: String get() = head.entryId
    val date: LocalDate get() = head.bookingDate
    /**
     * Null unless kind is DOCUMENT.
     */
    val documentId: String? get() = if (kind == CbEntryKind.DOCUMENT) lines.firstOrNull { it.documentSide != null }?.documentReferenceId else null
    /**
     * Not gated by kind, so a MONEY entry can still report a side.
     */
    val documentSideOf: CbSide? get() = lines.firstOrNull { it.documentSide != null }?.documentSide
}
