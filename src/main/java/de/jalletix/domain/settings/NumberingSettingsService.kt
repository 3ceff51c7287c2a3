/*
 * Backs the settings screens for the numbering sequences and text templates of the company open in
 * a CompanySession. Most methods first take the database and company id from the session. Sequence
 * rows merge stored settings with defaults from NumberSequenceService and the current counter, and
 * render a preview. Pattern changes are validated by that service and written together with an
 * audit entry. Template methods keep one default per kind, and user-facing rejections come back as
 * Outcome failures carrying German AppError texts.
 */
package de.jalletix.domain.settings

import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome
import de.jalletix.core.ids.AppClock
import de.jalletix.core.ids.IdGenerator
import de.jalletix.data.Text_template
import de.jalletix.domain.audit.AuditLog
import de.jalletix.domain.audit.AuditOperation
import de.jalletix.domain.numbering.InvalidNumberPatternException
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.numbering.NumberSequenceService
import de.jalletix.domain.session.CompanySession
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.time.Instant

/**
 * Settings backend for text templates and numbering sequences. A thin wrapper
 * over the numbering engine's [NumberSequenceService] and the company queries.
 */
class NumberingSettingsService(
    private val session: CompanySession,
    private val clock: AppClock,
) {
    /**
     * Lets callers check before using the methods below, which go through session.requireDb() and
     * session.requireCompanyId().
     */
    val hasCompany: Boolean
        get() = session.isOpen

    /** Editable sequences, in display order. */
    val editableTypes: List<NumberSequenceDocType> = listOf(
        NumberSequenceDocType.RECHNUNG,
        NumberSequenceDocType.ANGEBOT,
        NumberSequenceDocType.AUFTRAGSBESTAETIGUNG,
        NumberSequenceDocType.LIEFERSCHEIN,
        NumberSequenceDocType.GUTSCHRIFT,
        NumberSequenceDocType.MAHNUNG,
    )

    // EMAIL_* templates are left out of the document template list.
    fun templates(): List<Text_template> =
        session.requireDb().companyQueries.selectTextTemplatesByCompany(session.requireCompanyId())
            .executeAsList()
            .filterNot { it.kind.startsWith("EMAIL_") }

    /** All number sequences of this company, one row per editable document type. */
    fun sequences(): List<NumberSequenceSetting> {
        val db = session.requireDb()
        val companyId = session.requireCompanyId()
        // Rows are keyed by the doc_type string, so each enum entry finds its row by name; if two
        // rows share a doc_type, associateBy keeps the last one.
        val stored = db.companyQueries.selectNumberSequencesByCompany(companyId)
            .executeAsList().associateBy { it.doc_type }
        // Taken once, so every row uses the same year for its counter scope and its preview.
        val today = today()
        return editableTypes.map { type ->
            val row = stored[type.name]
            val pattern = row?.pattern ?: NumberSequenceService.defaultPatternFor(type)
            // A type with no stored row is shown with the default pattern and yearly reset
            // switched on.
            val reset = row?.reset_yearly ?: true
            val next = nextNumber(type, reset, today)
            // A pattern that makes preview throw gives an empty preview instead of failing the
            // whole list.
            NumberSequenceSetting(
                docType = type,
                label = label(type),
                pattern = pattern,
                resetYearly = reset,
                nextPreview = runCatching { preview(pattern, today.year, next) }.getOrElse { "" },
                nextNumber = next,
            )
        }
    }

    private fun nextNumber(type: NumberSequenceDocType, resetYearly: Boolean, today: LocalDate): Long {
        // With yearly reset the counter is read under the current year as scope, otherwise under
        // scope 0; a missing counter row means the next number is 1.
        val scope = if (resetYearly) today.year.toLong() else 0L
        return session.requireDb().companyQueries
            .selectNumberSequenceCounter(session.requireCompanyId(), type.name, scope)
            .executeAsOneOrNull() ?: 1L
    }

    /**
     * Persist the pattern of one sequence. The domain validates the pattern — a
     * problem surfaces as a German [AppError]. Audited.
     */
    fun update(
        docType: NumberSequenceDocType,
        pattern: String,
        resetYearly: Boolean,
    ): Outcome<Unit> {
        val db = session.requireDb()
        val companyId = session.requireCompanyId()
        return try {
            // One timestamp is shared by the pattern change and its audit entry.
            val now = clock.now()
            // Puts the pattern change and its audit row in one transaction; an
            // InvalidNumberPatternException thrown inside leaves the block and is caught below.
            db.transaction {
                // The trimmed pattern is stored, and the same trimmed text goes into the audit
                // metadata.
                NumberSequenceService.updatePattern(db, companyId, docType, pattern.trim(), resetYearly, now)
                AuditLog.append(
                    db = db,
                    companyId = companyId,
                    profile = "local",
                    entityType = "NUMBER_SEQUENCE",
                    entityId = docType.name,
                    operation = AuditOperation.SET_NUMBER_SEQUENCE_START,
                    now = now,
                    metadataJson = buildJsonObject {
                        put("pattern", pattern.trim())
                        // Recorded as the string "true" or "false", not as a JSON boolean.
                        put("resetYearly", resetYearly.toString())
                    }.toString(),
                )
            }
            Outcome.success(Unit)
        } catch (e: InvalidNumberPatternException) {
            // Only pattern exceptions become an Outcome failure; any other exception propagates to
            // the caller.
            Outcome.failure(
                AppError(
                    what = "Der Nummernkreis wurde nicht gespeichert.",
                    why = patternProblem(e),
                    action = "Bitte das Muster anpassen, z. B. RE-{JJJJ}-{####}.",
                    dataSaved = false,
                ),
            )
        }
    }

    /** Domain validation as a German message, or `null` when the pattern is usable. */
    fun validate(pattern: String, resetYearly: Boolean): String? = try {
        // Trims the same way update does, so the answer matches what update would accept.
        NumberSequenceService.validatePattern(pattern.trim(), resetYearly)
        null
    } catch (e: InvalidNumberPatternException) {
        patternProblem(e)
    }

    /**
     * Maps the exception by substrings of its message, and the first match wins: a message
     * containing both "unknown placeholder" and "yearly" gets the placeholder text. A null or
     * unmatched message gives "Ungültiges Muster.".
     */
    private fun patternProblem(e: InvalidNumberPatternException): String {
        val msg = e.message.orEmpty()
        return when {
            "1-60" in msg -> "Das Muster muss 1 bis 60 Zeichen lang sein."
            "exactly one running" in msg -> "Das Muster braucht genau eine laufende Nummer, z. B. {####}."
            "unknown placeholder" in msg -> "Unbekannter Platzhalter. Erlaubt: {JJJJ}, {JJ} und {####}."
            "yearly" in msg -> "Bei jährlichem Zurücksetzen braucht das Muster {JJJJ} oder {JJ}."
            else -> "Ungültiges Muster."
        }
    }

    /** Replace one template's name and text. */
    fun saveTemplate(id: String, name: String, body: String): Outcome<Unit> {
        // The blank check happens before trimming; only the name is trimmed when stored, while the
        // body is saved as given.
        if (name.isBlank() || body.isBlank()) {
            return Outcome.failure(
                AppError(
                    what = "Die Textvorlage wurde nicht gespeichert.",
                    why = "Name und Text dürfen nicht leer sein.",
                    action = "Bitte beides ausfüllen.",
                    dataSaved = false,
                ),
            )
        }
        session.requireDb().companyQueries.updateTextTemplate(name.trim(), body, clock.now(), id)
        return Outcome.success(Unit)
    }

    /** Create a new template of [kind]; it becomes the default when none exists yet. */
    fun addTemplate(kind: String, name: String, body: String): String {
        val db = session.requireDb()
        val id = IdGenerator.newId()
        val now = clock.now()
        // Checked before the insert, so the new row becomes the default only when its kind had
        // none yet.
        val hasDefault = db.companyQueries
            .selectDefaultTextTemplate(session.requireCompanyId(), kind)
            .executeAsOneOrNull() != null
        // A blank name is stored as "Neue Vorlage", and !hasDefault sets the default flag.
        db.companyQueries.insertTextTemplate(
            id,
            session.requireCompanyId(),
            kind,
            name.trim().ifBlank { "Neue Vorlage" },
            body,
            null,
            !hasDefault,
            now,
            now,
        )
        return id
    }

    /** Make one template the default of its kind, in one transaction. */
    fun makeDefault(id: String) {
        val db = session.requireDb()
        // An unknown id returns silently without changing anything.
        val template = db.companyQueries.selectTextTemplateById(id).executeAsOneOrNull() ?: return
        val now = clock.now()
        db.transaction {
            // Clears every default of this company and kind before setting the new one, so exactly
            // one default remains; reversing the two steps would clear the new default too.
            db.companyQueries.clearDefaultTextTemplates(now, template.company_id, template.kind)
            db.companyQueries.setTextTemplateDefault(now, id)
        }
    }

    /**
     * Delete one template. Refuses to delete the last template of a kind;
     * deleting the default promotes another one of the same kind.
     */
    fun deleteTemplate(id: String): Outcome<Unit> {
        val db = session.requireDb()
        // A template that no longer exists counts as deleted.
        val template = db.companyQueries.selectTextTemplateById(id).executeAsOneOrNull()
            ?: return Outcome.success(Unit)
        // Comes from templates(), which leaves out EMAIL_ kinds and uses the session's company.
        // For an EMAIL_ template this list is empty, so the deletion is refused below.
        val sameKind = templates().filter { it.kind == template.kind }
        if (sameKind.size <= 1) {
            return Outcome.failure(
                AppError(
                    what = "Die Vorlage wurde nicht gelöscht.",
                    why = "Pro Art muss mindestens eine Vorlage bleiben.",
                    action = "Bearbeiten Sie die Vorlage stattdessen.",
                    dataSaved = false,
                ),
            )
        }
        db.transaction {
            db.companyQueries.deleteTextTemplate(id)
            if (template.is_default) {
                // sameKind was read before the delete, so the id filter skips the removed row; the
                // first remaining template in query order becomes the default.
                sameKind.firstOrNull { it.id != id }?.let {
                    db.companyQueries.setTextTemplateDefault(clock.now(), it.id)
                }
            }
        }
        return Outcome.success(Unit)
    }

    /**
     * Uses the system default time zone, so the year used for counters and previews follows the
     * local clock.
     */
    private fun today(): LocalDate = clock.now().toLocalDateTime(TimeZone.currentSystemDefault()).date

    companion object {
        /**
         * The when is exhaustive, so it also labels the two types that are not in editableTypes.
         */
        fun label(type: NumberSequenceDocType): String = when (type) {
            NumberSequenceDocType.RECHNUNG -> "Rechnungen"
            NumberSequenceDocType.ANGEBOT -> "Angebote"
            NumberSequenceDocType.AUFTRAGSBESTAETIGUNG -> "Aufträge"
            NumberSequenceDocType.LIEFERSCHEIN -> "Lieferscheine"
            NumberSequenceDocType.GUTSCHRIFT -> "Gutschriften"
            NumberSequenceDocType.MAHNUNG -> "Mahnungen"
            NumberSequenceDocType.ABSCHLAGSRECHNUNG -> "Abschlagsrechnungen"
            NumberSequenceDocType.SCHLUSSRECHNUNG -> "Schlussrechnungen"
        }

        /** Template kinds offered for the editor. */
        val KINDS: List<Pair<String, String>> = listOf(
            "INTRO" to "Einleitung",
            "FOOTER" to "Fußtext",
            "PAYMENT_INSTRUCTIONS" to "Zahlungshinweis",
            "QUOTE_TERMS" to "Angebotsbedingungen",
            "REMINDER" to "Mahntext",
            "LEGAL_NOTICE_KLEINUNTERNEHMER" to "Kleinunternehmer-Hinweis",
            "LEGAL_NOTICE_REVERSE_CHARGE" to "§13b-Hinweis",
        )

        /** Placeholders the template editor documents. */
        val PLACEHOLDERS: List<String> = listOf(
            "{Kunde}",
            "{Anrede}",
            "{Rechnungsnummer}",
            "{Datum}",
            "{Fällig}",
            "{Betrag}",
            "{Zahlungsziel}",
            "{Firma}",
        )

        /**
         * A live preview of a pattern for [year] and a counter value: the year
         * placeholders are filled in and each `{#...}` run becomes the
         * zero-padded number.
         */
        fun preview(pattern: String, year: Int, number: Long): String {
            // Year 7 renders {JJJJ} as "0007" and {JJ} as "07".
            val yearRendered = pattern
                .replace("{JJJJ}", year.toString().padStart(4, '0'))
                .replace("{JJ}", (year % 100).toString().padStart(2, '0'))
            // Each run of # pads the number to the run's length but never shortens it. Pattern
            // RE-{JJJJ}-{####} with year 7 and number 42 gives "RE-0007-0042", while {###} with
            // 12345 gives "12345".
            return Regex("""\{(#+)}""").replace(yearRendered) { match ->
                number.toString().padStart(match.groupValues[1].length, '0')
            }
        }
    }
}
