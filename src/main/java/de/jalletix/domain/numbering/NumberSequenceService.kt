package de.jalletix.domain.numbering

import de.jalletix.core.ids.IdGenerator
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.data.tx.TransactionRunner
import de.jalletix.domain.audit.AuditEventRecord
import de.jalletix.domain.audit.AuditLog
import de.jalletix.domain.audit.AuditOperation
import kotlinx.datetime.LocalDate
import kotlin.time.Instant

/** Counter placeholder: `{#}` = no padding, `{####}` = zero-padded to 4 digits. */
private val COUNTER_PLACEHOLDER = Regex("""\{(#+)}""")
/**
 * Matches a brace pair with no nested "}". A lone "{" without a closing brace is not a placeholder
 * and stays literal text.
 */
private val ANY_PLACEHOLDER = Regex("""\{[^}]*}""")

/**
 * Per-document-type number sequences with company-editable patterns.
 *
 * Each sequence type keeps its own counter row per counter year (`number_sequence_counter`);
 * partial and final invoices share the RECHNUNG counter (see [sequenceTypeFor]).
 */
object NumberSequenceService {

    /** Default pattern per type. */
    fun defaultPatternFor(docType: NumberSequenceDocType): String = when (docType) {
        NumberSequenceDocType.ANGEBOT -> "AN-{JJJJ}-{####}"
        NumberSequenceDocType.AUFTRAGSBESTAETIGUNG -> "AB-{JJJJ}-{####}"
        NumberSequenceDocType.LIEFERSCHEIN -> "LS-{JJJJ}-{####}"
        NumberSequenceDocType.RECHNUNG -> "RE-{JJJJ}-{####}"
        NumberSequenceDocType.ABSCHLAGSRECHNUNG -> "AR-{JJJJ}-{####}"
        NumberSequenceDocType.SCHLUSSRECHNUNG -> "SR-{JJJJ}-{####}"
        NumberSequenceDocType.GUTSCHRIFT -> "GS-{JJJJ}-{####}"
        NumberSequenceDocType.MAHNUNG -> "MA-{JJJJ}-{####}"
    }

    /**
     * Turns a number prefix into a pattern of the form `{PREFIX}-{JJJJ}-{####}`. Input that already
     * contains a counter placeholder is returned trimmed as-is. A prefix ending in `-`, `/`, `_` or
     * `.` keeps its own separator.
     */
    fun patternFromPrefix(prefixOrPattern: String): String {
        val trimmed = prefixOrPattern.trim()
        // Input with a counter placeholder is passed through unvalidated. Other placeholders in it
        // are not checked here.
        if (COUNTER_PLACEHOLDER.containsMatchIn(trimmed)) return trimmed
        require(trimmed.isNotEmpty()) { "number prefix must not be empty" }
        // For example, "RE/" gives "RE/{JJJJ}-{####}", while "RE" gives "RE-{JJJJ}-{####}".
        val separator = if (trimmed.last() in "-/_.") "" else "-"
        return "$trimmed$separator{JJJJ}-{####}"
    }

    /**
     * Validates a number pattern: it must be non-blank and at most 60 characters, contain EXACTLY ONE
     * running-number placeholder, and use only `{JJJJ}`, `{JJ}` and the counter forms.
     * A yearly-resetting sequence must additionally carry a year placeholder, otherwise its numbers
     * repeat every year.
     */
    fun validatePattern(pattern: String, resetYearly: Boolean) {
        if (pattern.isBlank() || pattern.length > 60) {
            throw InvalidNumberPatternException("pattern must be 1-60 characters")
        }
        // For example, "{##}-{#}" counts 2 and fails.
        val counters = COUNTER_PLACEHOLDER.findAll(pattern).count()
        if (counters != 1) {
            throw InvalidNumberPatternException(
                "pattern needs exactly one running number placeholder like {####}, found $counters",
            )
        }
        val unknown = ANY_PLACEHOLDER.findAll(pattern).map { it.value }
            .filterNot { it == "{JJJJ}" || it == "{JJ}" || COUNTER_PLACEHOLDER.matches(it) }.toList()
        if (unknown.isNotEmpty()) throw InvalidNumberPatternException("unknown placeholder(s) $unknown")
        if (resetYearly && !pattern.contains("{JJJJ}") && !pattern.contains("{JJ}")) {
            throw InvalidNumberPatternException(
                "a yearly-resetting sequence needs {JJJJ} or {JJ}, otherwise numbers repeat every year",
            )
        }
    }

    /**
     * Creates the sequence row per document type with [patterns] as starting values and a fallback
     * to [defaultPatternFor]. Idempotent - only MISSING sequences are inserted.
     */
    fun seedDefaults(
        db: JalleTixDatabase,
        companyId: String,
        now: Instant,
        patterns: Map<NumberSequenceDocType, String> = emptyMap(),
    ) {
        val existing = db.companyQueries.selectNumberSequencesByCompany(companyId)
            .executeAsList().map { it.doc_type }.toSet()
        NumberSequenceDocType.entries.forEach { docType ->
            if (docType.name !in existing) {
                val pattern = patterns[docType] ?: defaultPatternFor(docType)
                // Seeding always validates with resetYearly = true, so a supplied pattern without
                // {JJJJ} or {JJ} is rejected. Earlier types in enum order have already been
                // inserted by then.
                validatePattern(pattern, resetYearly = true)
                db.companyQueries.insertNumberSequence(
                    IdGenerator.newId(),
                    companyId,
                    docType.name,
                    pattern,
                    true,
                    now,
                )
            }
        }
    }

    /** Changes a sequence's pattern/year behaviour. The pattern is validated BEFORE anything is written. */
    fun updatePattern(
        db: JalleTixDatabase,
        companyId: String,
        docType: NumberSequenceDocType,
        pattern: String,
        resetYearly: Boolean,
        now: Instant,
    ) {
        // Validation uses the new resetYearly, so switching to yearly reset requires a year
        // placeholder in the same call.
        validatePattern(pattern, resetYearly)
        db.companyQueries.updateNumberSequencePattern(pattern, resetYearly, now, companyId, docType.name)
    }

    /**
     * Maps an issue-time sequence type onto the counter/pattern that is actually used:
     * Abschlagsrechnung and Schlussrechnung take their numbers from the RECHNUNG counter.
     */
    fun sequenceTypeFor(docType: NumberSequenceDocType): NumberSequenceDocType = when (docType) {
        // Both invoice kinds render with the RECHNUNG pattern and advance its counter, forming one
        // series with plain invoices.
        NumberSequenceDocType.ABSCHLAGSRECHNUNG,
        NumberSequenceDocType.SCHLUSSRECHNUNG,
        -> NumberSequenceDocType.RECHNUNG
        else -> docType
    }

    /**
     * Sets the NEXT number of a sequence for one year, atomically.
     *
     * The next number is written onto the year's counter row so [previewNext] and [assignNext]
     * continue from it. Setting it below the current counter value is refused; a higher value
     * leaves a gap. Every change is audited (`SET_NUMBER_SEQUENCE_START`) with the previous and
     * new next number, and the audit record is returned.
     */
    fun setNext(
        db: JalleTixDatabase,
        companyId: String,
        docType: NumberSequenceDocType,
        year: Int,
        nextNumber: Long,
        profile: String,
        now: Instant,
    ): AuditEventRecord = TransactionRunner.runAtomic(db) {
        require(nextNumber >= 1) { "next number must be >= 1" }
        val seqType = sequenceTypeFor(docType)
        // Take the row lock first and read/write the counter only while holding it (as in assignNext).
        db.companyQueries.lockNumberSequence(companyId, seqType.name)
        val row = db.companyQueries.selectNumberSequence(companyId, seqType.name).executeAsOne()
        // Only the year of this date matters. For a non-resetting sequence every year maps to
        // counter 0, so the shared counter is changed. The audit entityId then ends in /0, while
        // the metadata keeps the requested year.
        val counterYear = counterYear(row.reset_yearly, LocalDate(year, 1, 1))
        db.companyQueries.ensureNumberSequenceCounter(companyId, seqType.name, counterYear, now)
        val current = db.companyQueries
            .selectNumberSequenceCounter(companyId, seqType.name, counterYear)
            .executeAsOne()
        // Equal is allowed and still audited. For example, at a counter of 8, setting 8 passes, 9
        // leaves a gap and 7 is refused.
        require(nextNumber >= current) {
            "number sequence $seqType/$year is already at $current - it can never be set back to $nextNumber"
        }
        db.companyQueries.setNumberSequenceCounter(nextNumber, now, companyId, seqType.name, counterYear)
        // The audit append runs inside the same runAtomic block as the counter write.
        AuditLog.append(
            db = db, companyId = companyId, profile = profile,
            entityType = "NUMBER_SEQUENCE", entityId = "$companyId/${seqType.name}/$counterYear",
            operation = AuditOperation.SET_NUMBER_SEQUENCE_START,
            now = now,
            metadataJson = """{"docType":"${seqType.name}","year":$year,"previousNext":$current,"next":$nextNumber}""",
        )
    }

    /** Counter keys are either the calendar year (reset per year) or 0 (one never-resetting counter). */
    private fun counterYear(resetYearly: Boolean, forDate: LocalDate): Long =
        if (resetYearly) forDate.year.toLong() else 0L

    /** Renders the next number WITHOUT consuming it; it may change when other issues take numbers earlier. */
    fun previewNext(
        db: JalleTixDatabase,
        companyId: String,
        docType: NumberSequenceDocType,
        forDate: LocalDate,
    ): String {
        val seqType = sequenceTypeFor(docType)
        val row = db.companyQueries.selectNumberSequence(companyId, seqType.name).executeAsOne()
        val next = db.companyQueries
            .selectNumberSequenceCounter(companyId, seqType.name, counterYear(row.reset_yearly, forDate))
            .executeAsOneOrNull() ?: 1L // no counter yet -> next is 1
        return format(row.pattern, forDate.year, next)
    }

    /**
     * Atomically consumes the next number and returns the rendered document number. The change
     * count of the counter update is verified.
     */
    fun assignNext(
        db: JalleTixDatabase,
        companyId: String,
        docType: NumberSequenceDocType,
        forDate: LocalDate,
        now: Instant,
    ): String = TransactionRunner.runAtomic(db) {
        val seqType = sequenceTypeFor(docType)
        // Lock the sequence row first, then work on the counter row.
        db.companyQueries.lockNumberSequence(companyId, seqType.name)
        val row = db.companyQueries.selectNumberSequence(companyId, seqType.name).executeAsOne()
        // A non-resetting sequence uses the single counter key 0, but format still fills
        // {JJJJ}/{JJ} from forDate. Its running number therefore continues across years while the
        // printed year changes.
        val year = counterYear(row.reset_yearly, forDate)
        db.companyQueries.ensureNumberSequenceCounter(companyId, seqType.name, year, now)
        val changed = db.companyQueries
            .incrementNumberSequenceCounter(now, companyId, seqType.name, year).value
        // Exactly one counter row must move. Throwing here means no number is returned.
        check(changed == 1L) { "number sequence counter for $docType/$year could not be advanced" }
        // The consumed number is the counter value BEFORE the increment = next - 1.
        val nextAfter = db.companyQueries
            .selectNumberSequenceCounter(companyId, seqType.name, year)
            .executeAsOne()
        // The counter row holds the next number to hand out, so the number just consumed is one
        // less. For example, a counter at 5 is advanced to 6 and "RE-2025-0005" is returned.
        format(row.pattern, forDate.year, nextAfter - 1)
    }

    /**
     * Renders [pattern] for [year] and a counter value of [number] (default 1) WITHOUT touching any
     * counter - a public facade around the private renderer.
     */
    fun formatPreview(pattern: String, year: Int, number: Long = 1L): String =
        format(pattern, year, number)

    /** Renders a pattern: `{JJJJ}`/`{JJ}` -> year, `{#...}` -> counter zero-padded to the # count. */
    private fun format(pattern: String, year: Int, number: Long): String {
        var result = pattern.replace("{JJJJ}", year.toString().padStart(4, '0'))
        result = result.replace("{JJ}", (year % 100).toString().padStart(2, '0'))
        result = COUNTER_PLACEHOLDER.replace(result) { match ->
            val width = match.groupValues[1].length // `{#}` = 1 => plain, `{####}` = 4 => zero-padded
            // padStart only pads and never truncates. For example, 7 under {####} renders as
            // "0007", but 12345 renders as "12345", so numbers grow past the # width.
            number.toString().padStart(width, '0')
        }
        return result
    }
}
