/*
 * Builds read-only views of a company's audit event stream for a history screen: chain integrity
 * status, filter choices, paged listings and a CSV export. Every public method first gets the open
 * database from the CompanySession, and page and exportCsv also get the company id, so they fail
 * through those require calls when no company is open. page and exportCsv share bounds to turn an
 * AuditFilter into the same query arguments. Both map database rows through toRow, which adds
 * display labels from the companion's lookup tables.
 */
package de.jalletix.domain.audit

import de.jalletix.data.Audit_event
import de.jalletix.domain.session.CompanySession
import java.io.File
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import kotlin.time.Instant

/**
 * Fachliche Sicht auf das [AuditLog] für die Historien-Oberfläche: seitenweise gefiltert,
 * aufgelöst und als CSV exportierbar. Liest ausschließlich den `audit_event`-Strom des aktiven
 * Unternehmens — nie mutierend (das Schreiben bleibt [AuditLog]).
 */
class AuditHistoryService(private val session: CompanySession) {

    /** Prüft die Kette auf Manipulation und vergleicht sie mit dem externen Anker. */
    fun chainStatus(): AuditChainStatus {
        val open = session.requireOpen()
        val db = open.database
        // The verification result decides only valid, brokenAtSequence and reason. eventCount and
        // lastHash come from the current head in both branches, falling back to 0 and null when
        // there is no head.
        val verify = AuditLog.verifyChain(db)
        val head = AuditLog.currentAnchor(db)
        // The anchor file's location is derived from the open company's database file.
        val anchor = AuditAnchorFile.forDatabaseFile(open.paths.companyDbFile(open.companyId))
        // An anchor that is missing or can't be read counts as absent, so anchorMatches stays
        // null rather than false.
        val external = runCatching { anchor.read() }.getOrNull()
        // The external anchor may lag behind the head but never lead it. An anchor count of 10
        // against a head count of 12 yields true. With equal counts the last hashes must match. An
        // anchor count of 13 yields false, and so does a missing head.
        val agrees = external?.let { ext ->
            head != null && ext.eventCount <= head.eventCount &&
                (ext.eventCount != head.eventCount || ext.lastHash == head.lastHash)
        }
        return when (verify) {
            is ChainVerificationResult.Valid -> AuditChainStatus(
                valid = true, brokenAtSequence = null, reason = null,
                eventCount = head?.eventCount ?: 0L, lastHash = head?.lastHash,
                anchorMatches = agrees,
            )
            is ChainVerificationResult.Broken -> AuditChainStatus(
                valid = false, brokenAtSequence = verify.atSequence, reason = verify.reason,
                eventCount = head?.eventCount ?: 0L, lastHash = head?.lastHash,
                anchorMatches = agrees,
            )
        }
    }

    /** Distinkte Objektarten des Stroms (für Filter-Dropdowns). */
    fun entityTypes(): List<String> =
        session.requireDb().auditQueries.selectAuditEntityTypes().executeAsList()

    /**
     * Distinct operation codes of the stream, for the same filter dropdowns as entityTypes.
     */
    fun operations(): List<String> =
        session.requireDb().auditQueries.selectAuditOperations().executeAsList()

    /** Filterbare, aufgelöste Seite. */
    fun page(filter: AuditFilter = AuditFilter(), page: Int = 0, pageSize: Int = 25): AuditPage {
        val db = session.requireDb()
        val companyId = session.requireCompanyId()
        val (from, to, search) = bounds(filter)
        // The count and the page query get the same bounds and filter arguments, so total matches
        // the rows being paged.
        val total = db.auditQueries.countAuditEventsFiltered(
            companyId, filter.entityType, filter.operation, from, to, search
        ).executeAsOne()
        // The offset is computed in Long as page times pageSize, so page 2 with pageSize 25 skips
        // 50 rows.
        val rows = db.auditQueries.selectAuditEventsFiltered(
            companyId, filter.entityType, filter.operation, from, to, search,
            pageSize.toLong(), (page.toLong() * pageSize)
        ).executeAsList().map { it.toRow() }
        return AuditPage(rows = rows, total = total, page = page, pageSize = pageSize)
    }

    /** Exportiert alle (gefilterten) Ereignisse als CSV. Liefert die Anzahl exportierter Zeilen. */
    fun exportCsv(target: File, filter: AuditFilter = AuditFilter()): Long {
        val db = session.requireDb()
        val companyId = session.requireCompanyId()
        val (from, to, search) = bounds(filter)
        // Creates missing parent directories. Its result isn't checked, so a failure only shows up
        // when the writer opens the file.
        target.absoluteFile.parentFile?.mkdirs()
        var count = 0L
        target.bufferedWriter(Charsets.UTF_8).use { w ->
            // UTF‑8-BOM.
            w.write("\uFEFF")
            // The column order here matches the order of the values written for each row below.
            w.write("Sequenz;Zeitpunkt;Profil;Objektart;Objekt-ID;Vorgang;Metadaten;Hash")
            w.write("\r\n")
            // Seitenweise lesen.
            var offset = 0L
            val pageSize = 500L
            val ordered = ArrayDeque<AuditRow>()
            while (true) {
                val rows = db.auditQueries.selectAuditEventsFiltered(
                    companyId, filter.entityType, filter.operation, from, to, search,
                    pageSize, offset
                ).executeAsList()
                if (rows.isEmpty()) break
                // Reihenfolge der Abfrage für den Export umkehren.
                rows.map { it.toRow() }.forEach { ordered.addFirst(it) }
                offset += rows.size
                // A short page means the last one was reached, which saves an extra query. A full
                // last page is ended by the next, empty result.
                if (rows.size < pageSize) break
            }
            for (r in ordered) {
                w.write(
                    listOf(
                        r.sequence.toString(), r.timestamp.toString(), r.profile, r.entityType,
                        r.entityId, r.operation, r.metadataJson ?: "", r.auditHash
                    ).joinToString(";") { csv(it) }
                )
                w.write("\r\n")
                count++
            }
        }
        // Counts data rows only, not the header line.
        return count
    }

    private fun bounds(f: AuditFilter): Triple<Instant?, Instant?, String?> {
        val zone = TimeZone.currentSystemDefault()
        // Day bounds are converted with the system default time zone, so the same filter can
        // select different events on machines set to different zones.
        val from: Instant? = f.from?.atStartOfDayIn(zone)
        // „bis einschließlich“ Tag → exklusive Obergrenze auf Tagesanfang des Folgetags.
        val to: Instant? = f.to?.plus(DatePeriod(days = 1))?.atStartOfDayIn(zone)
        // Blank or whitespace-only text gives null instead of a pattern. Percent signs and
        // underscores are removed rather than escaped, so they can't act as LIKE wildcards: "ab_c"
        // becomes "%abc%".
        val likePattern = f.text?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { "%" + it.replace("%", "").replace("_", "") + "%" }
        return Triple(from, to, likePattern)
    }

    /**
     * Labels are resolved for each row through the companion functions, so unknown codes still get
     * a display text.
     */
    private fun Audit_event.toRow(): AuditRow = AuditRow(
        sequence = sequence,
        timestamp = ts,
        profile = profile,
        entityType = entity_type,
        entityId = entity_id,
        operation = operation,
        operationLabel = operationLabel(operation),
        entityLabel = entityLabel(entity_type),
        metadataJson = metadata_json,
        auditHash = audit_hash,
    )

    private fun csv(v: String): String {
        // A leading =, +, -, @, tab or CR gets an apostrophe, so spreadsheet programs don't evaluate
        // the cell as a formula.
        val safe = if (v.isNotEmpty() && v[0] in "=+-@\t\r") "'$v" else v
        // A field containing a semicolon, quote, CR or LF is wrapped in quotes, with inner quotes
        // doubled: a;"b" becomes "a;""b""". The apostrophe prefix is added first, so =1;2 is
        // written as "'=1;2".
        return if (safe.any { it == ';' || it == '"' || it == '\n' || it == '\r' })
            "\"" + safe.replace("\"", "\"\"") + "\"" else safe
    }

    /**
     * The lookup tables map stored operation and entity codes to German display names. Codes not
     * listed fall back: an unknown operation FOO_BAR is shown as "Foo bar", and an unknown entity
     * type is shown unchanged.
     */
    companion object {
        /** Deutsche Anzeigenamen der Vorgänge. */
        private val OPERATION_LABELS = mapOf(
            "CREATE_COMPANY" to "Unternehmen angelegt",
            "FINALIZE_INVOICE" to "Dokument finalisiert",
            "CANCEL_INVOICE" to "Rechnung storniert",
            "CREATE_CORRECTION" to "Korrekturbeleg erstellt",
            "CHANGE_COMPANY_TAX_SETTINGS" to "Steuereinstellungen geändert",
            "FINALIZE_BOOKING" to "Buchung festgeschrieben",
            "REVERSE_BOOKING" to "Buchung storniert",
            "IMPORT_BANK_TRANSACTIONS" to "Bankumsätze importiert",
            "MATCH_TRANSACTION" to "Umsatz zugeordnet",
            "UNMATCH_TRANSACTION" to "Zuordnung gelöst",
            "DELETE_DRAFT" to "Entwurf gelöscht",
            "RESTORE_BACKUP" to "Datensicherung wiederhergestellt",
            "DATEV_EXPORT" to "DATEV-Export erstellt",
            "TAX_REPORT_GENERATION" to "Steuerauswertung erzeugt",
            "CREATE_CUSTOMER" to "Kunde angelegt",
            "UPDATE_CUSTOMER" to "Kunde geändert",
            "ARCHIVE_CUSTOMER" to "Kunde archiviert",
            "RESTORE_CUSTOMER" to "Kunde reaktiviert",
            "MERGE_CUSTOMER" to "Kunden zusammengeführt",
            "CREATE_SUPPLIER" to "Lieferant angelegt",
            "UPDATE_SUPPLIER" to "Lieferant geändert",
            "ARCHIVE_SUPPLIER" to "Lieferant archiviert",
            "RESTORE_SUPPLIER" to "Lieferant reaktiviert",
            "MERGE_SUPPLIER" to "Lieferanten zusammengeführt",
            "CREATE_CATALOG_ITEM" to "Artikel angelegt",
            "UPDATE_CATALOG_ITEM" to "Artikel geändert",
            "ARCHIVE_CATALOG_ITEM" to "Artikel archiviert",
            "RESTORE_CATALOG_ITEM" to "Artikel reaktiviert",
            "CREATE_UNIT" to "Einheit angelegt",
            "UPDATE_UNIT" to "Einheit geändert",
            "ARCHIVE_UNIT" to "Einheit archiviert",
            "IMPORT_CONTACTS" to "Kontakte importiert",
            "IMPORT_CATALOG_ITEMS" to "Artikel importiert",
            "SET_NUMBER_SEQUENCE_START" to "Nummernkreis-Start gesetzt",
            "EXPORT_COMPANY_DATA" to "Datenexport erstellt",
            "SEND_EMAIL" to "E-Mail gesendet",
        )

        /** Deutsche Anzeigenamen der Objektarten. */
        private val ENTITY_LABELS = mapOf(
            "COMPANY" to "Unternehmen",
            "SALES_DOCUMENT" to "Beleg",
            "CUSTOMER" to "Kunde",
            "SUPPLIER" to "Lieferant",
            "CATALOG_ITEM" to "Artikel",
            "JOURNAL_ENTRY" to "Buchung",
            "BANK_TRANSACTION" to "Bankumsatz",
            "INCOMING_INVOICE" to "Eingangsrechnung",
            "DOCUMENT" to "Dokument",
            "NUMBER_SEQUENCE" to "Nummernkreis",
            "BACKUP" to "Datensicherung",
        )

        /** Deutscher Anzeigename eines Vorgangs; unbekannte Codes werden lesbar aufbereitet. */
        fun operationLabel(name: String): String =
            OPERATION_LABELS[name] ?: name.lowercase().replace('_', ' ')
                .replaceFirstChar { it.uppercase() }

        /** Deutscher Anzeigename einer Objektart; unbekannte bleiben roh. */
        fun entityLabel(type: String): String =
            ENTITY_LABELS[type] ?: type
    }
}
