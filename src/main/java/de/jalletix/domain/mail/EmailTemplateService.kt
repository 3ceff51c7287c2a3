package de.jalletix.domain.mail

import de.jalletix.core.error.AppError
import de.jalletix.core.error.Outcome
import de.jalletix.core.ids.AppClock
import de.jalletix.core.ids.IdGenerator
import de.jalletix.data.Text_template
import de.jalletix.data.db.JalleTixDatabase
import de.jalletix.domain.numbering.NumberSequenceDocType
import de.jalletix.domain.session.CompanySession
import kotlin.time.Instant

/**
 * E-Mail-Vorlagen (Betreff + Text) je Belegart, gespeichert in der `text_template`-Tabelle
 * mit den Arten [KIND_SUBJECT]/[KIND_BODY] — **bearbeitbar**, Platzhalter und
 * Standard-Wiederherstellen inklusive.
 *
 * Die Vorlagen werden bei Bedarf angelegt ([ensureDefaults]); fehlt eine Zeile, gilt die
 * Standardvorlage, und [reset] stellt sie in der Datenbank wieder her.
 */
class EmailTemplateService(
    private val session: CompanySession,
    private val clock: AppClock,
) {
    /** Die Belegarten, für die es eigene Vorlagen gibt. */
    val types: List<NumberSequenceDocType> = TEMPLATE_TYPES

    /** Legt fehlende Standardvorlagen der aktuellen Firma an. */
    fun ensureDefaults() {
        val db = session.requireDb()
        seed(db, session.requireCompanyId(), clock.now())
    }

    /**
     * Die wirksame E-Mail-Vorlage für [docType] — die in der Datenbank, ersatzweise die
     * Standardvorlage. Abschlags- und Schlussrechnung nutzen die Rechnungsvorlage.
     */
    fun template(docType: NumberSequenceDocType): EmailTemplate {
        // Runs the seed check on every call, so a deleted row is recreated before reading.
        ensureDefaults()
        val type = templateTypeFor(docType)
        // Rows are keyed by (kind, doc type name). If several rows share a key, only the last one
        // returned by the query is seen, both here and in save.
        val rows = rows(session.requireDb(), session.requireCompanyId())
        // Only used if a row is still missing after seeding.
        val fallback = defaultFor(type)
        return EmailTemplate(
            subject = rows[KIND_SUBJECT to type.name]?.body ?: fallback.subject,
            body = rows[KIND_BODY to type.name]?.body ?: fallback.body,
        )
    }

    /** Standardvorlage für [docType] — bereitgestellt, ohne etwas zu schreiben. */
    fun default(docType: NumberSequenceDocType): EmailTemplate = defaultFor(templateTypeFor(docType))

    /**
     * Speichert die Vorlage. Ein leerer Betreff oder Text wird nicht gespeichert, sondern
     * als Fehler an den Aufrufer zurückgegeben.
     */
    fun save(docType: NumberSequenceDocType, template: EmailTemplate): Outcome<Unit> {
        // isBlank also rejects whitespace-only text, which the trimming below would otherwise
        // store as empty.
        if (template.subject.isBlank() || template.body.isBlank()) {
            return Outcome.failure(
                AppError(
                    "Die E-Mail-Vorlage wurde nicht gespeichert.",
                    "Betreff und Nachricht dürfen nicht leer sein.",
                    "Bitte beides ausfüllen oder \"Standard wiederherstellen\" wählen.",
                    false,
                ),
            )
        }
        // Seeding first means both rows exist, so the updates below normally find their row. A row
        // that is still absent is skipped, and success is returned anyway.
        ensureDefaults()
        val db = session.requireDb()
        val type = templateTypeFor(docType)
        val rows = rows(db, session.requireCompanyId())
        val now = clock.now()
        rows[KIND_SUBJECT to type.name]?.let {
            // The row's name is kept unchanged. The subject is trimmed on both sides.
            db.companyQueries.updateTextTemplate(it.name, template.subject.trim(), now, it.id)
        }
        rows[KIND_BODY to type.name]?.let {
            // The body keeps its leading whitespace and line breaks. Only trailing whitespace is
            // removed.
            db.companyQueries.updateTextTemplate(it.name, template.body.trimEnd(), now, it.id)
        }
        return Outcome.success(Unit)
    }

    /**
     * Stellt die Standardvorlage in der Datenbank wieder her — dieselbe, die beim Anlegen
     * vergeben wird.
     */
    fun reset(docType: NumberSequenceDocType): EmailTemplate {
        // Goes through save, so the default is trimmed, written over the existing rows, and their
        // updatedAt is set to now.
        val default = default(docType)
        // save kann hier nicht scheitern: die Standardvorlage ist nie leer.
        save(docType, default)
        return default
    }

    companion object {
        /** Die Belegarten mit eigener E-Mail-Vorlage. */
        val TEMPLATE_TYPES: List<NumberSequenceDocType> = listOf(
            NumberSequenceDocType.RECHNUNG,
            NumberSequenceDocType.ANGEBOT,
            NumberSequenceDocType.AUFTRAGSBESTAETIGUNG,
            NumberSequenceDocType.LIEFERSCHEIN,
            NumberSequenceDocType.GUTSCHRIFT,
            NumberSequenceDocType.MAHNUNG,
        )

        /** Vorlagenarten in `text_template` für Betreff und Text der E-Mail. */
        const val KIND_SUBJECT = "EMAIL_SUBJECT"
        const val KIND_BODY = "EMAIL_BODY"

        /** Die Belegart, deren Vorlage für [docType] gilt. */
        fun templateTypeFor(docType: NumberSequenceDocType): NumberSequenceDocType = when (docType) {
            // Abschlags- und Schlussrechnung nutzen die Rechnungsvorlage.
            NumberSequenceDocType.ABSCHLAGSRECHNUNG,
            NumberSequenceDocType.SCHLUSSRECHNUNG,
            -> NumberSequenceDocType.RECHNUNG

            else -> docType
        }

        /**
         * Partial and final invoices are mapped to RECHNUNG first. Any other type outside
         * TEMPLATE_TYPES makes getValue throw NoSuchElementException.
         */
        fun defaultFor(docType: NumberSequenceDocType): EmailTemplate = DEFAULTS.getValue(templateTypeFor(docType))

        /**
         * Zeilen anlegen, die noch fehlen — **idempotent**, legt fehlende Vorlagen nach und
         * überschreibt vorhandene nie. Wird einzeln nach Art/Dokumentart geprüft: eine
         * gelöschte Vorlage wächst beim nächsten Aufruf nach, ohne dass die übrigen
         * angerührt werden. Fehlt eine Dokumentart in [DEFAULTS], scheitert der Aufruf hier.
         */
        fun seed(db: JalleTixDatabase, companyId: String, now: Instant) {
            val existing = rows(db, companyId)
            // Fast path: when every subject and body row already exists, this returns without
            // opening a transaction, so repeated calls from template() and save() cost only one
            // read.
            if (TEMPLATE_TYPES.all { KIND_SUBJECT to it.name in existing && KIND_BODY to it.name in existing }) {
                return
            }
            db.transaction {
                // Reads again inside the transaction so that only rows still missing at this point
                // are inserted. The check above may already be out of date.
                val rows = rows(db, companyId)
                TEMPLATE_TYPES.forEach { type ->
                    val default = DEFAULTS.getValue(type)
                    // The display name comes from the enum name. For example, AUFTRAGSBESTAETIGUNG
                    // gives "Auftragsbestaetigung" and the row name "E-Mail-Betreff
                    // Auftragsbestaetigung".
                    val name = type.name.lowercase().replaceFirstChar { it.uppercase() }
                    if (KIND_SUBJECT to type.name !in rows) {
                        insert(db, companyId, KIND_SUBJECT, "E-Mail-Betreff $name", default.subject, type, now)
                    }
                    if (KIND_BODY to type.name !in rows) {
                        insert(db, companyId, KIND_BODY, "E-Mail-Text $name", default.body, type, now)
                    }
                }
            }
        }

        private fun insert(
            db: JalleTixDatabase,
            companyId: String,
            kind: String,
            name: String,
            body: String,
            type: NumberSequenceDocType,
            now: Instant,
        ) {
            db.companyQueries.insertTextTemplate(
                id = IdGenerator.newId(),
                company_id = companyId,
                kind = kind,
                name = name,
                body = body,
                applies_to_doc_type = type.name,
                is_default = true,
                created_at = now,
                updated_at = now,
            )
        }

        /** Die E-Mail-Vorlagen der Firma, nach (Art, Dokumentart) geschlüsselt. */
        private fun rows(db: JalleTixDatabase, companyId: String): Map<Pair<String, String>, Text_template> =
            db.companyQueries.selectTextTemplatesByCompany(companyId).executeAsList()
                .filter { (it.kind == KIND_SUBJECT || it.kind == KIND_BODY) && it.applies_to_doc_type != null }
                .associateBy { it.kind to it.applies_to_doc_type!! }

        // Gemeinsame Anrede und Grußformel der Standardtexte.
        private const val GREETING = "Sehr geehrte Damen und Herren,"
        /**
         * {Absender} is a placeholder like the others and stands on its own line below the closing
         * words.
         */
        private const val CLOSING = "Freundliche Grüße\n{Absender}"

        /** Standardvorlagen je Belegart; `{…}` sind Platzhalter. */
        private val DEFAULTS: Map<NumberSequenceDocType, EmailTemplate> = mapOf(
            NumberSequenceDocType.RECHNUNG to EmailTemplate(
                subject = "{Dokumentart} {Nummer} von {Firma}",
                body = "$GREETING\n\nanbei erhalten Sie unsere {Dokumentart} {Nummer} vom {Datum} über {Betrag}.\n\n" +
                    "Bitte überweisen Sie den Betrag bis zum {Fällig} unter Angabe der Rechnungsnummer.\n\n" +
                    "Bei Fragen melden Sie sich gerne.\n\n$CLOSING",
            ),
            NumberSequenceDocType.ANGEBOT to EmailTemplate(
                subject = "Angebot {Nummer} von {Firma}",
                body = "$GREETING\n\nvielen Dank für Ihre Anfrage. Anbei erhalten Sie unser " +
                    "Angebot {Nummer} vom {Datum} über {Betrag}.\n\nÜber eine Rückmeldung freuen wir " +
                    "uns. Bei Fragen melden Sie sich gerne.\n\n$CLOSING",
            ),
            NumberSequenceDocType.AUFTRAGSBESTAETIGUNG to EmailTemplate(
                subject = "Auftragsbestätigung {Nummer} von {Firma}",
                body = "$GREETING\n\nvielen Dank für Ihren Auftrag. Anbei erhalten Sie die " +
                    "Auftragsbestätigung {Nummer} vom {Datum} über {Betrag}.\n\n" +
                    "Bei Fragen melden Sie sich gerne.\n\n$CLOSING",
            ),
            NumberSequenceDocType.LIEFERSCHEIN to EmailTemplate(
                subject = "Lieferschein {Nummer} von {Firma}",
                body = "$GREETING\n\nanbei erhalten Sie den Lieferschein {Nummer} vom {Datum} " +
                    "zu Ihrer Lieferung.\n\nBei Fragen melden Sie sich gerne.\n\n$CLOSING",
            ),
            NumberSequenceDocType.GUTSCHRIFT to EmailTemplate(
                subject = "Gutschrift {Nummer} von {Firma}",
                body = "$GREETING\n\nanbei erhalten Sie die Gutschrift {Nummer} vom {Datum} " +
                    "über {Betrag}.\n\nBei Fragen melden Sie sich gerne.\n\n$CLOSING",
            ),
            NumberSequenceDocType.MAHNUNG to EmailTemplate(
                subject = "{Dokumentart} {Nummer} von {Firma}",
                body = "$GREETING\n\nzu unserer Rechnung konnten wir bisher leider keinen " +
                    "Zahlungseingang feststellen. Anbei erhalten Sie die {Dokumentart} {Nummer} " +
                    "über {Betrag}.\n\nWir bitten Sie, den offenen Betrag bis zum {Fällig} zu " +
                    "überweisen. Sollte sich Ihre Zahlung mit diesem Schreiben überschnitten " +
                    "haben, betrachten Sie es bitte als gegenstandslos.\n\n$CLOSING",
            ),
        )
    }
}
